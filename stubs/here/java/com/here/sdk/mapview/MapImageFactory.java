// Stand-in for the HERE SDK's MapImageFactory: wraps a bitmap or a drawable resource as a MapImage.
package com.here.sdk.mapview;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class MapImageFactory {
    private MapImageFactory() {}

    public static MapImage fromBitmap(Bitmap bitmap) {
        return new MapImage(bitmap, 0);
    }

    public static MapImage fromResource(Resources resources, int resourceId) {
        return new MapImage(null, resourceId);
    }
}
