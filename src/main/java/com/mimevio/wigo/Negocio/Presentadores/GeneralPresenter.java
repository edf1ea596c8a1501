/*
 * Holds app-wide state in one shared instance: connectivity, tutorial, foreground and location
 * flags, the current trip code and the wait-time settings last fetched. The network methods
 * enqueue Retrofit calls on an IServices client built once in the private constructor. Each
 * reports back by updating those flags or by calling into the fragment or listener passed in. The
 * preference methods forward to PreferencesManager, log any exception and return a default instead
 * of throwing. Callers reach it all through getInstance, which builds the instance on first use.
 */
package com.mimevio.wigo.Negocio.Presentadores;

import android.content.Context;
import android.util.Log;

import com.mimevio.wigo.Negocio.Interfaces.IListenerServices;
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager;
import com.mimevio.wigo.Servicios.Interfaces.IServices;
import com.mimevio.wigo.Servicios.Modelos.CancelServiceResponse;
import com.mimevio.wigo.Servicios.Modelos.CardsModelResponse;
import com.mimevio.wigo.Servicios.Modelos.GetWaitTime;
import com.mimevio.wigo.Servicios.ServiceBase;
import com.mimevio.wigo.Vista.Fragments.ProfileFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GeneralPresenter {

    /**
     * Built from ServiceBase.getClientWigo() in the constructor and reused by every network
     * method, so all requests from this presenter share one Retrofit service.
     */
    public IServices clientServicesWIGO;
    public String codigoViaje;

    /**
     * Set by getInstance on first use; being public and non-final, it can also be read or
     * reassigned directly.
     */
    public static GeneralPresenter singleton;
    boolean showTutorial;
    boolean foreground;
    /**
     * Only written from network callbacks, so it stays false until checkInternet or getTimes
     * completes; getTimes can set it to true but never back to false.
     */
    boolean connected;
    boolean located;
    /**
     * Null until getTimes completes, then either the server reply or the fixed fallback values
     * built in getTimes.
     */
    public GetWaitTime timeReload;

    public boolean isShowTutorial() {
        return showTutorial;
    }

    public void setShowTutorial(boolean showTutorial) {
        this.showTutorial = showTutorial;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isLocated() {
        return located;
    }

    public void setLocated(boolean located) {
        this.located = located;
    }

    public boolean isConnected() {
        return connected;
    }



    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public GetWaitTime getTimeReload() {
        return timeReload;
    }

    public void setTimeReload(GetWaitTime timeReload) {
        this.timeReload = timeReload;
    }

    public String getCodigoViaje() {
        return codigoViaje;
    }

    public void setCodigoViaje(String codigoViaje) {
        this.codigoViaje = codigoViaje;
    }

    /**
     * A failure to save is logged and dropped, so the caller can't tell whether the card was
     * stored.
     */
    public void preferredCard(Context context, String numero, String idTokenTarjeta, boolean isCard, boolean isCash){
        try{
            PreferencesManager.getInstance(context).saveCardPreferred(numero,idTokenTarjeta,isCard,isCash);
        } catch (Exception e){
            Log.e("GeneralPresenter", "Error en preferredCard: " + e.getMessage());
        }
    }

    /**
     * Falls back to false when reading the preference throws.
     */
    public boolean getRateApp( Context appContext){
        boolean result = false;
        try {
            result = PreferencesManager.getInstance(appContext).getRateApp();
        }catch (Exception e){
            Log.e("GeneralPresenter", "Error en setRateApp: " + e.toString());
        }
        return result;
    }

    /**
     * Falls back to 0 when reading the preference throws.
     */
    public int getAppRated( Context appContext){
        int result = 0;
        try {
            result = PreferencesManager.getInstance(appContext).getAppRated();
        }catch (Exception e){
            Log.e("GeneralPresenter", "Error en setAppRated: " + e.toString());
        }
        return result;
    }

    public void setRateApp( Context appContext, boolean isRate){
        try {
            PreferencesManager.getInstance(appContext).setRateApp(isRate);
        }catch (Exception e){
            Log.e("GeneralPresenter", "Error en setRateApp: " + e.toString());
        }
    }

    public void setAppRated( Context appContext, int appRated){
        try {
            PreferencesManager.getInstance(appContext).setAppRated(appRated);
        }catch (Exception e){
            Log.e("GeneralPresenter", "Error en setAppRated: " + e.toString());
        }
    }

    /**
     * When the stored card has a null number, ServicePresenter's cash card is returned instead.
     * Any exception, including a null card coming back from preferences, turns the result into
     * null, so callers must null-check it.
     */
    public CardsModelResponse getPreferredCard(Context context){
        CardsModelResponse card = null;
        try{
            card = PreferencesManager.getInstance(context).getCardPreferred();
            if(card.getNumero() == null)
                card = ServicePresenter.getInstance().getCardCash();
        }catch (Exception e){
            Log.e("GeneralPresenter", "Error en getPreferredCard: " + e.getMessage());
            card = null;
        }
        return card;
    }

    /**
     * Any HTTP reply, even an error status, sets connected to true, because Retrofit calls
     * onResponse for every completed exchange; only a transport failure sets it false. The flag
     * changes later on a callback, so isConnected read right after this call still shows the
     * previous value.
     */
    public void checkInternet(){
        try{
            clientServicesWIGO.getTimes().enqueue(new Callback<GetWaitTime>() {
                @Override
                public void onResponse(Call<GetWaitTime> call, Response<GetWaitTime> response) {
                    setConnected(true);
                }

                @Override
                public void onFailure(Call<GetWaitTime> call, Throwable t) {
                    setConnected(false);
                }
            });
        }catch (Exception e){
            // An exception while building or enqueueing the call is treated as being offline.
            Log.e("GeneralPresenter", "Error en checkInternet: " + e.getMessage());
            setConnected(false);
        }
    }

    /**
     * Uses the parameter, not the field of the same name. A null code sends nothing, and the
     * server's answer is only logged, so callers get no result back.
     */
    public void registerRate(int isRate, String codigoViaje){
        try{
            if(codigoViaje != null) {
                clientServicesWIGO.registerRate(isRate,codigoViaje).enqueue(new Callback<CancelServiceResponse>() {
                    @Override
                    public void onResponse(Call<CancelServiceResponse> call, Response<CancelServiceResponse> response) {
                        if(response.body() != null)
                            Log.e("Respuesta",response.body().getMessage());
                    }

                    @Override
                    public void onFailure(Call<CancelServiceResponse> call, Throwable t) {
                        Log.e("RespuestaMal",t.getMessage());
                    }
                });
            }
        } catch (Exception e){
            Log.e("GeneralPresenter", "Error en setIsRate: " + e.getMessage());
        }
    }

    /**
     * Exactly one of successUpdate or failUpdate is called. A null argument fails at once without
     * a request, and a reply counts as success only when its body is present and isSuccess is
     * true.
     */
    public void editProfile(String telefono, String nombre, String correo, ProfileFragment fragment){
        if(nombre != null && correo != null && telefono != null) {
            clientServicesWIGO.editProfile(telefono, nombre, correo).enqueue(new Callback<CancelServiceResponse>() {
                @Override
                public void onResponse(Call<CancelServiceResponse> call, Response<CancelServiceResponse> response) {
                    if(response.body() != null){
                        if(response.body().isSuccess())
                            fragment.successUpdate();
                        else
                            fragment.failUpdate();
                    } else {
                        fragment.failUpdate();
                    }
                }

                @Override
                public void onFailure(Call<CancelServiceResponse> call, Throwable t) {
                    fragment.failUpdate();
                }
            });
        } else {
            fragment.failUpdate();
        }
    }

    /**
     * activity.goToMap runs on every outcome: a body, an empty reply or a failed request.
     * Navigation therefore never waits on a usable reply. When no body arrives, fixed fallback
     * values are stored in timeReload instead.
     */
    public void getTimes(IListenerServices activity){
        clientServicesWIGO.getTimes().enqueue(new Callback<GetWaitTime>() {
            @Override
            public void onResponse(Call<GetWaitTime> call, Response<GetWaitTime> response) {
                if(response.body() != null) {
                    setTimeReload(response.body());
                    setConnected(true);
                }
                else {
                    // The same fallback values are built again in onFailure; change both together.
                    GetWaitTime time = new GetWaitTime();
                    time.setReload(20);
                    time.setrWT(20);
                    time.setU(10);
                    time.setTiempoCallCenter(30);
                    time.settC(60);
                    time.setTiempoCancelar(120);
                    time.setPpActiva(0);
                    time.setSaldosActiva(0);
                    setTimeReload(time);
                }
                activity.goToMap();
            }

            @Override
            public void onFailure(Call<GetWaitTime> call, Throwable t) {
                GetWaitTime time = new GetWaitTime();
                time.setReload(20);
                time.setrWT(20);
                time.setU(10);
                time.setTiempoCallCenter(30);
                time.settC(60);
                time.setTiempoCancelar(120);
                // setTimeReload stores this reference, so the two setters that follow still change
                // the stored object.
                setTimeReload(time);
                time.setPpActiva(0);
                time.setSaldosActiva(0);
                activity.goToMap();
            }
        });
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private GeneralPresenter() {
        this.clientServicesWIGO = getAPIServiceWIGO();
    }

    private IServices getAPIServiceWIGO() {
        return ServiceBase.getClientWigo().create(IServices.class);
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static GeneralPresenter getInstance() {
        if (singleton == null) {
            singleton = new GeneralPresenter();
        }
        return singleton;
    }
}
