// Stand-in for the HERE SDK's RouteOptions: the two flags the app sets (kept, not used).
package com.here.sdk.routing;

public final class RouteOptions {
    private boolean enableRouteHandle;
    private boolean enableTrafficOptimization;

    public boolean getEnableRouteHandle() { return enableRouteHandle; }
    public void setEnableRouteHandle(boolean value) { enableRouteHandle = value; }
    public boolean getEnableTrafficOptimization() { return enableTrafficOptimization; }
    public void setEnableTrafficOptimization(boolean value) { enableTrafficOptimization = value; }
}
