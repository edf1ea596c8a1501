/*
 * Declares the client's HTTP API as a Retrofit interface: each method maps to one server endpoint,
 * and Retrofit builds an implementation that turns the arguments into form fields or query
 * parameters and converts the response body into the declared model type. Most endpoints go to
 * wigo.php and pick the operation through a fixed action parameter written into the path; others
 * go to chatCliente.php, cupones.php, openpayjson.php, registra_token.php or the bare paths json
 * and revgeocode. The methods share no state. Each returns an unstarted Call that the caller runs
 * once with execute or enqueue, cloning it to repeat the request.
 */
package com.mimevio.wigo.Servicios.Interfaces;

import com.mimevio.wigo.Negocio.Modelos.AddListModel;
import com.mimevio.wigo.Negocio.Modelos.BaseModel;
import com.mimevio.wigo.Negocio.Modelos.CodeModel;
import com.mimevio.wigo.Negocio.Modelos.CouponsListModel;
import com.mimevio.wigo.Negocio.Modelos.FutureListModel;
import com.mimevio.wigo.Negocio.Modelos.ImportDataModel;
import com.mimevio.wigo.Negocio.Modelos.MovesListModel;
import com.mimevio.wigo.Negocio.Modelos.NotificationsListModel;
import com.mimevio.wigo.Negocio.Modelos.ProblematicasModel;
import com.mimevio.wigo.Negocio.Modelos.SaldosListModel;
import com.mimevio.wigo.Negocio.Modelos.UserPartnerResponseModel;
import com.mimevio.wigo.Negocio.Modelos.VerfyUserModel;
import com.mimevio.wigo.Servicios.Modelos.AddCardModelResponse;
import com.mimevio.wigo.Servicios.Modelos.AddrGoogleModelResponse;
import com.mimevio.wigo.Servicios.Modelos.AddrMainHereResponseModel;
import com.mimevio.wigo.Servicios.Modelos.CancelServiceResponse;
import com.mimevio.wigo.Servicios.Modelos.CardsListModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ChatSendModelResponse;
import com.mimevio.wigo.Servicios.Modelos.CurrentServiceModelResponse;
import com.mimevio.wigo.Servicios.Modelos.FaturacionModelResponse;
import com.mimevio.wigo.Servicios.Modelos.GetWaitTime;
import com.mimevio.wigo.Servicios.Modelos.HistoryModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ListChatModelResponse;
import com.mimevio.wigo.Servicios.Modelos.LoginFacebookModelResponse;
import com.mimevio.wigo.Servicios.Modelos.MethoPayModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ModelBaseResponse;
import com.mimevio.wigo.Servicios.Modelos.NearCarsModelResponse;
import com.mimevio.wigo.Servicios.Modelos.PreciosModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ReasonsModelResponse;
import com.mimevio.wigo.Servicios.Modelos.SearchStreetModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ServiceEndModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ServiceModelResponse;
import com.mimevio.wigo.Servicios.Modelos.TarifaModelResponse;
import com.mimevio.wigo.Servicios.Modelos.TimeNearModelResponse;
import com.mimevio.wigo.Servicios.Modelos.TimeServiceModelResponse;
import com.mimevio.wigo.Servicios.Modelos.TimeServiceResponse;
import com.mimevio.wigo.Servicios.Modelos.TravelsModelsResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IServices {

    /**
     * Sends four form fields, telefono, nombre, correo and contrasena; a null argument makes
     * Retrofit leave that field out of the body rather than send an empty value.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=register")
    Call<ModelBaseResponse> signinUser(@Field("telefono") String telefono, @Field("nombre") String nombre,
                                       @Field("correo") String correo, @Field("contrasena") String contrasena);

    @FormUrlEncoded
    @POST("wigo.php?action=activacion")
    Call<ModelBaseResponse> activateAccount(@Field("telefono") String telefono, @Field("token") String token);

    @FormUrlEncoded
    @POST("wigo.php?action=reenvioactivacion")
    Call<ModelBaseResponse> resendActivationCode(@Field("telefono") String telefono);

    @FormUrlEncoded
    @POST("wigo.php?action=recuperar_contrasena")
    Call<ModelBaseResponse> requestPassword(@Field("telefono") String telefono);

    @FormUrlEncoded
    @POST("wigo.php?action=set_contrasena")
    Call<ModelBaseResponse> changePassword(@Field("telefono") String telefono, @Field("contrasena")
            String contrasena, @Field("token") String token);

    /**
     * Returns the same response model as loginFacebook, so one handler can parse the result of
     * either login path.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=login")
    Call<LoginFacebookModelResponse> login(@Field("telefono") String telefono, @Field("contrasena")
            String contrasena);

    @FormUrlEncoded
    @POST("wigo.php?action=set_datosgenerales")
    Call<CancelServiceResponse> editProfile(@Field("telefono") String telefono, @Field("nombre")
            String nombre, @Field("correo") String correo);

    /**
     * Unlike signinUser, the password travels in a field named password rather than contrasena,
     * and fid is sent as FID; form field names are case-sensitive, so these exact spellings must
     * be kept.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=fb_registro")
    Call<ModelBaseResponse> signinUserFacebook(@Field("telefono") String telefono, @Field("nombre")
            String nombre, @Field("correo") String correo, @Field("password") String password,
                                               @Field("FID") String fid);

    @FormUrlEncoded
    @POST("wigo.php?action=fb_login")
    Call<LoginFacebookModelResponse> loginFacebook(@Field("FID") String fid, @Field("token")
            String token);

    /**
     * The declared Call<List<...>> means the converter expects the body to be a top-level array;
     * an object body fails conversion and reaches the caller as a failure, not as an empty list.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=get_historial")
    Call<List<HistoryModelResponse>> getHistory(@Field("telefono") String telefono);

    /**
     * A plain GET with nothing but the fixed action, so every call sends an identical request.
     */
    @GET("wigo.php?action=get_razones")
    Call<List<ReasonsModelResponse>> getReasons();

    @GET("wigo.php?action=getProblematicas")
    Call<List<ProblematicasModel>> getProblematicas();

    /**
     * The int id is appended as a query parameter named ID after the existing action, for example
     * id 42 gives wigo.php?action=get_url_autofactura&ID=42.
     */
    @GET("wigo.php?action=get_url_autofactura")
    Call<FaturacionModelResponse> getUrlFacturacion(@Query("ID") int id);

    /**
     * The int fields are written as their decimal text, so rz 3 and id 1050 become rz=3 and
     * id=1050 in the body.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=cancel_service")
    Call<CancelServiceResponse> cancelService(@Field("observaciones") String observaciones,
                                              @Field("rz") int rz, @Field("id") int id);

    /**
     * noDespacho is the only numeric field; fechaSuceso, sec and idProblematica are sent exactly
     * as given, so any date or id formatting has to happen before the call.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=addReport")
    Call<CancelServiceResponse> addReport(@Field("telefono") String telefono,
                                          @Field("comentariosReporta") String comentariosReporta,
                                          @Field("fechaSuceso") String fechaSuceso,
                                          @Field("noDespacho") int noDespacho,
                                          @Field("correo") String correo, @Field("sec") String sec,
                                          @Field("idProblematica") String idProblematica);

    @GET("wigo.php?action=get_WaitingTime")
    Call<GetWaitTime> getTimes();


    /**
     * Coordinate doubles are sent as their Double.toString text, for example 19.4326 becomes
     * lat=19.4326, while magnitudes below 0.001 switch to exponent form such as 1.0E-4.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=distance_matrix")
    Call<TimeNearModelResponse> getDistance(@Field("req") int req,
                                            @Field("lat") double lat,
                                            @Field("lng") double lng,
                                            @Field("latD") double latD,
                                            @Field("lngD") double lngD,
                                            @Field("idCliente") String idCliente);

    /**
     * Shares its response type with getServiceFollow; the two requests differ only in being keyed
     * by telefono here and by codigo there.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=get_current_services")
    Call<List<CurrentServiceModelResponse>> getCurrentServices(@Field("telefono") String telefono);

    @FormUrlEncoded
    @POST("wigo.php?action=get_current_service_code")
    Call<List<CurrentServiceModelResponse>> getServiceFollow(@Field("codigo") String codigo);

    @FormUrlEncoded
    @POST("wigo.php?action=getCodeDespacho")
    Call<CodeModel> getCode(@Field("despacho") String despacho);

    /**
     * Sends three coordinate pairs named lat/lng, lat2/lng2 and lat3/lng3; the Java names latitud,
     * longitud and so on never appear in the request.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=distancia")
    Call<TimeServiceModelResponse> getTEA(@Field("lat") double latitud,
                                          @Field("lng") double longitud,
                                          @Field("lat2") double latitud2,
                                          @Field("lng2") double longitud2,
                                          @Field("lat3") double latitud3,
                                          @Field("lng3") double longitud3);

    /**
     * The largest form here, eighteen fields mixing ints, doubles and strings; esAndroid is an int
     * flag, TEA and fechaAbordo are passed through as strings in whatever format the caller
     * builds, and propina is a double, so a tip of 15 is sent as propina=15.0.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=set_servicio_gps")
    Call<ServiceModelResponse> createService(@Field("idConvenio") int idConvenio,
                                             @Field("req") int req,
                                             @Field("obs") String obs,
                                             @Field("alternativa_origen") String alternativa_origen,
                                             @Field("alternativa_destino") String alternativa_destino,
                                             @Field("numero_origen") String numero_origen,
                                             @Field("interior_origen") String interior_origen,
                                             @Field("numero_destino") String numero_destino,
                                             @Field("interior_destino") String interior_destino,
                                             @Field("lat") double lat,
                                             @Field("lng") double lng,
                                             @Field("lat2") double lat2,
                                             @Field("lng2") double lng2,
                                             @Field("telefono") String telefono,
                                             @Field("esAndroid") int esAndroid,
                                             @Field("TEA") String TEA,
                                             @Field("fechaAbordo") String fechaAbordo,
                                             @Field("propina")  double propina);

    /**
     * despacho is appended after the fixed action, so despacho 7 yields
     * chatCliente.php?action=info_android&despacho=7.
     */
    @GET("chatCliente.php?action=info_android")
    Call<ListChatModelResponse> getChatMessages(@Query("despacho") int despacho);

    /**
     * The fixed esDeChofer=0 stays in every request, and Retrofit URL-encodes mensaje, so spaces
     * and accented characters in the text survive the query string.
     */
    @GET("chatCliente.php?action=enviaMensaje&esDeChofer=0")
    Call<List<ChatSendModelResponse>> setChatMessages(@Query("despacho") int despacho,
                                                      @Query("mensaje") String mensaje);

    @FormUrlEncoded
    @POST("wigo.php?action=upd_token")
    Call<CancelServiceResponse> registerToken(@Field("id") String id, @Field("token") String token);

    @FormUrlEncoded
    @POST("wigo.php?action=getSaldo")
    Call<SaldosListModel> getSaldo(@Field("telefono") String telefono);

    @FormUrlEncoded
    @POST("wigo.php?action=get_datos_finalizada")
    Call<ServiceEndModelResponse> getDataEndService(@Field("id") int id);


    @FormUrlEncoded
    @POST("wigo.php?action=get_servicio_terminado")
    Call<ChatSendModelResponse> getServiceCanceled(@Field("id") int id);

    @FormUrlEncoded
    @POST("wigo.php?action=get_direcciones_android")
    Call<SearchStreetModelResponse> getStreets(@Field("nombre") String nombre);

    /**
     * Ten fields, two of them doubles for the position; a null string among them is dropped from
     * the body rather than sent empty.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=saveNewAddr")
    Call<BaseModel> saveAddr(@Field("nombre") String nombre,
                             @Field("tipo") String tipo,
                             @Field("latitud") double latitud,
                             @Field("longitud") double longitud,
                             @Field("telefono") String telefono,
                             @Field("descripcion") String descripcion,
                             @Field("calle") String calle,
                             @Field("colonia") String colonia,
                             @Field("no_ext") String no_ext,
                             @Field("no_int") String no_int);

    /**
     * Sends the same ten fields as saveAddr plus the int id of the entry to change.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=editAddr")
    Call<BaseModel> editAddr(@Field("nombre") String nombre,
                             @Field("tipo") String tipo,
                             @Field("latitud") double latitud,
                             @Field("longitud") double longitud,
                             @Field("telefono") String telefono,
                             @Field("descripcion") String descripcion,
                             @Field("calle") String calle,
                             @Field("colonia") String colonia,
                             @Field("no_ext") String no_ext,
                             @Field("no_int") String no_int,
                             @Field("id") int id);

    /**
     * Identifies the entry by both its int id and the telefono.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=deleteAddr")
    Call<BaseModel> deleteAddr(@Field("id") int id,
                               @Field("telefono") String telefono);

    /**
     * The cupones.php calls here all declare a list of TravelsModelsResponse, so the body must be
     * an array even when it holds a single result.
     */
    @FormUrlEncoded
    @POST("cupones.php?action=registraServicioCupon")
    Call<List<TravelsModelsResponse>> registercode(@Field("idcliente") String idcliente,
                                                   @Field("cupon") String cupon,
                                                   @Field("ID_Reserva") String ID_Reserva);

    @FormUrlEncoded
    @POST("cupones.php?action=validaCupon")
    Call<List<TravelsModelsResponse>> validateCoupon(@Field("idcliente") String idcliente,
                                                     @Field("cupon") String cupon);

    @FormUrlEncoded
    @POST("cupones.php?action=serviciosRedimidos")
    Call<List<TravelsModelsResponse>> getNumberOfTrips(@Field("idcliente") String idcliente);

    @FormUrlEncoded
    @POST("cupones.php?action=registraCupon")
    Call<List<TravelsModelsResponse>> getCodeOff(@Field("idcliente") String idcliente);

    @GET("wigo.php?action=get_precio_cupon")
    Call<PreciosModelResponse> getPriceOff();

    /**
     * Overloaded by the two-argument getTarifas further down; this version is a GET that expects
     * one object, while the other POSTs coordinates and expects a list.
     */
    @GET("cupones.php?action=getTarifaBase")
    Call<TarifaModelResponse> getTarifas();

    /**
     * idReserva is an int here and in cambiaTC but a String in cambiaFormaPagoEfectivo, so a
     * caller holding one type must convert it for the other.
     */
    @FormUrlEncoded
    @POST("openpayjson.php?action=peparaPagoTarjeta")
    Call<MethoPayModelResponse> payCard(@Field("token_id") String token_id,
                                        @Field("deviceSessionId") String deviceSessionId,
                                        @Field("idReserva") int idReserva);


    @FormUrlEncoded
    @POST("openpayjson.php?action=registraTarjeta")
    Call<AddCardModelResponse> registerCardOpenPay(@Field("idcliente") String idcliente,
                                                   @Field("token_id") String token_id,
                                                   @Field("deviceSessionId") String deviceSessionId);

    /**
     * Sends only idcliente and token_id, without the deviceSessionId that registration carries.
     */
    @FormUrlEncoded
    @POST("openpayjson.php?action=borrarTarjeta")
    Call<TravelsModelsResponse> deleteCard(@Field("idcliente") String idcliente,
                                           @Field("token_id") String token_id);

    @FormUrlEncoded
    @POST("openpayjson.php?action=registroCliente")
    Call<TravelsModelsResponse> registerClientOpenPay(@Field("nombre") String nombre,
                                                      @Field("email") String email,
                                                      @Field("telefono") String telefono);

    /**
     * The field here is spelled idCliente with a capital C, unlike the idcliente used by the other
     * openpayjson.php calls.
     */
    @FormUrlEncoded
    @POST("openpayjson.php?action=listaTarjetas")
    Call<CardsListModelResponse> getCreditCards(@Field("idCliente") String idCliente);

    /**
     * The relative path json carries no action parameter; it resolves against the base URL of
     * whichever Retrofit instance creates this proxy. latlng is a single string, so the caller
     * must format both coordinates into it.
     */
    @GET("json")
    Call<AddrGoogleModelResponse> getAddrByCordinates(@Query("latlng") String latlng, @Query("key") String key);

    /**
     * at and apiKey go as query parameters on the relative path revgeocode, which likewise depends
     * entirely on the base URL of the building Retrofit instance.
     */
    @GET("revgeocode")
    Call<AddrMainHereResponseModel> getAddrByCoordinatesHere(@Query("at") String at, @Query("apiKey") String apiKey);

    /**
     * Takes the same three fields as payCard and differs only in the cambiaTC action.
     */
    @FormUrlEncoded
    @POST("openpayjson.php?action=cambiaTC")
    Call<MethoPayModelResponse> cambiaTC(@Field("token_id") String token_id,
                                         @Field("deviceSessionId") String deviceSessionId,
                                         @Field("idReserva") int idReserva);

    /**
     * distancia is sent alongside both coordinate pairs, so the caller supplies a distance it has
     * already computed.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=cotizaServicio")
    Call<ImportDataModel> cotizaServicio(@Field("telefono") String telefono,
                                         @Field("latOrg") double latOrg,
                                         @Field("lngOrg") double lngOrg,
                                         @Field("latDest") double latDest,
                                         @Field("lngDest") double lngDest,
                                         @Field("distancia") double distancia);

    @FormUrlEncoded
    @POST("openpayjson.php?action=cambiaFormaPagoEfectivo")
    Call<BaseModel> cambiaFormaPagoEfectivo(@Field("idReserva") String idReserva);

    /**
     * Declared with the concrete ArrayList rather than List, so the converted body arrives as an
     * ArrayList.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=get_unidades")
    Call<ArrayList<NearCarsModelResponse>> getNearCars(@Field("req") int req,
                                                       @Field("lat") double lat,
                                                       @Field("lng") double lng);

    /**
     * Sends the same four fields as the first two pairs of getTEA, but to the simple_distance
     * action and with a different response model.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=simple_distance")
    Call<TimeServiceResponse> getTarifa(@Field("lat") double latitud,
                                        @Field("lng") double longitud,
                                        @Field("lat2") double latitud2,
                                        @Field("lng2") double longitud2);

    /**
     * idDespacho is a String here although the chat calls take despacho as an int; cantidad is a
     * double, so 20 is sent as cantidad=20.0.
     */
    @FormUrlEncoded
    @POST("openpayjson.php?action=generaPropina")
    Call<BaseModel> generaPropina(@Field("idDespacho") String idDespacho,
                                  @Field("cantidad") double cantidad);


    @FormUrlEncoded
    @POST("cupones.php?action=getTarifas2")
    Call<List<TarifaModelResponse>> getTarifas(@Field("latitud") double latitud, @Field("longitud") double longitud);

    /**
     * agregarUsuario, borrarUsuario and the accept and reject calls below send the same two
     * fields, telefono and telefonoAdmin, and differ only in the action.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=agregarUsuario")
    Call<BaseModel> agregarUsuario(@Field("telefono") String telefono, @Field("telefonoAdmin") String telefonoAdmin);

    @FormUrlEncoded
    @POST("wigo.php?action=borrarUsuario")
    Call<BaseModel> borrarUsuario(@Field("telefono") String telefono, @Field("telefonoAdmin") String telefonoAdmin);

    @FormUrlEncoded
    @POST("wigo.php?action=aceptaPeticionUsuarioConvenio")
    Call<BaseModel> aceptaPeticionUsuarioConvenio(@Field("telefono") String telefono,
                                                  @Field("telefonoAdmin") String telefonoAdmin);

    @FormUrlEncoded
    @POST("wigo.php?action=rechazaPeticionUsuarioConvenio")
    Call<BaseModel> rechazaPeticionUsuarioConvenio(@Field("telefono") String telefono,
                                                   @Field("telefonoAdmin") String telefonoAdmin);

    /**
     * Pairs the telefono with a codigoConvenio string instead of an admin phone.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=peticionUsuarioConvenio")
    Call<BaseModel> peticionUsuarioConvenio(@Field("telefono") String telefono,
                                            @Field("codigoConvenio") String codigoConvenio);

    @FormUrlEncoded
    @POST("wigo.php?action=listaUsuariosConvenio")
    Call<UserPartnerResponseModel> getListaUsuariosConvenio(@Field("telefono") String telefono);

    /**
     * Posts to registra_token.php with token and telefono, whereas registerToken sends an id field
     * to wigo.php.
     */
    @FormUrlEncoded
    @POST("registra_token.php")
    Call<CancelServiceResponse> registerToken_Fake(@Field("token") String token,
                                                   @Field("telefono") String telefono);


    @FormUrlEncoded
    @POST("wigo.php?action=verificaUsuarioConvenio")
    Call<VerfyUserModel> verificaUsuarioConvenio(@Field("telefono") String telefono);

    /**
     * This and the following list queries send only telefono; getAddrFavs and getAddrLast share
     * AddListModel and differ only in action.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=getNotificaciones")
    Call<NotificationsListModel> getNotifications(@Field("telefono") String telefono);

    @FormUrlEncoded
    @POST("wigo.php?action=getCuponesActivos")
    Call<CouponsListModel> getCoupons(@Field("telefono") String telefono);

    @FormUrlEncoded
    @POST("wigo.php?action=getServiciosProgramados")
    Call<FutureListModel> getFutureTravels(@Field("telefono") String telefono);

    @FormUrlEncoded
    @POST("wigo.php?action=getLastMoves")
    Call<MovesListModel> getLastMoves(@Field("telefono") String telefono);

    @FormUrlEncoded
    @POST("wigo.php?action=getAddrFavs")
    Call<AddListModel> getAddrFavs(@Field("telefono") String telefono);

    @FormUrlEncoded
    @POST("wigo.php?action=getLastSources")
    Call<AddListModel> getAddrLast(@Field("telefono") String telefono);

    /**
     * Sends the service id and an int calificacion together with the free-text obs.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=set_calificacion")
    Call<ServiceEndModelResponse> setRateService(@Field("id")int id, @Field("obs")String obs, @Field("calificacion") int calificacion);


    /**
     * response is sent as an int and t as a string, both as plain form fields.
     */
    @FormUrlEncoded
    @POST("wigo.php?action=androidReviewResponse")
    Call<CancelServiceResponse> registerRate(@Field("response") int response, @Field("t") String t);

}
