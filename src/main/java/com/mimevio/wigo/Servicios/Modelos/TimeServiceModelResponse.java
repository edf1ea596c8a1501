/*
 * Time and distance reply: status and req as strings, tiempo as an int and dist as a double.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class TimeServiceModelResponse
{
    @SerializedName("status")
    String status;
    /**
     * Held as an int, so a fractional JSON value such as 4.5 makes parsing fail;
     * TimeServiceResponse reads the same key as a double.
     */
    @SerializedName("tiempo")
    int tiempo;
    @SerializedName("req")
    String req;
    @SerializedName("dist")
    double dist;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTiempo() {
        return tiempo;
    }

    public void setTiempo(int tiempo) {
        this.tiempo = tiempo;
    }

    public String getReq() {
        return req;
    }

    public void setReq(String req) {
        this.req = req;
    }

    public double getDist() {
        return dist;
    }

    public void setDist(double dist) {
        this.dist = dist;
    }
}
