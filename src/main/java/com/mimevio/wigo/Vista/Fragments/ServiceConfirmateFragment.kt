/*
 * Drives the ride confirmation screen: it inflates one cached layout, fills it from the singleton
 * ServicePresenter and GeneralPresenter, draws the route between origin and destination on the
 * presenter's map, and prefills the address fields. Price, requirement images and payment method
 * labels are set once during setup; later picker callbacks and quote results rewrite the same
 * labels and presenter.cardCurrent. Pressing accept validates and stores both addresses, then asks
 * the presenter for current services with this fragment as receiver. The public success and fail
 * methods carry the flow on through card payment, coupon submission and the wait screen. Map
 * polylines and markers are kept in fields so retiraRutaMapa and onDestroy can remove them.
 */
package com.mimevio.wigo.Vista.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.ktx.Firebase
import com.here.sdk.core.Color
import com.here.sdk.core.GeoBox
import com.here.sdk.core.GeoCoordinates
import com.here.sdk.core.GeoOrientationUpdate
import com.here.sdk.core.errors.InstantiationErrorException
import com.here.sdk.location.LocationEngine
import com.here.sdk.mapview.MapImage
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
import com.mimevio.wigo.Negocio.Modelos.AddrModel
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.CardsModelResponse
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Interfaces.IExecuteActionCoupon
import com.mimevio.wigo.Vista.Interfaces.IExecuteCards
import com.mimevio.wigo.Vista.Interfaces.IGetCotizaServicio
import com.squareup.picasso.Picasso

import java.util.Locale

import mx.openpay.android.Openpay

/**
 * Serves as the click listener for both the accept button and the next button, and as the
 * IGetCotizaServicio receiver whose successCotiza and failCotiza update the payment labels after a
 * quote.
 */
class ServiceConfirmateFragment : Fragment(), View.OnClickListener, IGetCotizaServicio {

    /**
     * Holds the inflated layout, so a later onCreateView returns the same tree and skips all
     * setup.
     */
    var vista: View? = null
    internal var presenter: ServicePresenter? = null
    internal var ivImageReq: ImageView? = null
    internal var ivImageReqModel: ImageView? = null
    internal var etStreet: EditText? = null
    internal var etNoInt: EditText? = null
    internal var etNoExt: EditText? = null

    internal var etRef: EditText? = null
    internal var etStreeFin: EditText? = null
    internal var etNoIntFin: EditText? = null
    internal var etnoExtFin: EditText? = null
    internal var tvTypeAddr: TextView? = null
    internal var btnAccept: Button? = null
    internal var pbLoading: ProgressBar? = null
    internal var llContentTitle: LinearLayout? = null

    // Vale
    internal var cvCodes: CardView? = null
    internal var cvPayMethods: CardView? = null
    internal var tvCoupon: TextView? = null
    internal var tvMethodPay: TextView? = null
    internal var tvPrice: TextView? = null
    /**
     * Set by the coupon picker callback; when non-empty, the flow after service creation or card
     * payment goes through sendServiceCoupon instead of straight to the wait screen.
     */
    internal var coupon: String? = null

    /**
     * Summary labels that mirror the editable views: price, payment method, discount code, origin
     * street (tvSourceData) and destination street (tvOriginData).
     */
    internal var tvTarifaData: TextView? = null
    internal var tvPayMethodData: TextView? = null
    internal var tvDiscountCodeData: TextView? = null
    internal var tvSourceData: TextView? = null
    internal var tvOriginData: TextView? = null
    internal var tvNextButton: TextView? = null
    internal var tvShowButton: TextView? = null
    /**
     * The show button hides llCard and shows llEdit; nothing here swaps them back.
     */
    internal var llCard: LinearLayout? = null
    internal var llEdit: LinearLayout? = null

    /**
     * Non-null while a route is drawn; setRoute(true) only builds a route when this is null, and
     * retiraRutaMapa resets it.
     */
    internal var route: Route? = null
    internal var markerSource: MapMarker? = null
    internal var markerDest: MapMarker? = null
    /**
     * Only the source marker is added to this list, and retiraRutaMapa removes the markers listed
     * here; the destination marker is removed only in onDestroy.
     */
    internal var markers: MutableList<MapMarker> = ArrayList()

    private var navigationManager: VisualNavigator? = null
    private var locationEngine: LocationEngine? = null
    /**
     * Points at the online or the offline engine, chosen afresh on each createRoute call by
     * connectivity.
     */
    private var routingEngine: RoutingInterface? = null
    /**
     * Replaced with a new list each time showRouteOnMap appends a polyline; retiraRutaMapa walks
     * it to take the polylines off the map.
     */
    private var mapPolylines: List<MapPolyline> = ArrayList()

    private var onlineRoutingEngine: RoutingEngine? = null
    private var offlineRoutingEngine: OfflineRoutingEngine? = null

    private val geoBoundingBox: GeoBox? = null

