// Stand-in for the HERE SDK's MapError: why a scene failed to load (the stand-in never fails).
package com.here.sdk.mapview;

public enum MapError {
    SCENE_NOT_LOADED
}
