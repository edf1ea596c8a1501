// Stand-in for the HERE SDK's MapScheme: the map style a scene is loaded with.
package com.here.sdk.mapview;

public enum MapScheme {
    NORMAL_DAY,
    NORMAL_NIGHT
}
