// Stand-in for the HERE SDK's RoutingEngine: one route of straight segments through the waypoints, on the main thread.
package com.here.sdk.routing;

import android.os.Handler;
import android.os.Looper;

import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.GeoPolyline;
import com.here.sdk.core.errors.InstantiationErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutingEngine implements RoutingInterface {
    public RoutingEngine() throws InstantiationErrorException {
    }

    @Override
    public void calculateRoute(List<Waypoint> waypoints, CarOptions carOptions, CalculateRouteCallback callback) {
        // carOptions is ignored and the waypoints are joined by straight lines; the HERE SDK
        // routes along roads using those options.
        List<GeoCoordinates> vertices = new ArrayList<>();
        if (waypoints != null) {
            for (Waypoint waypoint : waypoints) {
                if (waypoint != null && waypoint.getCoordinates() != null) {
                    vertices.add(waypoint.getCoordinates());
                }
            }
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (vertices.size() < 2) {
            main.post(() -> callback.onRouteCalculated(RoutingError.INVALID_PARAMETER, null));
        } else {
            List<Route> routes = Collections.singletonList(new Route(new GeoPolyline(vertices)));
            main.post(() -> callback.onRouteCalculated(null, routes));
        }
    }
}
