// Stand-in for the HERE SDK's LocationEngineStatus: reported when the engine starts or stops.
package com.here.sdk.location;

public enum LocationEngineStatus {
    ENGINE_STARTED,
    ENGINE_STOPPED
}
