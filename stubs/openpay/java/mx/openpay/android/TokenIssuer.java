// Stand-in hook for Openpay's card tokenization: returns a token id, or null when the card is declined.
package mx.openpay.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mx.openpay.android.model.Card;

public interface TokenIssuer {
    /** The card behind each issued token, masked as Openpay shows it (first six digits, X's, last four). */
    Map<String, String> ISSUED = new ConcurrentHashMap<>();

    String issue(Card card);

    static String mask(String number) {
        return number.length() < 10 ? number : number.substring(0, 6) + "X".repeat(number.length() - 10) + number.substring(number.length() - 4);
    }
}
