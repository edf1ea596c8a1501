// Stand-in for the HERE SDK's TapListener: a one-finger tap at a view point.
package com.here.sdk.gestures;

import com.here.sdk.core.Point2D;

public interface TapListener {
    void onTap(Point2D touchPoint);
}
