/*
 * One location entry: two coordinate pairs, an address and map metadata, with each nested object
 * built by Gson from its annotated key.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class LocationHereResponseModel
{
    @SerializedName("LocationId")
    public String LocationId;
    /**
     * Filled from the lowercase "position" key, while DisplayPosition reads a separate key, so
     * either may be null on its own.
     */
    @SerializedName("position")
    public CoordinatesPositionModelResponse NavigationPosition;

    @SerializedName("DisplayPosition")
    public CoordinatesPositionModelResponse DisplayPosition;
    @SerializedName("address")
    public AddressHereResponseModel Address;
    @SerializedName("LocationType")
    public String LocationType;
    @SerializedName("MapView")
    public MapViewHereResponseModel MapView;
    @SerializedName("MapReference")
    public MapReferenceHereResponseModel MapReference;
}
