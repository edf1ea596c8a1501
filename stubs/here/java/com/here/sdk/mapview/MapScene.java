// Stand-in for the HERE SDK's MapScene: keeps the markers and polylines on the map; a scene always loads.
package com.here.sdk.mapview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapScene {
    private final List<MapMarker> markers = new ArrayList<>();
    private final List<MapPolyline> polylines = new ArrayList<>();

    public interface LoadSceneCallback {
        void onLoadScene(MapError mapError);
    }

    MapScene() {}

    /** Calls back on the main thread with no error. */
    public void loadScene(MapScheme scheme, LoadSceneCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onLoadScene(null));
    }

    public void addMapMarker(MapMarker marker) { markers.add(marker); }
    public void removeMapMarker(MapMarker marker) { markers.remove(marker); }
    public void removeMapMarkers(List<MapMarker> list) { markers.removeAll(list); }
    public void addMapPolyline(MapPolyline polyline) { polylines.add(polyline); }
    public void removeMapPolyline(MapPolyline polyline) { polylines.remove(polyline); }

    /** What is on the map now (read by tests). */
    public List<MapMarker> getMapMarkers() { return Collections.unmodifiableList(new ArrayList<>(markers)); }
    public List<MapPolyline> getMapPolylines() { return Collections.unmodifiableList(new ArrayList<>(polylines)); }
}
