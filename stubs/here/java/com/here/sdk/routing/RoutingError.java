// Stand-in for the HERE SDK's RoutingError: why no route was made.
package com.here.sdk.routing;

public enum RoutingError {
    INVALID_PARAMETER
}
