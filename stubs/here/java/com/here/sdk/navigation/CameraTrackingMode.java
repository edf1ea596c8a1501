// Stand-in for the HERE SDK's CameraTrackingMode: whether the navigator moves the camera.
package com.here.sdk.navigation;

public enum CameraTrackingMode {
    ENABLED,
    DISABLED
}
