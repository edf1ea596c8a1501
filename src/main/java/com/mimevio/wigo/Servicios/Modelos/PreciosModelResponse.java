/*
 * Wraps one price read from the key "p"; it stays a String, so callers must parse it before doing
 * arithmetic.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class PreciosModelResponse
{
   @SerializedName("p")
    String  precio ;

    public String getPrecio() {
        return precio;
    }

    public void setPrecio(String precio) {
        this.precio = precio;
    }
}
