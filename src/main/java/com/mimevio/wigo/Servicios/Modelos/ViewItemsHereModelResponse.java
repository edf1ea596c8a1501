/*
 * One view entry with a type string, an integer ViewId and an array of scored results, which is
 * null when absent.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class ViewItemsHereModelResponse {
    @SerializedName("_type")
    public String _type;
    @SerializedName("ViewId")
    public int ViewId;
    @SerializedName("Result")
    public ResultViewHereModelResponse[] Result;
}
