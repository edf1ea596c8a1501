/*
 * Shows a ride in progress. The screen lists the driver's name, car, plate and status, draws the
 * trip's route and a live driver marker on the map, and offers controls to cancel, call, chat,
 * share the trip and change the payment method. onCreateView builds the view once and reads the
 * current service from the shared ServicePresenter singleton. It then calls setRoute(true), whose
 * initMap places the trip markers, asks a HERE routing engine for a route and starts
 * putMarkerDriver. putMarkerDriver reschedules itself on a Timer while the fragment is attached
 * and redraws the rotated driver marker and status text on the UI thread each cycle. Network
 * answers come back through the listener methods this fragment implements, and onDestroy clears
 * the map objects and presenter flags it set.
 */
package com.mimevio.wigo.Vista.Fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.here.sdk.core.Color
import com.here.sdk.core.GeoBox
import com.here.sdk.core.GeoCoordinates
import com.here.sdk.core.GeoOrientationUpdate
import com.here.sdk.core.errors.InstantiationErrorException
import com.here.sdk.mapview.MapImageFactory
import com.here.sdk.mapview.MapMarker
import com.here.sdk.mapview.MapPolyline
import com.here.sdk.navigation.CameraTrackingMode
import com.here.sdk.navigation.SpeedLimitOffset
import com.here.sdk.navigation.SpeedWarningOptions
import com.here.sdk.navigation.VisualNavigator
import com.here.sdk.routing.CarOptions
import com.here.sdk.routing.OfflineRoutingEngine
import com.here.sdk.routing.Route
import com.here.sdk.routing.RoutingEngine
import com.here.sdk.routing.RoutingInterface
import com.here.sdk.routing.Waypoint
import com.mimevio.wigo.Negocio.Interfaces.IListenerServices
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.DialogFragments.CancelationDialogFragment
import com.mimevio.wigo.Vista.Interfaces.IChangeMethod
import com.mimevio.wigo.Vista.Interfaces.IDatasCode
import com.mimevio.wigo.Vista.Interfaces.IExecuteCards
import com.mimevio.wigo.Vista.Interfaces.IGetCotizaServicio
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer
import com.squareup.picasso.Picasso

import java.util.Timer
import java.util.TimerTask

/**
 * A simple [Fragment] subclass.
 */
class CaminoFragment : androidx.fragment.app.Fragment(), IListenerServices, android.view.View.OnClickListener, IDatasCode, IGetCotizaServicio,IChangeMethod {
    /**
     * Text views bound in onCreateView to the driver's name, car model, unit number and plate;
     * each stays null if its lookup fails, and every writer uses a safe call.
     */
    internal var tvName: android.widget.TextView? = null
    internal var tvCar: android.widget.TextView? = null
    internal var tvDriver: android.widget.TextView? = null
    internal var tvSerial:android.widget.TextView? = null
    /**
     * Status line, rewritten by setEstatus, successTimePath and failTimePath; all three skip it
     * while it is null.
     */
    internal var tvEstatus: android.widget.TextView? = null
    /**
     * Shared ServicePresenter singleton that holds the current service, the map and payment state;
     * methods here read it afresh on every call instead of caching its values.
     */
    internal var presenter: ServicePresenter? = null
    internal var presenterGeneral: GeneralPresenter? = null
    internal var cvCancel:CardView? = null
    internal var cvCall:CardView? = null
    internal var cvChat:CardView? = null
    internal var cvShare:CardView? = null
    /**
     * Recentres the map. It also turns the presenter's change-camera flag on, which makes every
     * later putMarkerDriver cycle follow the driver.
     */
    internal var ivGoToPosition:FloatingActionButton? = null
    /**
     * Driver marker. Each putMarkerDriver cycle removes it and adds a freshly rotated one, so at
     * most one is on the map at a time.
     */
    internal var marker:MapMarker ?= null
    var REQUEST_PERMISSIONS = 101
    /**
     * The activity cast to ILockDrawer; it is locked at the end of onCreateView and unlocked in
     * onDestroy.
     */
    internal var interfazDrawer:ILockDrawer? = null
    internal var llContentLayout:LinearLayout? = null
    internal var llContentShare:LinearLayout? = null
    internal var llContentChatLayout:LinearLayout? = null
    internal var ivDriver:ImageView? = null
    /**
     * Marker for the intermediate stop. initMap adds it only for status 11 with non-zero latDest
     * and lngDest, and putMarkerDriver removes it once the status is no longer 11.
     */
    internal var markerPre:MapMarker ?= null
    /**
     * initMap puts markerDestino (flag image) at latDestino/lngDestino and
     * markerOrigen (green image) at latOrigen/lngOrigen.
     */
    internal var markerDestino:MapMarker?= null
    internal var markerOrigen:MapMarker?= null
    internal var toolbar:Toolbar? = null
    /**
     * Root view cached across onCreateView calls, so the setup block runs only once per fragment
     * instance, including when the fragment comes back from the back stack.
     */
    internal var vista:View ?= null
    internal var pbLoading:ProgressBar? = null
    /**
     * Request code passed to Utils.shareText and matched in onActivityResult to recognise the
     * share result.
     */
    internal var REQUEST_CODE = 1
    /**
     * Code delivered by successCode; the share listener reads it at tap time.
     */
    internal var code =""
    /**
     * Shows the current payment method as text; it is disabled when the preferred method is vale.
     */
    internal var btnMethod:Button? = null
    /**
     * Set to true whenever the payment button is clicked.
     */
    var changeMethodPay = true
    private var geoBoundingBox: GeoBox? = null

