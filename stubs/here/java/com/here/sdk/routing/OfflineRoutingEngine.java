// Stand-in for the HERE SDK's OfflineRoutingEngine: routes the same way as the online stand-in.
package com.here.sdk.routing;

import com.here.sdk.core.errors.InstantiationErrorException;

public final class OfflineRoutingEngine extends RoutingEngine {
    public OfflineRoutingEngine() throws InstantiationErrorException {
    }
}
