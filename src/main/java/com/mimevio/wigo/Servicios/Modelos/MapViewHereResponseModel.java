/*
 * Two corner coordinates, TopLeft and BottomRight, bounding a map view; either stays null if its
 * key is absent.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class MapViewHereResponseModel {
    @SerializedName("TopLeft")
    CoordinatesPositionModelResponse TopLeft;
    @SerializedName("BottomRight")
    CoordinatesPositionModelResponse BottomRight;
}
