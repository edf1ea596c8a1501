/*
 * Drives account sign-in and activation against the WIGO service: normal and Facebook sign-in,
 * resending the activation code, and activating with that code. Each call enqueues an asynchronous
 * request and later reports to the caller's view interface. The response's success flag and
 * numeric error code become success or error callbacks. Error code 0 covers every case without a
 * usable body and every network failure. One lazily created shared instance also holds
 * phoneActual, which callers write and read through its setter and getter.
 */
package com.mimevio.wigo.Negocio.Presentadores;

import android.util.Log;

import com.mimevio.wigo.Servicios.Interfaces.IServices;
import com.mimevio.wigo.Servicios.Modelos.ModelBaseResponse;
import com.mimevio.wigo.Servicios.ServiceBase;
import com.mimevio.wigo.Vista.Activities.ActivateActivity;
import com.mimevio.wigo.Vista.Interfaces.IDatasActivate;
import com.mimevio.wigo.Vista.Interfaces.IDatasSignin;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SigninPresenter {

    /* Instancia para conexion a la API */
    public IServices clientServicesWIGO = getAPIServiceWIGO();
    public IServices clientServicesTaxitel = getAPIServiceTaxitel();

    /**
     * Set only by getInstance. Callers reach the same phoneActual value as long as they go through
     * getInstance.
     */
    public static SigninPresenter singleton;

    /**
     * Nothing in this class assigns it apart from setPhoneActual, so it stays null until that is
     * called.
     */
    public String phoneActual;

    /* Obtiene una instancia de la API */
    private IServices getAPIServiceWIGO() {
        return ServiceBase.getClientWigo().create(IServices.class);
    }

    private IServices getAPIServiceTaxitel() {
        return ServiceBase.getClientTaxitel().create(IServices.class);
    }

    public static SigninPresenter getInstance() {
        if(singleton == null) {
            singleton = new SigninPresenter();
        }
        return singleton;
    }

    /* Otorga los permisos que se pedirán a FB */
    public List<String> getPermissions() {
        // Starts as null, so if building the list throws, null is returned rather than a partial
        // list. Normally the result is ["email", "public_profile"] in that order.
        List<String> permisos = null;

        try {
            permisos = new ArrayList<String>();
            permisos.add("email");
            permisos.add("public_profile");
        } catch (Exception e) {
            Log.e("SigninPresenter", "Error en getPermissions: " + e.getMessage());
        }

        return permisos;
    }

    /* LOGIN NORMAL */
    public void signin(String nombre, String telefono, String correo, String password, final IDatasSignin activity) {

        clientServicesWIGO.signinUser(telefono, nombre, correo, password).enqueue(new Callback<ModelBaseResponse>() {
            @Override
            public void onResponse(Call<ModelBaseResponse> call, Response<ModelBaseResponse> response) {
                try {
                    // Unlike SharePresenter, response itself is not null-checked. A missing body,
                    // as Retrofit gives for non-2xx statuses, maps to error code 0.
                    if (response.body() != null) {
                        if (response.body().isSuccess()) {
                            activity.signinSuccess();
                        } else {
                            // getCodeError is parsed as an int: "3" gives errorToSignin(3). A null
                            // or non-numeric code throws NumberFormatException, which is caught
                            // below, and then the activity receives no callback.
                            activity.errorToSignin(Integer.parseInt(response.body().getCodeError()));
                        }
                    } else {
                        activity.errorToSignin(0);
                    }
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ModelBaseResponse> call, Throwable t) {
                try {
                    // Transport failures use the same code 0 as an empty body, so callers cannot
                    // tell the two apart.
                    activity.errorToSignin(0);
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });

    }

    /* LOGIN FB */
    public void signinFacebook(String nombre, String telefono, String correo, String password, String FID, final IDatasSignin activity) {

        // Response handling is identical to signin.
        clientServicesWIGO.signinUserFacebook(telefono, nombre, correo, password, FID).enqueue(new Callback<ModelBaseResponse>() {
            @Override
            public void onResponse(Call<ModelBaseResponse> call, Response<ModelBaseResponse> response) {
                try {
                    if (response.body() != null) {
                        if (response.body().isSuccess()) {
                            activity.signinSuccess();
                        } else {
                            activity.errorToSignin(Integer.parseInt(response.body().getCodeError()));
                        }
                    } else {
                        activity.errorToSignin(0);
                    }
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ModelBaseResponse> call, Throwable t) {
                try {
                    activity.errorToSignin(0);
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });

    }

    /* Reenvia el código de activación */
    public void resendCode(String telefono, final IDatasActivate activity) {

        // No error code is passed on: a non-success body, an empty body and a network failure all
        // end in failResend.
        clientServicesWIGO.resendActivationCode(telefono).enqueue(new Callback<ModelBaseResponse>() {
            @Override
            public void onResponse(Call<ModelBaseResponse> call, Response<ModelBaseResponse> response) {
                try {
                    if (response.body() != null) {
                        if (response.body().isSuccess()) {
                            activity.successResend();
                        } else {
                            activity.failResend();
                        }
                    } else {
                        activity.failResend();
                    }
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ModelBaseResponse> call, Throwable t) {
                try {
                    activity.failResend();
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });

    }

    /* Activa la cuenta */
    public void activateAccount(String telefono, String codigo, final ActivateActivity activity) {

        // Same mapping as signin. Success calls successActivate, a server error code is parsed and
        // passed to failActivate, and 0 covers an empty body or a network failure.
        clientServicesWIGO.activateAccount(telefono, codigo).enqueue(new Callback<ModelBaseResponse>() {
            @Override
            public void onResponse(Call<ModelBaseResponse> call, Response<ModelBaseResponse> response) {
                try {
                    if (response.body() != null) {
                        if (response.body().isSuccess()) {
                            activity.successActivate();
                        } else {
                            activity.failActivate(Integer.parseInt(response.body().getCodeError()));
                        }
                    } else {
                        activity.failActivate(0);
                    }
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ModelBaseResponse> call, Throwable t) {
                try {
                    activity.failActivate(0);
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });

    }

    public String getPhoneActual() {
        return phoneActual;
    }

    public void setPhoneActual(String phoneActual) {
        this.phoneActual = phoneActual;
    }

    private SigninPresenter() {

    }

}
