/*
 * Holds one key and value string pair that Gson reads from JSON, with no accessors.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class AdditionalDataModelResponse {
    @SerializedName("key")
    String key;
    @SerializedName("value")
    String value;
}
