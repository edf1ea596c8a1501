/*
 * Response envelope whose data payload is a single string.
 */
package com.mimevio.wigo.Negocio.Modelos;

import com.google.gson.annotations.SerializedName;

public class SaveModel extends BaseModel {


    @SerializedName("data")
    public String data;
}