    /**
     * HERE navigator, routing engines and the last calculated route. Each engine is null if its
     * constructor threw in onCreateView. route stays null until a calculation succeeds and again
     * after retiraRutaMapa.
     */
    private var navigationManager: VisualNavigator? = null
    private var offlineRoutingEngine: OfflineRoutingEngine? = null
    private var onlineRoutingEngine: RoutingEngine? = null
    private var route: Route? = null
    /**
     * Engine chosen for each calculation in initMap: the online one when GeneralPresenter reports
     * a connection, otherwise the offline one.
     */
    private var routingEngine: RoutingInterface? = null


    /**
     * Polylines drawn by showRouteOnMap, kept so that retiraRutaMapa can take them off the map
     * scene.
     */
    private var mapPolylines: List<MapPolyline> = arrayListOf<MapPolyline>()


    companion object {
        var TAG = "CaminoFragment"
    }

    /**
     * Creates the three HERE objects on every call, each in its own try, so one failure leaves
     * only that field null and shows an alert. The view is built and wired only while vista is
     * null; later calls return the cached view. Any exception in the setup block is logged, and
     * the partly initialised view is still returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        try {
            onlineRoutingEngine = RoutingEngine()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity,R.string.error_general,e.error.name.toString(),R.string.text_accept)
        }

        try {
            offlineRoutingEngine = OfflineRoutingEngine()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity,R.string.error_general,e.error.name.toString(),R.string.text_accept)
        }

        try {
            navigationManager = VisualNavigator()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity,R.string.error_general,e.error.name.toString(),R.string.text_accept)
        }

        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_camino, container, false)

            try {
                // Logs an EnCamino analytics event with no parameters.
                Firebase.analytics.logEvent("EnCamino"){
                }
                val appCompatActivity = activity as AppCompatActivity
                toolbar = vista?.findViewById(R.id.toolbar)
                appCompatActivity.setSupportActionBar(toolbar)
                presenter = ServicePresenter.getInstance()
                // Resets presenter state for this screen: the rating prompt is enabled and both
                // address numbers are cleared.
                presenter?.setShowRate(true)
                presenter?.setNumberSource("")
                presenter?.setNumberDestination("")
                presenterGeneral = GeneralPresenter.getInstance()
                pbLoading = vista?.findViewById(R.id.pb_loading)
                // Moves the stored app-rated value from 0 to 1 the first time; any other value is
                // left as it is.
                if (presenterGeneral != null && presenterGeneral?.getAppRated(activity) ==0) {
                    presenterGeneral?.setAppRated(activity,1)
                }
                btnMethod = vista?.findViewById(R.id.btn_button_method_pay)
                val method = GeneralPresenter.getInstance().getPreferredCard(appCompatActivity).numero
                // Formats the preferred card number for the button. Cash and vale show as stored.
                // A number longer than 15 characters shows VISA when it starts with 4, else MC,
                // followed by characters 12 to 15, so 4000123456789010 shows VISA 9010. Anything
                // else shows AMEX followed by its last five characters (all of a shorter one), so
                // 340012345678901 shows AMEX 78901.
                when {
                    method?.lowercase() == "efectivo" || method?.lowercase() == "vale" -> {
                        if(method?.lowercase() == "vale"){
                            btnMethod?.setEnabled(false)
                        }
                        btnMethod?.setText(method)
                    }
                    method.length > 15 -> {
                        if(method?.substring(0,1) == "4"){
                            var label = "VISA ${method?.substring(12,16) }"
                            btnMethod?.setText(label)
                        }else{
                            var label = "MC ${method?.substring(12,16) }"
                            btnMethod?.setText(label)
                        }
                    }
                    else -> {
                        var label = "AMEX ${method?.takeLast(5) }"
                        btnMethod?.setText(label)
                    }
                }

                // Seeds the presenter's current card with the preferred card; a selection made in
                // MethodPayFragment replaces it later.
                presenter?.setCardCurrent(GeneralPresenter.getInstance().getPreferredCard(appCompatActivity))
                // When online, opens MethodPayFragment over the content area with fade animations
                // and a back-stack entry. When offline, shows a dialog whose retry button calls
                // performClick, which re-runs this same listener.
                btnMethod?.setOnClickListener { v ->
                    changeMethodPay = true
                    var cardCurrent = presenter?.getCardCurrent()
                    if(GeneralPresenter.getInstance().isConnected()) {
                        val fragment = MethodPayFragment()
                        val fragmentTransaction = appCompatActivity.supportFragmentManager.beginTransaction()

                        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                        fragmentTransaction.add(R.id.content_main, fragment, MethodPayFragment.TAG)
                        fragmentTransaction.addToBackStack(MethodPayFragment.TAG)
                        fragmentTransaction.commit()
                        // The listener is cleared first and then replaced, so only this
                        // CardChangeListener receives the picked card.
                        fragment.changeCard(null)
                        fragment.changeCard(CardChangeListener(this@CaminoFragment, cardCurrent, appCompatActivity))
                    }else{
                        AlertDialog.Builder(appCompatActivity,com.mimevio.wigo.R.style.Theme_Alert_Default)
                                .setTitle(com.mimevio.wigo.R.string.error_general)
                                .setMessage(com.mimevio.wigo.R.string.text_error_no_internet)
                                .setPositiveButton(com.mimevio.wigo.R.string.text_internet_reintent) { dialog, which -> btnMethod?.performClick() }
                                .setNegativeButton(com.mimevio.wigo.R.string.text_internet_close) { dialog, which -> }
                                .show()
                    }
                }
                // Flags the presenter as showing a service. setRoute(true) then calls initMap,
                // because route is still null here. initMap's immediate timer task posts to the UI
                // thread, so it runs after this method has bound tvEstatus and the other views.
                presenter?.setService(true)
                setRoute(true)
                ivGoToPosition = vista?.findViewById(R.id.iv_go_to_position)
                // With no service, the map centres on the selected location. A service whose lat
                // or lng is 0.0 is treated as having no driver position and uses the same
                // fallback. Otherwise the camera centres on the driver at zoom 16.
                ivGoToPosition?.setOnClickListener { v ->
                    if(presenter?.getGoogleMap() != null){
                        presenter?.setChangeCamera(true)
                        if(presenter?.currentService == null) {
                            presenter?.getGoogleMap()?.camera?.lookAt(GeoCoordinates(presenter?.latLngSelected?.latitud!!,presenter?.latLngSelected?.logintud!!))
                        }else{
                            if(presenter?.currentService?.lat == 0.0 || presenter?.currentService?.lng == 0.0) {
                                presenter?.getGoogleMap()?.camera?.lookAt(GeoCoordinates(presenter?.latLngSelected?.latitud!!,presenter?.latLngSelected?.logintud!!))
                                return@setOnClickListener
                            }
                            presenter?.getGoogleMap()?.camera?.lookAt(GeoCoordinates(presenter?.currentService?.lat!!,presenter?.currentService?.lng!!))
                            presenter?.getGoogleMap()?.camera?.zoomTo(16.0)
                        }
                    }

                }
                ivDriver = vista?.findViewById(R.id.iv_imave_driver)
                // Loads the driver photo with Picasso only when the service has a non-null,
                // non-empty image URL.
                if (presenter?.getCurrentService() != null && presenter?.getCurrentService()?.imgChofer != null && presenter?.getCurrentService()?.imgChofer != ""){
                    Picasso.with(activity).load(presenter?.getCurrentService()?.imgChofer).into(ivDriver)
                }
                this.llContentChatLayout = this.vista?.findViewById(R.id.ll_content_chat)
                this.llContentLayout = this.vista?.findViewById(R.id.ll_content_cancel)
                this.llContentShare = this.vista?.findViewById(R.id.ll_content_share)
                this.tvEstatus = this.vista?.findViewById(R.id.tv_estatus_service)
                this.tvName = this.vista?.findViewById(R.id.tv_name_service)
                this.tvCar = this.vista?.findViewById(R.id.tv_car_service)
                this.tvDriver = this.vista?.findViewById(R.id.tv_driver_service)
                this.tvSerial = this.vista?.findViewById(R.id.tv_serial_service)

                this.cvChat = this.vista?.findViewById(R.id.cv_btn_chat_service)
                // cvChat is the only view registered with this fragment as its click listener, so
                // onClick always means opening the chat.
                this.cvChat?.setOnClickListener(this)

                this.cvCancel = this.vista?.findViewById(R.id.cv_btn_cancel_service)
                this.cvShare = this.vista?.findViewById(R.id.cv_btn_share_service)
                // Share stays disabled until successCode delivers a code and enables it.
                this.cvShare?.setEnabled(false)
                this.cvCancel?.setOnClickListener{ view ->
                    val dialog = CancelationDialogFragment()
                    dialog.show(requireActivity().supportFragmentManager, CancelationDialogFragment.TAG)
                }
                // Requests the share code for the current service id; the answer arrives in
                // successCode or failCode.
                presenter?.let { presenter -> presenter.getCode(presenter.currentService?.idd?.toString(),this) }
                // Status 6 swaps the cancel and chat sections for the share section and marks the
                // presenter as occupied; setEstatus repeats this check on later updates.
                if ((presenter?.getCurrentService()?.estatus == 6)) {
                    this.llContentLayout?.setVisibility(android.view.View.GONE)
                    this.llContentShare?.setVisibility(android.view.View.VISIBLE)
                    this.llContentChatLayout?.setVisibility(android.view.View.GONE)
                    this.presenter?.setOcuped(true)
                }
                this.cvCall = this.vista?.findViewById(R.id.cv_btn_call_driver)
                this.cvCall?.setOnClickListener { view ->
                    if (presenter?.getCurrentService() != null) {
                        callToDriver()
                    }
                }
                if (presenter?.getCurrentService() != null) {
                    tvEstatus?.text = presenter?.getCurrentService()?.estatusDesc
                }

                // An empty driver name shows a placeholder text. A model that reads na na after
                // trimming and lowercasing leaves the car text unset.
                if (presenter?.getCurrentService()?.chofer?.isEmpty()!!) {
                    tvName?.setText(R.string.text_name_empty_error)
                } else {
                    tvName?.setText(presenter?.getCurrentService()?.chofer)
                }

                if (!presenter?.getCurrentService()?.modelo?.isEmpty()!!) {
                    if (!(presenter?.getCurrentService()?.modelo?.trim()?.lowercase() == "na na")) {
                        tvCar?.text = presenter?.getCurrentService()?.modelo
                    }
                }
                // Unit number and plate are filled in through format strings taken from resources.
                tvDriver?.text = String.format(requireActivity().resources.getString(R.string.text_driver_numer), presenter?.getCurrentService()?.taxi!!.toString())
                tvSerial?.text = String.format(requireActivity().resources.getString(R.string.text_label_placas), presenter?.getCurrentService()?.placas)
                Log.e("Prueba","Prueba45")
                // Locks the navigation drawer while the ride screen is shown; onDestroy unlocks
                // it.
                interfazDrawer = activity as ILockDrawer
                interfazDrawer?.lockDrawer()
            } catch (e: Exception) {
                Log.e("CaminoFragment", "Error en onCreateView: "+e.message)
            }
            return vista
        }
        return vista
    }

    /**
     * Result of the payment-change request, shown as a long toast; the cast to Activity needs the
     * fragment to be attached.
     */
    override fun successMethod() {
        Toast.makeText(activity as android.app.Activity,R.string.change_method_pay,Toast.LENGTH_LONG).show()
    }

