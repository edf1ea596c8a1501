/*
 * Enumerates the three card brands this program distinguishes, each paired with a display name and
 * a numeric code from 0 to 2.
 */
package com.mimevio.wigo.Negocio.Enumerados;

public enum EnumTypeCards {


    AMEX("AMEX",0),
    VISA("VISA",1),
    MASTER_CARD("MasterCard",2);



    private String nameCard;
    private int codeCard;


    private EnumTypeCards(String nameCard, int codeCard) {
        this.nameCard = nameCard;
        this.codeCard = codeCard;
    }

    public int getCodeCard() {
        return codeCard;
    }
    public String getNameCard() {
        return nameCard;
    }



}
