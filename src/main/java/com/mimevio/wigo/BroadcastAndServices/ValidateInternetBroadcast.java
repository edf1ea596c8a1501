/*
 * Receives connectivity changes and stores in GeneralPresenter whether the device has a connected
 * network, which the screens read through isConnected before they call the server.
 */
package com.mimevio.wigo.BroadcastAndServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter;

public class ValidateInternetBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeneralPresenter.getInstance().setConnected(isConnected(context, intent));
    }

    private boolean isConnected(Context context, Intent intent) {
        if (intent != null && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