    /**
     * Engines are built on every call, but the screen setup runs only on first inflation. If an
     * engine cannot be created, an alert shows the error name and the field stays null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        try {
            this.onlineRoutingEngine = RoutingEngine()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity, R.string.error_general, e.error.name, R.string.text_accept)
        }

        try {
            this.offlineRoutingEngine = OfflineRoutingEngine()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity, R.string.error_general, e.error.name, R.string.text_accept)
        }

        try {
            navigationManager = VisualNavigator()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity, R.string.error_general, e.error.name, R.string.text_accept)
        }

        // Setup runs only when no cached view exists, so views, listeners and the route are wired
        // once per fragment instance.
        if(vista == null) {
            vista = inflater.inflate(R.layout.dialog_service, container, false)
            presenter = ServicePresenter.getInstance()

            try {
                Firebase.analytics.logEvent("Confirmar", ParametersBuilder().bundle)

                // The !! throws if the presenter or its location engine is null; the outer catch
                // then logs it and skips every later setup step. locationEngine stays null unless
                // the presenter's engine has started.
                if(presenter?.locationEngine?.isStarted!!) {
                    locationEngine = presenter?.locationEngine
                }

                ivImageReq = vista?.findViewById(R.id.tv_image_req)
                ivImageReqModel = vista?.findViewById(R.id.tv_image_req_model)

                // The requirement id selects the drawables for both image views; any other id
                // leaves the images as the layout defines them.
                if (presenter?.getRequirement()?.id == 12) {
                    Picasso.with(activity).load(R.drawable.categoria_taxitel).into(ivImageReq)
                    Picasso.with(activity).load(R.drawable.categoria_taxitel).into(ivImageReqModel)
                } else if (presenter?.getRequirement()?.id == 21) {
                    Picasso.with(activity).load(R.drawable.categoria_wigo_black).into(ivImageReq)
                    Picasso.with(activity).load(R.drawable.categoria_wigo_black).into(ivImageReqModel)
                } else if (presenter?.getRequirement()?.id == 19) {
                    Picasso.with(activity).load(R.drawable.categoria_wigo_blue).into(ivImageReq)
                    Picasso.with(activity).load(R.drawable.categoria_wigo_black).into(ivImageReqModel)
                } else if (presenter?.getRequirement()?.id == 27) {
                    Picasso.with(activity).load(R.drawable.categoria_indistinto).into(ivImageReq)
                    Picasso.with(activity).load(R.drawable.categoria_wigo_black).into(ivImageReqModel)
                }

                // Vale
                cvCodes = vista?.findViewById(R.id.cv_open_codes)
                tvCoupon = vista?.findViewById(R.id.tv_text_coupon)

                tvTarifaData = vista?.findViewById(R.id.tv_tarifa_data)
                tvPayMethodData = vista?.findViewById(R.id.tv_method_pay_data)
                tvDiscountCodeData = vista?.findViewById(R.id.discount_code_data)
                tvOriginData = vista?.findViewById(R.id.tv_origin_data)
                tvSourceData = vista?.findViewById(R.id.tv_source_data)

                tvPrice = vista?.findViewById(R.id.tv_price_data)
                // The same presenter price text goes to the price label and the summary tariff
                // label.
                tvPrice?.text = presenter?.getTextPrice()
                tvTarifaData?.text = presenter?.getTextPrice()

                cvPayMethods = vista?.findViewById(R.id.cv_open_method_pays)
                tvMethodPay = vista?.findViewById(R.id.tv_text_method_pay)

                tvNextButton = vista?.findViewById(R.id.tv_next_button)
                tvShowButton = vista?.findViewById(R.id.tv_show_button)
                llCard = vista?.findViewById(R.id.ll_content_card)
                llEdit = vista?.findViewById(R.id.ll_content_edit)

                tvNextButton?.setOnClickListener(this)

                tvShowButton?.setOnClickListener {
                    llCard?.visibility = View.GONE
                    llEdit?.visibility = View.VISIBLE
                }

                // Uses the preferred card's number unless the presenter's isCardSelected flag is
                // true, in which case it uses presenter.cardCurrent. A null preferred card or
                // number throws here and ends setup through the outer catch.
                var number: String = if (!(presenter?.isCardSelected!!)) {
                    GeneralPresenter.getInstance().getPreferredCard(activity)!!.numero
                } else {
                    presenter?.cardCurrent?.numero!!
                }

                // A "vale" method (case-insensitive) asks the presenter for a quote with this
                // fragment as receiver; successCotiza or failCotiza then set the labels instead of
                // this block.
                if (number.lowercase(Locale.getDefault()) == "vale") {
                    ServicePresenter.getInstance().cotizaServicio(this, number)
                } else {
                    // With no usable preferred card (null, null number or empty number), the
                    // labels come from presenter.cardCurrent.
                    if (GeneralPresenter.getInstance().getPreferredCard(activity) == null || GeneralPresenter.getInstance().getPreferredCard(activity)?.numero == null || GeneralPresenter.getInstance().getPreferredCard(activity)?.numero == "") {
                        var currentNumber: String = presenter?.cardCurrent?.numero!!
                        // Cash and voucher names are shown as they are; card numbers are masked.
                        // Example: "4000123412345678" has length 16 and starts with 4, so
                        // substring(12,16) gives "VISA 5678". A 15-character "341234567890123"
                        // gives its last five "90123", so "AMEX 90123"; a shorter number gives all
                        // of its characters.
                        when (currentNumber.lowercase(Locale.getDefault())) {
                            "efectivo", "vale" -> {
                                tvMethodPay?.text = currentNumber
                                tvPayMethodData?.text = currentNumber
                            }
                            else -> {
                                // Cards are shown as brand plus their last digits
                                when {
                                    // Every number longer than 15 characters is labeled by its
                                    // first digit alone: "4" means VISA and anything else means
                                    // MC.
                                    currentNumber.length > 15 -> {
                                        when ((currentNumber.substring(0, 1))) {
                                            "4" -> {
                                                currentNumber = "VISA " + currentNumber.substring(12, 16)
                                                tvMethodPay?.text = currentNumber
                                                tvPayMethodData?.text = currentNumber
                                            }
                                            else -> {
                                                currentNumber = "MC " + currentNumber.substring(12, 16)
                                                tvMethodPay?.text = currentNumber
                                                tvPayMethodData?.text = currentNumber
                                            }
                                        }
                                    }
                                    else -> {
                                        currentNumber = "AMEX " + currentNumber.takeLast(5)
                                        tvMethodPay?.text = currentNumber
                                        tvPayMethodData?.text = currentNumber
                                    }
                                }
                            }
                        }
                    } else {
                        // Reselects the number by the same rule as the first assignment above,
                        // since the variable may already hold a masked label.
                        if (!(presenter?.isCardSelected!!)) {
                            number = GeneralPresenter.getInstance().getPreferredCard(activity)!!.numero
                        } else {
                            number = presenter?.cardCurrent?.numero!!
                        }
                        when ((number.lowercase(Locale.getDefault()))) {
                            "efectivo", "vale" -> {
                                tvMethodPay?.text = number
                                tvPayMethodData?.text = number
                            }
                            else -> {
                                when {
                                    number.length > 15 -> {
                                        when ((number.substring(0, 1))) {
                                            "4" -> {
                                                number = "VISA " + number.substring(12, 16)
                                                tvMethodPay?.text = number
                                                tvPayMethodData?.text = number
                                            }
                                            else -> {
                                                number = "MC " + number.substring(12, 16)
                                                tvMethodPay?.text = number
                                                tvPayMethodData?.text = number
                                            }
                                        }
                                    }
                                    else -> {
                                        number = "AMEX " + number.takeLast(5)
                                        tvMethodPay?.text = number
                                        tvPayMethodData?.text = number
                                    }
                                }
                            }
                        }
                        // cardCurrent is set to the preferred card whenever a usable one exists,
                        // whatever isCardSelected says.
                        presenter?.cardCurrent = GeneralPresenter.getInstance().getPreferredCard(activity)
                    }
                }
                // End Vale

                llContentTitle = vista?.findViewById(R.id.ll_content_service)
                pbLoading = vista?.findViewById(R.id.pb_progress_confirm)

                tvTypeAddr = vista?.findViewById(R.id.tv_label_type_addr)

                etStreet = vista?.findViewById(R.id.et_street_origin)
                etStreeFin = vista?.findViewById(R.id.et_street_final)
                etNoInt = vista?.findViewById(R.id.et_int_origin)
                etNoExt = vista?.findViewById(R.id.et_ext_origin)
                etNoIntFin = vista?.findViewById(R.id.et_int_origin_fin)
                etnoExtFin = vista?.findViewById(R.id.et_ext_origin_fin)
                etRef = vista?.findViewById(R.id.et_references_origin)
                btnAccept = vista?.findViewById(R.id.btn_origin_accept)

                btnAccept?.setOnClickListener(this)

                // Draws the route and markers only if no route exists yet.
                this.setRoute(true)

                // When connected, the payment picker is added over content_main with a back stack
                // entry, and its callback updates the labels and cardCurrent. When offline, a list
                // dialog built from R.array.error_conexion offers two items: item 0 opens a link
                // through ACTION_VIEW and item 1 runs this same listener again.
                cvPayMethods?.setOnClickListener {
                    if (GeneralPresenter.getInstance().isConnected()) {
                        val mp = MethodPayFragment()
                        val ft = activity?.getSupportFragmentManager()?.beginTransaction()
                        ft?.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                        ft?.add(R.id.content_main, mp, MethodPayFragment.TAG)
                        ft?.addToBackStack(MethodPayFragment.TAG)
                        ft?.commit()
                        // changeCard is called twice, and the second call passes the listener that
                        // handles the chosen card.
                        mp.changeCard(null)
                        mp.changeCard(CardChangeListener(this@ServiceConfirmateFragment))
                    } else {
                        AlertDialog.Builder(activity as Context,R.style.Theme_Alert_Default)
                            .setTitle(R.string.error_general)
                            .setItems(R.array.error_conexion) { dialog, which ->
                                when (which) {
                                    0 -> {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data = Uri.parse("https://wa.me/0000000000")
                                        startActivity(intent)
                                    }
                                    1 -> {
                                        // performClick re-runs this listener, so the connection
                                        // check happens again.
                                        cvPayMethods?.performClick()
                                    }
                                }
                            }.show()
                    }
                }

                cvCodes?.setOnClickListener {
                    if (GeneralPresenter.getInstance().isConnected()) {
                        // The picked coupon is stored in coupon and shown on both coupon labels.
                        val cp = CouponChangeListener(this@ServiceConfirmateFragment)

                        val cfc = CouponsFragment(true,cp)
                        val ft = activity?.getSupportFragmentManager()?.beginTransaction()
                        ft?.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                        ft?.addToBackStack(CouponsFragment.TAG)
                        // The coupon picker is added on top of content_main with a back stack
                        // entry, so going back returns to this screen.
                        ft?.add(R.id.content_main, cfc, CouponsFragment.TAG)
                        ft?.commit()
                    } else {
                        AlertDialog.Builder(activity as Context,R.style.Theme_Alert_Default)
                            .setTitle(R.string.error_general)
                            .setItems(R.array.error_conexion) { dialog, which ->
                                when (which) {
                                    0 -> {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data = Uri.parse("https://wa.me/0000000000")
                                        startActivity(intent)
                                    }
                                    1 -> {
                                        cvCodes?.performClick()
                                    }
                                }
                            }.show()
                    }
                }
                // Prefills the address fields from the presenter's geocoded origin and
                // destination.
                this.getAddrByPoints()

                // The widget flag is reset before the automatic click, so the screen submits
                // itself at most once per flag set.
                if(PreferencesManager.getInstance(activity).widget){
                    PreferencesManager.getInstance(activity).widget = false
                    btnAccept?.performClick()
                }

            } catch (e: Exception) {
                // Any failure above leaves the remaining steps undone, and because vista is
                // already set, later onCreateView calls will not retry them.
                Log.e("ServiceConfirmateFragme", "Error en onCreateView: ${e.message}")
            }
        }
        return vista
    }

    /**
     * Takes the drawn route and both markers off the presenter's map scene when the fragment goes
     * away.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (route != null) {
            retiraRutaMapa()
        }
        if (markerSource != null){
            presenter?.googleMap?.mapScene?.removeMapMarker(markerSource!!)
        }
        if (markerDest != null){
            presenter?.googleMap?.mapScene?.removeMapMarker(markerDest!!)
        }
    }

    /**
     * Builds the route request from the selected origin (or a fixed fallback coordinate) to the
     * destination, which must have both coordinates or the !! throws. Routing runs asynchronously:
     * the callback draws the polyline and starts navigation, while the markers, camera centre and
     * zoom are set at once without waiting for it.
     */
    fun createRoute(){
        if(route != null){
            retiraRutaMapa()
        }

        var src: GeoCoordinates?

        if(ServicePresenter.getInstance().getLatLngSelected() != null && ServicePresenter.getInstance().getLatLngSelected().latitud != null && ServicePresenter.getInstance().getLatLngSelected().logintud != null){
            src = GeoCoordinates(ServicePresenter.getInstance().getLatLngSelected().latitud!!,ServicePresenter.getInstance().getLatLngSelected().logintud!!)
        }else{
            src = GeoCoordinates(21.147473105041870, -101.685140132904070)
        }

        val startGeoCoordinates = GeoCoordinates(src.latitude,src.longitude)
        val startWaypoint = Waypoint(startGeoCoordinates)

        // Set destination
        val dstGeoCoordinates = GeoCoordinates(ServicePresenter.getInstance().getLatLngDestination().latitud!!,
                ServicePresenter.getInstance().getLatLngDestination().logintud!!)
        val destinationWaypoint = Waypoint(dstGeoCoordinates)

        val waypoints: Collection<Waypoint> = listOf(
            startWaypoint,
            destinationWaypoint,
        )

        // The request is sent as an ArrayList copy of the two waypoints, origin first and
        // destination second.
        val wps = ArrayList(waypoints)

        // Definimos parametros de enrutamiento
        val carOptions = CarOptions()
        // Route handles and traffic optimization are turned on for this car route request.
        carOptions.routeOptions.enableRouteHandle = true
        carOptions.routeOptions.enableTrafficOptimization = true

        // Connectivity is checked when the request is made; offline requests go to the offline
        // engine. If the chosen engine failed to build, the ?. skips the request and no route is
        // drawn.
        if (GeneralPresenter.getInstance().isConnected()) {
            this.routingEngine = this.onlineRoutingEngine
        } else {
            this.routingEngine = this.offlineRoutingEngine
        }

        // Calculamos la ruta
        this.routingEngine?.calculateRoute(wps, carOptions) { routingError, list ->
            if (routingError == null) {
                // Only the first returned route is used; any alternatives are ignored.
                route = list!![0]

                showRouteOnMap(route!!)
                startNavigating()

            } else {
                val error = routingError.toString()
               // The routing error's toString text is shown in a single-button alert.
               Utils.showAlertOnlyOk(activity,R.string.error_general,error,R.string.text_accept)
            }
        }

        val markerSrcImage: MapImage = MapImageFactory.fromResource(this.context?.resources, R.drawable.ic_location_green)

        val markerDestImage: MapImage = MapImageFactory.fromResource(this.context?.resources, R.drawable.ic_flag_marker)

        // For the marker, unlike the routing origin, a selected point counts only when both
        // coordinates are non-null and non-zero. Otherwise the last known location from
        // locationEngine is used, and failing that the same fixed fallback coordinate.
        if(presenter?.getLatLngSelected()?.latitud != null && presenter?.getLatLngSelected()?.latitud != 0.0 && presenter?.getLatLngSelected()?.logintud != null && presenter?.getLatLngSelected()?.logintud != 0.0) {
            val selectedCoordinates = GeoCoordinates(presenter?.getLatLngSelected()?.latitud!!,
                    presenter?.getLatLngSelected()?.logintud!!)
            markerSource = MapMarker(selectedCoordinates, markerSrcImage)
        }else{
            if(this.locationEngine?.lastKnownLocation != null && this.locationEngine?.lastKnownLocation?.coordinates != null){
                markerSource = MapMarker(this.locationEngine?.lastKnownLocation?.coordinates!!, markerSrcImage)
            }else{
                val defaultCoordinates = GeoCoordinates(21.147473105041870, -101.685140132904070)
                markerSource = MapMarker(defaultCoordinates, markerSrcImage)
            }
        }

        val destCoordinates = GeoCoordinates(ServicePresenter.getInstance().getLatLngDestination().latitud!!,
                ServicePresenter.getInstance().getLatLngDestination().logintud!!)
        markerDest = MapMarker(destCoordinates, markerDestImage)

        // Both markers are added to the scene at once; the !! relies on markerSource having been
        // set by one of the branches above.
        presenter?.googleMap?.mapScene?.addMapMarker(markerSource!!)
        presenter?.googleMap?.mapScene?.addMapMarker(markerDest!!)
        markers.add(markerSource!!)

        // The camera centres on the plain average of the two marker coordinates, e.g. (21.0,
        // -101.0) and (21.2, -101.4) give (21.1, -101.2).
        val centerGeoCoordinates = GeoCoordinates((markerSource?.coordinates?.latitude!! + markerDest?.coordinates?.latitude!!) / 2, (markerSource?.coordinates?.longitude!! + markerDest?.coordinates?.longitude!!) / 2)
        presenter?.googleMap?.camera?.lookAt(centerGeoCoordinates)

        // The Utils.distance result is divided by 1000 and treated as kilometres for the zoom
        // choice.
        var distanciaKM : Double = Utils.distance(markerSource?.coordinates?.latitude!!, markerSource?.coordinates?.longitude!!, markerDest?.coordinates?.latitude!!, markerDest?.coordinates?.longitude!!)
        distanciaKM /= 1000

        // Closer points get a closer zoom: under 3 km gives 14.5, 3 to under 10 km gives 13.5, and
        // 10 km or more gives 12.5. For example, 5000 becomes 5 km and zoom 13.5. The else branch
        // is reached only for NaN, because every comparison with NaN is false.
        val zoom: Double = when {
            distanciaKM < 3 -> {
                14.5
            }
            distanciaKM >= 3 && distanciaKM < 10 -> {
                13.5
            }
            distanciaKM >= 10 -> {
                12.5
            }
            else -> {
                11.5
            }
        }

        presenter?.googleMap?.camera?.zoomTo(zoom)
    }

