// Stand-in for the HERE SDK's GeoCoordinates: a latitude/longitude pair in degrees.
package com.here.sdk.core;

/**
 * Has no altitude and uses accessors, unlike the HERE SDK class, which has public latitude,
 * longitude and optional altitude fields.
 */
public final class GeoCoordinates {
    private double latitude;
    private double longitude;

    public GeoCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    /** Great-circle (haversine) distance in metres. */
    public double distanceTo(GeoCoordinates other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLng = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    @Override
    public String toString() { return latitude + "," + longitude; }
}
