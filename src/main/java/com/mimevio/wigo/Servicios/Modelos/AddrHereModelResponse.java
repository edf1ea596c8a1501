/*
 * Gson target for a JSON object holding one MetaInfo block and an array of View entries.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class AddrHereModelResponse
{
    @SerializedName("MetaInfo")
    public MetaInfoHereModelResponse MetaInfo;

    @SerializedName("View")
    public ViewItemsHereModelResponse[] View;
}
