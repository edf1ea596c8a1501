// Stand-in for the HERE SDK's GeoOrientationUpdate: a camera bearing and tilt in degrees (null = unchanged).
package com.here.sdk.core;

public final class GeoOrientationUpdate {
    private Double bearing;
    private Double tilt;

    public GeoOrientationUpdate(Double bearing, Double tilt) {
        this.bearing = bearing;
        this.tilt = tilt;
    }

    public Double getBearing() { return bearing; }
    public Double getTilt() { return tilt; }
}
