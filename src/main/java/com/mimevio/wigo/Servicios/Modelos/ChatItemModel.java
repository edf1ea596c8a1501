/*
 * One chat message. esDeChofer is 1 for the driver's messages and 0 for the passenger's; the
 * chat adapter uses it as the view type.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class ChatItemModel {
    @SerializedName("esDeChofer")
    int esDeChofer;
    @SerializedName("mensaje")
    String mensaje;
    @SerializedName("fechaRegistro")
    String fechaRegistro;

    public int getEsDeChofer() {
        return esDeChofer;
    }

    public void setEsDeChofer(int esDeChofer) {
        this.esDeChofer = esDeChofer;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getFechaRegistro() {
        return fechaRegistro;
    }

    public void setFechaRegistro(String fechaRegistro) {
        this.fechaRegistro = fechaRegistro;
    }
}
