// Stand-in for the HERE SDK's VisualNavigator: keeps the route and settings it is given; guides nothing.
package com.here.sdk.navigation;

import com.here.sdk.core.errors.InstantiationErrorException;
import com.here.sdk.routing.Route;

public final class VisualNavigator {
    private Route route;
    private CameraTrackingMode cameraMode = CameraTrackingMode.DISABLED;
    private SpeedWarningOptions speedWarningOptions;

    /**
     * Never throws in this stub; the HERE SDK throws when no shared SDK engine has been made.
     */
    public VisualNavigator() throws InstantiationErrorException {
    }

    public Route getRoute() { return route; }
    public void setRoute(Route route) { this.route = route; }
    public CameraTrackingMode getCameraMode() { return cameraMode; }
    public void setCameraMode(CameraTrackingMode cameraMode) { this.cameraMode = cameraMode; }
    public SpeedWarningOptions getSpeedWarningOptions() { return speedWarningOptions; }
    public void setSpeedWarningOptions(SpeedWarningOptions options) { this.speedWarningOptions = options; }
}
