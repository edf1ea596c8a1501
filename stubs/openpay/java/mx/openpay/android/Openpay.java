// Stand-in for Openpay's Android SDK entry point (billing): every card is declined unless test code replaces tokenIssuer.
package mx.openpay.android;

import android.os.Handler;
import android.os.Looper;

import mx.openpay.android.exceptions.OpenpayServiceException;
import mx.openpay.android.model.Card;
import mx.openpay.android.model.Token;

public class Openpay {
    /** Issues card tokens; the default declines every card. Only test code may replace it. */
    public static TokenIssuer tokenIssuer = card -> null;

    private final String merchantId;
    private final String apiKey;
    private final boolean productionMode;

    public Openpay(String merchantId, String apiKey, boolean productionMode) {
        this.merchantId = merchantId;
        this.apiKey = apiKey;
        this.productionMode = productionMode;
    }

    public DeviceCollectorDefaultImpl getDeviceCollectorDefaultImpl() {
        return new DeviceCollectorDefaultImpl();
    }

    /** Answers on the main thread: onSuccess with the issued token, or onError when the card is declined. */
    public void createToken(Card card, OperationCallBack<Token> callback) {
        String tokenId = tokenIssuer == null ? null : tokenIssuer.issue(card);
        if (tokenId != null && card.getCardNumber() != null) TokenIssuer.ISSUED.put(tokenId, TokenIssuer.mask(card.getCardNumber()));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tokenId == null) {
                callback.onError(new OpenpayServiceException("The card was declined"));
            } else {
                callback.onSuccess(new OperationResult<>(new Token(tokenId)));
            }
        });
    }
}
