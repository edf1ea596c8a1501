/*
 * Maps the JSON "items" array onto Respuesta; a missing key leaves it null.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class AddrMainHereResponseModel {

    @SerializedName("items")
    public LocationHereResponseModel[] Respuesta;
}
