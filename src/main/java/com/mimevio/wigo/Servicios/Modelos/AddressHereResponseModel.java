/*
 * Gson target for one address object: each string takes the JSON key named in its annotation, and
 * AdditionalData holds key and value pairs.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class AddressHereResponseModel {
    @SerializedName("label")
    public String Label;
    @SerializedName("country")
    public String Country;
    @SerializedName("state")
    public String State;
    @SerializedName("district")
    public String District;
    /**
     * Gson matches keys case-sensitively, so this field reads only a key spelled "City".
     */
    @SerializedName("City")
    public String City;
    @SerializedName("street")
    public String Street;
    @SerializedName("houseNumber")
    public String HouseNumber;
    @SerializedName("postalCode")
    public String PostalCode;
    @SerializedName("AdditionalData")
    public AdditionalDataModelResponse[] AdditionalData;
}
