/*
 * Holds latitud, logintud and altitud, which Gson reads from matching JSON keys. The constructor
 * sets the first two and leaves altitud at 0.
 */
package com.mimevio.wigo.Negocio.Modelos;

import com.google.gson.annotations.SerializedName;

public class GeoCoordinatehere {

    @SerializedName("latitud")
    double latitud;

    @SerializedName("logintud")
    double logintud;

    @SerializedName("altitud")
    double altitud;

    public GeoCoordinatehere(double lat, double logintud) {
        this.latitud = lat;
        this.logintud = logintud;
    }

    public double getLatitud() {
        return latitud;
    }

    /**
     * Takes an int, which is widened to double, so these setters store only whole values.
     */
    public void setLatitud(int latitud) {
        this.latitud = latitud;
    }

    public double getLogintud() {
        return logintud;
    }

    public void setLogintud(int logintud) {
        this.logintud = logintud;
    }

    public double getAltitud() {
        return altitud;
    }

    public void setAltitud(int altitud) {
        this.altitud = altitud;
    }
}
