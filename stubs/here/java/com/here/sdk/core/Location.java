// Stand-in for the HERE SDK's Location: a device position and the time it was taken.
package com.here.sdk.core;

import java.util.Date;

public final class Location {
    private GeoCoordinates coordinates;
    private Date time;

    public Location(GeoCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public GeoCoordinates getCoordinates() { return coordinates; }
    public void setCoordinates(GeoCoordinates coordinates) { this.coordinates = coordinates; }
    public Date getTime() { return time; }
    public void setTime(Date time) { this.time = time; }
}
