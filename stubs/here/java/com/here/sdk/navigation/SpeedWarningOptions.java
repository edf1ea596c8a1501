// Stand-in for the HERE SDK's SpeedWarningOptions: wraps a SpeedLimitOffset.
package com.here.sdk.navigation;

public final class SpeedWarningOptions {
    private SpeedLimitOffset speedLimitOffset;

    public SpeedWarningOptions(SpeedLimitOffset speedLimitOffset) {
        this.speedLimitOffset = speedLimitOffset;
    }

    public SpeedLimitOffset getSpeedLimitOffset() { return speedLimitOffset; }
}
