/*
 * Holds the rider-side state of one taxi request in a single shared instance and wraps the app's
 * Retrofit calls to five REST clients, handing each result to a fragment, activity, dialog or
 * listener interface. Screens first write the pickup and destination points, addresses, payment
 * card and tariff into the fields. Later calls such as price quotes, service creation, wait-time
 * and getTEA lookups read those fields back, so the setters have to run first. Every request is
 * enqueued asynchronously and reports only through its callback, which can also update shared
 * fields like the current service, status and retry counters. The wait-screen poll schedules
 * itself again with a Timer, and the last reservation id is kept in preferences so a restarted app
 * can recover it.
 */
package com.mimevio.wigo.Negocio.Presentadores;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.here.sdk.location.LocationEngine;
import com.here.sdk.mapview.MapView;
import com.mimevio.wigo.BroadcastAndServices.ServiceCheckEstatus;
import com.mimevio.wigo.Negocio.Enumerados.EnumServiceComunication;
import com.mimevio.wigo.Negocio.Enumerados.EnumTypeCards;
import com.mimevio.wigo.Negocio.Interfaces.IListenerServices;
import com.mimevio.wigo.Negocio.Modelos.AddrModel;
import com.mimevio.wigo.Negocio.Modelos.BaseModel;
import com.mimevio.wigo.Negocio.Modelos.CardModel;
import com.mimevio.wigo.Negocio.Modelos.CodeModel;
import com.mimevio.wigo.Negocio.Modelos.CouponsListModel;
import com.mimevio.wigo.Negocio.Modelos.FutureListModel;
import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere;
import com.mimevio.wigo.Negocio.Modelos.ImportDataModel;
import com.mimevio.wigo.Negocio.Modelos.NotificationsListModel;
import com.mimevio.wigo.Negocio.Modelos.PricesModel;
import com.mimevio.wigo.Negocio.Modelos.ProblematicasModel;
import com.mimevio.wigo.Negocio.Modelos.VerifyModel;
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager;
import com.mimevio.wigo.R;
import com.mimevio.wigo.Servicios.Interfaces.IServices;
import com.mimevio.wigo.Servicios.Modelos.AddCardModelResponse;
import com.mimevio.wigo.Servicios.Modelos.AddrMainHereResponseModel;
import com.mimevio.wigo.Servicios.Modelos.CancelServiceResponse;
import com.mimevio.wigo.Servicios.Modelos.CardsListModelResponse;
import com.mimevio.wigo.Servicios.Modelos.CardsModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ChatItemModel;
import com.mimevio.wigo.Servicios.Modelos.ChatSendModelResponse;
import com.mimevio.wigo.Servicios.Modelos.CurrentServiceModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ListChatModelResponse;
import com.mimevio.wigo.Servicios.Modelos.MethoPayModelResponse;
import com.mimevio.wigo.Servicios.Modelos.NearCarsModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ReasonsModelResponse;
import com.mimevio.wigo.Servicios.Modelos.SearchStreetModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ServiceEndModelResponse;
import com.mimevio.wigo.Servicios.Modelos.ServiceModelResponse;
import com.mimevio.wigo.Servicios.Modelos.StreetModelResponse;
import com.mimevio.wigo.Servicios.Modelos.TarifaModelResponse;
import com.mimevio.wigo.Servicios.Modelos.TimeNearModelResponse;
import com.mimevio.wigo.Servicios.Modelos.TimeServiceModelResponse;
import com.mimevio.wigo.Servicios.Modelos.TimeServiceResponse;
import com.mimevio.wigo.Servicios.Modelos.TravelsModelsResponse;
import com.mimevio.wigo.Servicios.ServiceBase;
import com.mimevio.wigo.Utilerias.Utils;
import com.mimevio.wigo.Vista.Activities.MainActivity;
import com.mimevio.wigo.Vista.Activities.SplashActivity;
import com.mimevio.wigo.Vista.DialogFragments.CancelationDialogFragment;
import com.mimevio.wigo.Vista.Fragments.CaminoFragment;
import com.mimevio.wigo.Vista.Fragments.ChatFragment;
import com.mimevio.wigo.Vista.Fragments.CouponsFragment;
import com.mimevio.wigo.Vista.Fragments.HomeFragment;
import com.mimevio.wigo.Vista.Fragments.MethodPayFragment;
import com.mimevio.wigo.Vista.Fragments.PriceFragment;
import com.mimevio.wigo.Vista.Fragments.RateFragment;
import com.mimevio.wigo.Vista.Fragments.ServiceConfirmateFragment;
import com.mimevio.wigo.Vista.Fragments.WaitFragment;
import com.mimevio.wigo.Vista.Interfaces.ICancelService;
import com.mimevio.wigo.Vista.Interfaces.IChangeMethod;
import com.mimevio.wigo.Vista.Interfaces.IDatasCode;
import com.mimevio.wigo.Vista.Interfaces.IDatasCoupons;
import com.mimevio.wigo.Vista.Interfaces.IDatasFollow;
import com.mimevio.wigo.Vista.Interfaces.IDatasFutureTravel;
import com.mimevio.wigo.Vista.Interfaces.IDatasGetAddrByCoor;
import com.mimevio.wigo.Vista.Interfaces.IDatasNotifications;
import com.mimevio.wigo.Vista.Interfaces.IDatasTimeWait;
import com.mimevio.wigo.Vista.Interfaces.IDatasWait;
import com.mimevio.wigo.Vista.Interfaces.IGetCotizaServicio;
import com.mimevio.wigo.Vista.Interfaces.IGetStreets;
import com.mimevio.wigo.Vista.Interfaces.IGetTarifas;
import com.mimevio.wigo.Vista.Interfaces.IProblematicas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServicePresenter {

    /**
     * Shared instance built lazily by getInstance. Every screen reads and writes the same fields
     * through it, so values from an earlier request stay in place until something overwrites them.
     */
    public static ServicePresenter singleton;
    /**
     * Returned by getActivity, which the start-up status and cancellation checks pass as the
     * Context for the preference lookups; it has to be set before those checks run.
     */
    private MainActivity activity;
    /**
     * One IServices proxy per ServiceBase client, all built in the constructor. Each request
     * method picks the client whose server holds its endpoint: cards, coupons, tariffs and
     * payments use clientServicesTaxitel, chat uses clientServicesTaxitelChat, reverse geocoding
     * uses clientServicesGoogle, and most status and service calls use clientServicesWIGO.
     */
    public IServices clientServicesWIGO, clientServicesTaxitel, clientServicesGoogle,
            clientServicesTaxitelChat, clientServicesWIGO3;
    /**
     * Origin used only by getTimeWait(IDatasWait, String); every other request takes its pickup
     * from latLngSelected instead.
     */
    GeoCoordinatehere latLng;
    /**
     * Pickup point read by pricing, quoting, tariff listing, nearby cars, getTEA and service
     * creation. The status checks overwrite it with the origin of the active service they receive.
     */
    GeoCoordinatehere latLngSelected;
    /**
     * Destination point. Most requests read it without checking for null, so it must be set
     * together with the pickup before any route call.
     */
    GeoCoordinatehere latLngDestination;
    AddrMainHereResponseModel address;
    AddrMainHereResponseModel addressDestination;
    boolean changeAddr;
    /**
     * Cleared by getTimeWait(IDatasWait, String) whenever no wait time comes back; the constructor
     * starts it false, and only setCanService sets it true.
     */
    boolean canService;
    boolean cardSelected;
    /**
     * Payment method picked by the user; null stands for cash, see getCardCurrent and
     * createService.
     */
    CardsModelResponse cardCurrent;
    /**
     * Tariff chosen for the trip. getRequirement falls back to getTarifaBase when this is null,
     * and getPricesTarifa reads the base, per-km, per-minute and minimum amounts from it.
     */
    TarifaModelResponse requirement;
    boolean changeSource;
    /**
     * Last active service from the server. Its getIdReserva and getIdd values are used by chat,
     * payment changes, cancellation and rating, so those calls need it set first.
     */
    CurrentServiceModelResponse currentService;
    AddrModel source;
    AddrModel destination;
    boolean isDestination;
    MapView googleMap;
    LocationEngine locationEngine;
    EnumTypeCards currentType;
    String sessionId;
    String tokenId;
    Boolean serviceExpress;
    boolean wait;
    boolean service;
    boolean isOcuped;
    ReasonsModelResponse calcelSelected;
    /**
     * Outcome of the start-up status check, read after goToStart. The checks set it to SERVICE,
     * LOAD_SERVICE, CANCEL_SERVICE, NO_SERVICE or RATE_SERVICE.
     */
    EnumServiceComunication currentStatus;
    String textPrice;
    /**
     * Poll counter for getCurrentServices(String, WaitFragment). It starts at 1, grows by one per
     * response, and returns to 1 on a final result or through resetCurrentTimes; its value is
     * compared with the thresholds from GeneralPresenter.
     */
    int currentTimes = 1;
    boolean changeData;
    boolean changeCamera;
    /**
     * Counts consecutive inconclusive start-up checks. It is shared by getCurrentServices(String,
     * IListenerServices, boolean) and getServiceCanceled(SplashActivity), and the status is
     * changed only when a check finds it already at 2.
     */
    int countFail = 0;
    boolean showStreet;
    boolean changeShowStreet;
    /**
     * Tip amount, sent as the last argument of both createService variants.
     */
    double propina;
    int idAbonado;
    /**
     * Agreement data. getCreditCards offers the voucher only when isConvenio is true and
     * convenioId is not 0, and the createService variants send convenioId only when that voucher
     * is the chosen method.
     */
    public VerifyModel convenioModel;
    public int convenioId;
    public boolean isConvenio;
    /**
     * Route distance from the last successful getPriceService response. cotizaServicio sends it,
     * so a quote needs a price lookup first or it carries the previous or default value.
     */
    public double distance;
    String fechaPre;
    String numberSource;
    String numberDestination;
    /**
     * Sent as a string argument of createService; when it is null, the string "0" is sent instead.
     */
    String tea;
    boolean isChatData;
    /**
     * Tariff list from the last non-empty getTarifas response; getRequirementById searches it.
     */
    List<TarifaModelResponse> tarifasActuales;
    boolean showRate = true;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setConvenioModel(VerifyModel convenioModel) {
        this.convenioModel = convenioModel;
    }

    public int getConvenioId() {
        return convenioId;
    }

    public String getTea() {
        return tea;
    }

    public void setTea(String tea) {
        this.tea = tea;
    }

    public void setShowRate(boolean showRate) {
        this.showRate = showRate;
    }

    public boolean isChatData() {
        return isChatData;
    }

    public void setChatData(boolean chatData) {
        isChatData = chatData;
    }

    public String getNumberSource() {
        return numberSource;
    }

    public void setNumberSource(String numberSource) {
        this.numberSource = numberSource;
    }

    public String getNumberDestination() {
        return numberDestination;
    }

    public void setNumberDestination(String numberDestination) {
        this.numberDestination = numberDestination;
    }

    public String getFechaPre() {
        return fechaPre;
    }

    public void setFechaPre(String fechaPre) {
        this.fechaPre = fechaPre;
    }

    public int getIdAbonado() {
        return idAbonado;
    }

    public void setIdAbonado(int idAbonado) {
        this.idAbonado = idAbonado;
    }

    public double getPropina() {
        return propina;
    }

    public void setPropina(double propina) {
        this.propina = propina;
    }

    public boolean isChangeShowStreet() {
        return changeShowStreet;
    }

    public void setChangeShowStreet(boolean changeShowStreet) {
        this.changeShowStreet = changeShowStreet;
    }

    public boolean isShowStreet() {
        return showStreet;
    }

    public void setShowStreet(boolean showStreet) {
        this.showStreet = showStreet;
    }

    public boolean isChangeCamera() {
        return changeCamera;
    }

    public void setChangeCamera(boolean changeCamera) {
        this.changeCamera = changeCamera;
    }

    public boolean isCardSelected() {
        return cardSelected;
    }

    public void setCardSelected(boolean cardSelected) {
        this.cardSelected = cardSelected;
    }

    public boolean isChangeData() {
        return changeData;
    }

    public void setChangeData(boolean changeData) {
        this.changeData = changeData;
    }

    public String getTextPrice() {
        return textPrice;
    }

    public void setTextPrice(String textPrice) {
        this.textPrice = textPrice;
    }

    public EnumServiceComunication getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(EnumServiceComunication currentStatus) {
        this.currentStatus = currentStatus;
    }

    public void setOcuped(boolean ocuped) {
        isOcuped = ocuped;
    }

    public boolean isService() {
        return service;
    }

    public void setWait(boolean wait) {
        this.wait = wait;
    }

    public boolean isWait() {
        return wait;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public ReasonsModelResponse getCalcelSelected() {
        return calcelSelected;
    }

    public void setCalcelSelected(ReasonsModelResponse calcelSelected) {
        this.calcelSelected = calcelSelected;
    }

    public boolean isChangeSource() {
        return changeSource;
    }

    public void setChangeSource(boolean changeSource) {
        this.changeSource = changeSource;
    }

    public CurrentServiceModelResponse getCurrentService() {
        return currentService;
    }

    public void setCurrentService(CurrentServiceModelResponse currentService) {
        this.currentService = currentService;
    }

    public AddrModel getDestination() {
        return destination;
    }

    public void setDestination(AddrModel destination) {
        this.destination = destination;
    }

    public AddrModel getSource() {
        return source;
    }

    public void setSource(AddrModel source) {
        this.source = source;
    }

    public AddrMainHereResponseModel getAddressDestination() {
        return addressDestination;
    }

    public void setAddressDestination(AddrMainHereResponseModel addressDestination) {
        this.addressDestination = addressDestination;
    }
    public List<TarifaModelResponse> getTarifasActuales() {
        return tarifasActuales;
    }

    public void setTarifasActuales(List<TarifaModelResponse> tarifasActuales) {
        this.tarifasActuales = tarifasActuales;
    }


    public GeoCoordinatehere getLatLngDestination() {
        return latLngDestination;
    }

    public void setLatLngDestination(GeoCoordinatehere latLngDestination) {
        this.latLngDestination = latLngDestination;
    }

    public boolean isDestination() {
        return isDestination;
    }

    public void setDestination(boolean destination) {
        isDestination = destination;
    }

    public MapView getGoogleMap() {
        return googleMap;
    }

    public void setGoogleMap(MapView googleMap) {
        this.googleMap = googleMap;
    }

    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    public void setLocationEngine(LocationEngine locationEngine) {
        this.locationEngine = locationEngine;
    }

    public Boolean getServiceExpress() {
        return serviceExpress;
    }

    public void setServiceExpress(Boolean serviceExpress) {
        this.serviceExpress = serviceExpress;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }




    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public EnumTypeCards getCurrentType() {
        return currentType;
    }

    public void setCurrentType(EnumTypeCards currentType) {
        this.currentType = currentType;
    }



    public boolean isConvenio() {
        return isConvenio;
    }

    /**
     * Returns a freshly built cash object every time no card is chosen and does not store it, so
     * cardCurrent stays null until setCardCurrent or createService assigns it.
     */
    public CardsModelResponse getCardCurrent() {
        if(cardCurrent != null)
            return cardCurrent;

        else
            return getCardCash();
    }

    /**
     * Builds the cash option: the card flag false, the cash flag true, label "Efectivo" and an
     * empty token, so setCardPay sends an empty token when cash is current.
     */
    public CardsModelResponse getCardCash(){
        CardsModelResponse card = new CardsModelResponse();
        card.setCard(false);
        card.setCash(true);
        card.setNumero("Efectivo");
        card.setIdTokenTarjeta("");
        return card;
    }

    /**
     * Voucher option for agreement users. It is recognised elsewhere only by both the card and
     * cash flags being false, which is the test createService uses to send convenioId.
     */
    public CardsModelResponse getPartnerPay(){
        CardsModelResponse card = new CardsModelResponse();
        card.setCard(false);
        card.setCash(false);
        card.setNumero("Vale");
        card.setIdTokenTarjeta("");
        return card;
    }

    public void setCardCurrent(CardsModelResponse cardCurrent) {
        this.cardCurrent = cardCurrent;
    }

    public boolean isCanService() {
        return canService;
    }

    public void setCanService(boolean canService) {
        this.canService = canService;
    }

    public boolean isChangeAddr() {
        return changeAddr;
    }

    public void setChangeAddr(boolean changeAddr) {
        this.changeAddr = changeAddr;
    }

    public GeoCoordinatehere getLatLngSelected() {
        return latLngSelected;
    }

    public void setLatLngSelected(GeoCoordinatehere latLngSelected) {
        this.latLngSelected = latLngSelected;
    }

    /**
     * Falls back to getTarifaBase when no tariff is chosen; its id stays 0 until that request
     * answers.
     */
    public TarifaModelResponse getRequirement() {
        if(requirement != null)
            return requirement;
        else
            return getTarifaBase();


    }

    public void setRequirement(TarifaModelResponse requirement) {
        this.requirement = requirement;
    }

    public AddrMainHereResponseModel getAddress() {
        return address;
    }

    public void setAddress(AddrMainHereResponseModel address) {
        this.address = address;
    }

    public GeoCoordinatehere getLatLng() {
        return latLng;
    }

    public void setLatLng(GeoCoordinatehere latLng) {
        this.latLng = latLng;
    }

    public MainActivity getActivity() {
        return activity;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the instance on the first call and hands back the same object on every later call.
     */
    public static ServicePresenter getInstance(){

        if(singleton == null)
            singleton = new ServicePresenter();

        return singleton;
    }

    /**
     * Creates every REST client up front and sets the defaults: rating shown, address change
     * allowed and service request not yet allowed.
     */
    private ServicePresenter(){
        clientServicesWIGO = getAPIServiceWIGO();
        clientServicesTaxitel = getAPIServiceTaxitel();
        clientServicesGoogle = getAPIServiceGoogle();
        clientServicesTaxitelChat = getAPIServiceTaxitelChat();
        clientServicesWIGO3 = getApiServiceWigo3();
        showRate = true;
        changeAddr = true;
        canService = false;
    }

    /**
     * Each factory turns the matching ServiceBase client into an IServices proxy. All five share
     * one interface, so the client's base address decides which server answers a given call.
     */
    private IServices getAPIServiceWIGO(){
        return ServiceBase.getClientWigo().create(IServices.class);
    }

    private IServices getAPIServiceTaxitel(){
        return ServiceBase.getClientTaxitel().create(IServices.class);
    }

    private IServices getAPIServiceGoogle(){
        return ServiceBase.getClientGoogle().create(IServices.class);
    }

    private IServices getAPIServiceTaxitelChat(){
        return ServiceBase.getClientTaxitelChat().create(IServices.class);
    }

    private IServices getApiServiceWigo3(){
        return ServiceBase.getClientWigo3().create(IServices.class);
    }


    /**
     * Builds the payment list for MethodPayFragment. Cash always comes first, the voucher comes
     * second for agreement users, and then any server cards follow. With an agreement and two
     * cards under status OK the fragment gets four entries. A null body or a non-OK status gives
     * only cash and the voucher.
     */
    public void getCreditCards(String idCliente, MethodPayFragment fragment){//get Credit Cards

        clientServicesTaxitel.getCreditCards (idCliente).enqueue(new Callback<CardsListModelResponse>() {

            @Override
            public void onResponse(Call<CardsListModelResponse> call, Response<CardsListModelResponse> response){
                try {
                    List<CardsModelResponse> list = new ArrayList<>();
                    list.add(getCardCash());
                    if(isConvenio() && getConvenioId() != 0) {
                        list.add(getPartnerPay());
                    }

                    if(response.body() != null) {

                        // The status is compared without a null check. A null status throws here,
                        // and the catch only logs, so initCards is not called for that reply.
                        if (response.body().getStatus().equals("OK")) {

                            if (!response.body().getCards().isEmpty()) {

                                list.addAll(response.body().getCards());
                                fragment.initCards(list);

                            } else {
                                fragment.initCards(list);
                            }

                        } else
                            fragment.initCards(list);
                    }
                    else
                        fragment.initCards(list);

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            // A failed request offers only cash; the voucher is not added on this path.
            @Override
            public void onFailure(Call<CardsListModelResponse> call, Throwable t) {
                try {
                    List<CardsModelResponse> list = new ArrayList<>();
                    list.add(getCardCash());
                    fragment.initCards(list);

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }


            }
        });
    }

    /**
     * Only the first element of the returned list is examined. Status OK reports the entered code
     * through successCoupon; any other status passes that element's message to failCoupon. A null
     * or empty list, or a network failure, gives failCoupon(null).
     */
    public void validateCoupon(String idCliente, String code, CouponsFragment dialog) {

        clientServicesTaxitel.validateCoupon(idCliente, code).enqueue(new Callback<List<TravelsModelsResponse>>() {

            @Override
            public void onResponse(Call<List<TravelsModelsResponse>> call, Response<List<TravelsModelsResponse>> response){
                try {
                    if(response.body() == null || response.body().isEmpty())
                        dialog.failCoupon(null);
                    else{
                        TravelsModelsResponse cupon = response.body().get(0);
                        if("OK".equals(cupon.getStatus()) )
                            dialog.successCoupon(code);
                        else
                            dialog.failCoupon(cupon.getMensaje());

                    }

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<TravelsModelsResponse>> call, Throwable t) {
                try {
                    dialog.failCoupon(null);
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }


            }
        });
    }

    /**
     * All three values must be non-null and non-empty. Otherwise the failure is reported with a
     * null message and no request is sent.
     */
    public void registerClientOpenPay(String name, String email, String phone, MethodPayFragment dialog) {

        if(name == null || name.equals("") || email == null || email.equals("") || phone == null || phone.equals("")){
            dialog.failRegisterClientOpenPay(null);
            return;
        }

        clientServicesTaxitel.registerClientOpenPay(name, email, phone).enqueue(new Callback<TravelsModelsResponse>() {

            @Override
            public void onResponse(Call<TravelsModelsResponse> call, Response<TravelsModelsResponse> response){
                try {
                    if(response.body() != null){
                        if(response.body().getStatus().equals("OK")){
                            dialog.successRegisterClientOpenpay();
                        }
                        else{
                            dialog.failRegisterClientOpenPay(response.body().getMensaje());
                        }
                    }
                    else {
                        dialog.failRegisterClientOpenPay(null);
                    }

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<TravelsModelsResponse> call, Throwable t) {
                try {
                    dialog.failRegisterClientOpenPay(null);
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Joins month and year as "MM-yy" and accepts the card only while the current moment is before
     * the start of that month, so a card is rejected from the first day of its stated month
     * onward. Non-numeric text or a parse error returns false.
     */
    private boolean validateExpirationDate(CardModel card){
        try{
            if((Integer.parseInt(card.getExpirationMonth()) <= 12) && Integer.parseInt(card.getExpirationMonth()) <= 2200){
                Date expiration = new SimpleDateFormat("MM-yy", Locale.getDefault()).parse(card.getExpirationMonth().concat("-").concat(card.getExpirationYear()));
                Date currentDate = new Date();
                if((currentDate.before(expiration)))
                    return true;
            }

        }catch (Exception e){
            Log.e("ServicePresenter", "Error en validateExpirationDate: " + e.getMessage());
        }
        return false;
    }

    /**
     * All five fields must be non-null and non-empty. The length rules then depend on the type:
     * AMEX needs a 15-character number and a 4-character CVV, MASTER_CARD 16 and 3, and VISA 13 or
     * 16 and 3. Every branch also requires validateExpirationDate, and any other type returns
     * false. For example, a 16-character VISA number with CVV "123" and a future expiry passes.
     */
    public boolean validateNewCard(CardModel card){
        try{
            if(card != null && card.getExpirationYear() != null  &&
                    card.getCardNumber() != null && card.getCvv2() !=null &&
                    card.getExpirationMonth() != null && !card.getExpirationYear().equals("") &&
                    !card.getExpirationMonth().equals("") && !card.getCvv2().equals("") &&
                    !card.getCardNumber().equals("")){

                if(card.getTypeCards() == EnumTypeCards.AMEX){
                    if(card.getCardNumber() != null && card.getCardNumber().length() == 15 &&
                            card.getCvv2() != null && card.getCvv2().length() == 4 && validateExpirationDate(card))
                        return true;
                }
                else if(card.getTypeCards() == EnumTypeCards.MASTER_CARD){
                    if(card.getCardNumber() != null && card.getCardNumber().length() == 16 &&
                            card.getCvv2() != null && card.getCvv2().length() == 3 && validateExpirationDate(card))
                        return true;
                }
                else if(card.getTypeCards() == EnumTypeCards.VISA){
                    String number = card.getCardNumber();
                    if(number != null && (number.length() == 13 || number.length() == 16) &&
                            card.getCvv2() != null && card.getCvv2().length() == 3 && validateExpirationDate(card)){

                        return true;
                    }
                }
            }
        }catch (Exception e){
            Log.e("ServicePresenter", "Error en validateMethodPay: " + e.getMessage());
        }

        return false;
    }


    /**
     * Status OK calls successRegisterCard. Any other status passes the server's error value to
     * failRegisterCard, and a network failure passes 0. A reply with no body calls neither method.
     */
    public void registerCard(String idClient, String tokenId, String deviceSessionId, MethodPayFragment dialog) {

        clientServicesTaxitel.registerCardOpenPay (idClient, tokenId, deviceSessionId).enqueue(new Callback<AddCardModelResponse>() {

            @Override
            public void onResponse(Call<AddCardModelResponse> call, Response<AddCardModelResponse> response){
                try {
                    if(response.body() != null){
                        if(response.body().getStatus() != null && response.body().getStatus().equals("OK")){
                            dialog.successRegisterCard();
                        }
                        else
                            dialog.failRegisterCard(response.body().getError());
                    }

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<AddCardModelResponse> call, Throwable t) {
                try {
                    dialog.failRegisterCard(0);
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }

            }
        });
    }

    /**
     * Status OK calls successDeleteCard. Any other status forwards the server message, while a
     * missing body or a network failure forwards null.
     */
    public void deleteCard(String idClient, String idCard, MethodPayFragment dialog) {
        clientServicesTaxitel.deleteCard(idClient, idCard).enqueue(new Callback<TravelsModelsResponse>() {

            @Override
            public void onResponse(Call<TravelsModelsResponse> call, Response<TravelsModelsResponse> response){
                try {
                    if(response.body() != null){
                        TravelsModelsResponse respuesta = response.body();

                        if(respuesta.getStatus().equals("OK")){
                            dialog.successDeleteCard();
                        }
                        else{
                            dialog.failDeleteCard(respuesta.getMensaje());
                        }
                    }
                    else
                        dialog.failDeleteCard(null);

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<TravelsModelsResponse> call, Throwable t) {
                try {
                    dialog.failDeleteCard(null);
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the client's push token and ignores the outcome: both callbacks are empty.
     */
    public void registerToken(String cliente, String token) {
        clientServicesWIGO.registerToken(cliente, token).enqueue(new Callback<CancelServiceResponse>() {

            @Override
            public void onResponse(Call<CancelServiceResponse> call, Response<CancelServiceResponse> response){


            }

            @Override
            public void onFailure(Call<CancelServiceResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Sends one chat message tagged with the active service's getIdd value. getCurrentService is
     * read before the request is built, so it must be set. Success needs a non-empty list whose
     * first item has estatus "OK"; every other outcome, including an exception in the callback,
     * ends in failSetChat.
     */
    public void setChatMessages(String msg, ChatFragment fragment) {

        clientServicesTaxitelChat.setChatMessages(getCurrentService().getIdd(), msg).enqueue(new Callback<List<ChatSendModelResponse>>() {

            @Override
            public void onResponse(Call<List<ChatSendModelResponse>> call, Response<List<ChatSendModelResponse>> response){
                try {
                    if(response.body() != null){
                        if(!response.body().isEmpty() && response.body().get(0).getEstatus().equals("OK")){
                            fragment.successSetChat();
                        }
                        else
                            fragment.failSetChat();
                    }else
                        fragment.failSetChat();
                }
                catch (Exception e){
                    fragment.failSetChat();
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }

            }

            @Override
            public void onFailure(Call<List<ChatSendModelResponse>> call, Throwable t) {
                try {
                    fragment.failSetChat();

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }


            }
        });
    }


    /**
     * Loads the chat for the active service's getIdd value, which needs getCurrentService set. A
     * body with isSuccess true passes its message list; a null body, a false flag, an exception or
     * a network failure all end in failGetChat.
     */
    public void getChatMessages(ChatFragment fragment) {

        clientServicesTaxitelChat.getChatMessages(getCurrentService().getIdd()).enqueue(new Callback<ListChatModelResponse>() {

            @Override
            public void onResponse(Call<ListChatModelResponse> call, Response<ListChatModelResponse> response){
                try {
                    if(response.body() != null){
                        if(response.body().isSuccess()){
                            List<ChatItemModel> listaMensajes = response.body().getChat();

                            fragment.successGetChat(listaMensajes);
                        }
                        else
                            fragment.failGetChat();
                    }
                    else
                        fragment.failGetChat();

                }catch (Exception e){
                    fragment.failGetChat();
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ListChatModelResponse> call, Throwable t) {
                try {
                    fragment.failGetChat();
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Asks for the wait time from latLng to latLngDestination with the requirement id fixed at 27.
     * Only latLng is checked for null. Any reply first marks the app connected through
     * GeneralPresenter. A missing or empty time, a null body or a failure clears canService and
     * calls timeErrorWait.
     */
    public void getTimeWait(IDatasWait fragment, String idCliente) {

        if(getLatLng() != null) {

            clientServicesWIGO.getDistance(27, getLatLng().getLatitud(), getLatLng().getLogintud(),
                    getLatLngDestination().getLatitud(), getLatLngDestination().getLogintud(), idCliente).enqueue(new Callback<TimeNearModelResponse>() {

                @Override
                public void onResponse(Call<TimeNearModelResponse> call, Response<TimeNearModelResponse> response) {
                    try{

                        GeneralPresenter.getInstance().setConnected(true);

                        if (response.body() != null) {
                            if (response.body().getTiempo() != null && !response.body().getTiempo().equals(""))
                                fragment.changeTimeWait(response.body().getTiempo());
                            else {
                                setCanService(false);
                                fragment.timeErrorWait();
                            }

                        } else {
                            setCanService(false);
                            fragment.timeErrorWait();
                        }
                    }catch (Exception e){
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<TimeNearModelResponse> call, Throwable t) {

                    try{
                        setCanService(false);
                        fragment.timeErrorWait();
                    }catch (Exception e){
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }

                }
            });
        }
    }

     /**
      * Hands the cancellation reasons to the dialog only when the list is non-empty. An empty
      * list, no body or a failure leaves the dialog unchanged and only logs.
      */
     public void getReasons(CancelationDialogFragment dialog) {

       clientServicesWIGO.getReasons().enqueue(new Callback<List<ReasonsModelResponse>>() {

            @Override
            public void onResponse(Call<List<ReasonsModelResponse>> call, Response<List<ReasonsModelResponse>> response){
                try {
                    if(response.body()!=null && !response.body().isEmpty()){
                        List<ReasonsModelResponse> listaMotivos = response.body();
                        dialog.setReasons(listaMotivos);


                    }

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<ReasonsModelResponse>> call, Throwable t) {
                try {
                    Log.d("SiginPresenter", "Failure Error en signin: getReasons " );

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }


            }
        });
    }


    /**
     * Loads end-of-trip data for the given reservation. The body is passed even when it is null,
     * so initViews receives null for an empty reply, while a network failure only logs.
     */
    public void getDataEndService(RateFragment dialog, int idReserva) {

        clientServicesWIGO.getDataEndService(idReserva).enqueue(new Callback<ServiceEndModelResponse>() {

            @Override
            public void onResponse(Call<ServiceEndModelResponse> call, Response<ServiceEndModelResponse> response){
                try {
                    dialog.initViews(response.body());

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ServiceEndModelResponse> call, Throwable t) {
                try {
                    Log.e("fdhfj", t.getMessage());
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Registers a tip for the given subscriber. Both callbacks are empty, so the caller learns
     * nothing about the outcome.
     */
    public void generaPropina(String idAbonado, double importe){

        clientServicesTaxitel.generaPropina(idAbonado, importe).enqueue(new Callback<BaseModel>() {

            @Override
            public void onResponse(Call<BaseModel> call, Response<BaseModel> response){
            }

            @Override
            public void onFailure(Call<BaseModel> call, Throwable t) {
            }
        });
    }


    /**
     * Picks the reservation id from the active service, or else from the stored last service. A
     * missing or non-numeric stored value throws inside the try and leaves id 0, which is still
     * sent.
     */
    public void getDataEndService(Context context, RateFragment dialog) {
        int id;

        if(getCurrentService() != null)
            id = getCurrentService().getIdReserva();
        else {
            try {
                id = Integer.parseInt(getServicePreferences(context));
            }catch (Exception e){
                Log.e("RateFragment", "Error en initViews: " + e.getMessage());
                id = 0;
            }
        }
        clientServicesWIGO.getDataEndService(id).enqueue(new Callback<ServiceEndModelResponse>() {

            @Override
            public void onResponse(Call<ServiceEndModelResponse> call, Response<ServiceEndModelResponse> response){
                try {
                    dialog.initViews(response.body());

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ServiceEndModelResponse> call, Throwable t) {
                try {
                    Log.e("kdfd", t.getMessage());
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * rateSuccess is called in both callbacks, so the rating dialog sees the same result whether
     * the request reached the server or not.
     */
    public void setRateService(String comentario, int numEstrellas, int idReserva, RateFragment dialog) {
        clientServicesWIGO.setRateService (idReserva, comentario, numEstrellas).enqueue(new Callback<ServiceEndModelResponse>() {

            @Override
            public void onResponse(Call<ServiceEndModelResponse> call, Response<ServiceEndModelResponse> response){
                try {
                    dialog.rateSuccess();
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ServiceEndModelResponse> call, Throwable t) {
                try {
                    dialog.rateSuccess();
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }


            }
        });
    }

    /**
     * Reverse-geocodes a point. The coordinates are joined as "lat,lng", so 10.5 and -20.25 become
     * "10.5,-20.25", and sent with a key through clientServicesGoogle. A non-2xx reply, an empty
     * body or a failure all end in errorStreet.
     */
    public void getAddrByCoordinatesByHere(double lat, double lng, IDatasGetAddrByCoor fragment) {
        try {
            String coor = Double.toString(lat).concat(",").concat(Double.toString(lng));
            clientServicesGoogle.getAddrByCoordinatesHere(coor, "YOUR_HERE_API_KEY").enqueue(new Callback<AddrMainHereResponseModel>() {

                @Override
                public void onResponse(Call<AddrMainHereResponseModel> call, Response<AddrMainHereResponseModel> response) {

                    if (response.body() != null && response.isSuccessful())
                        fragment.changeDirection(response.body());
                    else fragment.errorStreet();
                }

                @Override
                public void onFailure(Call<AddrMainHereResponseModel> call, Throwable t) {
                    fragment.errorStreet();
                }
            });
        }catch (Exception e){
            Log.e("ServicePresnter", "getAddrByCoordinatesByHere: "+e.getMessage());
        }
    }

    /**
     * Creates an empty tariff, queues getTarifasBaseBD to fill it and returns it at once. The
     * callback later fills this same object and stores it through setRequirement.
     */
    public TarifaModelResponse getTarifaBase() {

        TarifaModelResponse model = new TarifaModelResponse();
        getTarifasBaseBD(model);

        return model;
    }

    /**
     * On a reply with a body, copies each field of the base tariff into the given model and makes
     * that model the current requirement. A reply without a body clears the requirement, and a
     * failure only logs.
     */
    public void getTarifasBaseBD(TarifaModelResponse model) {

        clientServicesTaxitel.getTarifas().enqueue(new Callback<TarifaModelResponse>() {

            @Override
            public void onResponse(Call<TarifaModelResponse> call, Response<TarifaModelResponse> response){
                try {
                    if(response.body() != null) {
                        model.setId(response.body().getId());
                        model.setBase(response.body().getBase());
                        model.setTarifa_min(response.body().getTarifa_min());
                        model.setTarifa_km(response.body().getTarifa_km());
                        model.setNombre(response.body().getNombre());
                        model.setMinimo(response.body().getMinimo());
                        model.setTipo(response.body().getTipo());
                        setRequirement(model);
                    }
                    else setRequirement(null);

                }catch (Exception e) {
                    Log.e("ServicePresenter", "Error en getTarifaBase: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<TarifaModelResponse> call, Throwable t) {
                try {
                    Log.e("ServicePresenter", "Error en getTarifaBase");
                }catch (Exception e) {
                    Log.e("SiginPresenter", "Error en getTarifaBase: " + e.getMessage());
                }

            }
        });
    }




    /**
     * Searches tarifasActuales by id. When there is no match, or the list is null and the loop
     * throws inside the try, it falls back to getTarifaBase.
     */
    public TarifaModelResponse getRequirementById(int idRequirement) {

        try {
            List<TarifaModelResponse> tarifas = getTarifasActuales();

            for (TarifaModelResponse tarifa : tarifas) {
                if (tarifa.getId() == idRequirement)
                    return tarifa;

            }
        }
        catch (Exception e){
            Log.e("ServicePresenter", "Error en getRequirementById: " + e.getMessage());
        }

        return getTarifaBase();
    }

    /**
     * Extracts the house number from the text before the first ", " by taking its last
     * space-separated word. For example, "Calle Roble 123, Centro" gives "123", while a last word
     * that does not parse gives an empty string.
     */
    public String getNumberByAddr(String address){
        try{
            if(address != null && !address.equals("") && address.split(", ").length>=1){
                String firstPart = address.split(", ")[0];
                if(firstPart != null){
                    try {
                        // The letters a, b and e, their capitals and the hyphen are removed only
                        // for the parse, so "12B" counts as 12 and "120-A" as 120. The returned
                        // text is still the original word.
                        String number = firstPart.split(" ")[firstPart.split(" ").length - 1];
                        number = number.replace("a", "");
                        number = number.replace("A", "");
                        number = number.replace("b", "");
                        number = number.replace("B", "");
                        number = number.replace("-", "");
                        number = number.replace("E", "");
                        number = number.replace("e", "");
                        int val = Integer.parseInt(number);

                        // Values 1 to 14 count as no house number and give an empty string, so
                        // "Calle 5, Centro" returns "". Zero and values of 15 or more return the
                        // raw last word.
                        if(val < 15 && val != 0)
                            return "";
                        else
                            return firstPart.split(" ")[firstPart.split(" ").length-1];
                    }
                    catch (Exception e){
                        Log.e("ServicePresenter", "Error en al convertir número: " + e.getMessage());
                        return "";
                    }


                }
            }
        }catch (Exception e){
            Log.e("ServicePresenter", "Error en getStreetByAddr: "+ e.getMessage());
        }

        return "";
    }

    /**
     * Counterpart of getNumberByAddr: returns the text before the first ", " with the house number
     * removed under the same rules. "Calle Roble 123, Centro" gives "Calle Roble " with a trailing
     * space, and "Calle 5, Centro" keeps "Calle 5". A last word that does not parse keeps the
     * whole first part, and null or empty input is returned as given.
     */
    public String getStreetByAddr(String address){
        try{
            if(address != null && !address.equals("") && address.split(", ").length>=1){
                String firstPart = address.split(", ")[0];
                if(firstPart != null){
                    try {
                        String lastWord = firstPart.split(" ")[firstPart.split(" ").length - 1];
                        String number = lastWord;
                        number = number.replace("a", "");
                        number = number.replace("A", "");
                        number = number.replace("b", "");
                        number = number.replace("B", "");
                        number = number.replace("-", "");
                        number = number.replace("E", "");
                        number = number.replace("e", "");
                        int val = Integer.parseInt(number);

                        if(val < 15 && val != 0)
                            return firstPart;
                        else
                            return firstPart.replace(lastWord, "");
                    }
                    catch (Exception e){
                        Log.e("ServicePresenter", "Error en al convertir número: " + e.getMessage());
                        return firstPart;
                    }

                }
            }
        }catch (Exception e){
            Log.e("ServicePresenter", "Error en getStreetByAddr: "+ e.getMessage());
        }
        return address;
    }

    /**
     * A body with isSuccess true and a non-empty street list opens the dialog with that list.
     * Every other outcome, including a network failure, calls noStreetsAlert.
     */
    public void getStreets(String addrSearch, IGetStreets findStreetsDialog) {

        clientServicesWIGO.getStreets(addrSearch).enqueue(new Callback<SearchStreetModelResponse>() {
            @Override
            public void onResponse(Call<SearchStreetModelResponse> call, Response<SearchStreetModelResponse> response) {

                try {
                    if (response.body() != null && response.body().isSuccess()) {
                        List<StreetModelResponse> streets = response.body().getStreets();

                        if (streets != null && !streets.isEmpty() ) {
                            findStreetsDialog.showStreetsDialog(streets);
                        }
                        else
                            findStreetsDialog.noStreetsAlert();
                    }
                    else
                        findStreetsDialog.noStreetsAlert();

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<SearchStreetModelResponse> call, Throwable t) {
                try {
                    findStreetsDialog.noStreetsAlert();

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Prices a trip from the current tariff as base plus distance times the per-km rate plus time
     * times the per-minute rate. With base 10, 5 per km, 2 per minute, 8 km and 12 minutes the
     * total is 10 + 40 + 24 = 74. Any exception, for example from a null tariff, returns null.
     */
    private PricesModel getPricesTarifa(double tiempo, double distancia) { // T = B + (TKM*KM) + (TMIN*TIM)

        try {

            double tmin = tiempo * getRequirement().getTarifa_min();
            double tkm = distancia * getRequirement().getTarifa_km();

            double tarifaBase = getRequirement().getBase();

            double finalPrice = tarifaBase + tkm + tmin;

            // Totals above 80 get a flat 20 added, so 90 becomes 110 while exactly 80 stays 80.
            finalPrice = finalPrice > 80 ? finalPrice + 20 : finalPrice;

            PricesModel prices = new PricesModel();

            double minimo = getRequirement().getMinimo();
            // The total is truncated to an int and raised to the tariff minimum, and the upper
            // bound is 1.2 times that, truncated. So 74 with minimum 50 yields min "74" and max
            // "88" (88.8 truncated), and 40 with minimum 50 yields "50" and "60".
            int price = (int) finalPrice;
            if (!(price >= minimo))
                price = (int) minimo;

            prices.setPriceMax(Integer.toString((int) (price * 1.2)));
            prices.setPriceMin(Integer.toString(price));

            return prices;
        }
        catch (Exception e){
            Log.e("ServicePresenter", "Error en getPricesTarifa: " + e.getMessage());
            return null;
        }
    }

    /**
     * Persists the last reservation id and idDespacho as strings. The start-up checks read them
     * back when no current service is held in memory.
     */
    public void setServicePreferences(String service, String despacho, Context context) {

        try {
            PreferencesManager.getInstance(context).saveLastService(service, despacho);
        }catch (Exception e){
            Log.e("ServicePresenter", "Error en setServicePreferences: " + e.getMessage());
        }
    }

    /**
     * Returns the stored idDespacho, or null when it is missing, empty or cannot be read. The
     * getServiceCanceled methods parse it with Integer.parseInt, which throws on null.
     */
    public String getDespachoPreferences(Context context) {
        try {
            String result = PreferencesManager.getInstance(context).getLastServiceDespacho();
            if (result != null && !result.equals(""))
                return result;
        }catch (Exception e){
            Log.e("ServicePresenter", "Error en getServicepreferences: " + e.getMessage());
        }

        return null;
    }
    /**
     * Returns the stored reservation id, or null under the same conditions. Several callers parse
     * it with Integer.parseInt, and only some of them wrap that in a try.
     */
    public String getServicePreferences(Context context) {
        try {
            String result = PreferencesManager.getInstance(context).getLastService();
            if (result != null && !result.equals(""))
                return result;
        }catch (Exception e){
            Log.e("ServicePresenter", "Error en getServicepreferences: " + e.getMessage());
        }

        return null;
    }

    /**
     * Requests a fare quote using the logged-in user's phone, the pickup and destination points,
     * and the distance stored by getPriceService. A body with success true passes idCard and the
     * returned amount to successCotiza. Otherwise the server message, or a fixed Spanish error
     * text when there is no body or the request fails, goes to failCotiza.
     */
    public void cotizaServicio(IGetCotizaServicio dialog, String idCard) {
        clientServicesWIGO.cotizaServicio(LoginPresenter.getInstance().user.telefono, getLatLngSelected().getLatitud(),
                getLatLngSelected().getLogintud(),
                getLatLngDestination().getLatitud(),
                getLatLngDestination().getLogintud(),
                getDistance()).enqueue(new Callback<ImportDataModel>() {

            @Override
            public void onResponse(Call<ImportDataModel> call, Response<ImportDataModel> response){
                try {
                    if(response.body() != null){
                        if(response.body().success){
                            dialog.successCotiza(idCard, response.body().getData().getImporte());
                        }
                        else
                            dialog.failCotiza(response.body().message);

                    }
                    else
                        dialog.failCotiza("Ha ocurrido un error");
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ImportDataModel> call, Throwable t) {
                try {
                    dialog.failCotiza("Ha ocurrido un error");
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Does nothing without a pickup point. Status OK stores the route distance and then formats a
     * price range from the returned time and distance; any other status or a null body calls
     * priceError. A network failure only logs, so the fragment gets no callback in that case.
     */
    public void getPriceService(PriceFragment dialog) {
        if(getLatLngSelected() != null) {
            double latOri = getLatLngSelected().getLatitud(), lngOri =  getLatLngSelected().getLogintud();
            double latDes =  getLatLngDestination().getLatitud(), lngDes =  getLatLngDestination().getLogintud();
            clientServicesWIGO.getTarifa(latOri, lngOri, latDes, lngDes).enqueue(new Callback<TimeServiceResponse>() {

                @Override
                public void onResponse(Call<TimeServiceResponse> call, Response<TimeServiceResponse> response) {
                    try {
                        if (response.body() != null) {
                            if (response.body().getStatus() != null && response.body().getStatus().equals("OK")) {
                                // The distance is stored before the text is built, so a following
                                // cotizaServicio sends the distance of this route.
                                setDistance(response.body().getDistance());
                                dialog.priceSuccess(getTextTarifa(dialog, getPricesTarifa(response.body().getTiempo(),
                                        response.body().getDistance())));
                            } else {
                                dialog.priceError();
                            }

                        } else {
                            dialog.priceError();
                        }
                    }catch (Exception e){
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<TimeServiceResponse> call, Throwable t) {
                    try {
                        Log.d("SigninPresenter", "On Failure, get Price Service");

                    }catch (Exception e){
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }

                }
            });
        }
    }

    /**
     * The three payment-change calls below report successMethod for a reply whose body tells of
     * success, and failMethod for any other reply or a failed request. Each one reads
     * currentService for the reservation id, so that field must be set.
     */
    public void cambiaTC(String tokenTC, String sessionId, IChangeMethod listener){
        clientServicesTaxitel.cambiaTC(tokenTC, sessionId, currentService.getIdReserva()).enqueue(new Callback<MethoPayModelResponse>() {

            @Override
            public void onResponse(Call<MethoPayModelResponse> call, Response<MethoPayModelResponse> response){
                if (response.body() != null && "OK".equals(response.body().getSuccess()))
                    listener.successMethod();
                else
                    listener.failMethod();
            }

            @Override
            public void onFailure(Call<MethoPayModelResponse> call, Throwable t) {
                listener.failMethod();
            }
        });

    }

    /**
     * Sends the card token and the session value with the active reservation id; the same result
     * rules apply as in cambiaTC.
     */
    public void peparaPagoTarjeta(String tokenTC, String sessionId, IChangeMethod listener){

        clientServicesTaxitel.payCard(tokenTC, sessionId, currentService.getIdReserva()).enqueue(new Callback<MethoPayModelResponse>() {

            @Override
            public void onResponse(Call<MethoPayModelResponse> call, Response<MethoPayModelResponse> response){
                if (response.body() != null && "OK".equals(response.body().getSuccess()))
                    listener.successMethod();
                else
                    listener.failMethod();
            }

            @Override
            public void onFailure(Call<MethoPayModelResponse> call, Throwable t) {
                listener.failMethod();
            }
        });
    }

    /**
     * Unlike the two card calls, this one sends the reservation id as a string.
     */
    public void cambiaFormaPagoEfectivo(IChangeMethod listener){
        clientServicesTaxitel.cambiaFormaPagoEfectivo(Integer.toString(currentService.getIdReserva())).enqueue(new Callback<BaseModel>() {

            @Override
            public void onResponse(Call<BaseModel> call, Response<BaseModel> response){
                if (response.body() != null && response.body().success)
                    listener.successMethod();
                else
                    listener.failMethod();
            }

            @Override
            public void onFailure(Call<BaseModel> call, Throwable t) {
                listener.failMethod();
            }
        });
    }



    /**
     * Formats the price range into the success string resource. From hour 22 to 23 on the device
     * clock, both bounds are multiplied by 1.1 and passed to Utils.round with 2 places, so 74
     * becomes about 81.4. A null prices object or unparsable bounds throw and return the error
     * string resource instead.
     */
    private String getTextTarifa(PriceFragment fragment, PricesModel prices){
        Resources resources = fragment.requireActivity().getResources();

        if(resources != null) {

            try {
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                String text = resources.getString(R.string.text_success_price_service);

                if (text != null) {
                    if (hour < 22)
                        return String.format(text, prices.getPriceMin(), prices.getPriceMax());
                    else
                        return String.format(text, String.valueOf(Utils.round((Integer.parseInt(prices.getPriceMin()) * 1.1), 2)), String.valueOf(Utils.round((Integer.parseInt(prices.getPriceMax()) * 1.1), 2)));
                }
                else
                    return "Tárifa no Estimada";

            } catch (Exception e) {
                Log.e("ServicePresenter", "Error en getTexttarifa: " + e.getMessage());

                String text = resources.getString(R.string.text_error_price_service);

                if (text != null)
                    return text;
                else
                    return "Tárifa no Estimada";

            }
        }
        return "Tárifa no Estimada";
    }



    /**
     * isSolicitar picks between two callback pairs: requesting a car (solicitarAuto or
     * failSolicitar) or showing the estimate (showMessagePrice or showMessageFailPrice). The
     * request uses the current tariff id, the pickup and the destination. Only latLngSelected is
     * checked for null.
     */
    public void getTimeWait(IDatasTimeWait fragment, boolean isSolicitar, String idCliente) {
            if (getLatLngSelected() != null) {
                double latOri = getLatLngSelected().getLatitud(), lngOri =  getLatLngSelected().getLogintud();
                double latDes =  getLatLngDestination().getLatitud(), lngDes =  getLatLngDestination().getLogintud();
                clientServicesWIGO.getDistance(getRequirement().getId(), latOri, lngOri, latDes, lngDes, idCliente).enqueue(new Callback<TimeNearModelResponse>() {

                    @Override
                    public void onResponse(Call<TimeNearModelResponse> call, Response<TimeNearModelResponse> response) {
                        try {
                            if (response.body() != null) {
                                // Wait times from 0 to 30 inclusive count as available, so "12"
                                // succeeds while "45" or "-1" fails. A null or non-numeric time
                                // throws and is handled as a failure by the catch.
                                if (Integer.parseInt(response.body().getTiempo()) < 0 || Integer.parseInt(response.body().getTiempo()) > 30)
                                    if(isSolicitar)
                                        fragment.failSolicitar();
                                    else
                                        fragment.showMessageFailPrice();

                                else{
                                    if(isSolicitar)
                                        fragment.solicitarAuto();
                                    else
                                        fragment.showMessagePrice(response.body().getTiempo());
                                }
                            } else {
                                if (isSolicitar)
                                    fragment.failSolicitar();
                                else
                                    fragment.showMessageFailPrice();
                            }
                        } catch (Exception e) {

                            if (isSolicitar)
                                fragment.failSolicitar();
                            else
                                fragment.showMessageFailPrice();

                            Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<TimeNearModelResponse> call, Throwable t) {

                        try {
                            if (isSolicitar)
                                fragment.failSolicitar();
                            else
                                fragment.showMessageFailPrice();

                        } catch (Exception e) {
                            Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                        }
                    }
                });
        }
    }

    /**
     * Needs latLngSelected set. A non-empty list is stored in tarifasActuales before it reaches
     * the fragment, so getRequirementById searches the same list the user sees.
     */
    public void getTarifas(IGetTarifas fragment) {

        clientServicesTaxitel.getTarifas(getLatLngSelected().getLatitud(),getLatLngSelected().getLogintud()).enqueue(new Callback<List<TarifaModelResponse>>() {

            @Override
            public void onResponse(Call<List<TarifaModelResponse>> call, Response<List<TarifaModelResponse>> response){
                try {
                    if(response.body() != null){
                        List<TarifaModelResponse> list = response.body();
                        if(!list.isEmpty()){
                            setTarifasActuales(list);
                            fragment.setTarifas(list);
                        }
                        else
                            fragment.failGetTarifas();
                    }
                    else
                        fragment.failGetTarifas();

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<TarifaModelResponse>> call, Throwable t) {
                try {
                    fragment.failGetTarifas();

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Runs only when there is a tariff and a pickup point; a tariff id of 0 is replaced by 27.
     * Non-null lists go to MainActivity.setNearCars together with the fragment, and failures only
     * log.
     */
    public void getNearCars(MainActivity activity, IDatasWait fragment){
        if(getRequirement() != null) {

            if(getLatLngSelected() != null) {

                int requerimiento = getRequirement().getId();

                if(requerimiento == 0)
                    requerimiento = 27;

                clientServicesWIGO.getNearCars(requerimiento, getLatLngSelected().getLatitud(), getLatLngSelected().getLogintud()).enqueue(new Callback<ArrayList<NearCarsModelResponse>>() {

                    @Override
                    public void onResponse(Call<ArrayList<NearCarsModelResponse>> call, Response<ArrayList<NearCarsModelResponse>> response) {
                        try {
                            GeneralPresenter.getInstance().setConnected(true);

                            if (response.body() != null) {
                                activity.setNearCars(response.body(), fragment);
                            }

                        } catch (Exception e) {
                            Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<NearCarsModelResponse>> call, Throwable t) {
                        try {

                            Log.e("SiginPresenter", "Failure en signin: getNearCars");
                        } catch (Exception e) {
                            Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the poll counter back to its start, so the wait-screen thresholds count again from the
     * first response of a new poll.
     */
    public void resetCurrentTimes(){
        currentTimes = 1;
    }

    /**
     * Polls the client's current service for the wait screen. Statuses 6, 5, 11 or 12 with
     * destination coordinates finish with successCreateService, and status 4 polls again. Status 1
     * calls failCreateService, while any other status, an empty list or a failed request calls
     * failCreateServiceError.
     */
    public void getCurrentServices(String idCliente, WaitFragment fragment) { //method that validate when UI Components will appears in 'Wait Fragment'

        clientServicesWIGO.getCurrentServices(idCliente).enqueue(new Callback<List<CurrentServiceModelResponse>>() {

            @Override
            public void onResponse(Call<List<CurrentServiceModelResponse>> call, Response<List<CurrentServiceModelResponse>> response) {
                try {

                    GeneralPresenter.getInstance().setConnected(true);

                    currentTimes++;

                    if (response.body() != null && !response.body().isEmpty()) {

                        int estatus = response.body().get(0).getEstatus();

                        // For statuses 6, 5, 11 and 12 the wait ends only once the service carries
                        // non-zero destination coordinates; otherwise the same request is repeated
                        // after one second.
                        if (estatus == 6 || estatus == 5 || estatus == 11 || estatus == 12) {

                            if(response.body().get(0).getLatDestino() != 0 && response.body().get(0).getLngDestino() != 0) {
                                CurrentServiceModelResponse current = response.body().get(0);
                                setCurrentService(current);
                                fragment.successCreateService();
                                currentTimes = 1;
                            }
                            else{

                                // Each retry creates a new Timer whose task calls this method
                                // again, so polling goes on until a final status arrives or the
                                // request fails.
                                TimerTask recallServices = new TimerTask() {
                                    @Override
                                    public void run() {
                                        getCurrentServices(idCliente, fragment);
                                    }
                                };
                                Timer timer = new Timer();
                                timer.schedule(recallServices, 1000);
                            }



                        }
                        else if(estatus == 4){
                            TimerTask recallServices = new TimerTask() {
                                @Override
                                public void run() {
                                    getCurrentServices(idCliente, fragment);
                                }
                            };
                            Timer timer = new Timer();
                            timer.schedule(recallServices, 1000);
                        }
                        else if(estatus == 1){
                            currentTimes = 1;
                            fragment.failCreateService();
                        }
                        else{
                            currentTimes = 1;
                            fragment.failCreateServiceError();
                        }

                    }
                    else {
                        currentTimes = 1;
                        fragment.failCreateServiceError();

                    }

                    // The threshold checks run after every response, including final ones. Because
                    // the counter starts at 1 and the first response makes it 2, a threshold of 30
                    // is reached on the 29th response without a reset.
                    if(currentTimes >= GeneralPresenter.getInstance().getTimeReload().getTiempoCancelar()){
                        fragment.showAlertMessage();
                    }

                    if(currentTimes >= GeneralPresenter.getInstance().getTimeReload().getTiempoCallCenter()){
                        fragment.showButtonCallCenter();
                    }
                    if(currentTimes >= GeneralPresenter.getInstance().getTimeReload().gettC()){
                        fragment.showButtonCancel();
                    }
                }
                catch (Exception e){
                    // An exception in this callback repeats the request at once, without the
                    // one-second delay of the Timer path.
                    getCurrentServices(idCliente, fragment);
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<CurrentServiceModelResponse>> call, Throwable t) {
                try {
                    fragment.failCreateServiceError();

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Start-up status check for the listener. Statuses 6, 5, 12 and 11 store the service and its
     * coordinates and set SERVICE; status 4 sets LOAD_SERVICE. Status 1 and unknown statuses
     * change the status only on the third check in a row. Every branch ends in goToStart.
     */
    public void getCurrentServices(String idCliente, IListenerServices activity, boolean isSplash) {

        clientServicesWIGO.getCurrentServices(idCliente).enqueue(new Callback<List<CurrentServiceModelResponse>>() {

            @Override
            public void onResponse(Call<List<CurrentServiceModelResponse>> call, Response<List<CurrentServiceModelResponse>> response) {
                try {
                    if (response.body() != null && !response.body().isEmpty()) {

                        int estatus = response.body().get(0).getEstatus();

                        if (estatus == 6 || estatus == 5  || estatus == 12 || estatus == 11) {

                            countFail = 0;
                            CurrentServiceModelResponse current = response.body().get(0);
                            setCurrentService(current);
                            setLatLngSelected(new GeoCoordinatehere(current.getLatOrigen(), current.getLngOrigen()));
                            setLatLngDestination(new GeoCoordinatehere(current.getLatDestino(), current.getLngDestino()));
                            setCurrentStatus(EnumServiceComunication.SERVICE);
                            activity.goToStart();


                        }
                        else if (estatus == 1) {

                            // With countFail at 0 the first inconclusive check only navigates and
                            // makes it 1, and the second makes it 2. The third finds 2, resets it
                            // to 0 and sets CANCEL_SERVICE (or NO_SERVICE in the later branch).
                            if(countFail >= 2){
                                countFail = 0;
                                setCurrentStatus(EnumServiceComunication.CANCEL_SERVICE);
                                activity.goToStart();
                            }
                            else {
                                activity.goToStart();
                                countFail++;
                            }

                        } else if (estatus == 4) {
                            countFail = 0;
                            setCurrentStatus(EnumServiceComunication.LOAD_SERVICE);
                            activity.goToStart();

                        }
                        else {

                            if(countFail >= 2){
                                countFail = 0;
                                setCurrentStatus(EnumServiceComunication.NO_SERVICE);
                                activity.goToStart();
                            }
                            else {
                                activity.goToStart();
                                countFail++;
                            }
                        }


                    } else {
                        // An empty list on the splash path, with a reservation in memory or in
                        // preferences, checks whether that reservation was cancelled. The listener
                        // is cast to SplashActivity, so isSplash must only be true when it is one.
                        if((getCurrentService() != null || getServicePreferences(getActivity()) != null) && isSplash)
                            getServiceCanceled((SplashActivity) activity);
                        else
                            activity.goToStart();
                    }

                }
                catch (Exception e){
                    setCurrentStatus(EnumServiceComunication.NO_SERVICE);
                    activity.goToStart();
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            // A failure navigates before setting NO_SERVICE, while the exception path above sets
            // the status first.
            @Override
            public void onFailure(Call<List<CurrentServiceModelResponse>> call, Throwable t) {
                try {
                    activity.goToStart();
                    setCurrentStatus(EnumServiceComunication.NO_SERVICE);

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }



    /**
     * Asks getTEA for a time from the service's current getLat/getLng point. With destino the
     * target is the destination; with servicio it is the pickup plus the service's own
     * destination. Otherwise it is the pickup alone, reported with the flag false. A negative time
     * is shown as "0".
     */
    public void getTEA(boolean destino, boolean servicio, CaminoFragment camino) {

        if (destino && getCurrentService() != null && getLatLngDestination() != null) {

            clientServicesWIGO.getTEA(getCurrentService().getLat(), getCurrentService().getLng(),
                    getLatLngDestination().getLatitud(), getLatLngDestination().getLogintud(), 0, 0).enqueue(new Callback<TimeServiceModelResponse>() {

                @Override
                public void onResponse(Call<TimeServiceModelResponse> call, Response<TimeServiceModelResponse> response) {
                    try {
                        if (response.body() != null) {
                            if (response.body().getTiempo() >= 0)
                                camino.successTimePath(Integer.toString(response.body().getTiempo()), true);
                            else
                                camino.successTimePath("0", true);
                        } else {
                            camino.failTimePath();
                        }
                    } catch (Exception e) {
                        camino.failTimePath();
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<TimeServiceModelResponse> call, Throwable t) {
                    try {
                        camino.failTimePath();
                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        }
        else if(servicio && getCurrentService() != null && getLatLngSelected() != null) { //TEA

            clientServicesWIGO.getTEA(getCurrentService().getLat(), getCurrentService().getLng(),
                    getLatLngSelected().getLatitud(), getLatLngSelected().getLogintud(), getCurrentService().getLatDest(), getCurrentService().getLngDest()).enqueue(new Callback<TimeServiceModelResponse>() {

                @Override
                public void onResponse(Call<TimeServiceModelResponse> call, Response<TimeServiceModelResponse> response) {
                    try {
                        if (response.body() != null) {
                            if (response.body().getTiempo() >= 0)
                                camino.successTimePath(Integer.toString(response.body().getTiempo()), true);
                            else
                                camino.successTimePath("0", true);
                        } else {
                            camino.failTimePath();
                        }
                    } catch (Exception e) {
                        camino.failTimePath();
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<TimeServiceModelResponse> call, Throwable t) {
                    try {
                        camino.failTimePath();
                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        }
       else if (getCurrentService() != null && getLatLngSelected() != null) { //TEA

            clientServicesWIGO.getTEA(getCurrentService().getLat(), getCurrentService().getLng(),
                    getLatLngSelected().getLatitud(), getLatLngSelected().getLogintud(), 0, 0).enqueue(new Callback<TimeServiceModelResponse>() {

                @Override
                public void onResponse(Call<TimeServiceModelResponse> call, Response<TimeServiceModelResponse> response) {
                    try {
                        if (response.body() != null) {
                            if (response.body().getTiempo() >= 0)
                                camino.successTimePath(Integer.toString(response.body().getTiempo()), false);
                            else
                                camino.successTimePath("0", false);
                        } else {
                            camino.failTimePath();
                        }
                    } catch (Exception e) {
                        camino.failTimePath();
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<TimeServiceModelResponse> call, Throwable t) {
                    try {
                        camino.failTimePath();
                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Background status check. Statuses 6, 5, 12 and 11 store the service and coordinates and send
     * message 1, and status 4 stores them and sends 3. Status 1 sends 4, any other status sends 0,
     * and a failure sends 0.
     */
    public void getCurrentServices(String telefono, ServiceCheckEstatus handlerServ) {

        clientServicesWIGO.getCurrentServices(telefono).enqueue(new Callback<List<CurrentServiceModelResponse>>() {

            @Override
            public void onResponse(Call<List<CurrentServiceModelResponse>> call, Response<List<CurrentServiceModelResponse>> response) {
                try {
                    if (response.body() != null && !response.body().isEmpty()) {

                        int estatus = response.body().get(0).getEstatus();

                        if (estatus == 6 || estatus == 5  || estatus == 12 || estatus == 11) {

                            CurrentServiceModelResponse current = response.body().get(0);
                            setCurrentService(current);
                            setLatLngSelected(new GeoCoordinatehere(current.getLatOrigen(), current.getLngOrigen()));
                            setLatLngDestination(new GeoCoordinatehere(current.getLatDestino(), current.getLngDestino()));
                            handlerServ.sendMessage(1);


                        }
                        else if (estatus == 4) {
                            CurrentServiceModelResponse current = response.body().get(0);
                            setCurrentService(current);
                            setLatLngSelected(new GeoCoordinatehere(current.getLatOrigen(), current.getLngOrigen()));
                            setLatLngDestination(new GeoCoordinatehere(current.getLatDestino(), current.getLngDestino()));
                            handlerServ.sendMessage(3);

                        }
                        else if (estatus == 1) {
                            handlerServ.sendMessage(4);
                        }
                        else {
                            handlerServ.sendMessage(0);
                        }


                    } else {

                        // An empty list with no reservation in memory or preferences sends no
                        // message to the handler.
                        if((getCurrentService() != null || getServicePreferences(getActivity())!=null))
                            getServiceCanceled(handlerServ);
                    }

                }
                catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<CurrentServiceModelResponse>> call, Throwable t) {
                try {
                    handlerServ.sendMessage(0);

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Asks whether the remembered reservation was cancelled. The id comes from the current
     * service, or else from preferences through Integer.parseInt, and the check is skipped
     * entirely when the id is 0. The idDespacho value is kept so both ids can be stored again.
     */
    public void getServiceCanceled(SplashActivity activity) { //valida el estatus de la cancelacion

        int idReserva;

        if(getCurrentService() != null)
            idReserva = getCurrentService().getIdReserva();
        else
            idReserva = Integer.parseInt(getServicePreferences(getActivity()));

        int idDespacho = (getCurrentService() != null) ? getCurrentService().getIdd() : Integer.parseInt(getDespachoPreferences(getActivity()));

        if(idReserva != 0) {

            clientServicesWIGO.getServiceCanceled(idReserva).enqueue(new Callback<ChatSendModelResponse>() {

                @Override
                public void onResponse(Call<ChatSendModelResponse> call, Response<ChatSendModelResponse> response) {
                    try {
                        if (response.body() != null) {

                            // Estatus 0 stores both ids back into preferences and sets
                            // RATE_SERVICE before navigating. Other values go through the same
                            // three-strikes countFail rule as the start-up check.
                            if (Integer.parseInt(response.body().getEstatus()) == 0) {

                                setServicePreferences(Integer.toString(idReserva), Integer.toString(idDespacho), getActivity());

                                setCurrentStatus(EnumServiceComunication.RATE_SERVICE);

                                activity.goToStart();


                            } else{
                                if(countFail >= 2){
                                    countFail = 0;
                                    setCurrentStatus(EnumServiceComunication.NO_SERVICE);
                                    activity.goToStart();
                                }
                                else {
                                    activity.goToStart();
                                    countFail++;
                                }
                            }
                        }
                        else {
                            if(countFail >= 2){
                                setCurrentStatus(EnumServiceComunication.NO_SERVICE);
                                activity.goToStart();
                            }
                            else{
                                activity.goToStart();
                                countFail++;
                            }
                        }

                    } catch (Exception e) {
                        setCurrentStatus(EnumServiceComunication.NO_SERVICE);
                        activity.goToStart();

                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<ChatSendModelResponse> call, Throwable t) {
                    try {
                        setCurrentStatus(EnumServiceComunication.NO_SERVICE);
                        activity.goToStart();
                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Handler counterpart of the cancellation check. Estatus 0 sends message 2 and stores both ids
     * again, while any other value or a missing body sends 0. A network failure only logs and
     * sends nothing.
     */
    public void getServiceCanceled(ServiceCheckEstatus handlerServ) {

        int idReserva;

        if(getCurrentService() != null)
            idReserva = getCurrentService().getIdReserva();
        else
            idReserva = Integer.parseInt(getServicePreferences(getActivity()));


        int idDespacho = (getCurrentService() != null) ? getCurrentService().getIdd() : Integer.parseInt(getDespachoPreferences(getActivity()));

        if(idReserva != 0) {

            clientServicesWIGO.getServiceCanceled(idReserva).enqueue(new Callback<ChatSendModelResponse>() {

                @Override
                public void onResponse(Call<ChatSendModelResponse> call, Response<ChatSendModelResponse> response) {
                    try {

                        GeneralPresenter.getInstance().setConnected(true);

                        if (response.body() != null) {

                            if (Integer.parseInt(response.body().getEstatus()) == 0) {

                                handlerServ.sendMessage(2);
                                setServicePreferences(Integer.toString(idReserva),Integer.toString(idDespacho), getActivity());

                            } else {
                                handlerServ.sendMessage(0);
                            }
                        }
                        else {
                            handlerServ.sendMessage(0);
                        }

                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<ChatSendModelResponse> call, Throwable t) {
                    try {
                        Log.e("SiginPresenter", "Failure  getServiceCanceled");
                    } catch (Exception e) {
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Pays with the current card's token, which is empty for cash, for the reservation from the
     * current service or preferences; 0 is used when neither is readable. The reply's getSuccess
     * must equal "OK" for successPayCard, and every other outcome calls failPayCard.
     */
    public void setCardPay(String deviceSessionId, ServiceConfirmateFragment confirmateFragment) {
        int idReserva;

        if(getCurrentService() != null)
            idReserva = getCurrentService().getIdReserva();
        else {
            try {
                idReserva = Integer.parseInt(getServicePreferences(confirmateFragment.getActivity()));
            }catch (Exception e){
                Log.e("RateFragment", "Error en initViews: " + e.getMessage());
                idReserva = 0;
            }
        }


        clientServicesTaxitel.payCard(getCardCurrent().getIdTokenTarjeta(), deviceSessionId, idReserva).enqueue(new Callback<MethoPayModelResponse>() {

            @Override
            public void onResponse(Call<MethoPayModelResponse> call, Response<MethoPayModelResponse> response) {


                    if (response.body() != null) {
                        if ("OK".equals(response.body().getSuccess())) {
                            confirmateFragment.successPayCard();

                        } else
                            confirmateFragment.failPayCard();

                    }
                    else
                        confirmateFragment.failPayCard();

            }

            @Override
            public void onFailure(Call<MethoPayModelResponse> call, Throwable t) {

                confirmateFragment.failPayCard();

            }
        });
    }


    /**
     * Cancels a service with a fixed reason text and reason id 124. A body with isSuccess true
     * calls successCancel; every other outcome, including a network failure, calls failCancel.
     */
    public void cancelServicePre(int idServicio, ICancelService listener) {
        String motivo = "Cancelar prerreserva";

        clientServicesWIGO.cancelService(motivo, 124, idServicio).enqueue(new Callback<CancelServiceResponse>() {

            @Override
            public void onResponse(Call<CancelServiceResponse> call, Response<CancelServiceResponse> response) {
                try {

                    if (response.body() != null && response.body().isSuccess()) {
                        listener.successCancel();
                    } else {
                        listener.failCancel();
                    }
                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<CancelServiceResponse> call, Throwable t) {
                try {
                    listener.failCancel();

                } catch (Exception e) {
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }


    /**
     * Cancels the active reservation with the user's message. The id comes from the current
     * service, or from preferences when the service is absent or its id is 0. The dialog is
     * null-checked before every callback.
     */
    public void cancelService(String message, CancelationDialogFragment dialogo) {

        int idReserva;

        if(getCurrentService() != null) {
            idReserva = getCurrentService().getIdReserva();
            if(idReserva == 0)
                idReserva = Integer.parseInt(getServicePreferences(dialogo != null ? dialogo.getActivity() : getActivity()));
        }
        else
           idReserva = Integer.parseInt(getServicePreferences(dialogo != null ? dialogo.getActivity() : getActivity()));


        // The reason id defaults to 110 when the user has picked no reason.
        int idMotivo = getCalcelSelected() != null ? getCalcelSelected().getId() : 110;

        clientServicesWIGO.cancelService(message, idMotivo, idReserva).enqueue(new Callback<CancelServiceResponse>() {

            @Override
            public void onResponse(Call<CancelServiceResponse> call, Response<CancelServiceResponse> response)
            {
                try {

                    if(response.body()!=null){
                        if(response.body().isSuccess()){
                            if(dialogo != null){
                                dialogo.successCancelService();
                            }
                        }
                        else{
                            if(dialogo != null){
                                dialogo.failCancelService();

                            }
                        }

                    }
                    else {

                        if(dialogo != null){
                            dialogo.failCancelService();
                        }
                    }
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());

                    if(dialogo != null)
                        dialogo.failCancelService();
                }

            }

            @Override
            public void onFailure(Call<CancelServiceResponse> call, Throwable t) {
                try {

                if(dialogo!=null)
                    dialogo.failCancelService();

                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Registers a discount code for the given service. goToWaitFragment receives false only when
     * the first returned status is "OK", and true for any other status, an empty reply or a
     * failure.
     */
    public void sendServiceCoupon(String idCliente, String code, String idService, ServiceConfirmateFragment fragment){ //verify discount Coupon
         clientServicesTaxitel.registercode(idCliente, code, idService).enqueue(new Callback<List<TravelsModelsResponse>>() {
            @Override
            public void onResponse(Call<List<TravelsModelsResponse>> call, Response<List<TravelsModelsResponse>> response) {

                if(response.body() != null && !response.body().isEmpty() && response.body().get(0).getStatus() != null && !response.body().get(0).getStatus().isEmpty()){
                    if(response.body().get(0).getStatus().equals("OK"))
                        fragment.goToWaitFragment(false);
                    else
                        fragment.goToWaitFragment(true);

                }
                else
                    fragment.goToWaitFragment(true);
            }

            @Override
            public void onFailure(Call<List<TravelsModelsResponse>> call, Throwable t) {
                fragment.goToWaitFragment(true);
            }
        });
    }



    /**
     * Any 2xx reply with a body passes the whole list to successFollow; everything else calls
     * failFollow.
     */
    public void getServiceFollow(String codigo, IDatasFollow listener) { //get Service Follow

             clientServicesWIGO.getServiceFollow(codigo).enqueue(new Callback<List<CurrentServiceModelResponse>>() {

            @Override
            public void onResponse(Call<List<CurrentServiceModelResponse>> call, Response<List<CurrentServiceModelResponse>> response){
                if(response.isSuccessful() && response.body() != null){
                    listener.successFollow(response.body());
                }
                else {
                    listener.failFollow();
                }
            }

            @Override
            public void onFailure(Call<List<CurrentServiceModelResponse>> call, Throwable t) {
                listener.failFollow();
            }
        });
    }

    /**
     * Failures carry string resource ids: a non-2xx reply, a missing body or success false gives
     * error_no_data_server, and a network failure gives error_server. getFutureTravels and
     * getCoupons follow the same split.
     */
    public void getNotifications(String idCliente, IDatasNotifications listener) { //get Notifications

        clientServicesWIGO.getNotifications(idCliente).enqueue(new Callback<NotificationsListModel>() {

            @Override
            public void onResponse(Call<NotificationsListModel> call, Response<NotificationsListModel> response){
                if(response.isSuccessful() && response.body() != null && response.body().success)
                    listener.successNotifications(response.body());
                else
                    listener.failNotification(R.string.error_no_data_server);
            }

            @Override
            public void onFailure(Call<NotificationsListModel> call, Throwable t) {
                listener.failNotification(R.string.error_server);
            }
        });
    }

    public void getFutureTravels(String idCliente, IDatasFutureTravel listener) { //get  Future Travel

        clientServicesWIGO.getFutureTravels(idCliente).enqueue(new Callback<FutureListModel>() {

            @Override
            public void onResponse(Call<FutureListModel> call, Response<FutureListModel> response){
                if(response.isSuccessful() && response.body() != null && response.body().success){
                    listener.successFutureTravel(response.body());
                }
                else {
                    listener.failFuture(R.string.error_no_data_server);
                }
            }

            @Override
            public void onFailure(Call<FutureListModel> call, Throwable t) {
                listener.failFuture(R.string.error_server);
            }
        });
    }

    public void getCoupons(String idCliente, IDatasCoupons listener) { //get Coupons

        clientServicesWIGO.getCoupons(idCliente).enqueue(new Callback<CouponsListModel>() {

            @Override
            public void onResponse(Call<CouponsListModel> call, Response<CouponsListModel> response){
                if(response.isSuccessful() && response.body() != null && response.body().success){
                    listener.succesCoupons(response.body());
                }
                else {
                    listener.failCode(R.string.error_no_data_server);
                }
            }

            @Override
            public void onFailure(Call<CouponsListModel> call, Throwable t) {
                listener.failCode(R.string.error_server);
            }
        });
    }

    /**
     * Besides a 2xx reply and success true, the data object must be present before its code is
     * passed on. Otherwise error_data_code is reported, or error_server on a network failure.
     */
    public void getCode(String despacho, IDatasCode listener) {//get Coupon Code

        clientServicesWIGO.getCode(despacho).enqueue(new Callback<CodeModel>() {

            @Override
            public void onResponse(Call<CodeModel> call, Response<CodeModel> response){

                if(response.isSuccessful() && response.body() != null && response.body().data != null && response.body().success){
                    listener.successCode(response.body().data.getCodigo());
                }
                else {
                    listener.failCode(R.string.error_data_code);
                }
            }

            @Override
            public void onFailure(Call<CodeModel> call, Throwable t) {

                listener.failCode(R.string.error_server);
            }
        });
    }

    /**
     * Any 2xx reply with a body passes the list on; everything else calls failProblematicas.
     */
    public void getProblematicas(IProblematicas listener) {

        clientServicesWIGO.getProblematicas().enqueue(new Callback<List<ProblematicasModel>>() {

            @Override
            public void onResponse(Call<List<ProblematicasModel>> call, Response<List<ProblematicasModel>> response){
                if(response.isSuccessful() && response.body() != null){
                    listener.successProblematicas(response.body());
                }
                else{
                    listener.failProblematicas();
                }
            }

            @Override
            public void onFailure(Call<List<ProblematicasModel>> call, Throwable t) {
                listener.failProblematicas();
            }
        });
    }


    /**
     * Creates the trip from the shared fields: tariff, source and destination address parts, both
     * points, tea, the pre-booking text and the tip. getRequirement, getSource, getDestination and
     * both points are read before sending, so they must all be set. When no card was chosen, cash
     * is stored as the current method first.
     */
    public void createService(String idCliente, ServiceConfirmateFragment dialog) {

        if(cardCurrent == null){
            cardCurrent = getCardCash();
        }

        // convenioId is sent only when the chosen method is neither card nor cash, which means the
        // voucher; every other method sends 0.
        clientServicesWIGO.createService(!cardCurrent.isCard() && !cardCurrent.isCash() ? getConvenioId() : 0, getRequirement().getId(),
                getSource().getReferences(), getSource().getStreet(), getDestination().getStreet(),
                getSource().getExt(), getSource().getInterior(),
                getDestination().getExt(), getDestination().getInterior(),
                getLatLngSelected().getLatitud(), getLatLngSelected().getLogintud(), getLatLngDestination().getLatitud(),
                getLatLngDestination().getLogintud(), idCliente, 1, getTea() != null ? getTea() : "0", getFechaPre(),
                getPropina()).enqueue(new Callback<ServiceModelResponse>() {

            @Override
            public void onResponse(Call<ServiceModelResponse> call, Response<ServiceModelResponse> response){
                try {


                    if( response.body() != null ){
                        if(response.body().isSuccess()){

                            // The new service id is saved with idDespacho "0", so the start-up
                            // checks can find this reservation after a restart.
                            setServicePreferences(Integer.toString(response.body().getId()) , Integer.toString(0), dialog.getActivity());

                            dialog.successService();
                        }
                        else {
                            dialog.failService();
                        }
                    }
                    else {
                        dialog.failService();
                    }
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ServiceModelResponse> call, Throwable t) {
                try {
                    dialog.failService();
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Quick booking: the same call as createService, but with requirement id 27 and the source
     * address details blanked. The result goes to HomeFragment, and a successful id is stored in
     * preferences the same way.
     */
    public void createServiceExpress(String idCliente, HomeFragment homeDialog) {

        if(cardCurrent == null){
            cardCurrent = getCardCash();
        }

        // These fields are cleared on the shared source object itself, so later readers of
        // getSource also see them empty.
        getSource().setReferences("");
        getSource().setStreet("");
        getSource().setExt("");
        getSource().setInterior("");
        AddrModel orig = getSource();
        AddrModel dest = getDestination();
        int idReq = 27;

        Log.e("createServiceExpressO", orig.returnInfo());
        Log.e("createServiceExpressD", dest.returnInfo());

        clientServicesWIGO.createService(!cardCurrent.isCard() && !cardCurrent.isCash() ? getConvenioId() : 0, idReq,
                getSource().getReferences(), getSource().getStreet(), getDestination().getStreet(),
                getSource().getExt(), getSource().getInterior(),
                getDestination().getExt(), getDestination().getInterior(),
                getLatLngSelected().getLatitud(), getLatLngSelected().getLogintud(), getLatLngDestination().getLatitud(),
                getLatLngDestination().getLogintud(), idCliente, 1, getTea() != null ? getTea() : "0", getFechaPre()
                ,getPropina()).enqueue(new Callback<ServiceModelResponse>() {

            @Override
            public void onResponse(Call<ServiceModelResponse> call, Response<ServiceModelResponse> response){
                try {
                    if( response.body() != null ){
                        if(response.body().isSuccess()){
                            setServicePreferences(Integer.toString(response.body().getId()) , Integer.toString(0), homeDialog.getActivity());
                            homeDialog.successService();
                        }
                        else {
                            homeDialog.failService();
                        }
                    }
                    else {
                        homeDialog.failService();
                    }
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ServiceModelResponse> call, Throwable t) {
                try{
                    homeDialog.failService();
                }catch (Exception e){
                    Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                }
            }
        });
    }



    /**
     * Checks for an active service while the confirmation screen is creating one. Statuses 6, 5,
     * 11 and 12 store it and call successCurrentServiceActive, and status 4 calls
     * successCurrentService. An empty list calls sendService, and other statuses make no call. A
     * null body, an exception or a failure calls failService.
     */
    public void getCurrentServices( String idCliente, ServiceConfirmateFragment dialog) { // while service creates



            clientServicesWIGO.getCurrentServices(idCliente).enqueue(new Callback<List<CurrentServiceModelResponse>>() {

                @Override
                public void onResponse(Call<List<CurrentServiceModelResponse>> call, Response<List<CurrentServiceModelResponse>> response)
                {
                    try {

                        GeneralPresenter.getInstance().setConnected(true);

                        if(response.body() != null){
                            if(!response.body().isEmpty()){
                                int estatus = response.body().get(0).getEstatus();

                                if(estatus == 6 || estatus == 5 || estatus == 11 || estatus == 12) {

                                    setCurrentService(response.body().get(0));

                                    dialog.successCurrentServiceActive();

                                }
                                else if(estatus == 4){

                                    dialog.successCurrentService();
                                }
                            }
                            else {
                                dialog.sendService();

                            }
                        }
                        else {

                            dialog.failService();
                        }
                    }catch (Exception e){
                        dialog.failService();
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<List<CurrentServiceModelResponse>> call, Throwable t) {
                    try {

                        dialog.failService();
                    }catch (Exception e){
                        Log.e("SiginPresenter", "Error en signin: " + e.getMessage());
                    }
                }
            });
        }
    }
