// Stand-in for the HERE SDK's RoutingInterface: what the online and offline routing engines share.
package com.here.sdk.routing;

import java.util.List;

public interface RoutingInterface {
    void calculateRoute(List<Waypoint> waypoints, CarOptions carOptions, CalculateRouteCallback callback);
}
