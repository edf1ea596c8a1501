// Stand-in for the HERE SDK's Point2D: a point in view pixels.
package com.here.sdk.core;

public final class Point2D {
    private double x;
    private double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }
    public double getY() { return y; }
}
