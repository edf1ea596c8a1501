// Stand-in for the HERE SDK's GeoPolyline: an ordered list of vertices.
package com.here.sdk.core;

import java.util.ArrayList;
import java.util.List;

public final class GeoPolyline {
    private List<GeoCoordinates> vertices;

    public GeoPolyline(List<GeoCoordinates> vertices) {
        this.vertices = new ArrayList<>(vertices);
    }

    public List<GeoCoordinates> getVertices() { return vertices; }
}
