// Stand-in for the HERE SDK's Consent: the user's answer to the data-collection question.
package com.here.sdk.consent;

public final class Consent {
    private Consent() {}

    public enum UserReply {
        GRANTED,
        DENIED,
        NOT_HANDLED
    }
}
