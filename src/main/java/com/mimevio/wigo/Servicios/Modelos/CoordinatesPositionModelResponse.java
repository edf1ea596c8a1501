/*
 * Latitude and longitude read from "lat" and "lng"; missing keys leave 0.0.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class CoordinatesPositionModelResponse
{
    @SerializedName("lat")
    public double Latitude;
    @SerializedName("lng")
    public double Longitude;
}
