// Stand-in for the HERE SDK's Route: the geometry of a calculated route.
package com.here.sdk.routing;

import com.here.sdk.core.GeoPolyline;

public final class Route {
    private final GeoPolyline geometry;

    Route(GeoPolyline geometry) {
        this.geometry = geometry;
    }

    public GeoPolyline getGeometry() { return geometry; }
}
