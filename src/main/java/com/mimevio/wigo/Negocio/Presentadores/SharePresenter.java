/*
 * Fetches three values for the codes fragment from two remote services: a code tied to a number, a
 * price, and a trip count. Each result goes back through the fragment's success or fail callbacks.
 * One shared instance holds two service proxies, one per ServiceBase client, both built when the
 * instance is created. Requests run through Retrofit's enqueue, so each method returns at once and
 * the outcome arrives later in onResponse or onFailure. The code lookup is cached: once a
 * non-empty code is saved in PreferencesManager, later calls answer from storage with no network
 * request.
 */
package com.mimevio.wigo.Negocio.Presentadores;

import android.util.Log;

import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager;
import com.mimevio.wigo.Servicios.Interfaces.IServices;
import com.mimevio.wigo.Servicios.Modelos.PreciosModelResponse;
import com.mimevio.wigo.Servicios.Modelos.TravelsModelsResponse;
import com.mimevio.wigo.Servicios.ServiceBase;
import com.mimevio.wigo.Vista.Fragments.CodesOffFragment;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SharePresenter {

    /* Instancia para conexion a la API */
    public IServices clientServicesWIGO = getAPIServiceWIGO();
    /**
     * Serves getCodesOff and getNumberOfTrips; the WIGO proxy above serves only getPriceOff.
     */
    public IServices clientServicesTaxitel = getAPIServiceTaxitel();

    /**
     * Created lazily by getInstance. With the constructor private, getInstance is the only way to
     * get an instance, so both proxies are built once per process.
     */
    public static SharePresenter singleton;

    /* Obtiene una instancia de la API */
    private IServices getAPIServiceWIGO() {
        return ServiceBase.getClientWigo().create(IServices.class);
    }

    private IServices getAPIServiceTaxitel() {
        return ServiceBase.getClientTaxitel().create(IServices.class);
    }

    public static SharePresenter getInstance() {
        if (singleton == null) {
            singleton = new SharePresenter();
        }
        return singleton;
    }

    private SharePresenter() {

    }

    /* Obtiene el código; usa el guardado en preferencias si ya existe */

    public void getCodesOff(String numero, final CodesOffFragment fragment) {
        // Both null and the empty string count as no saved code. An empty stored value therefore
        // still leads to a network request.
        if(PreferencesManager.getInstance(fragment.getActivity()).getCode() != null
            && PreferencesManager.getInstance(fragment.getActivity()).getCode() != null
            && !PreferencesManager.getInstance(fragment.getActivity()).getCode().equals("")) {
            // This cached branch calls successRequestCode synchronously, before getCodesOff
            // returns, unlike the network branch.
            fragment.successRequestCode(PreferencesManager.getInstance(fragment.getActivity()).getCode());
        } else {
            // Only the first element of the returned list is ever read.
            clientServicesTaxitel.getCodeOff(numero).enqueue(new Callback<List<TravelsModelsResponse>>() {
                @Override
                public void onResponse(Call<List<TravelsModelsResponse>> call, Response<List<TravelsModelsResponse>> response) {
                    try {
                        if (response != null && response.body() != null) {
                            // Any status other than exactly "OK" (case-sensitive) leads to
                            // failRequestCode. An empty body list makes get(0) throw inside the
                            // try, so the catch logs it and the fragment gets neither callback.
                            if (response.body().get(0).getStatus().equals("OK")) {
                                if (response.body().get(0).getMensaje() != null && !response.body().get(0).getMensaje().equals("")) {
                                    // The code is saved before the fragment is notified, so the
                                    // next getCodesOff call takes the cached branch. An OK status
                                    // with a null or empty mensaje counts as failure and nothing
                                    // is stored.
                                    PreferencesManager.getInstance(fragment.getActivity()).saveCode(response.body().get(0).getMensaje());
                                    fragment.successRequestCode(response.body().get(0).getMensaje());
                                }
                                else
                                    fragment.failRequestCode();
                            } else
                                fragment.failRequestCode();
                        } else
                            fragment.failRequestCode();
                    } catch (Exception e) {
                        // Exceptions from here, including ones thrown by the fragment callbacks,
                        // are only logged and never rethrown.
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<List<TravelsModelsResponse>> call, Throwable t) {

                    try {
                        // Network errors and responses that cannot be converted both end here and
                        // map to the same failRequestCode.
                        fragment.failRequestCode();

                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Takes no number. The price comes from the WIGO service alone and is passed as a string to
     * successCodeOff; a null or empty price leads to failRequestPrice.
     */
    public void getPriceOff(final CodesOffFragment fragment) {
        // This outer try only covers building and enqueueing the call; exceptions inside the
        // callbacks are caught by their own handlers.
        try {
            clientServicesWIGO.getPriceOff().enqueue(new Callback<PreciosModelResponse>() {
                @Override
                public void onResponse(Call<PreciosModelResponse> call, Response<PreciosModelResponse> response) {
                    try {
                        if (response != null && response.body() != null) {
                            if (response.body().getPrecio() != null && !response.body().getPrecio().equals("")) {
                                fragment.successCodeOff(response.body().getPrecio());
                            } else
                                fragment.failRequestPrice();
                        } else
                            fragment.failRequestPrice();
                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<PreciosModelResponse> call, Throwable t) {

                    try {
                        fragment.failRequestPrice();

                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e("SharePresenter", "Error en getPriceOff: " + e.getMessage());
        }
    }

    /**
     * No cache and no check on mensaje here: an OK status passes mensaje straight to
     * successRequestTrips, even when it is null or empty.
     */
    public void getNumberOfTrips(String numero, final CodesOffFragment fragment) {

            clientServicesTaxitel.getNumberOfTrips(numero).enqueue(new Callback<List<TravelsModelsResponse>>() {
                @Override
                public void onResponse(Call<List<TravelsModelsResponse>> call, Response<List<TravelsModelsResponse>> response) {
                    try {
                        if (response != null && response.body() != null) {
                            if (response.body().get(0).getStatus().equals("OK")) {
                                fragment.successRequestTrips(response.body().get(0).getMensaje());
                            } else
                                fragment.failRequestTrips();
                        } else
                            fragment.failRequestTrips();
                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<List<TravelsModelsResponse>> call, Throwable t) {

                    try {
                        fragment.failRequestTrips();

                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
    }


}