    override fun failMethod() {
        Toast.makeText(activity as android.app.Activity,R.string.change_method_pay_error,Toast.LENGTH_LONG).show()
    }

    /**
     * A failed quote reverts payment to cash: the agreement flag and id are cleared, the
     * presenter's cash card becomes current and the button shows Efectivo.
     */
    override fun failCotiza(message: String) {
        Toast.makeText(activity as android.app.Activity,message,Toast.LENGTH_LONG).show()
        presenter?.isConvenio = false
        presenter?.convenioId = 0
        presenter?.setCardCurrent(presenter?.getCardCash())
        btnMethod?.setText("Efectivo")
    }

    /**
     * When a preferred card with a non-empty number exists, the agreement model decides the
     * outcome. If aceptaDia and aceptaHora are both non-zero (null counts as 0), methodPay is
     * formatted as in onCreateView and the preferred card is restored; otherwise payment falls
     * back to cash. Without a preferred card number, the presenter's current card number is
     * formatted instead.
     */
    override fun successCotiza(methodPay: String, importe: Number) {
        if(GeneralPresenter.getInstance().getPreferredCard(activity) != null && GeneralPresenter.getInstance().getPreferredCard(activity)!!.numero != null && GeneralPresenter.getInstance().getPreferredCard(activity)!!.numero != ""){
            if((this.presenter?.convenioModel?.AceptaDia ?: 0) != 0 && (this.presenter?.convenioModel?.AceptaHora ?: 0) != 0){
                when {
                    methodPay.lowercase() == "efectivo" || methodPay.lowercase() == "vale" -> {
                        btnMethod?.setText(methodPay)
                    }
                    methodPay.length > 15 -> {
                        if(methodPay.substring(0,1) == "4"){
                            var method = "VISA ${methodPay.substring(12,16) }"
                            btnMethod?.setText(method)
                        }else{
                            var method = "MC ${methodPay.substring(12,16) }"
                            btnMethod?.setText(method)
                        }
                    }
                    else -> {
                        var method = "AMEX ${methodPay.takeLast(5) }"
                        btnMethod?.setText(method)
                    }
                }
                presenter?.setCardCurrent(GeneralPresenter.getInstance().getPreferredCard(activity))
                return
            }
            this.presenter?.convenioId = 0
            this.presenter?.isConvenio = false
            presenter?.setCardCurrent(presenter?.getCardCash())
            btnMethod?.setText("Efectivo")
            return
        }

        // Same formatting rules as onCreateView: more than 15 characters gives VISA or MC with
        // characters 12 to 15, and anything other than cash or vale gives AMEX with its last five
        // characters.
        val numero = presenter?.getCardCurrent()?.numero
        when {
            numero?.lowercase() == "efectivo" || numero?.lowercase() == "vale" -> {
                btnMethod?.setText(numero)
            }
            numero!!.length > 15 -> {
                if(numero!!.substring(0,1) == "4"){
                    var method = "VISA ${numero!!.substring(12,16) }"
                    btnMethod?.setText(method)
                }else{
                    var method = "MC ${numero!!.substring(12,16) }"
                    btnMethod?.setText(method)
                }
            }
            else -> {
                var method = "AMEX ${numero!!.takeLast(5) }"
                btnMethod?.setText(method)
            }
        }
    }

