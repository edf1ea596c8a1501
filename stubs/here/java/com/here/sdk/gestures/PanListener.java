// Stand-in for the HERE SDK's PanListener: a one-finger pan with its state, points and velocity.
package com.here.sdk.gestures;

import com.here.sdk.core.Point2D;

public interface PanListener {
    void onPan(GestureState state, Point2D origin, Point2D translation, double velocity);
}
