/*
 * Sends support and driver reports through the addReport request of one shared IServices client.
 * Each report carries the phone and email of the user that LoginPresenter reads from preferences.
 * Both methods end a request in successReport on the given fragment when the reply is a success,
 * and in failReport otherwise. When getUser returns null, they make no request and call nothing
 * back.
 */
package com.mimevio.wigo.Negocio.Presentadores;

import android.content.Context;

import com.mimevio.wigo.Negocio.Modelos.ModelUser;
import com.mimevio.wigo.Servicios.Interfaces.IServices;
import com.mimevio.wigo.Servicios.Modelos.CancelServiceResponse;
import com.mimevio.wigo.Servicios.ServiceBase;
import com.mimevio.wigo.Vista.DialogFragments.ReportDialogFragment;
import com.mimevio.wigo.Vista.Fragments.SupportFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportPresenter {

    public IServices clientServicesWIGO;

    public static ReportPresenter singleton;
    private ReportPresenter() {
        this.clientServicesWIGO = getAPIServiceWIGO();
    }

    private IServices getAPIServiceWIGO() {
        return ServiceBase.getClientWigo().create(IServices.class);
    }

    public static ReportPresenter getInstance() {
        if (singleton == null) {
            singleton = new ReportPresenter();
        }
        return singleton;
    }

    /**
     * comentario, fechaSuceso, tipo and idProblematica pass straight to addReport with dispatch 0.
     * With no stored user there is no request and no callback, so the fragment gets no reply at all
     * in that case.
     */
    public void reportEnterprise(Context context, SupportFragment fragment, String comentario, String fechaSuceso, String tipo, String idProblematica){
        ModelUser user = LoginPresenter.getInstance().getUser(context);
        if (user != null){
            clientServicesWIGO.addReport(user.getTelefono(),comentario,fechaSuceso,0,user.getEmail(),tipo,idProblematica).enqueue(new Callback<CancelServiceResponse>() {
                @Override
                public void onResponse(Call<CancelServiceResponse> call, Response<CancelServiceResponse> response) {
                    // A false flag, an empty reply and, in onFailure, a transport error all lead
                    // to failReport.
                    if(response != null && response.body() != null) {
                        if (response.body().isSuccess())
                            fragment.successReport();
                    else
                            fragment.failReport();
                    } else
                        fragment.failReport();
                }

                @Override
                public void onFailure(Call<CancelServiceResponse> call, Throwable t) {
                    fragment.failReport();
                }
            });
        }
    }

    /**
     * Reuses addReport with the same comment and date slots as reportEnterprise. The dispatch
     * number goes in the numeric slot, and fixed values fill the last two arguments.
     * A success calls successReport; any other outcome, including a failed request, calls
     * failReport.
     */
    public void reportDriver(Context context, ReportDialogFragment fragment, String comentario, String fechaSuceso, int despacho){
        ModelUser user = LoginPresenter.getInstance().getUser(context);
        if (user != null){
            clientServicesWIGO.addReport(user.getTelefono(),comentario,fechaSuceso,despacho,user.getEmail(),"add-report","243").enqueue(new Callback<CancelServiceResponse>() {
                @Override
                public void onResponse(Call<CancelServiceResponse> call, Response<CancelServiceResponse> response) {
                    if(response != null && response.body() != null) {
                        if (response.body().isSuccess())
                            fragment.successReport();
                        else
                            fragment.failReport();
                    } else
                        fragment.failReport();
                }

                @Override
                public void onFailure(Call<CancelServiceResponse> call, Throwable t) {
                    fragment.failReport();
                }
            });
        }
    }
}
