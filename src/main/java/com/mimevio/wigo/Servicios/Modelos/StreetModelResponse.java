/*
 * One street found by the street search: its name, neighbourhood and a point on it.
 * Serializable because the list travels to StreetDialogFragment in a Bundle.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class StreetModelResponse implements Serializable {
    @SerializedName("calle")
    String calle;
    @SerializedName("colonia")
    String colonia;
    @SerializedName("latitud")
    double latitud;
    @SerializedName("longitud")
    double longitud;

    public String getCalle() {
        return calle;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public String getColonia() {
        return colonia;
    }

    public void setColonia(String colonia) {
        this.colonia = colonia;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }
}
