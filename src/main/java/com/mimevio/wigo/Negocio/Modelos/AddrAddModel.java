/*
 * A single address record that Gson fills from the JSON key named on each field. It is
 * Serializable, so an instance can be passed whole through Java serialization.
 */
package com.mimevio.wigo.Negocio.Modelos;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AddrAddModel implements Serializable {

    @SerializedName("descripcion")
    public String descripcion;

    @SerializedName("nombre")
    public String nombre;

    @SerializedName("calle")
    public String calle;

    @SerializedName("colonia")
    public String colonia;


    /**
     * Primitive doubles stay 0 when the JSON omits them, and AddrPresenter treats a 0 coordinate
     * as missing input.
     */
    @SerializedName("latitud")
    public double latitud;

    @SerializedName("longitud")
    public double longitud;

    @SerializedName("no_ext")
    public String no_ext;

    @SerializedName("no_int")
    public String no_int;

    @SerializedName("telefono")
    public String telefono;


    @SerializedName("tipo")
    public String tipo;

    @SerializedName("id")
    public int id;
}
