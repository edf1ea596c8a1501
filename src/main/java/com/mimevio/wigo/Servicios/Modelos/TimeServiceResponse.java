/*
 * Reads the same status and tiempo keys as TimeServiceModelResponse but holds tiempo as a double,
 * so 4.5 parses.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class TimeServiceResponse {
    @SerializedName("status")
    String status;
    @SerializedName("tiempo")
    double tiempo;
    /**
     * The key is "dist", while the accessors are named getDistance and setDistance.
     */
    @SerializedName("dist")
    double distance;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getTiempo() {
        return tiempo;
    }

    public void setTiempo(double tiempo) {
        this.tiempo = tiempo;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
