// Stand-in for the HERE SDK's LocationEngine: the device position from Android's LocationManager (GPS and network).
package com.here.sdk.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.Location;
import com.here.sdk.core.LocationListener;
import com.here.sdk.core.engine.SDKNativeEngine;
import com.here.sdk.core.errors.InstantiationErrorCode;
import com.here.sdk.core.errors.InstantiationErrorException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class LocationEngine {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LocationListener> locationListeners = new ArrayList<>();
    private final List<LocationStatusListener> statusListeners = new ArrayList<>();
    private final android.location.LocationListener androidListener = this::deliver;
    private android.location.Location lastFix;
    private boolean started;

    public LocationEngine() throws InstantiationErrorException {
        SDKNativeEngine sdk = SDKNativeEngine.getSharedInstance();
        if (sdk == null) {
            throw new InstantiationErrorException(InstantiationErrorCode.SHARED_SDK_ENGINE_NOT_INSTANTIATED);
        }
        locationManager = (LocationManager) sdk.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isStarted() { return started; }

    /** The newest fix of the GPS and network providers (or of the updates received), or null. */
    public Location getLastKnownLocation() {
        android.location.Location best = lastFix;
        for (String provider : PROVIDERS) {
            android.location.Location fix = null;
            try {
                fix = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
            if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                best = fix;
            }
        }
        return best == null ? null : convert(best);
    }

    /** Asks both providers for updates on the main thread, then hands the last known fix to the listeners. */
    public void start(LocationAccuracy accuracy) {
        // The accuracy argument is ignored here: this stub always asks Android's GPS and network
        // providers for updates with no minimum time or distance, while the HERE SDK uses the
        // accuracy to choose how it positions the device.
        if (started) {
            return;
        }
        started = true;
        List<LocationFeature> missing = new ArrayList<>();
        for (String provider : PROVIDERS) {
            try {
                locationManager.requestLocationUpdates(provider, 0L, 0f, androidListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                missing.add(LocationManager.GPS_PROVIDER.equals(provider)
                        ? LocationFeature.SATELLITE_POSITIONING : LocationFeature.NETWORK_POSITIONING);
            }
        }
        mainHandler.post(() -> {
            for (LocationStatusListener listener : new ArrayList<>(statusListeners)) {
                listener.onStatusChanged(LocationEngineStatus.ENGINE_STARTED);
                if (!missing.isEmpty()) {
                    listener.onFeaturesNotAvailable(missing);
                }
            }
            Location last = getLastKnownLocation();
            if (started && last != null) {
                for (LocationListener listener : new ArrayList<>(locationListeners)) {
                    listener.onLocationUpdated(last);
                }
            }
        });
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        locationManager.removeUpdates(androidListener);
        mainHandler.post(() -> {
            for (LocationStatusListener listener : new ArrayList<>(statusListeners)) {
                listener.onStatusChanged(LocationEngineStatus.ENGINE_STOPPED);
            }
        });
    }

    public void addLocationListener(LocationListener listener) { locationListeners.add(listener); }
    public void removeLocationListener(LocationListener listener) { locationListeners.remove(listener); }
    public void addLocationStatusListener(LocationStatusListener listener) { statusListeners.add(listener); }
    public void removeLocationStatusListener(LocationStatusListener listener) { statusListeners.remove(listener); }

    private void deliver(android.location.Location fix) {
        lastFix = fix;
        Location location = convert(fix);
        for (LocationListener listener : new ArrayList<>(locationListeners)) {
            listener.onLocationUpdated(location);
        }
    }

    private static Location convert(android.location.Location fix) {
        Location location = new Location(new GeoCoordinates(fix.getLatitude(), fix.getLongitude()));
        location.setTime(new Date(fix.getTime()));
        return location;
    }
}
