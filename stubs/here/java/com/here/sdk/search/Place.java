// Stand-in for the HERE SDK's Place: a search result with a title, an address and a position.
package com.here.sdk.search;

import com.here.sdk.core.GeoCoordinates;

public final class Place {
    private final String title;
    private final Address address;
    private final GeoCoordinates geoCoordinates;

    Place(String title, Address address, GeoCoordinates geoCoordinates) {
        this.title = title;
        this.address = address;
        this.geoCoordinates = geoCoordinates;
    }

    public String getTitle() { return title; }
    public Address getAddress() { return address; }
    public GeoCoordinates getGeoCoordinates() { return geoCoordinates; }
}