    /**
     * true draws a route only if none exists; false clears the navigator's route, looks at
     * geoBoundingBox when it is set, and removes the drawn route and markers.
     */
    fun setRoute(needToDraw : Boolean){
        if (needToDraw){
            if (route == null) {
                this.createRoute()
            }
        }else {
            this.navigationManager?.setRoute(null)

            if (geoBoundingBox != null){
                presenter?.googleMap?.camera?.lookAt(geoBoundingBox!!, GeoOrientationUpdate(0.0, 0.0))
            }

            retiraRutaMapa()
        }
    }

    /**
     * Pops the top back stack entry, then replaces content_main with CaminoFragment and records
     * that on the back stack.
     */
    fun successCurrentServiceActive(){
        try {
            activity?.getSupportFragmentManager()?.popBackStack()
            var ft = activity?.getSupportFragmentManager()?.beginTransaction()
            ft?.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
            var cf: Fragment = CaminoFragment()
            ft?.addToBackStack(CaminoFragment.TAG)
            ft?.replace(R.id.content_main, cf, CaminoFragment.TAG)
            ft?.commit()
        }catch (e: Exception){
            Log.e("ServiceConfirmateFragme", "Error en successCurrentServiceActive: ${e.message}")
        }
    }

    /**
     * A failed quote resets the presenter's agreement fields and falls back to the presenter's
     * cash card, with the labels set to "Efectivo".
     */
    override fun failCotiza(message: String) {
        Toast.makeText(activity as Activity, message, Toast.LENGTH_LONG).show()
        presenter?.isConvenio = false
        presenter?.convenioId = 0
        presenter?.cardCurrent = presenter?.cardCash
        tvMethodPay?.text = "Efectivo"
        tvPayMethodData?.text = "Efectivo"
    }


