/*
 * Response envelope that adds a CodeDataModel payload under the JSON key data, with a getter and
 * setter.
 */
package com.mimevio.wigo.Negocio.Modelos;

import com.google.gson.annotations.SerializedName;

public class CodeModel extends  BaseModel{

    @SerializedName("data")
    public CodeDataModel data;


    public CodeDataModel getData() {
        return data;
    }

    public void setData(CodeDataModel data) {
        this.data = data;
    }
}
