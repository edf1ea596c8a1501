// Stand-in for the HERE SDK's MapImage: a marker picture, kept as a bitmap or a drawable resource id.
package com.here.sdk.mapview;

import android.graphics.Bitmap;

public final class MapImage {
    private final Bitmap bitmap;
    private final int resourceId;

    MapImage(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() { return bitmap; }
    public int getResourceId() { return resourceId; }
}
