// Stand-in for the HERE SDK's GeoBox: a rectangle given by its south-west and north-east corners.
package com.here.sdk.core;

public final class GeoBox {
    private GeoCoordinates southWestCorner;
    private GeoCoordinates northEastCorner;

    public GeoBox(GeoCoordinates southWestCorner, GeoCoordinates northEastCorner) {
        this.southWestCorner = southWestCorner;
        this.northEastCorner = northEastCorner;
    }

    public GeoCoordinates getSouthWestCorner() { return southWestCorner; }
    public GeoCoordinates getNorthEastCorner() { return northEastCorner; }
}
