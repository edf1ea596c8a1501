// Stand-in for the HERE SDK's MapMarker: an image placed at a coordinate.
package com.here.sdk.mapview;

import com.here.sdk.core.GeoCoordinates;

public final class MapMarker {
    private GeoCoordinates coordinates;
    private MapImage image;

    public MapMarker(GeoCoordinates coordinates, MapImage image) {
        this.coordinates = coordinates;
        this.image = image;
    }

    public GeoCoordinates getCoordinates() { return coordinates; }
    public void setCoordinates(GeoCoordinates coordinates) { this.coordinates = coordinates; }
    public MapImage getImage() { return image; }
}
