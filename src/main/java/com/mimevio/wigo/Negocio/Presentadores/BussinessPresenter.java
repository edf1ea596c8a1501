/*
 * Wraps the convenio endpoints of IServices in one lazily created shared instance. Each method
 * checks its string arguments, sends an asynchronous Retrofit request and reports to the listener
 * it was given. Unlike AddrPresenter, it does not read response codes, so any reply that is not a
 * body with success true maps to one fixed failure message per method. validateUser also stores
 * the first record of the reply through ServicePresenter.getInstance().setConvenioModel, so the
 * record outlives the callback. Some methods skip both the request and the listener when their
 * arguments are empty.
 */
package com.mimevio.wigo.Negocio.Presentadores;

import com.mimevio.wigo.Negocio.Modelos.BaseModel;
import com.mimevio.wigo.Negocio.Modelos.UserPartnerResponseModel;
import com.mimevio.wigo.Negocio.Modelos.VerfyUserModel;
import com.mimevio.wigo.Negocio.Modelos.VerifyModel;
import com.mimevio.wigo.R;
import com.mimevio.wigo.Servicios.Interfaces.IServices;
import com.mimevio.wigo.Servicios.ServiceBase;
import com.mimevio.wigo.Vista.Interfaces.IDatasConevio;
import com.mimevio.wigo.Vista.Interfaces.IDatasSave;
import com.mimevio.wigo.Vista.Interfaces.IDeleteData;
import com.mimevio.wigo.Vista.Interfaces.IGetListUsers;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BussinessPresenter {

    /**
     * Set by getInstance on first use and reused afterwards.
     */
    public static BussinessPresenter singleton;

    public static BussinessPresenter getInstance(){
        if (singleton == null ){
            singleton = new BussinessPresenter();

        }
        return singleton;
    }


    private BussinessPresenter() {

    }

    //Set instance service
    public IServices clientServicesWIGO = getAPIServiceWIGO3();

    /**
     * Called by the field initializer above, which Java runs during construction even though it is
     * written after the constructor; it creates the IServices implementation from
     * ServiceBase.getClientWigo.
     */
    private IServices getAPIServiceWIGO3() {
        return ServiceBase.getClientWigo().create(IServices.class);
    }



    /**
     * Sends the peticionUsuarioConvenio request for telefono and codigoConvenio; success calls
     * successSave, and any failure gives err_convenio. With a null or empty argument nothing is
     * sent and the listener is never called.
     */
    public void peticionUsuarioConvenio(String telefono, String codigoConvenio, final IDatasSave listener){
        if (telefono != null && !telefono.equals("") && codigoConvenio != null && !codigoConvenio.equals("")){
            clientServicesWIGO.peticionUsuarioConvenio(telefono,codigoConvenio).enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                    // The body is checked before isSuccessful; a false success flag and an HTTP
                    // error both give the same err_convenio.
                    if (response.body()!=null && response.isSuccessful() && response.body().success){
                        listener.successSave();
                    }else
                        listener.failSave(R.string.err_convenio);
                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {
                    listener.failSave(R.string.err_convenio);
                }
            });
        }
    }

    /**
     * Calls the same borrarUsuario endpoint as borrarUsuario below, but reports through IDatasSave
     * with err_convenio. On empty arguments it does nothing at all, where that method reports
     * error_delete_user.
     */
    public void borrarUsuarioSelf(String telefono, String telefonoAdmin, final IDatasSave listener){
        if (telefono != null && !telefono.equals("") && telefonoAdmin != null && !telefonoAdmin.equals("")){
            clientServicesWIGO.borrarUsuario(telefono,telefonoAdmin).enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                    if (response.body()!=null && response.isSuccessful() && response.body().success){
                        listener.successSave();
                    }else
                        listener.failSave(R.string.err_convenio);
                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {
                    listener.failSave(R.string.err_convenio);
                }
            });
        }
    }


    //region by Partners

    public void validateUser(String telefono, final IDatasConevio listener) {

        // Only a non-empty telefono triggers the verificaUsuarioConvenio request; otherwise
        // neither the request nor the listener runs. The reply classifies the user by its first
        // data record and passes a type to successConvenio: 1 when esAdmin is 1, 2 for any other
        // non-null record (e.g. esAdmin 0), and 3, with id 0 and no model, when the record is
        // null.
        if (telefono != null && !telefono.equals("")) {
            clientServicesWIGO.verificaUsuarioConvenio(telefono).enqueue(new Callback<VerfyUserModel>() {
                @Override
                public void onResponse(Call<VerfyUserModel> call, Response<VerfyUserModel> response) {
                    // Only the first element of getData is examined; any further records are
                    // ignored. An empty or missing list reads as a null record.
                    VerifyModel first = response.body() != null && response.body().getData() != null && !response.body().getData().isEmpty() ? response.body().getData().get(0) : null;
                    if (response.body() != null && response.isSuccessful() && response.body().success ) {
                        //Admin
                        if (first!= null && first.getEsAdmin()==1 ){
                            // Each accepted record is stored through setConvenioModel before the
                            // listener is called, so it is already in place when successConvenio
                            // runs.
                            ServicePresenter.getInstance().setConvenioModel(first);
                            listener.successConvenio(1,first.getIdConvenio(),first);
                        }else {
                            //colaborador
                            if ( first!= null) {
                                ServicePresenter.getInstance().setConvenioModel(first);
                                listener.successConvenio(2, first.getIdConvenio(), first);
                            }else{
                                //sin penticion
                                ServicePresenter.getInstance().setConvenioModel(first);
                                // Type 3 carries idConvenio 0 and a null model, and the stored
                                // model is that same null record.
                                listener.successConvenio(3,0,null);
                            }
                        }
                    }
                    else{
                        // On a rejected reply, the record is still stored when present, but only
                        // after failConvenio has been called.
                        if ( response.body() != null && first!= null) {
                            listener.failConvenio();
                            ServicePresenter.getInstance().setConvenioModel(first);
                        }
                        else{
                            listener.failConvenio();
                        }
                    }
                }

                @Override
                public void onFailure(Call<VerfyUserModel> call, Throwable t) {
                    // Network or parse failures report failConvenio without touching the stored
                    // model.
                    listener.failConvenio();
                }
            });
        }
    }

    /**
     * Loads the agreement users for telefono; a null or empty phone sends nothing and calls nothing.
     */
    public void getListOfUsers(String telefono, final IGetListUsers getListUsers) {

        if (telefono != null && !telefono.equals("")) {
            clientServicesWIGO.getListaUsuariosConvenio(telefono).enqueue(new Callback<UserPartnerResponseModel>() {
                @Override
                public void onResponse(Call<UserPartnerResponseModel> call, Response<UserPartnerResponseModel> response) {
                    if (response.body() != null && response.isSuccessful() && response.body().success && response.body().getData() != null) {
                        // A reply without data goes to failUsers below.
                        getListUsers.successUsers(Objects.requireNonNull(response.body().getData()));
                    }
                    else{
                        // Every other outcome, including an HTTP error, gives errr_no_abonados.
                        getListUsers.failUsers(R.string.errr_no_abonados);
                    }
                }

                @Override
                public void onFailure(Call<UserPartnerResponseModel> call, Throwable t) {
                    getListUsers.failUsers(R.string.errr_no_abonados);
                }
            });
        }
    }

    /**
     * Sends rechazaPeticionUsuarioConvenio for telefono and telefonoAdmin; unlike the methods
     * above, empty arguments still reach the listener, with errr_rechaza_convenio.
     */
    public void rechazaPeticionUsuarioConvenio(String telefono, String telefonoAdmin,final IDeleteData delete){
        if (telefono != null && !telefono.equals("") && telefonoAdmin != null && !telefonoAdmin.equals("")){
            clientServicesWIGO.rechazaPeticionUsuarioConvenio(telefono,telefonoAdmin).enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                    if (response.body() != null && response.isSuccessful() && response.body().success ) {
                        // The listener gets rechaza_convenio on success and errr_rechaza_convenio
                        // on every failure path, including invalid input.
                        delete.successDelete(R.string.rechaza_convenio);
                    }
                    else{
                        delete.faildelete(R.string.errr_rechaza_convenio);
                    }
                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {
                    delete.faildelete(R.string.errr_rechaza_convenio);
                }
            });
        }else{
            delete.faildelete(R.string.errr_rechaza_convenio);
        }
    }

    /**
     * Sends agregarUsuario for telefono and telefonoAdmin and reports add_user_admon_success or
     * add_user_admon_err through the IDeleteData callbacks; empty arguments give the error without
     * a request.
     */
    public void agregarUsuario(String telefono, String telefonoAdmin, final IDeleteData listener ){
        if (telefono != null && !telefono.equals("") && telefonoAdmin != null && !telefonoAdmin.equals("")){
            clientServicesWIGO.agregarUsuario(telefono,telefonoAdmin).enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                    if (response.body() != null && response.isSuccessful() && response.body().success ) {
                        listener.successDelete(R.string.add_user_admon_success);
                    }
                    else{
                        listener.faildelete(R.string.add_user_admon_err);
                    }
                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {
                    listener.faildelete(R.string.add_user_admon_err);
                }
            });
        }else{
            listener.faildelete(R.string.add_user_admon_err);
        }
    }

    /**
     * Follows the same shape as rechazaPeticionUsuarioConvenio against
     * aceptaPeticionUsuarioConvenio: acepta_convenio on success, and errr_acepta_convenio for
     * invalid input, rejected replies and transport failures.
     */
    public void aceptaPeticionUsuarioConvenio(String telefono, String telefonoAdmin, final IDeleteData listener ){
        if (telefono != null && !telefono.equals("") && telefonoAdmin != null && !telefonoAdmin.equals("")){
            clientServicesWIGO.aceptaPeticionUsuarioConvenio(telefono,telefonoAdmin).enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                    if (response.body() != null && response.isSuccessful() && response.body().success ) {
                        listener.successDelete(R.string.acepta_convenio);
                    }
                    else{
                        listener.faildelete(R.string.errr_acepta_convenio);
                    }
                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {
                    listener.faildelete(R.string.errr_acepta_convenio);
                }
            });
        }else{
            listener.faildelete(R.string.errr_acepta_convenio);
        }
    }

    /**
     * Shares its endpoint with borrarUsuarioSelf; here every failure, including empty arguments,
     * reaches delete.faildelete with error_delete_user.
     */
    public void borrarUsuario(String telefono, String telefonoAdmin, final IDeleteData delete){
        if (telefono != null && !telefono.equals("") && telefonoAdmin != null && !telefonoAdmin.equals("")){
            clientServicesWIGO.borrarUsuario(telefono,telefonoAdmin).enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                    if (response.body() != null && response.isSuccessful() && response.body().success ) {
                        delete.successDelete(R.string.success_delete_user);
                    }
                    else{
                        delete.faildelete(R.string.error_delete_user);
                    }
                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {
                    delete.faildelete(R.string.error_delete_user);
                }
            });
        }else{
            delete.faildelete(R.string.error_delete_user);
        }
    }


    //endregion

}
