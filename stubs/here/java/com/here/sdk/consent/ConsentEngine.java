// Stand-in for the HERE SDK's ConsentEngine: no dialog; asking records the consent as granted.
package com.here.sdk.consent;

import com.here.sdk.core.errors.InstantiationErrorException;

public final class ConsentEngine {
    private static Consent.UserReply state = Consent.UserReply.NOT_HANDLED;

    public ConsentEngine() throws InstantiationErrorException {
    }

    public Consent.UserReply getUserConsentState() { return state; }

    public void requestUserConsent() {
        state = Consent.UserReply.GRANTED;
    }
}
