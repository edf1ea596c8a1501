/*
 * Receives the system's broadcast that location providers changed (the screens register it under
 * LocationManager.PROVIDERS_CHANGED_ACTION) and stores in GeneralPresenter whether the GPS provider is on now, whatever the intent carries.
 */
package com.mimevio.wigo.BroadcastAndServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter;

public class LocationChangedStateBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        GeneralPresenter.getInstance().setLocated(manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }
}
