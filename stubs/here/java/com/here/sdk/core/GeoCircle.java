// Stand-in for the HERE SDK's GeoCircle: a centre and a radius in metres.
package com.here.sdk.core;

public final class GeoCircle {
    private GeoCoordinates center;
    private double radiusInMeters;

    public GeoCircle(GeoCoordinates center, double radiusInMeters) {
        this.center = center;
        this.radiusInMeters = radiusInMeters;
    }

    public GeoCoordinates getCenter() { return center; }
    public double getRadiusInMeters() { return radiusInMeters; }
}
