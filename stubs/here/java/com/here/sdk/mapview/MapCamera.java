// Stand-in for the HERE SDK's MapCamera: a target coordinate and a zoom level, moved at once.
package com.here.sdk.mapview;

import com.here.sdk.core.GeoBox;
import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.GeoOrientationUpdate;

public final class MapCamera {
    private GeoCoordinates target = new GeoCoordinates(0, 0);
    private double zoomLevel = 10;

    public static final class State {
        private final GeoCoordinates targetCoordinates;
        private final double zoomLevel;

        State(GeoCoordinates targetCoordinates, double zoomLevel) {
            this.targetCoordinates = targetCoordinates;
            this.zoomLevel = zoomLevel;
        }

        public GeoCoordinates getTargetCoordinates() { return targetCoordinates; }
        public double getZoomLevel() { return zoomLevel; }
    }

    MapCamera() {}

    public State getState() {
        return new State(new GeoCoordinates(target.getLatitude(), target.getLongitude()), zoomLevel);
    }

    public void lookAt(GeoCoordinates target) {
        this.target = new GeoCoordinates(target.getLatitude(), target.getLongitude());
    }

    /** Centres on the box; the zoom is left as it is. */
    public void lookAt(GeoBox box, GeoOrientationUpdate orientation) {
        GeoCoordinates sw = box.getSouthWestCorner();
        GeoCoordinates ne = box.getNorthEastCorner();
        lookAt(new GeoCoordinates((sw.getLatitude() + ne.getLatitude()) / 2, (sw.getLongitude() + ne.getLongitude()) / 2));
    }

    public void zoomTo(double zoomLevel) { this.zoomLevel = zoomLevel; }

    /** The stand-in is always north-up and flat. */
    public void setOrientationAtTarget(GeoOrientationUpdate orientation) {}
}