    /**
     * Handles the return from the share chooser. Every result hides the progress bar. A cancelled
     * result re-enables share whatever the request code. A non-OK result for REQUEST_CODE
     * re-enables share, and RESULT_OK for REQUEST_CODE also shows a success alert.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode != Activity.RESULT_CANCELED) {
            if (pbLoading != null)
                pbLoading?.visibility = View.GONE
            if(resultCode == Activity.RESULT_OK){
                if (requestCode == REQUEST_CODE) {
                    Utils.showAlertOnlyOk(activity,R.string.title_success_general,R.string.text_label_congratulatios_text,R.string.text_accept)
                    if(cvShare != null)
                        cvShare?.setEnabled(true)
                }
            }else{
                if (requestCode == REQUEST_CODE){
                    if(cvShare != null)
                        cvShare?.setEnabled(true)
                    if (pbLoading != null)
                        pbLoading?.visibility = View.GONE
                }

            }
        }else{
            if(pbLoading != null)
                pbLoading?.visibility = View.GONE
            if(cvShare!= null)
                cvShare?.setEnabled(true)
        }

    }

    /**
     * Stores the code and wires the share card. A tap shows the progress bar and disables the card
     * until onActivityResult re-enables it, which blocks a second share while the chooser is open.
     * A null code leaves the card disabled and the progress bar as it was.
     */
    override fun successCode(codigo: String) {
        try {
            if(codigo!= null){
                if(pbLoading != null)
                    pbLoading?.visibility = View.GONE

                this.code = codigo

                if(this.cvShare!= null) {
                    this.cvShare?.setEnabled(true)
                }
                if(cvShare != null) {
                    cvShare?.setOnClickListener(object :View.OnClickListener{
                        override fun onClick(v: View) {
                            if(pbLoading != null)
                                pbLoading?.visibility = View.VISIBLE
                            cvShare?.isEnabled = false
                            // The link is built from the code field at tap time, so a later
                            // successCode changes the shared link without rewiring the listener.
                            Utils.shareText(this@CaminoFragment,REQUEST_CODE,"https://rides.example/ClientesJS/?code=${code}")
                        }
                    })
                }
            }
        } catch (e:Exception){e.printStackTrace()}

    }

