/*
 * One past trip: dispatch id (id), reservation id (idr), date, status text, unit number,
 * fare and extras as "$n" text, origin, destination and the rating given (0 = not rated).
 * Serializable because HistoryDetailFragment receives it in a Bundle.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * Every field is a primitive or a String, so the object serializes for the Bundle. A field of a
 * non-serializable type would make that write throw NotSerializableException.
 */
public class HistoryModelResponse implements Serializable {
    /**
     * id and idr are read from separate keys and are not interchangeable.
     */
    @SerializedName("id")
    int id;
    @SerializedName("idr")
    int idr;
    /**
     * The date is kept as the server sends it; nothing here parses it.
     */
    @SerializedName("fecha")
    String fecha;
    /**
     * Status is text here, while CurrentServiceModelResponse keeps estatus as an int code.
     */
    @SerializedName("estatus")
    String estatus;
    @SerializedName("taxi")
    String taxi;
    /**
     * Amounts stay as the server's text, so arithmetic needs parsing after the "$" is removed:
     * "$85" must become 85 first.
     */
    @SerializedName("importe")
    String importe;
    @SerializedName("extras")
    String extras;
    @SerializedName("origen")
    String origen;
    @SerializedName("destino")
    String destino;
    /**
     * An absent key also leaves 0, which reads the same as not rated.
     */
    @SerializedName("calificacion")
    int calificacion;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdr() {
        return idr;
    }

    public void setIdr(int idr) {
        this.idr = idr;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getEstatus() {
        return estatus;
    }

    public void setEstatus(String estatus) {
        this.estatus = estatus;
    }

    public String getTaxi() {
        return taxi;
    }

    public void setTaxi(String taxi) {
        this.taxi = taxi;
    }

    public String getImporte() {
        return importe;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getOrigen() {
        return origen;
    }

    public void setOrigen(String origen) {
        this.origen = origen;
    }

    public String getDestino() {
        return destino;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public int getCalificacion() {
        return calificacion;
    }

    public void setCalificacion(int calificacion) {
        this.calificacion = calificacion;
    }
}
