/*
 * Holds the single estatus string parsed from JSON; it stays null when the key is absent.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class ChatSendModelResponse {

    @SerializedName("estatus")
    String estatus;

    public String getEstatus() {
        return estatus;
    }

    public void setEstatus(String estatus) {
        this.estatus = estatus;
    }
}
