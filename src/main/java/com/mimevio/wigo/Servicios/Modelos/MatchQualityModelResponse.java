/*
 * Integer match scores for each address part, with Street read as an int array; a missing Street
 * leaves null rather than an empty array.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class MatchQualityModelResponse {
    @SerializedName("State")
    int State;
    @SerializedName("City")
    int City;
    @SerializedName("Country")
    int Country;
    @SerializedName("District")
    int District;
    @SerializedName("Street")
    int[] Street;
    @SerializedName("PostalCode")
    int PostalCode;
}
