// Stand-in hook for Openpay's card tokenization: returns a token id, or null when the card is declined.
package mx.openpay.android;

import mx.openpay.android.model.Card;

public interface TokenIssuer {
    String issue(Card card);
}
