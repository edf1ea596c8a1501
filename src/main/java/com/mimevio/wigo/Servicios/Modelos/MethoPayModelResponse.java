/*
 * Payment change reply; success holds the text "OK" when it worked.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class MethoPayModelResponse {
    @SerializedName("success")
    String success;

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}
