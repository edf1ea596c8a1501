/*
 * Fetches trip history, end-of-trip data and invoicing links through one shared instance holding
 * an IServices client. Each method enqueues a Retrofit call and hands the result to the listener
 * or fragment passed in. Failed requests are only logged, so the caller receives no callback for
 * them. getListHistory splits the history into entries whose status matches a string resource and
 * entries whose status doesn't.
 */
package com.mimevio.wigo.Negocio.Presentadores;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.mimevio.wigo.Negocio.Interfaces.IListenerHistory;
import com.mimevio.wigo.R;
import com.mimevio.wigo.Servicios.Interfaces.IServices;
import com.mimevio.wigo.Servicios.Modelos.FaturacionModelResponse;
import com.mimevio.wigo.Servicios.Modelos.HistoryModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ServiceEndModelResponse;
import com.mimevio.wigo.Servicios.ServiceBase;
import com.mimevio.wigo.Vista.Fragments.HistoryDetailFragment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryPresenter {
    public IServices clientServicesWIGO;

    public static HistoryPresenter singleton;

    private HistoryPresenter() {
        this.clientServicesWIGO = getAPIServiceWIGO();
    }

    private IServices getAPIServiceWIGO() {
        return ServiceBase.getClientWigo().create(IServices.class);
    }

    public static HistoryPresenter getInstance() {
        if (singleton == null) {
            singleton = new HistoryPresenter();
        }
        return singleton;
    }

    /**
     * isCancel picks one side of the split: true keeps entries whose estatus equals
     * R.string.text_label_estatus, and false keeps all the others. For example, if three entries
     * arrive and one matches, true yields a list of one and false a list of two. The listener must
     * also be a Fragment, because it is cast to one to read the resource.
     */
    public void getListHistory(String telefono, IListenerHistory listener, boolean isCancel){
        clientServicesWIGO.getHistory(telefono).enqueue(new Callback<List<HistoryModelResponse>>() {
            @Override
            public void onResponse(Call<List<HistoryModelResponse>> call, Response<List<HistoryModelResponse>> response) {
                try {
                    // Starts empty, so a reply with no body, such as an error status, still gives
                    // the listener an empty list rather than null.
                    List<HistoryModelResponse> list = new ArrayList<>();
                    if(response.body() != null) {
                        if (isCancel)
                            for (HistoryModelResponse history : response.body()) {
                                // A null estatus or a listener that isn't a Fragment throws here.
                                // The catch only logs it, so successListHistory is never called
                                // for that reply.
                                if (history.getEstatus().equals(((Fragment) listener).getResources().getString(R.string.text_label_estatus))) {
                                    list.add(history);
                                }
                            }
                        else
                            for (HistoryModelResponse history : response.body()) {
                                if (!history.getEstatus().equals(((Fragment) listener).getResources().getString(R.string.text_label_estatus))) {
                                    list.add(history);
                                }
                            }
                    }
                    listener.successListHistory(list);
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<HistoryModelResponse>> call, Throwable t) {
                try {
                    Log.e("SiginPresenter", "Failure Signin");
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The body goes straight to rateSuccess, so the fragment receives null when the server replies
     * with an error status or no body.
     */
    public void getDataEndService(HistoryDetailFragment fragment, int codigoViaje){
        clientServicesWIGO.getDataEndService(codigoViaje).enqueue(new Callback<ServiceEndModelResponse>() {
            @Override
            public void onResponse(Call<ServiceEndModelResponse> call, Response<ServiceEndModelResponse> response) {
                try {
                    fragment.rateSuccess(response.body());
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ServiceEndModelResponse> call, Throwable t) {
                try {
                    Log.d("SiginPresenter", "Failure Signin");
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * setURL is called only when a body with a non-null URL arrives. A ticketFacturado of 0 passes
     * true and the URL, and any other value passes false and null. No body, a null URL or a failed
     * request leave the fragment uncalled.
     */
    public void getUrlFacturacion(HistoryDetailFragment fragment, int codigoViaje){
        clientServicesWIGO.getUrlFacturacion(codigoViaje).enqueue(new Callback<FaturacionModelResponse>() {
            @Override
            public void onResponse(Call<FaturacionModelResponse> call, Response<FaturacionModelResponse> response) {
                if(response.body() != null && response.body().getUrlAutofactura() != null) {
                    if (response.body().getTicketFacturado() == 0)
                        fragment.setURL(true,response.body().getUrlAutofactura());
                    else
                        fragment.setURL(false,null);
                }
            }

            @Override
            public void onFailure(Call<FaturacionModelResponse> call, Throwable t) {
                Log.e("Prueba",t.toString());
            }
        });
    }
}
