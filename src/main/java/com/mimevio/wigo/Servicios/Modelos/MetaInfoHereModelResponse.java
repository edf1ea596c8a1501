/*
 * Paging value and a timestamp string; NextPageInformation defaults to 0 when absent.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class MetaInfoHereModelResponse
{
    @SerializedName("NextPageInformation")
    public int NextPageInformation;
    @SerializedName("TimeStamp")
    public String TimeStamp;
}
