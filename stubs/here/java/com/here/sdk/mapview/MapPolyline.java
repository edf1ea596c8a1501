// Stand-in for the HERE SDK's MapPolyline: a line drawn along a GeoPolyline.
package com.here.sdk.mapview;

import com.here.sdk.core.Color;
import com.here.sdk.core.GeoPolyline;

public final class MapPolyline {
    private GeoPolyline geometry;
    private float widthInPixels;
    private Color color;

    public MapPolyline(GeoPolyline geometry, float widthInPixels, Color color) {
        this.geometry = geometry;
        this.widthInPixels = widthInPixels;
        this.color = color;
    }

    public GeoPolyline getGeometry() { return geometry; }
}
