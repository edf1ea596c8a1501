// Stand-in for the HERE SDK's LocationListener: receives each new device position.
package com.here.sdk.core;

public interface LocationListener {
    void onLocationUpdated(Location location);
}
