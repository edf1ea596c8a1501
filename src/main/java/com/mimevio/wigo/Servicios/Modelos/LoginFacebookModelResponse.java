/*
 * Login reply: the base success flag plus the account's mail, name and phone.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

/**
 * Gson also fills the inherited success and codeError from the same JSON object, because it walks
 * superclass fields.
 */
public class LoginFacebookModelResponse extends ModelBaseResponse {
    /**
     * Each of these three String fields is read from its own key and stays null when that key is
     * absent.
     */
    @SerializedName("correo")
    String correo;
    @SerializedName("nombre")
    String nombre;
    @SerializedName("telefono")
    String telefono;

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }
}
