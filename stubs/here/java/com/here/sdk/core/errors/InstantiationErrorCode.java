// Stand-in for the HERE SDK's InstantiationErrorCode: why an engine could not be built.
package com.here.sdk.core.errors;

public enum InstantiationErrorCode {
    ILLEGAL_ARGUMENTS,
    SHARED_SDK_ENGINE_NOT_INSTANTIATED
}
