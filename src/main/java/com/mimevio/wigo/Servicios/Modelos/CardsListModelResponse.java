/*
 * Saved cards reply: status "OK" and the card list.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class CardsListModelResponse {
    /**
     * Text, not a boolean; an absent key leaves null.
     */
    @SerializedName("status")
    String status;
    /**
     * Gson builds the list from the "cards" array. It stays null when the key is missing or null,
     * so check it before iterating.
     */
    @SerializedName("cards")
    List<CardsModelResponse> cards;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<CardsModelResponse> getCards() {
        return cards;
    }

    public void setCards(List<CardsModelResponse> cards) {
        this.cards = cards;
    }
}
