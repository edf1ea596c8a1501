// Stand-in for the HERE SDK's InstantiationErrorException: thrown when an engine cannot be built.
package com.here.sdk.core.errors;

public final class InstantiationErrorException extends Exception {
    public final InstantiationErrorCode error;

    public InstantiationErrorException(InstantiationErrorCode error) {
        super(error.name());
        this.error = error;
    }
}
