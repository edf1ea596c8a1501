/*
 * The signed-in user as PreferencesManager stores it: name, mail, phone (the user id everywhere),
 * hashed password, logged-in flag and Facebook id. The fields are public because Java code reads
 * user.telefono and Kotlin code reads .FID directly.
 */
package com.mimevio.wigo.Negocio.Modelos;

public class ModelUser {

    public String nombre;

    public String email;

    public String telefono;

    public String password;

    public boolean logged;

    /**
     * The Facebook id. Kotlin sees getFID/setFID as the property fid and this field as FID.
     */
    public String FID;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public String getFID() {
        return FID;
    }

    public void setFID(String FID) {
        this.FID = FID;
    }
}
