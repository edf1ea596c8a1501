/*
 * Background check of the user's trip while MainActivity runs. Started with a Messenger under TAG
 * and the phone under TELEFONO, it asks ServicePresenter for the current trip right away and then
 * every GetWaitTime reload seconds (20 until the times are known), on the main looper. The
 * presenter answers through sendMessage, which passes the code to MainActivity in Message.arg1:
 * 0 no trip, 1 ride in progress, 2 finished (rate it), 3 waiting for a driver, 4 cancelled.
 * Polling stops in onDestroy.
 */
package com.mimevio.wigo.BroadcastAndServices;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter;
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter;
import com.mimevio.wigo.Servicios.Modelos.GetWaitTime;

public class ServiceCheckEstatus extends Service {

    /**
     * Extra key of the Messenger that receives the status codes.
     */
    public static final String TAG = "ServiceCheckEstatus";
    /**
     * Extra key of the phone number whose trip is checked.
     */
    public static final String TELEFONO = "TELEFONO";

    private static final int DEFAULT_RELOAD_SECONDS = 20;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Messenger messenger;
    private String telefono;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (telefono != null && !telefono.isEmpty())
                ServicePresenter.getInstance().getCurrentServices(telefono, ServiceCheckEstatus.this);
            handler.postDelayed(this, getReloadMillis());
        }
    };

    /**
     * Each start takes the newest Messenger and phone and restarts the polling, so two starts
     * never poll twice as often.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Messenger newMessenger = intent.getParcelableExtra(TAG);
            if (newMessenger != null)
                messenger = newMessenger;
            String newTelefono = intent.getStringExtra(TELEFONO);
            if (newTelefono != null)
                telefono = newTelefono;
        }
        handler.removeCallbacks(poll);
        handler.post(poll);
        return START_NOT_STICKY;
    }

    /**
     * Passes the status code to MainActivity. Answers that arrive after onDestroy are dropped.
     */
    public void sendMessage(int code) {
        Messenger target = messenger;
        if (target == null)
            return;
        Message message = Message.obtain();
        message.arg1 = code;
        try {
            target.send(message);
        } catch (RemoteException e) {
            Log.e("ServiceCheckEstatus", "Error en sendMessage: " + e.getMessage());
        }
    }

    private long getReloadMillis() {
        GetWaitTime times = GeneralPresenter.getInstance().getTimeReload();
        int seconds = times != null ? times.getReload() : 0;
        if (seconds <= 0)
            seconds = DEFAULT_RELOAD_SECONDS;
        return seconds * 1000L;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(poll);
        messenger = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
