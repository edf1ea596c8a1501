/*
 * One cancellation reason: id and name from the server, plus isSelected, which only the reasons
 * list sets to mark the row the user tapped (it is not read from the JSON).
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class ReasonsModelResponse {
    @SerializedName("id")
    int id;
    @SerializedName("nombre")
    String nombre;
    transient boolean isSelected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
