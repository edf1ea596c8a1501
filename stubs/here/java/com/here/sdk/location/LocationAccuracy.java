// Stand-in for the HERE SDK's LocationAccuracy: the accuracy asked of the LocationEngine.
package com.here.sdk.location;

public enum LocationAccuracy {
    BEST_AVAILABLE
}
