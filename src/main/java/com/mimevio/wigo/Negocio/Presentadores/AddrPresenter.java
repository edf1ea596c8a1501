/*
 * Wraps the address endpoints of IServices behind one shared instance. Each method checks its
 * arguments, sends the request asynchronously through Retrofit, and turns the reply into a single
 * success or failure call on the listener passed in; failures carry an R.string resource id. Every
 * method returns before the reply arrives, and each listener gets exactly one call per request,
 * even when validation fails. The instance also keeps two address lists, listLast and listSave,
 * which it only stores for callers and never fills from the network itself.
 */
package com.mimevio.wigo.Negocio.Presentadores;

import com.mimevio.wigo.Negocio.Modelos.AddListModel;
import com.mimevio.wigo.Negocio.Modelos.AddrAddModel;
import com.mimevio.wigo.Negocio.Modelos.BaseModel;
import com.mimevio.wigo.R;
import com.mimevio.wigo.Servicios.Interfaces.IServices;
import com.mimevio.wigo.Servicios.ServiceBase;
import com.mimevio.wigo.Vista.Interfaces.IDatasAddr;
import com.mimevio.wigo.Vista.Interfaces.IDatasSave;
import com.mimevio.wigo.Vista.Interfaces.IDatasUpdate;
import com.mimevio.wigo.Vista.Interfaces.IDeleteData;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddrPresenter {

    /**
     * Created lazily by getInstance and kept for the life of the process, so the lists and the
     * client below are shared by every caller.
     */
    public static AddrPresenter singleton;
    /**
     * Both start empty and are read or replaced only through the accessors below; no method in
     * this class adds to them.
     */
    public List<AddrAddModel> listLast = new ArrayList<>();
    public List<AddrAddModel> listSave = new ArrayList<>();


    //Set instance service
    public IServices clientServicesWIGO = getAPIServiceWIGO3();


    /**
     * Returns the one instance and builds it on the first call; the private constructor makes this
     * the only way to get one.
     */
    public static AddrPresenter getInstance(){
        if (singleton == null ){
            singleton = new AddrPresenter();

        }
        return singleton;
    }

    private AddrPresenter() {
    }

    /**
     * Getters return the live list, so changes a caller makes are seen by every other holder of
     * the singleton.
     */
    public List<AddrAddModel> getListLast() {
        return listLast;
    }
    public List<AddrAddModel> getListSave() {
        return listSave;
    }

    /**
     * Replaces the stored reference rather than copying it, so the caller's list becomes the
     * shared one.
     */
    public void setListSave(List<AddrAddModel> listSave) {
        this.listSave = listSave;
    }

    public void setListLast(List<AddrAddModel> listLast) {
        this.listLast = listLast;
    }

    /**
     * Builds the IServices implementation from the client that ServiceBase.getClientWigo returns;
     * it runs once, when the singleton's field is initialised.
     */
    private IServices getAPIServiceWIGO3() {
        return ServiceBase.getClientWigo().create(IServices.class);
    }

    /**
     * Requests the addresses the getAddrLast endpoint returns for id_user and passes either the
     * list or a message id to addrs.
     */
    public void getAddrLast(String id_user, final IDatasAddr addrs) {

        // A null or empty user id fails at once with no_empty_data_values, and no request is sent.
        if (id_user ==null ||id_user.equals("")  ){
            addrs.failAddrs(R.string.no_empty_data_values);
        }
        else {
            clientServicesWIGO.getAddrLast(id_user).enqueue(new Callback<AddListModel>() {
                @Override
                public void onResponse(Call<AddListModel> call, Response<AddListModel> response) {
                    // The outcome is decided from the body alone, without isSuccessful. Retrofit
                    // gives a null body for non-2xx replies, so those fall to error_server below.
                    // The list is passed on as received and may itself be null.
                    if (( response.body() != null) && (response.body().success)){
                        addrs.successAddrs(response.body().data);
                    }
                    else if (response.body()!= null){
                        // Code 1 means no data and gives error_no_data_server; code 2 and any
                        // other code both give error_server, e.g. code 5 with success false yields
                        // error_server.
                        if (response.body().code==1){
                            addrs.failAddrs(R.string.error_no_data_server);
                        }
                        else if(response.body().code==2){
                            addrs.failAddrs(R.string.error_server);
                        }
                        else {
                            addrs.failAddrs(R.string.error_server);
                        }
                    }
                    else
                        addrs.failAddrs(R.string.error_server);
                }

                @Override
                public void onFailure(Call<AddListModel> call, Throwable t) {
                    // Transport failures, such as no network or an unparseable body, report
                    // general_error instead of a server message.
                    addrs.failAddrs(R.string.general_error);
                }
            });
        }
    }

    /**
     * Uses the same request shape, checks and code mapping as getAddrLast, against the getAddrFavs
     * endpoint.
     */
    public void getAddrFavs(String id_user, final IDatasAddr addrs) {

        if (id_user ==null ||id_user.equals("")  ){
            addrs.failAddrs(R.string.no_empty_data_values);
        }
        else {
            clientServicesWIGO.getAddrFavs(id_user).enqueue(new Callback<AddListModel>() {
                @Override
                public void onResponse(Call<AddListModel> call, Response<AddListModel> response) {
                    if (( response.body() != null) && (response.body().success)){
                        addrs.successAddrs(response.body().data);
                    }
                    else if (response.body()!= null){
                        if (response.body().code==1){
                            addrs.failAddrs(R.string.error_no_data_server);
                        }
                        else if(response.body().code==2){
                            addrs.failAddrs(R.string.error_server);
                        }
                        else {
                            addrs.failAddrs(R.string.error_server);
                        }
                    }
                    else
                        addrs.failAddrs(R.string.error_server);
                }

                @Override
                public void onFailure(Call<AddListModel> call, Throwable t) {
                    addrs.failAddrs(R.string.general_error);
                }
            });
        }
    }

    /**
     * Sends an updated address for id_addr; success calls successUpdate, and every other outcome
     * calls failUpdate with a message id.
     */
    public void editAddr(String nombre, String tipo,
                   Double latitud, Double longitud, String telefono,
                   String descripcion, String calle, String colonia,
                   String no_ext, String no_int, int id_addr,
                   final IDatasUpdate datasUpdate)
    {

        // Requires a non-empty name, phone, street, colonia and exterior number, a non-null tipo,
        // and non-zero coordinates and addr id. descripcion and no_int are sent unchecked, and tipo
        // may be empty. The coordinates are unboxed here, so a point exactly
        // on the equator or prime meridian is treated as missing.
        if ( !nombre.equals("") && tipo!= null && latitud !=0 && longitud !=0 &&
                telefono!= null && !telefono.equals("") && calle !=null && !calle.equals("") && colonia!=null && !colonia.equals("") && !no_ext.equals("") && id_addr!=0 ){
            clientServicesWIGO.editAddr(nombre,tipo,latitud,longitud,telefono,descripcion, calle, colonia,
                    no_ext, no_int, id_addr).enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                    // Unlike the getters, this also checks isSuccessful. A null body gives
                    // general_error, code 1 gives error_no_data_server, code 2 gives error_server,
                    // and anything else gives general_error.
                    if (response.isSuccessful() && response.body() != null && response.body().success ){
                        datasUpdate.successUpdate();
                    }else if(response.body() == null){
                        datasUpdate.failUpdate(R.string.general_error);
                    }else if(response.body().code == 1 ){
                        datasUpdate.failUpdate(R.string.error_no_data_server);
                    }else if(response.body().code == 2){
                        datasUpdate.failUpdate(R.string.error_server);
                    }else{
                        datasUpdate.failUpdate(R.string.general_error);
                    }
                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {
                    datasUpdate.failUpdate(R.string.general_error);
                }
            });

        }else{
            datasUpdate.failUpdate(R.string.no_empty_data_values);
        }

    }

    /**
     * Creates a new address with the same validation as editAddr, minus the id, and reports
     * through successSave or failSave.
     */
    public void saveAddr(String nombre, String tipo,
                         Double latitud, Double longitud, String telefono,
                         String descripcion, String calle, String colonia,
                         String no_ext, String no_int,
                         final IDatasSave listener)
    {
        if ( !nombre.equals("") && tipo!= null && latitud != null && latitud !=0 && longitud != null && longitud !=0 &&
                telefono!= null && !telefono.equals("") && calle !=null && !calle.equals("") && colonia!=null && !colonia.equals("") && !no_ext.equals("") ){
            clientServicesWIGO.saveAddr(nombre,tipo,latitud,longitud,telefono,descripcion, calle, colonia,
                    no_ext, no_int).enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success ){
                        listener.successSave();
                    }else if(response.body() == null){
                        listener.failSave(R.string.general_error);
                    }else if(response.body().code == 1 ){
                        listener.failSave(R.string.error_no_data_server);
                    }else if(response.body().code == 2){
                        listener.failSave(R.string.error_server);
                    }else if(response.body().code == 3){
                        // Only saving maps code 3, to error_addr_duplicate; in editAddr the same
                        // code falls to general_error.
                        listener.failSave(R.string.error_addr_duplicate);
                    }else{
                        listener.failSave(R.string.general_error);
                    }
                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {
                    listener.failSave(R.string.general_error);
                }
            });

        }else{
            listener.failSave(R.string.no_empty_data_values);
        }

    }



    /**
     * Removes address addr_id for user_id; a zero id or empty user id fails with
     * no_empty_data_values and sends no request.
     */
    public void deleteAddr(int addr_id, String user_id, final IDeleteData listener ) {

        if (addr_id != 0 && !user_id.equals("")) {
            clientServicesWIGO.deleteAddr(addr_id, user_id).enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        // Success and failure both pass a message id; code 2 gets
                        // text_error_delete_favs instead of error_server.
                        listener.successDelete(R.string.text_success_delete_favs);
                    } else if (response.body() == null) {
                        listener.faildelete(R.string.general_error);
                    } else if (response.body().code == 1) {
                        listener.faildelete(R.string.error_no_data_server);
                    } else if (response.body().code == 2) {
                        listener.faildelete(R.string.text_error_delete_favs);
                    } else
                        listener.faildelete(R.string.general_error);
                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {
                    listener.faildelete(R.string.general_error);
                }
            });
        } else
            listener.faildelete(R.string.no_empty_data_values);


    }

}
