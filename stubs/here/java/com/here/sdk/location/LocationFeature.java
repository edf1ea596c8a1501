// Stand-in for the HERE SDK's LocationFeature: a positioning feature the device may lack.
package com.here.sdk.location;

public enum LocationFeature {
    SATELLITE_POSITIONING,
    NETWORK_POSITIONING
}
