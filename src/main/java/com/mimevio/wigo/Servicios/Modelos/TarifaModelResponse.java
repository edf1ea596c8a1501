/*
 * One tariff: base fare, price per km and per minute, minimum fare, name and type.
 * Serializable because it is passed to RequirementsDialogFragment in a Bundle.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class TarifaModelResponse implements Serializable {
    /**
     * These keys start with a capital letter ("Id", "Base", "Tarifa_km") and Gson matches them
     * case-sensitively. A reply using "id" or "base" would leave these fields at 0 or null.
     */
    @SerializedName("Id")
    int id;
    /**
     * The four amounts are doubles, and a missing key gives 0.0. A zero base or minimum therefore
     * can't be told apart from an absent one.
     */
    @SerializedName("Base")
    double base;
    @SerializedName("Tarifa_km")
    double tarifa_km;
    @SerializedName("Tarifa_min")
    double tarifa_min;
    @SerializedName("Minimo")
    double minimo;
    /**
     * Nombre and Tipo are the only text fields, and both are null when absent. Because the class
     * is Serializable, any new field must be serializable too, or putting it in a Bundle throws.
     */
    @SerializedName("Nombre")
    String nombre;
    @SerializedName("Tipo")
    String tipo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getBase() {
        return base;
    }

    public void setBase(double base) {
        this.base = base;
    }

    public double getTarifa_km() {
        return tarifa_km;
    }

    public void setTarifa_km(double tarifa_km) {
        this.tarifa_km = tarifa_km;
    }

    public double getTarifa_min() {
        return tarifa_min;
    }

    public void setTarifa_min(double tarifa_min) {
        this.tarifa_min = tarifa_min;
    }

    public double getMinimo() {
        return minimo;
    }

    public void setMinimo(double minimo) {
        this.minimo = minimo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
