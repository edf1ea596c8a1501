/*
 * Extends the Openpay Android Card with an EnumTypeCards value, so a card carries its brand
 * alongside the fields Card already provides.
 */
package com.mimevio.wigo.Negocio.Modelos;

import com.mimevio.wigo.Negocio.Enumerados.EnumTypeCards;

import mx.openpay.android.model.Card;

public class CardModel extends Card {

    private EnumTypeCards typeCards;

    public EnumTypeCards getTypeCards() {
        return typeCards;
    }

    public void setTypeCards(EnumTypeCards typeCards) {
        this.typeCards = typeCards;
    }
}
