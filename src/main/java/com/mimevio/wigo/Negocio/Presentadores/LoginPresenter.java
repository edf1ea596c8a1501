/*
 * Handles sign-in, password recovery and the balance and movement queries, and keeps the logged-in
 * user in PreferencesManager. One shared instance builds two IServices clients from ServiceBase,
 * and every request shown goes through clientServicesWIGO. Each network method enqueues a Retrofit
 * call and answers through the interface passed in, calling one of its success or fail methods. An
 * exception inside a callback is caught and logged, and then the listener hears nothing for that
 * request.
 */
package com.mimevio.wigo.Negocio.Presentadores;

import android.content.Context;
import android.util.Log;

import com.mimevio.wigo.Negocio.Modelos.ModelUser;
import com.mimevio.wigo.Negocio.Modelos.MovesListModel;
import com.mimevio.wigo.Negocio.Modelos.SaldosListModel;
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager;
import com.mimevio.wigo.Servicios.Interfaces.IServices;
import com.mimevio.wigo.Servicios.Modelos.LoginFacebookModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ModelBaseResponse;
import com.mimevio.wigo.Servicios.ServiceBase;
import com.mimevio.wigo.Vista.Interfaces.IDataMoves;
import com.mimevio.wigo.Vista.Interfaces.IDatasChangePassword;
import com.mimevio.wigo.Vista.Interfaces.IDatasLogin;
import com.mimevio.wigo.Vista.Interfaces.IDatasLoginFacebook;
import com.mimevio.wigo.Vista.Interfaces.IDatasRequestCode;
import com.mimevio.wigo.Vista.Interfaces.IGetSaldos;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginPresenter {

    public static LoginPresenter singleton;
    public IServices clientServicesTaxitel;

    public IServices clientServicesWIGO;

    /**
     * Overwritten by getUser on every call with whatever PreferencesManager returns.
     */
    public ModelUser user;

    public boolean tieneConvenio;

    public boolean isTieneConvenio() {
        return tieneConvenio;
    }

    public void setTieneConvenio(boolean tieneConvenio) {
        this.tieneConvenio = tieneConvenio;
    }

    private IServices getAPIServiceWIGO() {
        return ServiceBase.getClientWigo().create(IServices.class);
    }

    private IServices getAPIServiceTaxitel() {
        return ServiceBase.getClientTaxitel().create(IServices.class);

    }

    /**
     * Builds the instance, and with it both service clients, on the first call; later calls return
     * the same object.
     */
    public static LoginPresenter getInstance() {
        if (singleton == null) {
            singleton = new LoginPresenter();
        }
        return singleton;
    }

    private LoginPresenter() {
        clientServicesTaxitel = getAPIServiceTaxitel();
        clientServicesWIGO = getAPIServiceWIGO();
    }

    /**
     * Returns what setUserLogin returns: true when the save worked, false when it failed.
     */
    public boolean setUser(ModelUser modelUser, Context context) {
        try {
            return PreferencesManager.getInstance(context).setUserLogin(modelUser);
        }catch (Exception e){
            Log.e("LoginPresenter", "Error en setUser: " + e.getMessage());
        }
        return false;
    }

    /**
     * Has no try block, unlike the other preference methods, so an exception from
     * PreferencesManager reaches the caller.
     */
    public ModelUser getUser(Context context) {
        user = PreferencesManager.getInstance(context).getUser();
        return user;
    }

    /**
     * Any exception is logged and swallowed, so the caller gets no signal that clearing failed.
     */
    public void logout(Context context) {
        try {

            PreferencesManager.getInstance(context).clearPreferences();
        }catch (Exception e){
            Log.e("LoginPresenter", "Error en logout: " + e.getMessage());
        }
    }



    /**
     * Calls successMoves with the data when the body's success flag is true, and failMoves when it
     * is false, the body is missing or the request fails.
     */
    public void getLastMoves(String phone,IDataMoves listener){
        try {
            clientServicesWIGO.getLastMoves(phone).enqueue(new Callback<MovesListModel>() {
                @Override
                public void onResponse(Call<MovesListModel> call, Response<MovesListModel> response) {
                    try {
                        if(response.body() != null && response.body().success){
                            listener.successMoves(response.body().getData());
                        } else {
                            listener.failMoves();
                        }
                    }catch (Exception e){
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<MovesListModel> call, Throwable t) {
                    try {
                        listener.failMoves();
                    }catch (Exception e){
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            Log.e("LoginPresenter", "Error en sendCodeChangePassword: " + e.getMessage());
        }
    }

    /**
     * A false success flag arrives as successSaldos(0). A failed request, a reply without a body
     * or a successful reply without data calls failSaldos.
     */
    public void getSaldo(String phone, IGetSaldos listener){
        try {
            clientServicesWIGO.getSaldo(phone).enqueue(new Callback<SaldosListModel>() {
                @Override
                public void onResponse(Call<SaldosListModel> call, Response<SaldosListModel> response) {
                    try {
                        if(response.body() == null || (response.body().success && response.body().getData() == null)){
                            listener.failSaldos();
                        } else if(response.body().success){
                            listener.successSaldos(response.body().getData().getSaldo());
                        } else {
                            listener.successSaldos(0);
                        }
                    }catch (Exception e){
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<SaldosListModel> call, Throwable t) {
                    try {
                        listener.failSaldos();
                    }catch (Exception e){
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            Log.e("LoginPresenter", "Error en sendCodeChangePassword: " + e.getMessage());
        }
    }

    /**
     * Calls successRequest only for a present body whose isSuccess is true. Any other reply, or a
     * failed request, calls failRequest.
     */
    public void sendCodeChangePassword(String phone, IDatasRequestCode activity) {
        try {
            clientServicesWIGO.requestPassword(phone).enqueue(new Callback<ModelBaseResponse>() {
                @Override
                public void onResponse(Call<ModelBaseResponse> call, Response<ModelBaseResponse> response) {
                    try {
                        if (response != null && response.body() != null)
                            if (response.body().isSuccess())
                                activity.successRequest();
                            else
                                activity.failRequest();
                        else
                            activity.failRequest();
                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<ModelBaseResponse> call, Throwable t) {
                    try {
                        activity.failRequest();
                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            Log.e("LoginPresenter", "Error en sendCodeChangePassword: " + e.getMessage());
        }
    }

    public void changePassword(String telefono, String codigo, String nuevaContrasena, IDatasChangePassword activity){
        clientServicesWIGO.changePassword(telefono,nuevaContrasena,codigo).enqueue(new Callback<ModelBaseResponse>() {
            @Override
            public void onResponse(Call<ModelBaseResponse> call, Response<ModelBaseResponse> response) {
                try{
                    if(response != null && response.body() != null)
                        if(response.body().isSuccess())
                            activity.successChangePassword();
                        else
                            activity.failChangePassword();
                    else
                        activity.failChangePassword();
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ModelBaseResponse> call, Throwable t) {
                try {
                    activity.failChangePassword();
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * On success, builds a ModelUser from the reply's email and name plus the phone and password
     * the caller passed in, and marks it as logged in. The user is handed to successLogin but not
     * stored here; saving it is left to the caller, for example through setUser.
     */
    public void login(String telefono, String contrasena, IDatasLogin activity){
        clientServicesWIGO.login(telefono,contrasena).enqueue(new Callback<LoginFacebookModelResponse>() {
            @Override
            public void onResponse(Call<LoginFacebookModelResponse> call, Response<LoginFacebookModelResponse> response) {
                try{
                    if(response != null && response.body() != null)
                        if(response.body().isSuccess()){
                            ModelUser user = new ModelUser();
                            user.setEmail(response.body().getCorreo());
                            user.setTelefono(telefono);
                            user.setNombre(response.body().getNombre());
                            user.setLogged(true);
                            user.setLogged(true);
                            user.setPassword(contrasena);
                            activity.successLogin(user);
                        }else
                            activity.failLogin();
                    else
                        activity.failLogin();
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<LoginFacebookModelResponse> call, Throwable t) {
                try {
                    activity.failLogin();
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Takes a user the caller has already filled in and only adds the phone number from the reply,
     * then passes that same object to successLoginFacebook.
     */
    public void loginByFacebook(String fid,
                                String tokenFacebook,
                                ModelUser user,
                                IDatasLoginFacebook activity){
        clientServicesWIGO.loginFacebook(fid,tokenFacebook).enqueue(new Callback<LoginFacebookModelResponse>() {
            @Override
            public void onResponse(Call<LoginFacebookModelResponse> call, Response<LoginFacebookModelResponse> response) {
                try{
                    if(response != null && response.body() != null)
                        if(response.body().isSuccess()){
                            // trim throws on a null telefono in a successful reply; the catch logs
                            // it and the activity is not called.
                            user.setTelefono(response.body().getTelefono().trim());
                            if(user != null)
                                activity.successLoginFacebook(user);
                            else
                                activity.failLogin();
                        }else
                            activity.failLogin();
                    else
                        activity.failLogin();
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<LoginFacebookModelResponse> call, Throwable t) {
                try {
                    activity.failLogin();
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }
}
