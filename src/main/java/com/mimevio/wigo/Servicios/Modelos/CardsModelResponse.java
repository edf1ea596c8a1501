/*
 * Card entry: Numero and idTokenTarjeta come from annotated keys, while isCash and isCard have no
 * annotation, so Gson fills them only from keys with those exact field names.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class CardsModelResponse  {
    @SerializedName("Numero")
    String numero;
    @SerializedName("idTokenTarjeta")
    String idTokenTarjeta;
    boolean isCash;



    /**
     * Starts true, and because Gson builds the object through the implicit no-arg constructor, it
     * stays true when the JSON has no isCard key.
     */
    boolean isCard = true;

    public boolean isCash() {
        return isCash;
    }

    public void setCash(boolean cash) {
        isCash = cash;
    }

    public boolean isCard() {
        return isCard;
    }

    public void setCard(boolean card) {
        isCard = card;
    }

    public String getIdTokenTarjeta() {
        return idTokenTarjeta;
    }

    public void setIdTokenTarjeta(String idTokenTarjeta) {
        this.idTokenTarjeta = idTokenTarjeta;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }


}