    /**
     * With a usable preferred card, the quoted method is kept only when the presenter's
     * convenioModel has non-zero aceptaDia and aceptaHora (null counts as 0); otherwise payment
     * falls back to cash. Without a preferred card, the labels come from cardCurrent and importe
     * is ignored.
     */
    override fun successCotiza(methodPay: String, importe: Number) {
        if (GeneralPresenter.getInstance().getPreferredCard(activity) != null && GeneralPresenter.getInstance().getPreferredCard(activity)?.numero != null && GeneralPresenter.getInstance().getPreferredCard(activity)?.numero != "") {
            if ((presenter?.convenioModel?.AceptaDia?: 0) != 0 && (presenter?.convenioModel?.AceptaHora?: 0) != 0) {
                var numero: String = methodPay
                when ((numero.lowercase(Locale.getDefault()))) {
                    "efectivo", "vale" -> {
                        if (numero.lowercase(Locale.getDefault()) == "vale") {
                            // Only a voucher quote rewrites the price labels, as the cost_cotizar
                            // text plus " $" and the amount; for example, 85.5 is shown as
                            // "$85.5".
                            tvTarifaData?.text = resources.getString(R.string.cost_cotizar) + " $" + importe
                            tvPrice?.text = resources.getString(R.string.cost_cotizar) + " $" + importe
                        }

                        tvMethodPay?.text = numero
                        tvPayMethodData?.text = numero
                    }
                    else -> {
                        when {
                            numero.length > 15 -> {
                                when ((numero.substring(0, 1))) {
                                    "4" -> {
                                        numero = "VISA " + numero.substring(12, 16)
                                        tvMethodPay?.text = numero
                                        tvPayMethodData?.text = numero
                                    }
                                    else -> {
                                        numero = "MC " + numero.substring(12, 16)
                                        tvMethodPay?.text = numero
                                        tvPayMethodData?.text = numero
                                    }
                                }
                            }
                            else -> {
                                numero = "AMEX " + numero.takeLast(5)
                                tvMethodPay?.text = numero
                                tvPayMethodData?.text = numero
                            }
                        }
                    }
                }

                // After the labels show the quoted method, cardCurrent is set to the preferred
                // card object.
                presenter?.cardCurrent = GeneralPresenter.getInstance().getPreferredCard(activity)
            }else{
                presenter?.convenioId = 0
                presenter?.isConvenio = false
                presenter?.cardCurrent = presenter?.cardCash
                tvMethodPay?.text = "Efectivo"
                tvPayMethodData?.text = "Efectivo"
            }
        } else {
            // The !! throws if cardCurrent or its number is null; nothing catches it here, so the
            // caller of this callback sees the exception.
            var currentNumber: String = presenter?.cardCurrent?.numero!!
            when ((currentNumber.lowercase(Locale.getDefault()))) {
                "efectivo", "vale" -> {
                    tvMethodPay?.text = currentNumber
                    tvPayMethodData?.text = currentNumber
                }
                else -> {
                    when {
                        currentNumber.length > 15 -> {
                            when ((currentNumber.substring(0, 1))) {
                                "4" -> {
                                    currentNumber = "VISA " + currentNumber.substring(12, 16)
                                    tvMethodPay?.text = currentNumber
                                    tvPayMethodData?.text = currentNumber
                                }
                                else -> {
                                    currentNumber = "MC " + currentNumber.substring(12, 16)
                                    tvMethodPay?.text = currentNumber
                                    tvPayMethodData?.text = currentNumber
                                }
                            }
                        }
                        else -> {
                            currentNumber = "AMEX " + currentNumber.takeLast(5)
                            tvMethodPay?.text = currentNumber
                            tvPayMethodData?.text = currentNumber
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes the loading state, so the accept button works again, and shows the no-destination
     * error.
     */
    fun failService(){
        try {
            pbLoading?.visibility = View.GONE
            btnAccept?.isEnabled = true
            Utils.showAlertOnlyOk(activity,R.string.error_general,R.string.text_error_no_destination,R.string.text_accept)
        }catch (e: Exception){
            Log.e("ServiceConfirmateFragme", "Error en failService: ${e.message}")
        }
    }

    /**
     * If the current card, or failing that the preferred card, is a card, a device id is collected
     * through Openpay and sent with the card payment request. Because of the short-circuit, the
     * preferred card is read only when the current card is not a card; a null preferred card
     * throws and is logged. Non-card payments go on to the coupon or wait step.
     */
    fun successService(){
        try {
            if (presenter?.cardCurrent?.isCard!! || GeneralPresenter.getInstance().getPreferredCard(activity)!!.isCard) {
                val deviceCollectorDefaultImpl = Openpay("YOUR_OPENPAY_MERCHANT_ID", "YOUR_OPENPAY_PUBLIC_KEY", true).getDeviceCollectorDefaultImpl()
                // setup returns the device id; a null result throws through the !! and is logged
                // by the catch.
                var deviceId: String = deviceCollectorDefaultImpl.setup(activity)!!
                // The device id is sent without its "and-" prefix
                if (deviceId.contains("and-")) {
                    // Every "and-" occurrence is removed, e.g. "and-1a2b" becomes "1a2b".
                    deviceId = deviceId.replace("and-", "")
                }
                presenter?.setCardPay(deviceId,this)
            } else {
                if (coupon != null && coupon?.length!! > 0) {
                    sendServiceCoupon()
                } else {
                    goToWaitFragment(false)
                }
            }
        }catch (e: Exception){
            Log.e("ServiceConfirmateFragme", "Error en successService: ${e.message}")
        }
    }

    /**
     * After a successful card charge, a pending coupon is submitted first; otherwise the flow goes
     * straight to the wait screen.
     */
    fun successPayCard(){
        try{
            if (coupon != null && coupon?.length!! > 0){
                sendServiceCoupon()
            }else{
                goToWaitFragment(false)
            }
        }catch (e: Exception){
            Log.e("ServiceConfirmateFragme", "Error en successPayCard: $e")
        }
    }

    /**
     * false goes on at once; true first asks the user to confirm in a coupon assignment error
     * dialog, where cancel hides the progress bar and cancels the service. With no scheduled date,
     * this fragment is removed, the reservation ids are saved and WaitFragment replaces
     * content_main. With a scheduled date, the date is cleared, a success toast shows and the
     * activity pops everything.
     */
    fun goToWaitFragment(validate: Boolean){
        try {
            if (!validate) {
                if (presenter?.getFechaPre() == null) {
                    // This removal is committed as its own transaction before WaitFragment
                    // replaces content_main.
                    activity?.getSupportFragmentManager()?.beginTransaction()?.remove(this@ServiceConfirmateFragment)?.commit()

                    if (presenter?.currentService != null) {
                        // A missing idReserva or idd throws through the !!, and the catch logs it
                        // before any navigation to the wait screen.
                        val idRes = presenter?.currentService?.idReserva!!.toString()
                        val idd = presenter?.currentService?.idd!!.toString()
                        presenter?.setServicePreferences(idRes, idd, activity)
                    }

                    var ft = activity?.getSupportFragmentManager()?.beginTransaction()
                    ft?.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                    var waitFragment: Fragment = WaitFragment()
                    ft?.addToBackStack(WaitFragment.TAG)
                    ft?.replace(R.id.content_main, waitFragment, WaitFragment.TAG)
                    ft?.commit()
                } else {
                    // The scheduled date is reset to null before the screens are popped.
                    presenter?.setFechaPre(null)
                    Toast.makeText(activity as Activity, R.string.future_success, Toast.LENGTH_LONG).show()
                    presenter?.getActivity()?.popAll()
                }
            } else {
                AlertDialog.Builder(activity as Context,R.style.Theme_Alert_Default)
                    .setTitle(R.string.error_general)
                    .setMessage(R.string.text_error_coupon_asign)
                    .setPositiveButton(R.string.text_accept) { dialog, which ->
                        if (presenter?.getFechaPre() == null) {
                            // On accept, the ids are saved before this fragment is removed, the
                            // reverse of the order in the false branch.
                            if (presenter?.currentService != null) {
                                val idRes = presenter?.currentService?.idReserva!!.toString()
                                val idd = presenter?.currentService?.idd!!.toString()
                                presenter?.setServicePreferences(idRes, idd, activity)
                            }

                            activity?.getSupportFragmentManager()?.beginTransaction()?.remove(this@ServiceConfirmateFragment)?.commit()

                            val ft = activity?.getSupportFragmentManager()?.beginTransaction()
                            ft?.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                            val waitFragment: Fragment = WaitFragment()
                            ft?.addToBackStack(WaitFragment.TAG)
                            ft?.replace(R.id.content_main, waitFragment, WaitFragment.TAG)
                            ft?.commit()
                        } else {
                            presenter?.setFechaPre(null)
                            Toast.makeText(activity as Activity, R.string.future_success, Toast.LENGTH_LONG).show()
                            presenter?.getActivity()?.popAll()
                        }
                    }
                    .setNegativeButton(R.string.text_cancel) { dialog, which ->
                        pbLoading?.visibility = View.GONE
                        presenter?.cancelService("",null)
                    }
                    .show()
            }
        }catch (e: Exception){
            Log.e("ServiceconfirmateFragme", "Error en goToWaitFragment: ${e.message}")
        }
    }

    /**
     * The user can continue despite the failed charge: accept saves the reservation ids and goes
     * on with the coupon or wait step, while cancel cancels the service.
     */
    fun failPayCard(){
        try{
            AlertDialog.Builder(activity as Context,R.style.Theme_Alert_Default)
                .setTitle(R.string.error_general)
                .setMessage(R.string.text_error_pago_tarjeta)
                .setPositiveButton(R.string.text_accept) { dialog, which ->
                    if (presenter?.currentService != null){
                        val idRes = presenter?.currentService?.idReserva!!.toString()
                        val idd = presenter?.currentService?.idd!!.toString()
                        presenter?.setServicePreferences(idRes, idd, activity)
                    }
                    if (coupon != null && coupon?.length!! > 0){
                        sendServiceCoupon()
                    }else{
                        goToWaitFragment(false)
                    }
                }
                .setNegativeButton(R.string.text_cancel) { dialog, which ->
                    presenter?.cancelService("",null)
                }
                .show()
        }catch (e: Exception){
            Log.e("ServiceConfirmateFragme", "Error en failPayCard: $e")
        }

    }

    /**
     * Submits the coupon with the logged-in user's phone and the stored service preferences, with
     * this fragment as the receiver.
     */
    fun sendServiceCoupon(){
        try{
            presenter?.sendServiceCoupon(LoginPresenter.getInstance().getUser(activity).telefono,
                                            coupon,
                                            presenter?.getServicePreferences(activity),
                                            this)
        }catch (e: Exception){
            Log.e("ServiceConfirmateFragme", "Error en sendServiceCoupon: ${e.message}")
        }
    }

    /**
     * Asks the presenter to create the service for the logged-in user's phone, with this fragment
     * as the receiver.
     */
    fun sendService(){
        try {
            presenter?.createService(LoginPresenter.getInstance().getUser(activity).telefono, this)
        }catch (e: Exception){
            Log.e("ServiceConfirmateFragme", "Error en sendService: ${e.message}")
        }
    }

    /**
     * Unlike goToWaitFragment, this neither removes this fragment nor saves ids before
     * WaitFragment replaces content_main.
     */
    fun successCurrentService(){
        try {

            val ft = activity?.getSupportFragmentManager()?.beginTransaction()
            ft?.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
            val waitFragment: Fragment = WaitFragment()
            ft?.addToBackStack(WaitFragment.TAG)
            ft?.replace(R.id.content_main, waitFragment, WaitFragment.TAG)
            ft?.commit()
        }catch (e: Exception){
            Log.e("ServiceConfirmateFragme", "Error en successCurrentService: ${e.message}")
        }
    }

    /**
     * The clicked view is disabled to block repeat submits. It is re-enabled on validation failure
     * or exception; after a successful submit it stays disabled. Origin street, origin exterior
     * number and destination street are required.
     */
    override fun onClick(v: View?) {
        try{
            v?.isEnabled = false

            var calle: String = etStreet?.text.toString()
            var noext: String = etNoExt?.text.toString()
            var noint: String = etNoInt?.text.toString()
            var ref: String = etRef?.text.toString()

            var callef: String = etStreeFin?.text.toString()
            var noextf: String = etnoExtFin?.text.toString()
            var nointf: String = etNoIntFin?.text.toString()

            if(calle != "" && noext != "" && callef != "") {
                // An empty destination exterior number defaults to "1".
                if(noextf == ""){
                    noextf = "1"
                }

                var addr: AddrModel = AddrModel()
                addr.ext = noext
                addr.interior = noint
                addr.references = ref
                addr.street = calle

                presenter?.setSource(addr)

                var addrDest: AddrModel = AddrModel()
                addrDest.ext = noextf
                addrDest.interior = nointf
                // The origin references are also used as the destination references.
                addrDest.references = ref
                addrDest.street = callef

                presenter?.setDestination(addrDest)

                // The presenter is asked for current services before the progress bar is shown.
                presenter?.getCurrentServices(LoginPresenter.getInstance().getUser(activity).telefono, this)
                pbLoading?.visibility = View.VISIBLE
            }else{
                v?.isEnabled = true
                Utils.showAlertOnlyOk(activity,R.string.error_general,R.string.text_error_empty_data_confirmate,R.string.text_accept)
            }
        }catch (e: Exception){
            v?.isEnabled = true
            Log.e("ServiceConfirmateFragme", "Error en onClick: ${e.message}")
        }
    }

    /**
     * Fills the origin and then the destination fields from the first result of each presenter
     * address: the street, or the district if the street is empty, and the house number. With no
     * house number, a platform Geocoder reverse lookup of the navigation position finds an address
     * line, getNumberByAddr extracts the number, and "101" is used when it is empty. Any exception
     * is logged and stops the fill, so an origin failure leaves the destination empty.
     */
    fun getAddrByPoints(){
        try {

            etStreet?.setText(presenter?.getAddress()?.Respuesta!![0].Address.Street)

            if(etStreet?.text!!.length == 0){
                etStreet?.setText(presenter?.getAddress()?.Respuesta!![0].Address.District)
            }

            // The summary label takes the street alone, without the district fallback.
            tvSourceData?.setText(presenter?.getAddress()?.Respuesta!![0].Address.Street)

            val houseNumber = presenter?.getAddress()?.Respuesta!![0].Address.HouseNumber
            if(houseNumber != null && houseNumber.length != 0) {
                etNoExt?.setText(houseNumber)
            }else{
                val geocoder = activity?.let { Geocoder(it, Locale.getDefault()) }
                var addresses: List<Address>? = null
                if(geocoder != null) {
                    addresses = geocoder.getFromLocation(
                            presenter?.getAddress()?.Respuesta!![0].NavigationPosition?.Latitude!!,
                            presenter?.getAddress()?.Respuesta!![0].NavigationPosition?.Longitude!!,
                            1
                    )
                }

                etNoExt?.setText(
                    if(presenter?.getNumberByAddr(addresses!![0].getAddressLine(0)) != null && presenter?.getNumberByAddr(addresses!![0].getAddressLine(0))?.length != 0) {
                        presenter?.getNumberByAddr(addresses!![0].getAddressLine(0))
                    }else{
                        "101"
                    }
                )
            }

                // Destination
                etStreeFin?.setText(presenter?.getAddressDestination()?.Respuesta!![0].Address.Street)

                if(etStreeFin?.text!!.length == 0){
                    etStreeFin?.setText(presenter?.getAddressDestination()?.Respuesta!![0].Address.District)
                }

                // tvOriginData receives the destination street.
                tvOriginData?.setText(presenter?.getAddressDestination()?.Respuesta!![0].Address.Street)

            val houseNumberDest = presenter?.getAddressDestination()?.Respuesta!![0].Address.HouseNumber
            if(houseNumberDest != null && houseNumberDest.length != 0) {
                etnoExtFin?.setText(houseNumberDest)
            }else{
                val geocoder = activity?.let { Geocoder(it, Locale.getDefault()) }
                var addresses: List<Address>? = null

                if(geocoder != null) {
                    addresses = geocoder.getFromLocation(
                            presenter?.getAddressDestination()?.Respuesta!![0].NavigationPosition?.Latitude!!,
                            presenter?.getAddressDestination()?.Respuesta!![0].NavigationPosition?.Longitude!!,
                            1
                    )
                }

                // For the destination, the extracted number is computed once and reused.
                val number = presenter?.getNumberByAddr(addresses!![0].getAddressLine(0))
                etnoExtFin?.setText(
                    if(number != null && number.length != 0) {
                        number
                    }else{
                        "101"
                    }
                )
            }

        }catch (e: Exception){
            Log.e("MainActivity", "Error en Timer1: ${e.message}")
        }
    }

    /**
     * Acts only when the presenter has a map: each tracked polyline and each listed marker is
     * removed from the scene, and route is reset so setRoute(true) will build a new one.
     */
    private fun retiraRutaMapa() {
        if (presenter?.googleMap != null) {
            var routes = 1
            for (mapPolyline in mapPolylines) {
                presenter?.googleMap?.mapScene?.removeMapPolyline(mapPolyline)
                mapPolylines.drop(routes)
                routes++
            }
            // A copy of the marker list is passed, so the scene gets a snapshot.
            presenter?.googleMap?.mapScene?.removeMapMarkers(markers.toList())
            route = null
        }
    }

    /**
     * Draws the route geometry as a 12-pixel polyline in a translucent teal given as RGBA floats,
     * and records it so it can be removed later.
     */
    fun showRouteOnMap(route: Route) {
        // Mostrar la ruta como un polilínea.
        val routeGeoPolyline = route.geometry

        val width = 12f
        val mapPolyline = MapPolyline(
            routeGeoPolyline,
            width,
            Color.valueOf(/* red= */ 0f, /* green= */ 0.56f, /* blue= */ 0.54f, /* alpha= */ 0.63f)
        )

        presenter?.googleMap?.mapScene?.addMapPolyline(mapPolyline)

        // The + operator builds a new list with the polyline appended.
        mapPolylines = mapPolylines + mapPolyline
    }


    /**
     * A route is shown on the map. Now we can start turn-by-turn navigation along the route.
     */
    private fun startNavigating() {
        // Nothing is set up on the navigator without a route.
        if (route == null)
            return

        // Speed warning options are applied before the route is given to the navigator, then the
        // camera follows the route.
        setupSpeedWarnings()
        navigationManager!!.setRoute(route)
        navigationManager!!.setCameraMode(CameraTrackingMode.ENABLED)
    }

    /**
     * Limits below 25 m/s allow 2 m/s extra before warning, and limits at or above it allow 4 m/s.
     * For example, a 20 m/s limit warns above 22 m/s, and a 30 m/s limit warns above 34 m/s.
     */
    private fun setupSpeedWarnings() {
        val speedLimitOffset = SpeedLimitOffset()
        speedLimitOffset.lowSpeedOffsetInMetersPerSecond = 2.0
        speedLimitOffset.highSpeedOffsetInMetersPerSecond = 4.0
        speedLimitOffset.highSpeedBoundaryInMetersPerSecond = 25.0

        val speedWarningOptions = SpeedWarningOptions(speedLimitOffset)
        navigationManager!!.setSpeedWarningOptions(speedWarningOptions)
    }

    companion object {
        var TAG = "ServiceConfirmateFragment"
    }
}
