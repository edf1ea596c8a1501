// Stand-in for the HERE SDK's MapView: draws nothing; keeps a camera, a scene and gestures, with a linear pixel<->geo projection.
package com.here.sdk.mapview;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.Point2D;
import com.here.sdk.gestures.Gestures;

public class MapView extends FrameLayout {
    private final MapScene mapScene = new MapScene();
    private final MapCamera camera = new MapCamera();
    private final Gestures gestures = new Gestures();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapScene getMapScene() { return mapScene; }
    public MapCamera getCamera() { return camera; }
    public Gestures getGestures() { return gestures; }

    public void onCreate(Bundle savedInstanceState) {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}

    /** Degrees of longitude per pixel at the current zoom (256-pixel tiles). */
    private double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, camera.getState().getZoomLevel()));
    }

    /** The point under a view pixel; the view centre is the camera target. */
    public GeoCoordinates viewToGeoCoordinates(Point2D point) {
        GeoCoordinates t = camera.getState().getTargetCoordinates();
        double d = degreesPerPixel();
        double dx = point.getX() - getWidth() / 2.0;
        double dy = point.getY() - getHeight() / 2.0;
        return new GeoCoordinates(t.getLatitude() - dy * d * Math.cos(Math.toRadians(t.getLatitude())),
                t.getLongitude() + dx * d);
    }

    /** The view pixel of a coordinate; the inverse of viewToGeoCoordinates. */
    public Point2D geoToViewCoordinates(GeoCoordinates point) {
        GeoCoordinates t = camera.getState().getTargetCoordinates();
        double d = degreesPerPixel();
        double x = getWidth() / 2.0 + (point.getLongitude() - t.getLongitude()) / d;
        double y = getHeight() / 2.0 + (t.getLatitude() - point.getLatitude()) / (d * Math.cos(Math.toRadians(t.getLatitude())));
        return new Point2D(x, y);
    }
}