    /**
     * Hides the progress bar and shows the failure message resource in an alert.
     */
    override fun failCode(message: Int) {
        if(pbLoading != null)
            pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity,R.string.error_general,message,R.string.text_accept)

    }

    /**
     * Draws the trip and starts tracking. It clears any previous route and the activity's markers,
     * adds the two trip markers, builds the waypoints and requests a route asynchronously. It then
     * centres the camera between the markers and schedules the first driver update at once. The
     * camera moves before the route callback arrives, so the route never affects the framing.
     */
    fun initMap() {
        if (route != null) {
            retiraRutaMapa()
        }
        presenter?.getActivity()?.removeMarkers()
        // Waypoints go in the order origin, optional intermediate stop, destination; the list is
        // rebuilt with + at each step because List is read-only.
        var waypoints: List<Waypoint> = mutableListOf<Waypoint>()
        waypoints = waypoints + Waypoint(GeoCoordinates(presenter?.currentService?.latOrigen!!,presenter?.currentService?.lngOrigen!!))

        val imageFlag = MapImageFactory.fromResource(context?.resources, R.drawable.ic_flag_marker)
        val imagePre = MapImageFactory.fromResource(context?.resources, R.drawable.ic_location_pre)
        val imageOrigen = MapImageFactory.fromResource(context?.resources, R.drawable.ic_location_green)

        markerDestino = MapMarker(GeoCoordinates(presenter?.currentService?.latDestino!!,presenter?.currentService?.lngDestino!!), imageFlag)
        markerOrigen = MapMarker(GeoCoordinates(presenter?.currentService?.latOrigen!!,presenter?.currentService?.lngOrigen!!), imageOrigen)
        presenter?.getGoogleMap()?.mapScene?.addMapMarker(markerDestino!!)
        presenter?.getGoogleMap()?.mapScene?.addMapMarker(markerOrigen!!)
        // The intermediate stop is used only for status 11 and only when latDest and lngDest are
        // both non-zero; a stop with 0.0 in either coordinate is routed straight to the
        // destination.
        if(presenter?.getCurrentService() != null && presenter?.getCurrentService()?.estatus == 11){
            if(presenter?.getCurrentService()?.latDest != 0.0 && presenter?.getCurrentService()?.lngDest != 0.0) {
                markerPre = MapMarker(GeoCoordinates(presenter?.getCurrentService()?.latDest!!,presenter?.getCurrentService()?.lngDest!!), imagePre)
                presenter?.getGoogleMap()?.getMapScene()?.addMapMarker(markerPre!!)
                waypoints = waypoints + Waypoint(GeoCoordinates(presenter?.getCurrentService()?.latDest!!,presenter?.getCurrentService()?.lngDest!!))
            }
        }
        waypoints = waypoints + Waypoint(GeoCoordinates(presenter?.currentService?.latDestino!!,presenter?.currentService?.lngDestino!!))
        val carOptions = CarOptions()
        // Route handle and traffic optimisation are turned on for the car route.
        carOptions.routeOptions.enableRouteHandle = true
        carOptions.routeOptions.enableTrafficOptimization = true

        routingEngine = if (GeneralPresenter.getInstance().isConnected()) onlineRoutingEngine else offlineRoutingEngine

        // The callback keeps only the first route. On success it is drawn and handed to the
        // navigator; on error the routing error is shown in an alert.
        routingEngine?.calculateRoute(waypoints, carOptions) { routingError, routes ->
            if (routingError == null) {
                route = routes!![0]
                showRouteOnMap(route!!)
                startNavigating()
            } else {
                Utils.showAlertOnlyOk(activity,R.string.error_general,routingError.toString(),R.string.text_accept)
            }
        }


        val maxLat = Math.max(markerDestino?.coordinates?.latitude!!,markerOrigen?.coordinates?.latitude!!)
        val minLat = Math.min(markerDestino?.coordinates?.latitude!!,markerOrigen?.coordinates?.latitude!!)
        // The centre is the midpoint of the two markers: latitudes 10.00 and 10.04 with longitudes
        // 20.10 and 20.20 give 10.02, 20.15.
        val nuevaLat = (maxLat + minLat) / 2

        val maxLng = Math.max(markerDestino?.coordinates?.longitude!!,markerOrigen?.coordinates?.longitude!!)
        val minLng = Math.min(markerDestino?.coordinates?.longitude!!,markerOrigen?.coordinates?.longitude!!)

        val nuevaLng = (maxLng + minLng) / 2

        presenter?.getGoogleMap()?.camera?.lookAt(GeoCoordinates(nuevaLat, nuevaLng))

        // Zoom drops as the markers get farther apart, using Utils.distance divided by 1000. A
        // quotient below 3 gives 14.5, 3 up to below 10 gives 13.5, and 10 or more gives 12.5; a
        // quotient of 5 therefore zooms to 13.5.
        presenter?.getGoogleMap()?.camera?.zoomTo(
                when {
                    (Utils.distance(markerDestino?.coordinates?.latitude
                            ?: 0.0,markerDestino?.coordinates?.longitude
                            ?: 0.0,markerOrigen?.coordinates?.latitude
                            ?: 0.0,markerOrigen?.coordinates?.longitude ?: 0.0) / 1000) < 3 -> {
                        14.5
                    }
                    (Utils.distance(markerDestino?.coordinates?.latitude
                            ?: 0.0,markerDestino?.coordinates?.longitude
                            ?: 0.0,markerOrigen?.coordinates?.latitude
                            ?: 0.0,markerOrigen?.coordinates?.longitude ?: 0.0) / 1000) >= 3 && (Utils.distance(markerDestino?.coordinates?.latitude
                            ?: 0.0,markerDestino?.coordinates?.longitude
                            ?: 0.0,markerOrigen?.coordinates?.latitude
                            ?: 0.0,markerOrigen?.coordinates?.longitude ?: 0.0) / 1000) < 10 -> {
                        13.5
                    }
                    (Utils.distance(markerDestino?.coordinates?.latitude
                            ?: 0.0,markerDestino?.coordinates?.longitude
                            ?: 0.0,markerOrigen?.coordinates?.latitude
                            ?: 0.0,markerOrigen?.coordinates?.longitude ?: 0.0) / 1000) >= 10 -> {
                        12.5
                    }
                    else -> {
                        11.5
                    }
                })
        // Starts the driver-marker cycle with no delay.
        putMarkerDriver(true)

    }

    /**
     * Shows the generic status-change text when no time estimate is available, provided both the
     * view and the activity are present.
     */
    fun failTimePath() {
        try {
            if(tvEstatus != null) {
                if (activity != null) {
                    tvEstatus?.setText(activity?.resources?.getString(R.string.text_status_change))
                }
            }
        } catch (e:Exception){
            Log.e("CaminoFragment", "Error en failTimePath: ${e.message}")
        }
    }
    /**
     * Posts its work with runOnUiThread, so it can be called from any thread. Status 6 switches to
     * the share section as in onCreateView. A status equal to either of two resource strings is
     * not shown; instead getTEA is asked for a time estimate, with flags for status 6 and status
     * 11 and this fragment as listener. Any other text is displayed as it is.
     */
    fun setEstatus(status:String){
        try {
            activity?.runOnUiThread {
                if(activity!= null){
                    if(presenter?.getCurrentService()!= null && presenter?.getCurrentService()?.estatus == 6){
                        llContentLayout?.setVisibility(android.view.View.GONE)
                        llContentShare?.setVisibility(android.view.View.VISIBLE)
                        llContentChatLayout?.setVisibility(android.view.View.GONE)
                        presenter?.setOcuped(true)
                    }
                }
                if(tvEstatus!=null) {
                    if(!(status == activity?.resources?.getString(R.string.text_status_change)) && !(status == activity?.resources?.getString(R.string.text_status_value))) {
                        tvEstatus?.setText(status)
                    }else{
                        if(presenter != null){
                            var ocuped = presenter?.getCurrentService()?.estatus == 6
                            var camino = presenter?.getCurrentService()?.estatus == 11
                            presenter?.getTEA(ocuped, camino, this)
                        }
                    }
                }
            }
        } catch (e:Exception){

            Log.e("CaminoFragment", "Error en setEstatus: ${e.message}")
        }
    }

    /**
     * A tiempo of 0 or more uses the finish template when isFinish is true and the in-progress
     * template otherwise; 5 with isFinish false formats text_status_change_time with 5. A negative
     * value shows the generic text. A non-numeric tiempo makes parseInt throw, and the catch shows
     * the same generic text.
     */
    fun successTimePath(tiempo: String, isFinish: Boolean) {
        try {
            if(tvEstatus != null) {
                if (activity != null) {
                    if(Integer.parseInt(tiempo) >= 0){
                        if(isFinish)
                            tvEstatus?.setText(String.format(activity?.resources?.getString(R.string.text_status_finish_time)!!, tiempo))
                        else
                            tvEstatus?.setText(String.format(activity?.resources?.getString(R.string.text_status_change_time)!!, tiempo))
                    }else{
                        tvEstatus?.setText(activity?.resources?.getString(R.string.text_status_change))
                    }
                }
            }
        } catch (e:Exception){
            if (activity != null) {
                tvEstatus?.setText(activity?.resources?.getString(R.string.text_status_change))
            }
            Log.e("CaminoFragment", "Error en successTimePath: ${e.message}")
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. A
     * missing or empty phone number, or no current service, falls back to a fixed number. If the
     * dialer fails to start, the error is only logged.
     */
    fun callToDriver(){
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_DIAL)
            if(presenter?.getCurrentService()!= null) {
                if (presenter?.getCurrentService()?.telefono != null && !presenter?.getCurrentService()?.telefono!!.isEmpty()) {
                    intent.data = android.net.Uri.parse("tel:${presenter?.getCurrentService()?.telefono}")
                } else {
                    intent.data = android.net.Uri.parse("tel:5550101234")
                }
            }else{
                intent.data = android.net.Uri.parse("tel:5550101234")
            }
            startActivity(intent)
        } catch (e:Exception){
            Log.e("CaminoFragment", "Error en callToDriver: ${e.message}")
        }

    }

    /**
     * Replaces the content area with ChatFragment and adds it to the back stack, so Back returns
     * here and the cached vista is reused.
     */
    override fun onClick(v: android.view.View) {
        try {
            var fragment = ChatFragment()
            var fragmentAdd = activity?.supportFragmentManager?.beginTransaction()
            fragmentAdd?.replace(R.id.content_main,fragment, ChatFragment.TAG)
            fragmentAdd?.addToBackStack(ChatFragment.TAG)
            fragmentAdd?.commit()
        } catch (e:Exception){
            Log.e("CaminoFragment", "Error en onClick: ${e.message}")
        }
    }

    /**
     * Restarts the driver-marker cycle after the normal reload delay rather than immediately.
     */
    override fun goToStart() {
        try {
            putMarkerDriver(false)
        } catch (e: Exception){
            Log.e("CaminoFragment", "Error en goToStart: ${e.message}")
        }
    }


    /**
     * Polls the driver's position. A TimerTask runs at once when isFirst is true, else after
     * getReload() seconds (a reload of 5 waits 5000 ms). On the UI thread, while the fragment is
     * still added, it drops the stop marker once the status is not 11, refreshes the status, and
     * replaces the driver marker with a rotated icon, recentring when the change-camera flag is
     * set. Each run then cancels itself and, while an activity is attached, schedules the next run
     * on a new Timer, so the cycle ends once the fragment is destroyed and detached.
     */
    fun putMarkerDriver(isFirst:Boolean) {
        try {
            val task = object : TimerTask() {
                override fun run() {
                    if(activity != null) {
                        activity?.runOnUiThread {
                            if(isAdded && presenter?.getCurrentService() != null) {
                                if(presenter?.getCurrentService()?.estatus != 11 && markerPre != null){
                                    ServicePresenter.getInstance().getGoogleMap()?.mapScene?.removeMapMarker(markerPre!!)
                                }
                                setEstatus(presenter?.getCurrentService()?.estatusDesc!!)
                                if(presenter?.getCurrentService() != null && presenter?.getCurrentService()?.wigoId != null) {

                                    // wigoId picks the car icon: Taxitel, wigoBlack and wigoBlue
                                    // each have their own branch, and any other value uses the
                                    // white icon.
                                    var markerDrawable = if (presenter?.getCurrentService()?.wigoId == "Taxitel")
                                        (ResourcesCompat.getDrawable(context?.resources!!, R.drawable.ic_taxitel, null))as BitmapDrawable
                                    else if (presenter?.getCurrentService()?.wigoId == "wigoBlack")
                                        (ResourcesCompat.getDrawable(context?.resources!!, R.drawable.ic_wigo_black, null)) as BitmapDrawable
                                    else if (presenter?.getCurrentService()?.wigoId == "wigoBlue")
                                        (ResourcesCompat.getDrawable(context?.resources!!, R.drawable.ic_wigo_black, null)) as BitmapDrawable
                                    else
                                        (ResourcesCompat.getDrawable(context?.resources!!, R.drawable.ic_wigo_white, null)) as BitmapDrawable

                                    val matrix = Matrix()
                                    val bitmap = markerDrawable.bitmap
                                    // Matrix.postRotate takes degrees, so curso acts as a heading;
                                    // createBitmap returns a rotated bitmap and leaves the
                                    // resource bitmap unchanged.
                                    matrix.postRotate(presenter?.getCurrentService()?.curso!!)
                                    val bMapRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                                    val markerImage = MapImageFactory.fromBitmap(bMapRotate)
                                    // The previous driver marker is removed before the new one is
                                    // added, which keeps a single driver marker on the map.
                                    if (marker != null)
                                        ServicePresenter.getInstance().getGoogleMap()?.getMapScene()?.removeMapMarker(marker!!)

                                    var driverPosition = GeoCoordinates(presenter?.currentService?.lat!!, presenter?.currentService?.lng!!)
                                    marker = MapMarker(driverPosition,markerImage)
                                    presenter?.getGoogleMap()?.getMapScene()?.addMapMarker(marker!!)
                                    if(presenter?.isChangeCamera!!)
                                        presenter?.getGoogleMap()?.camera?.lookAt(GeoCoordinates(presenter?.currentService?.lat!!,presenter?.currentService?.lng!!))
                                }
                            }
                        }
                    }
                    if(activity != null) putMarkerDriver(false)
                    this.cancel()
                }
            }
            Timer().schedule(task,if(isFirst) 0L else (GeneralPresenter.getInstance().getTimeReload().getReload() * 1000).toLong())
        } catch (e:Exception){
            Log.e("CaminoFragment", "Errro en putMarkerDriver: ${e.message}")
        }
    }

    /**
     * Each time the fragment starts, requests the logged-in user's current services by phone
     * number, with this fragment as listener.
     */
    override fun onStart() {
        super.onStart()
        presenter?.getCurrentServices(LoginPresenter.getInstance().getUser(activity).telefono,this,false)
    }

    /**
     * Undoes the presenter flags set for this screen. Because the shared map outlives this
     * fragment, every marker and the route are removed from it. The drawer is then unlocked and
     * the presenter is flagged that its data changed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(presenter != null){
            presenter?.setOcuped(false)
            presenter?.setService(false)
            presenter?.setChangeAddr(true)
            if(presenter?.getGoogleMap()!= null){
                if(markerOrigen!= null)
                    presenter?.getGoogleMap()?.mapScene?.removeMapMarker(markerOrigen!!)
                if(markerDestino!= null)
                    presenter?.getGoogleMap()?.mapScene?.removeMapMarker(markerDestino!!)
                if(markerPre!= null)
                    presenter?.getGoogleMap()?.mapScene?.removeMapMarker(markerPre!!)
                if(route!= null)
                    retiraRutaMapa()
                if(marker!= null)
                    presenter?.getGoogleMap()?.mapScene?.removeMapMarker(marker!!)
            }

            interfazDrawer?.unLockDrawer()
            presenter?.setChangeData(true)
        }
    }



    /**
     * With true, draws the trip only when no route exists yet, so repeated calls do not recompute
     * it. With false, clears the navigator's route and reframes the camera to geoBoundingBox, when
     * one is set, with zero bearing and tilt. The route is then removed.
     */
    fun setRoute(needToDraw: Boolean) {
        if (needToDraw) {
            if (route == null) {
                initMap()
            }
        } else {
            navigationManager?.setRoute(null)
            if (geoBoundingBox != null) {
                val geoOrientation = GeoOrientationUpdate(0.0, 0.0)
                presenter?.getGoogleMap()?.camera?.lookAt(geoBoundingBox!!, geoOrientation)
            }
            retiraRutaMapa()
        }
    }

    /**
     * Removes every stored polyline from the map scene and resets route to null, which lets the
     * next setRoute(true) draw the trip again. Nothing happens while the presenter has no map.
     */
    private fun retiraRutaMapa() {
        if (presenter?.getGoogleMap() != null) {
            var i = 1
            for (polyline in mapPolylines) {
                presenter?.getGoogleMap()?.mapScene?.removeMapPolyline(polyline)
                mapPolylines.drop(i)
                i++
            }
            route = null
        }
    }


    /**
     * Draws the route geometry as a 12-pixel polyline in a semi-transparent colour (alpha 0.63)
     * and records it in mapPolylines for later removal.
     */
    fun showRouteOnMap(route: Route) {
        val routeGeoPolyline = route.geometry
        val widthInPixels = 12f
        val routeMapPolyline = MapPolyline(routeGeoPolyline, widthInPixels, Color.valueOf(0f, 0.56f, 0.54f, 0.63f))
        presenter?.getGoogleMap()?.mapScene?.addMapPolyline(routeMapPolyline)
        mapPolylines = mapPolylines + routeMapPolyline
    }


    /**
     * Does nothing without a route. Otherwise it sets the speed warnings, hands the route to the
     * navigator and turns camera tracking on.
     */
    private fun startNavigating() {
        if (route == null) {
            return
        }
        setupSpeedWarnings()
        navigationManager!!.setRoute(route)
        navigationManager!!.setCameraMode(CameraTrackingMode.ENABLED)
    }

    /**
     * Speed-warning tolerances in metres per second: limits below the 25 m/s boundary allow 2 m/s
     * over and higher limits allow 4 m/s. A 20 m/s limit therefore warns above 22, and a 30 m/s
     * limit above 34.
     */
    private fun setupSpeedWarnings() {
        val speedLimitOffset = SpeedLimitOffset()
        speedLimitOffset.lowSpeedOffsetInMetersPerSecond = 2.0
        speedLimitOffset.highSpeedOffsetInMetersPerSecond = 4.0
        speedLimitOffset.highSpeedBoundaryInMetersPerSecond = 25.0
        navigationManager!!.setSpeedWarningOptions(SpeedWarningOptions(speedLimitOffset))
    }

    override fun goToMap() {
    }

}
