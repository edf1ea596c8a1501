// Stand-in for the HERE SDK's CarOptions: route options for a car.
package com.here.sdk.routing;

public final class CarOptions {
    private RouteOptions routeOptions = new RouteOptions();

    public RouteOptions getRouteOptions() { return routeOptions; }
    public void setRouteOptions(RouteOptions routeOptions) { this.routeOptions = routeOptions; }
}
