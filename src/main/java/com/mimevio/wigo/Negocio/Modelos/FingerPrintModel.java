/*
 * The user saved for fingerprint login: Facebook id or phone and password, mail, name and whether
 * the fingerprint is enrolled. FID is a public field because Kotlin code reads and writes it as
 * .FID; Java code uses getFID and setFID on the same field.
 */
package com.mimevio.wigo.Negocio.Modelos;

public class FingerPrintModel {

    public String FID;

    String phone;

    String password;

    String email;

    String nombre;

    boolean isFingerprint;

    public String getFID() {
        return FID;
    }

    public void setFID(String FID) {
        this.FID = FID;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public boolean isFingerprint() {
        return isFingerprint;
    }

    public void setFingerprint(boolean fingerprint) {
        isFingerprint = fingerprint;
    }
}
