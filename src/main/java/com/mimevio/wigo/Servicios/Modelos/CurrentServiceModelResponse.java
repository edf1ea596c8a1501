/*
 * The user's current trip. estatus: 4 searching a driver, 5/12 driver coming, 6 on board,
 * 11 going to a stop (latDest/lngDest), 1 cancelled. lat/lng is the driver's position and curso
 * its heading. Serializable because FollowFragment receives it in a Bundle.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * Gson fills every field straight from the JSON keys without calling the setters, and absent keys
 * leave 0, 0.0 or null. All fields are primitives or Strings, which keeps the object serializable
 * for the Bundle; a field of another type must be serializable too.
 */
public class CurrentServiceModelResponse implements Serializable {
    /**
     * An absent "estatus" leaves 0, which matches none of the listed codes.
     */
    @SerializedName("estatus")
    int estatus;
    @SerializedName("estatusDesc")
    String estatusDesc;
    /**
     * Reservation id, read from its own key and distinct from idd.
     */
    @SerializedName("idReserva")
    int idReserva;
    /**
     * Dispatch id: chat, rating and the trip-link code use it.
     */
    @SerializedName("idd")
    int idd;
    /**
     * Both values are 0.0 when the reply lacks them, and 0.0 is a valid coordinate rather than a
     * missing marker.
     */
    @SerializedName("lat")
    double lat;
    @SerializedName("lng")
    double lng;
    /**
     * latOrigen/lngOrigen and latDestino/lngDestino come from their own keys and are independent
     * of lat/lng and latDest/lngDest.
     */
    @SerializedName("latOrigen")
    double latOrigen;
    @SerializedName("lngOrigen")
    double lngOrigen;
    @SerializedName("latDestino")
    double latDestino;
    @SerializedName("lngDestino")
    double lngDestino;
    /**
     * "latDest" and "latDestino" are different JSON keys. Renaming either annotation would
     * silently leave its field at 0.0, because Gson ignores unknown keys.
     */
    @SerializedName("latDest")
    double latDest;
    @SerializedName("lngDest")
    double lngDest;
    /**
     * This is a float here but a double in NearCarsModelResponse. Gson narrows the JSON number, so
     * a heading of 123.456789 is kept as about 123.45679.
     */
    @SerializedName("curso")
    float curso;
    /**
     * A text id, null when absent, separate from the numeric idd.
     */
    @SerializedName("wigoId")
    String wigoId;
    /**
     * chofer through taxi are text fields; each stays null when its key is missing, so display
     * code must handle null.
     */
    @SerializedName("chofer")
    String chofer;
    @SerializedName("modelo")
    String modelo;
    @SerializedName("placas")
    String placas;
    @SerializedName("imgChofer")
    String imgChofer;
    @SerializedName("usuario")
    String usuario;
    @SerializedName("telefono")
    String telefono;
    /**
     * taxi is text here, as in HistoryModelResponse.
     */
    @SerializedName("taxi")
    String taxi;
    /**
     * Seconds since the trip was requested.
     */
    @SerializedName("tiempoServicio")
    double tiempoServicio;

    /**
     * The getters and setters only read or write their field. App code uses them; Gson does not.
     */
    public int getEstatus() {
        return estatus;
    }

    public void setEstatus(int estatus) {
        this.estatus = estatus;
    }

    public String getEstatusDesc() {
        return estatusDesc;
    }

    public void setEstatusDesc(String estatusDesc) {
        this.estatusDesc = estatusDesc;
    }

    public int getIdReserva() {
        return idReserva;
    }

    public void setIdReserva(int idReserva) {
        this.idReserva = idReserva;
    }

    public int getIdd() {
        return idd;
    }

    public void setIdd(int idd) {
        this.idd = idd;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLatOrigen() {
        return latOrigen;
    }

    public void setLatOrigen(double latOrigen) {
        this.latOrigen = latOrigen;
    }

    public double getLngOrigen() {
        return lngOrigen;
    }

    public void setLngOrigen(double lngOrigen) {
        this.lngOrigen = lngOrigen;
    }

    public double getLatDestino() {
        return latDestino;
    }

    public void setLatDestino(double latDestino) {
        this.latDestino = latDestino;
    }

    public double getLngDestino() {
        return lngDestino;
    }

    public void setLngDestino(double lngDestino) {
        this.lngDestino = lngDestino;
    }

    public double getLatDest() {
        return latDest;
    }

    public void setLatDest(double latDest) {
        this.latDest = latDest;
    }

    public double getLngDest() {
        return lngDest;
    }

    public void setLngDest(double lngDest) {
        this.lngDest = lngDest;
    }

    public float getCurso() {
        return curso;
    }

    public void setCurso(float curso) {
        this.curso = curso;
    }

    public String getWigoId() {
        return wigoId;
    }

    public void setWigoId(String wigoId) {
        this.wigoId = wigoId;
    }

    public String getChofer() {
        return chofer;
    }

    public void setChofer(String chofer) {
        this.chofer = chofer;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getPlacas() {
        return placas;
    }

    public void setPlacas(String placas) {
        this.placas = placas;
    }

    public String getImgChofer() {
        return imgChofer;
    }

    public void setImgChofer(String imgChofer) {
        this.imgChofer = imgChofer;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getTaxi() {
        return taxi;
    }

    public void setTaxi(String taxi) {
        this.taxi = taxi;
    }

    /**
     * Seconds as a double: 90.5 means one and a half minutes.
     */
    public double getTiempoServicio() {
        return tiempoServicio;
    }

    public void setTiempoServicio(double tiempoServicio) {
        this.tiempoServicio = tiempoServicio;
    }
}
