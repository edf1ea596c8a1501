// Stand-in for Openpay's Token: the id that stands for a card.
package mx.openpay.android.model;

public class Token {
    private String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
