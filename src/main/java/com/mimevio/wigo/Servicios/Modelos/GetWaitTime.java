/*
 * Holds integer settings read from short JSON keys. Several fields take longer Java names than
 * their keys, such as tCC into tiempoCallCenter and tME into tiempoCancelar. Code must therefore
 * use the Java names while the JSON uses the keys. Missing keys leave 0.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class GetWaitTime {
    @SerializedName("tC")
    int tC;
    @SerializedName("tCC")
    int tiempoCallCenter;
    @SerializedName("rWT")
    int rWT;
    @SerializedName("u")
    int u;
    @SerializedName("SA")
    int saldosActiva;
    /**
     * This annotation binds to ppActiva below; the blank lines between them do not detach it.
     */
    @SerializedName("PPA")


    int ppActiva;
    @SerializedName("r")
    int reload;
    @SerializedName("tME")
    int tiempoCancelar;

    public int getSaldosActiva() {
        return saldosActiva;
    }

    public void setSaldosActiva(int saldosActiva) {
        this.saldosActiva = saldosActiva;
    }

    public int getPpActiva() {
        return ppActiva;
    }

    public void setPpActiva(int ppActiva) {
        this.ppActiva = ppActiva;
    }

    public int getReload() {
        return reload;
    }

    public void setReload(int reload) {
        this.reload = reload;
    }

    /**
     * Accessor names follow the field's case, giving getrWT and gettC rather than getRWT and
     * getTC.
     */
    public int getrWT() {
        return rWT;
    }

    public void setrWT(int rWT) {
        this.rWT = rWT;
    }

    public int getU() {
        return u;
    }

    public void setU(int u) {
        this.u = u;
    }

    public int getTiempoCallCenter() {
        return tiempoCallCenter;
    }

    public void setTiempoCallCenter(int tiempoCallCenter) {
        this.tiempoCallCenter = tiempoCallCenter;
    }

    public int gettC() {
        return tC;
    }

    public void settC(int tC) {
        this.tC = tC;
    }

    public int getTiempoCancelar() {
        return tiempoCancelar;
    }

    public void setTiempoCancelar(int tiempoCancelar) {
        this.tiempoCancelar = tiempoCancelar;
    }
}
