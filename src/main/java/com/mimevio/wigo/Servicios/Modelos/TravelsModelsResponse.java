/*
 * Status and Mensaje strings; both fields are public, so the getters and setters give no extra
 * control over them.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class TravelsModelsResponse {
    @SerializedName("Status")
    public String Status;
    @SerializedName("Mensaje")
    public String Mensaje;

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getMensaje() {
        return Mensaje;
    }

    public void setMensaje(String mensaje) {
        Mensaje = mensaje;
    }
}
