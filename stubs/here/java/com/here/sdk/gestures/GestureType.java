// Stand-in for the HERE SDK's GestureType: gestures whose default map action can be turned off.
package com.here.sdk.gestures;

public enum GestureType {
    PAN,
    TWO_FINGER_PAN
}
