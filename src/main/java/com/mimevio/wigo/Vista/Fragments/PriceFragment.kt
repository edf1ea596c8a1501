/*
 * Runs the screen where the rider confirms pickup and destination, picks a vehicle category, can
 * schedule a trip, and requests a car. Nearly all trip state lives in the ServicePresenter
 * singleton: origin and destination coordinates, the change-source flag, the chosen requirement,
 * the map and the scheduled date. Both the presenter and this fragment read and write that state.
 * onCreateView fills in a missing origin, draws a HERE route between the two points, and starts
 * the tariff, wait-time, future-trip and periodic near-car requests. The presenter answers through
 * the callback interfaces this class implements. The request button validates distance,
 * connectivity and origin address, then asks for a price. The price callbacks open
 * ServiceConfirmateFragment, and onDestroyView removes the map objects and resets the presenter
 * flags.
 */
package com.mimevio.wigo.Vista.Fragments

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.here.sdk.core.Color
import com.here.sdk.core.GeoBox
import com.here.sdk.core.GeoCoordinates
import com.here.sdk.core.GeoOrientationUpdate
import com.here.sdk.core.errors.InstantiationErrorException
import com.here.sdk.location.LocationEngine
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
import com.mimevio.wigo.Negocio.Modelos.FutureListModel
import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.AddrMainHereResponseModel
import com.mimevio.wigo.Servicios.Modelos.AddressHereResponseModel
import com.mimevio.wigo.Servicios.Modelos.CoordinatesPositionModelResponse
import com.mimevio.wigo.Servicios.Modelos.LocationHereResponseModel
import com.mimevio.wigo.Servicios.Modelos.StreetModelResponse
import com.mimevio.wigo.Servicios.Modelos.TarifaModelResponse
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.DialogFragments.RequirementsDialogFragment
import com.mimevio.wigo.Vista.DialogFragments.StreetDialogFragment
import com.mimevio.wigo.Vista.Interfaces.IDatasFutureTravel
import com.mimevio.wigo.Vista.Interfaces.IDatasGetAddrByCoor
import com.mimevio.wigo.Vista.Interfaces.IDatasTimeWait
import com.mimevio.wigo.Vista.Interfaces.IDatasWait
import com.mimevio.wigo.Vista.Interfaces.IEnabledCars
import com.mimevio.wigo.Vista.Interfaces.IGetPriceService
import com.mimevio.wigo.Vista.Interfaces.IGetStreets
import com.mimevio.wigo.Vista.Interfaces.IGetTarifas
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements the presenter's callback interfaces so it can pass itself as `this` to each request
 * and receive the result on the matching override.
 */
class PriceFragment : Fragment(), IDatasWait, IDatasTimeWait, IGetTarifas, TextView.OnEditorActionListener, IGetStreets, IDatasFutureTravel, IGetPriceService, IDatasGetAddrByCoor {
    internal var interfazDrawer: ILockDrawer? = null
    /**
     * The shared ServicePresenter singleton, assigned in onCreateView; it stays null before that
     * call.
     */
    internal var presenter: ServicePresenter? = null
    /**
     * Cached root view. onCreateView inflates and binds widgets only while this is null, so later
     * calls on the same instance reuse the same widgets and listeners.
     */
    internal var vista: View? = null
    internal var pbLoading: ProgressBar? = null
    /**
     * Replaced with a new Handler on every initTimer call.
     */
    internal var handlerTimer: Handler? = null
    internal var toolbar: Toolbar? = null
    /**
     * Holds the runnable most recently scheduled by initTimer.
     */
    private var runnableHandler: Runnable? = null

    /*widgets*/
    private var ivBlue: ImageView? = null
    private var ivBlack: ImageView? = null
    private var ivTaxitel: ImageView? = null
    private var ivInds: ImageView? = null
    private var ivOrange: ImageView? = null
    private var llContentDestination: LinearLayout? = null
    private var llContentBlue: LinearLayout? = null
    private var llContentBlack: LinearLayout? = null
    private var llContentTaxitel: LinearLayout? = null
    private var llContentInds: LinearLayout? = null
    private var llContentOrange: LinearLayout? = null
    private var llContentSource: LinearLayout? = null
    private var llWaitContent: LinearLayout? = null
    private var etDestination: EditText? = null
    private var ivCancelDestination: ImageView? = null
    private var menuBottom: BottomNavigationView? = null
    private var btnSolicitar: Button? = null
    private var tvDate: TextView? = null
    private var ivGoToLocation: FloatingActionButton? = null
    private var btnChangeSource: Button? = null
    private var tvPriceTotal: TextView? = null
    private var tvTimeWait: TextView? = null

    /**
     * Opens the date and time pickers for a scheduled trip; successFutureTravel hides it once
     * three or more future trips exist.
     */
    private var btnButtonTimerPicker: Button? = null
    /**
     * Origin address used for the price request. It is set by either changeDirection overload or
     * by the search callback, and the request button refuses to continue while it is null.
     */
    private var addrMain: AddrMainHereResponseModel? = null


    /*Here*/
    private var navigationManager: VisualNavigator? = null

    /**
     * Points at either the online or the offline engine, re-chosen by connectivity each time a
     * route is calculated.
     */
    private var routingEngine: RoutingInterface? = null
    private var onlineRoutingEngine: RoutingEngine? = null
    private var offlineRoutingEngine: OfflineRoutingEngine? = null
    private var geoBoundingBox: GeoBox? = null

    private var locationEngine: LocationEngine? = null

    /**
     * Pickup marker, replaced by createRoute and by the change-source button when it leaves
     * change-source mode.
     */
    private var markerSource: MapMarker? = null
    private var markerDest: MapMarker? = null

    /**
     * Markers that retiraRutaMapa removes in one call; only source markers are ever added, and
     * markerDest is removed separately in onDestroyView.
     */
    private var markers: MutableList<MapMarker>? = ArrayList()
    private var route: Route? = null
    /**
     * Read-only list that showRouteOnMap replaces with a copy plus the new polyline, so each drawn
     * route adds one entry.
     */
    private var mapPolylines: List<MapPolyline> = ArrayList()

    /**
     * Set to true by any click of the change-source button, including the programmatic clicks from
     * the request button; priceSuccess stores the price text only when it is true.
     */
    private var validateCars:Boolean = false



    /**
     * presenter is assigned only in onCreateView, so this reset of isChangeSource takes effect
     * only if this same instance already ran onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter?.also { pre ->
            pre.isChangeSource = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Because the presenter is a singleton, resetting the subscriber id and the tip here
        // clears values left over from an earlier trip on another screen.
        this.presenter = ServicePresenter.getInstance()
        presenter?.setIdAbonado(0)
        presenter?.propina = 0.0

        // On the first creation tvDate is still null, so the scheduled date is cleared. When the
        // cached view is reused with the date label visible, fechaPre keeps its value, because the
        // also branch assigns it to itself.
        if(tvDate!=null && tvDate?.visibility == View.VISIBLE){
            presenter?.fechaPre?.also {
                presenter?.fechaPre = presenter?.fechaPre
            }?:run{
                presenter?.fechaPre = null
            }
        }else{
            presenter?.fechaPre = null
        }

        // Puts the presenter into destination mode; onDestroyView undoes this with
        // setDestination(false).
        presenter?.setDestination(true)
        presenter?.isService = false
        // The `!!` throws if the presenter or its location engine is null. The local engine is
        // copied only when it has started, so otherwise the lastKnownLocation lookups below fall
        // back to the fixed default coordinate.
        if (presenter?.locationEngine?.isStarted!!) {
            locationEngine = presenter?.locationEngine
        }

        // Each HERE engine is built separately. When construction fails, the error name is shown
        // in an alert and that field stays null, and createRoute and updateRoute skip routing when
        // the chosen engine is null.
        try {
            onlineRoutingEngine = RoutingEngine()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity, R.string.error_general, e.error.name, R.string.text_accept)
        }
        try {
            offlineRoutingEngine = OfflineRoutingEngine()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity, R.string.error_general, e.error.name, R.string.text_accept)
        }
        try {
            navigationManager = VisualNavigator()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity, R.string.error_general, e.error.name, R.string.text_accept)
        }

        // First creation of the view: fill in the origin, draw the route, then inflate, bind and
        // wire every widget.
        if (vista == null) {

            // Without a selected origin, use the last known location or the default point
            if (presenter?.latLngSelected?.latitud == null || presenter?.latLngSelected?.logintud == null) {
                val lastCoordinates = locationEngine?.lastKnownLocation?.coordinates
                if (lastCoordinates != null && lastCoordinates.latitude != 0.0 && lastCoordinates.longitude != 0.0) {
                    presenter?.latLngSelected = GeoCoordinatehere(lastCoordinates.latitude, lastCoordinates.longitude)
                } else {
                    // Used both when there is no last fix and when the fix is exactly 0.0 on
                    // either axis, which counts as "no location".
                    presenter?.latLngSelected = GeoCoordinatehere(21.14747310504187, -101.68514013290407)
                }
            }

            presenter?.activity?.goToLocation(null)

            // Runs before inflation. createRoute dereferences latLngDestination with `!!` for the
            // destination marker, so a destination must already be stored in the presenter when
            // this screen opens.
            setRoute(true)
            // Sends an analytics event with an empty parameter bundle.
            Firebase.analytics.logEvent("Destino", ParametersBuilder().bundle)
            vista = inflater.inflate(R.layout.fragment_price, container, false)
            try {
                tvDate = vista?.findViewById(R.id.tv_hour_service)
                pbLoading = vista?.findViewById(R.id.pb_progress_destination)
                ivCancelDestination = vista?.findViewById(R.id.iv_cancel_destination)
                // The host must be an AppCompatActivity. Otherwise the cast throws, the outer
                // catch logs it, and every widget bound after this point stays null.
                val appCompatActivity = activity as AppCompatActivity
                toolbar = vista?.findViewById(R.id.toolbar)
                appCompatActivity.setSupportActionBar(toolbar)
                btnButtonTimerPicker = vista?.findViewById(R.id.btn_button_clock)
                btnButtonTimerPicker?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        showPickerDialog()
                    }
                })

                // The answer returns through successFutureTravel or failFuture, which toggle the
                // clock button.
                presenter?.getFutureTravels(LoginPresenter.getInstance().user.telefono, this)
                btnChangeSource = vista?.findViewById(R.id.btn_change_source)
                llWaitContent = vista?.findViewById(R.id.ll_content_wait_start)
                llWaitContent?.setVisibility(View.VISIBLE)
                tvPriceTotal = vista?.findViewById(R.id.tv_wait_destination)
                tvTimeWait = vista?.findViewById(R.id.tv_time_wait)
                // Fetches the estimated wait for the user's phone; the result arrives through this
                // fragment's wait-time callbacks.
                presenter?.also { pres ->
                    pres.getTimeWait(this, false, LoginPresenter.getInstance().getUser(appCompatActivity).telefono)
                }
                llContentDestination = vista?.findViewById(R.id.ll_content_destination)
                llContentBlue = vista?.findViewById(R.id.ll_content_wigo_blue)
                llContentBlack = vista?.findViewById(R.id.ll_content_wigo_black)
                llContentInds = vista?.findViewById(R.id.ll_content_wigo_ind)
                llContentTaxitel = vista?.findViewById(R.id.ll_content_wigo_taxitel)
                llContentOrange = vista?.findViewById(R.id.ll_content_wigo_orange)
                llContentSource = vista?.findViewById(R.id.ll_content_chance_source)

                ivGoToLocation = vista?.findViewById(R.id.iv_location_destination)
                // Acts only when a non-zero last fix exists. It recenters the map, makes that fix
                // the origin, and calls updateRoute, which redraws only while change-source mode
                // is on.
                ivGoToLocation?.setOnClickListener {
                    val lastCoordinates = locationEngine?.lastKnownLocation?.coordinates
                    if (lastCoordinates != null && lastCoordinates.latitude != 0.0 && lastCoordinates.longitude != 0.0) {
                        presenter?.activity?.also{it.goToLocation(null)}
                        ServicePresenter.getInstance().latLngSelected = GeoCoordinatehere(lastCoordinates.latitude, lastCoordinates.longitude)
                        updateRoute()
                    }
                }
                menuBottom = vista?.findViewById(R.id.bnv_menu_bottom)
                menuBottom?.itemIconTintList=null
                ivBlue = vista?.findViewById(R.id.iv_cat_blue)
                ivBlack = vista?.findViewById(R.id.iv_cat_black)
                ivTaxitel = vista?.findViewById(R.id.iv_cat_taxitel)
                ivInds = vista?.findViewById(R.id.iv_cat_ind)
                ivOrange = vista?.findViewById(R.id.iv_cat_orange)
                etDestination = vista?.findViewById(R.id.et_search_destination)
                // Toggles change-source mode using presenter.isChangeSource. Leaving the mode
                // locks the destination field, shows the wait panel and places a green source
                // marker. Entering the mode unlocks editing and shows the source and destination
                // panels. Near cars are refreshed in both directions.
                btnChangeSource?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        try {
                            // Any click, including the programmatic ones from the request button,
                            // marks that cars should be validated, which changes what priceSuccess
                            // stores.
                            validateCars = true
                            if (presenter?.isChangeSource!!) {
                                llContentSource?.visibility = View.GONE
                                etDestination?.isEnabled = false
                                ivCancelDestination?.isEnabled = false
                                llContentDestination?.visibility = View.GONE
                                llWaitContent?.visibility = View.VISIBLE
                                presenter?.isChangeSource = false
                                btnChangeSource?.setText(R.string.text_change_source)
                                // The source marker is placed only when the map, the selected
                                // coordinate and the presenter address all exist. Otherwise the
                                // mode still switches but no marker or car refresh happens.
                                if (presenter?.googleMap != null && presenter?.latLngSelected != null && presenter?.address != null) {
                                    val image = MapImageFactory.fromResource(context?.resources, R.drawable.ic_location_green)
                                    markerSource = MapMarker(
                                        GeoCoordinates(presenter?.latLngSelected?.latitud!!, presenter?.latLngSelected?.logintud!!),
                                        image
                                    )
                                    markers?.add(markerSource!!)
                                    presenter?.also{pre ->
                                        pre.googleMap?.also{
                                            it.mapScene?.also {
                                                it.addMapMarker(markerSource!!)
                                            }
                                        }
                                    }
                                    getNearCars()
                                }
                            } else {
                                etDestination?.isEnabled = true
                                ivCancelDestination?.isEnabled = true
                                getNearCars()
                                llContentSource?.visibility = View.VISIBLE
                                llContentDestination?.visibility = View.VISIBLE
                                llWaitContent?.visibility = View.GONE
                                presenter?.isChangeSource = true
                                btnChangeSource?.setText(R.string.text_stop_source)
                            }
                        } catch (e: Exception) {
                            Log.e("PriceFragment", "Error en onClick: " + e.message)
                        }
                    }
                })
                // Starts the repeating near-car poll, then requests the tariff list that decides
                // which category rows become visible.
                initTimer()
                getTarifas()
                // Sends presenter.latLng to the host activity; changeCategory later sends
                // latLngDestination through the same call.
                presenter?.also { pres ->
                    pres.activity?.also { act->
                        act.changeDirectionWigo(presenter?.latLng)
                    }
                }


                // The number passed to showRequeriments is the requirement id matching this row;
                // returning false leaves the long press unconsumed.
                ivBlue?.setOnLongClickListener {
                    showRequeriments(19)
                    false
                }
                // changeCategory reads the clicked view's tag as an Int, so each category icon's
                // tag must hold the same numeric id used by showRequeriments and setTarifas.
                ivBlue?.setOnClickListener {
                    changeCategory(it)
                }
                ivBlack?.setOnClickListener {
                    changeCategory(it)
                }
                ivBlack?.setOnLongClickListener {
                    showRequeriments(21)
                    false
                }
                ivTaxitel?.setOnClickListener {
                    changeCategory(it)
                }
                ivTaxitel?.setOnLongClickListener {
                    showRequeriments(12)
                    false
                }
                ivInds?.setOnClickListener {
                    changeCategory(it)
                }
                ivInds?.setOnLongClickListener {
                    showRequeriments(27)
                    false
                }
                ivOrange?.setOnClickListener {
                    changeCategory(it)
                }
                ivOrange?.setOnLongClickListener {
                    // The orange row passes 0 here, and changeCategory has no highlight branch for
                    // it.
                    showRequeriments(0)
                    false
                }
                // Both the destination container and the text field open the search screen instead
                // of accepting typed input.
                llContentDestination?.setOnClickListener(View.OnClickListener { showSerchFragment() })
                etDestination?.setOnClickListener {
                    showSerchFragment()
                }
                etDestination?.setOnEditorActionListener(this)
                // The destination field and its clear icon start disabled; the change-source
                // button enables them while change-source mode is on.
                etDestination?.setEnabled(false)
                ivCancelDestination?.setOnClickListener {
                    etDestination?.setText("")
                }
                ivCancelDestination?.setEnabled(false)
                // The host must implement ILockDrawer. The side drawer is locked while this screen
                // is shown.
                interfazDrawer = activity as ILockDrawer
                interfazDrawer?.lockDrawer()
                btnSolicitar = vista?.findViewById(R.id.btn_boton_solicitar_auto)
                // The button first marks the flow as a service request and toggles change-source
                // mode. Distance is computed with `!!`, so both destination and origin must be
                // set. Distances up to 100.0 go to the distance error, no connection goes to the
                // connection dialog, and a missing addrMain goes to the source error. Only the
                // remaining case requests a price.
                btnSolicitar?.setOnClickListener { v ->
                    presenter?.isService = true
                    btnChangeSource?.performClick()
                    val distance = Utils.distance(
                        presenter?.latLngDestination?.latitud!!,
                        presenter?.latLngDestination?.logintud!!,
                        presenter?.latLngSelected?.latitud!!,
                        presenter?.latLngSelected?.logintud!!
                    )
                    Utils.distance2(
                        presenter?.latLngDestination?.latitud!!,
                        presenter?.latLngDestination?.logintud!!,
                        presenter?.latLngSelected?.latitud!!,
                        presenter?.latLngSelected?.logintud!!
                    )
                    if (presenter?.latLngDestination != null && presenter?.latLngSelected != null && distance > 100.0) {
                        // After the earlier performClick, this second click guarantees the flow
                        // ends with change-source mode off. For example, if the mode started off,
                        // the first click turned it on and this click turns it off, placing the
                        // source marker.
                        if (presenter?.isChangeSource!!) {
                            btnChangeSource?.performClick()
                        }
                        // Blocks repeated taps. The button is re-enabled by solicitarAuto,
                        // failSolicitar, priceError, showMessageFailPrice, timeErrorWait, or by
                        // the missing-address branch below.
                        v.isEnabled = false
                        if (GeneralPresenter.getInstance().isConnected) {
                            // With an origin address the price request proceeds; its result
                            // arrives in priceSuccess or priceError, which end the loading state.
                            if (addrMain != null) {
                                pbLoading?.visibility = View.VISIBLE
                                presenter?.setAddress(addrMain)
                                presenter?.getPriceService(this)
                                return@setOnClickListener
                            }
                            // Without an origin address, the change-source flag is set back on and
                            // the button is usable again before the error alert.
                            presenter?.isChangeSource = true
                            v.isEnabled = true
                            Utils.showAlertOnlyOk(
                                activity,
                                R.string.error_general,
                                R.string.text_error_source,
                                R.string.text_accept
                            )
                            return@setOnClickListener
                        }
                        presenter?.isService = false
                        presenter?.isChangeSource = true
                        // Offline path. Item 0 of the error_conexion array opens an external chat
                        // through an ACTION_VIEW intent, and item 1 repeats the whole request by
                        // clicking the button again.
                        AlertDialog.Builder(appCompatActivity, R.style.Theme_Alert_Default)
                            .setTitle(R.string.error_general)
                            .setItems(R.array.error_conexion) { dialogInterface: DialogInterface, which: Int ->
                                when (which) {
                                    0 -> {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data = Uri.parse("https://wa.me/520000000000")
                                        startActivity(intent)
                                    }
                                    1 -> btnSolicitar?.performClick()
                                }
                            }
                            .show()
                        return@setOnClickListener
                    }
                    // Reached when the distance is 100.0 or less or a point is missing; the flow
                    // flags are reset so the user can adjust the trip.
                    presenter?.isService = false
                    presenter?.isChangeSource = true
                    Utils.showAlertOnlyOk(
                        activity,
                        R.string.error_general,
                        R.string.text_error_distance,
                        R.string.text_accept
                    )
                }
            } catch (e: Exception) {
                Log.e("PriceFragment", "Error en PriceFragment: " + e.message)
            }


        } else {
            setRoute(true)
            Firebase.analytics.logEvent("Destino", ParametersBuilder().bundle)

            // Without a selected origin, use the last known location or the default point
            if (presenter?.latLngSelected?.latitud == null || presenter?.latLngSelected?.logintud == null) {
                val lastCoordinates = locationEngine?.lastKnownLocation?.coordinates
                if (lastCoordinates != null && lastCoordinates.latitude != 0.0 && lastCoordinates.longitude != 0.0) {
                    presenter?.latLngSelected = GeoCoordinatehere(lastCoordinates.latitude, lastCoordinates.longitude)
                } else {
                    presenter?.latLngSelected = GeoCoordinatehere(21.14747310504187, -101.68514013290407)
                }
            }

        }
        return vista
    }

    /**
     * Sets every category icon to its dimmed variant so that changeCategory can then highlight a
     * single one.
     */
    private fun changeAllImages() {
        try {
            ivOrange?.setImageResource(R.drawable.categoria_orange_des)
            ivBlack?.setImageResource(R.drawable.categoria_black_des)
            ivBlue?.setImageResource(R.drawable.categoria_blue_des)
            ivInds?.setImageResource(R.drawable.categoria_indistinto_des)
            ivTaxitel?.setImageResource(R.drawable.categoria_taxitel_des)
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en changeAllImages: " + e.message)
        }
    }

    /**
     * Compares the tapped view's numeric tag with the current requirement id and does nothing when
     * they match. Otherwise it dims all icons, highlights the one for 19, 21, 12 or 27, and stores
     * the new requirement. Then it sends the destination to the activity and refreshes near cars.
     * Example: with requirement 19 active, tapping the icon tagged 21 dims everything, highlights
     * black and loads requirement 21. A null or non-numeric tag throws during toInt and is only
     * logged.
     */
    private fun changeCategory(view: View?) {
        if (view != null) {
            try {
                var isSelected = false
                presenter?.also { pres->
                    pres.requirement?.also{ req ->
                        if (view.tag.toString().toInt() == req.id) {

                            isSelected = true
                        }

                    }
                }
                if (!isSelected) {
                    changeAllImages()
                    if (view.tag.toString().toInt() == 19) {
                        ivBlue?.setImageResource(R.drawable.categoria_wigo_blue)

                    } else if (view.tag.toString().toInt() == 21) {
                        ivBlack?.setImageResource(R.drawable.categoria_wigo_black)

                    } else if (view.tag.toString().toInt() == 12) {
                        ivTaxitel?.setImageResource(R.drawable.categoria_taxitel)

                    } else if (view.tag.toString().toInt() == 27) {
                        ivInds?.setImageResource(R.drawable.categoria_indistinto)

                    }


                    presenter?.also { pre ->
                        pre.requirement = pre.getRequirementById(view.tag.toString().toInt())
                    }
                    presenter?.also{pre->
                        pre.activity?.also{act->
                            act.changeDirectionWigo(presenter?.latLngDestination)
                        }
                    }

                    presenter?.also{pre->
                        pre.getNearCars(pre.getActivity(), this)
                    }
                }
            } catch (ex: Exception) {
                Log.e("HomeFragment", "Error en changeCategory: $ex")
            }
        }
    }


    /**
     * Passes the requirement for the given id to RequirementsDialogFragment in its arguments
     * bundle. Showing the dialog needs a non-null activity; a failure is only logged.
     */
    private fun showRequeriments(req: Int) {
        try {
            val rDF = RequirementsDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable(RequirementsDialogFragment.requeriment, presenter?.getRequirementById(req))
            rDF.setArguments(bundle)
            rDF.enableCars(ShowRequerimentsListener())
            rDF.show(activity?.getSupportFragmentManager()!!, RequirementsDialogFragment.TAG)
        } catch (e: Exception) {
            Log.e("PrieceFragment", "Error en showRequeriments: " + e.message)

        }
    }

    /**
     * The progress bar shown here is hidden by failGetTarifas, or by setTarifas when the bottom
     * menu is empty.
     */
    private fun getTarifas() {
        try {
            pbLoading?.visibility = View.VISIBLE

            presenter?.also{pre ->
                pre.getTarifas(this)
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en getTarifas: " + e.message)
        }
    }

    /**
     * Schedules one run after the reload interval. Each run polls near cars while the fragment is
     * visible, then calls initTimer again, which creates a new Handler and schedules the next run,
     * until onDestroy removes it. The interval is timeReload seconds times 1000, or 20000 ms when
     * the setting is 0; for example, a reload of 15 gives 15000 ms.
     */
    fun initTimer() {
        try {

            handlerTimer = Handler()
            val runnable = object : Runnable {
                override fun run() {
                    try {
                        if(isVisible()){
                            getNearCars()
                        }

                        initTimer()
                        if (handlerTimer != null) handlerTimer!!.removeCallbacks(this)
                    } catch (e: Throwable) {
                        Log.e("HomeFragment", "Error en HomeFragment: " + e.message)
                    }
                }
            }
            runnableHandler = runnable

            if (handlerTimer != null) handlerTimer?.postDelayed(
                runnable, (if (GeneralPresenter.getInstance().timeReload.getReload() != 0) GeneralPresenter.getInstance().timeReload.getReload() * 1000 else 20000).toLong()
            )
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en HomeFragment: " + e.message)
        }
    }

    /**
     * Passes the presenter's activity and this fragment so near-car results come back to this
     * screen.
     */
    fun getNearCars(){
        try{

            presenter?.also{ pre->
                pre.getNearCars(pre.getActivity(), this)
            }
        }catch(e: Exception){
            Log.e("HomeFragment", "Error en getNearCars: "+e.message)
        }
    }

    /**
     * Refreshes near cars on every tariff answer. Category rows are shown only when the bottom
     * menu has no items, and only for tariff ids 21, 19, 12 and 27; other ids, including the
     * orange row's 0, leave their rows hidden. A null menuBottom makes the `!!` throw, which is
     * logged.
     */
    override fun setTarifas(tarifas: List<TarifaModelResponse>) {
        try {
            presenter?.also{pre ->
                pre.getNearCars(pre.getActivity(), this)
            }
            if (menuBottom?.menu?.size()!! <= 0) {
                pbLoading?.visibility = View.GONE
                for (i in tarifas.indices) {
                    when (tarifas[i].id) {
                        21 -> llContentBlack?.visibility = View.VISIBLE
                        19 -> llContentBlue?.visibility = View.VISIBLE
                        12 -> llContentTaxitel?.visibility = View.VISIBLE
                        27 -> llContentInds?.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en setTarifas: " + e.message)
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Retry calls getTarifas again, showing
     * the progress bar, and Close only dismisses.
     */
    override fun failGetTarifas() {

        try {
            pbLoading?.visibility = View.GONE
            AlertDialog.Builder(requireActivity(), R.style.Theme_Alert_Default)
                .setTitle(R.string.error_general)
                .setMessage(R.string.text_error_requieriment)
                .setCancelable(false)
                .setPositiveButton(R.string.text_internet_reintent ) { dialogInterface: DialogInterface, i: Int -> getTarifas() }
                .setNegativeButton(R.string.text_internet_close) { dialogInterface: DialogInterface, i: Int -> }
                .show()
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en failGetTarifas: " + e.message)
        }
    }

    /**
     * Runs on the UI thread. When the presenter shows streets and the first result has an Address,
     * it stores the model and writes its label into the destination field. When the widget
     * preference is set, it immediately requests a price with that address. The wait-time request
     * below runs outside the UI block, so it can start before the text is set.
     */
    override fun changeDirection(addr: AddrMainHereResponseModel) {
        activity?.runOnUiThread {

            presenter?.also {
                if(it.isShowStreet!! && addr.Respuesta?.size!! >0 && addr.Respuesta!![0]?.Address != null){
                    etDestination?.also{ et->
                        this.addrMain = addr
                        et.setText(addr?.Respuesta?.get(0)?.Address?.Label!!)
                        if(PreferencesManager.getInstance(activity).widget){
                            this.addrMain?.also { addrM ->
                                pbLoading?.visibility = View.VISIBLE

                                presenter?.setAddress(addrM)
                                presenter?.getPriceService(this)
                            }?: run{
                                presenter?.isChangeSource = true
                                Utils.showAlertOnlyOk(
                                    activity,
                                    R.string.error_general,
                                    R.string.text_error_source,
                                    R.string.text_accept
                                )
                            }
                        }



                    }
                }
            }

        }
        presenter?.also {
            it.getTimeWait(this, LoginPresenter.getInstance().getUser(
                activity
            ).telefono)

        }
    }

    /**
     * Shows the address error text in the destination field when the street lookup fails.
     */
    override fun errorStreet() {
        try {
            etDestination?.setText(R.string.text_addr_error)
        } catch (e: Exception) {
            Log.e("Homefragment", "Error en errorStreet: " + e.message)
        }
    }

    /**
     * Always keeps mainModel as the origin address when one is given. Outside change-source mode,
     * a destination field that already has text is left unchanged and the method returns early.
     * Otherwise the text is replaced, the route is redrawn on the UI thread, and the wait time is
     * requested again.
     */
    fun changeDirection(address: String?, mainModel: AddrMainHereResponseModel?) {
        try {

            mainModel?.also {
                this.addrMain = it
            }
            if (!presenter?.isChangeSource!!) {
                if (etDestination != null && etDestination?.text.toString() != "") {
                    return
                }
            }
            address?.also { addr->
                if (etDestination != null) {
                    activity?.runOnUiThread {
                        etDestination?.setText(addr)

                        updateRoute()
                    }
                }

                presenter?.also {
                    it.getTimeWait(this, false, LoginPresenter.getInstance().getUser(activity).telefono)
                }

            }


        } catch (e: Exception) {
            Log.e("PriceFragment", "Error en changeDirection: " + e.message)
        }
    }

    /**
     * price is a string resource id: setText(Int) resolves it, and the same resource text is kept
     * in presenter.textPrice.
     */
    fun chargePrice(price: Int) {
        try {
            activity?.runOnUiThread {
                tvPriceTotal?.setText(price)
                presenter?.textPrice = activity?.resources?.getString(price)
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en changeDirection: " + e.message)
        }
    }

    /**
     * Ends the loading state and opens ServiceConfirmateFragment, following the same transaction
     * as solicitarAuto.
     */
    override fun timeErrorWait() {
        try {
            btnSolicitar?.isEnabled = true
            pbLoading?.visibility = View.GONE

            activity?.run {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.setCustomAnimations(
                    android.R.animator.fade_in,
                    android.R.animator.fade_out,
                    android.R.animator.fade_in,
                    android.R.animator.fade_out
                )
                val sCF: Fragment = ServiceConfirmateFragment()
                fragmentTransaction.replace(R.id.content_main, sCF, ServiceConfirmateFragment.TAG)
                fragmentTransaction.addToBackStack(ServiceConfirmateFragment.TAG)
                fragmentTransaction.commit()
            }
        } catch (e: Exception) {
            Log.e("PriceFragment", "Error en solicitarAuto: " + e.message)
        }
    }

    /**
     * Stores the raw value in presenter.tea, then classifies it as an integer. From 0 to 30 the
     * service is allowed and the formatted wait appears in both labels; above 30 the "no car near"
     * text is shown; below 0 the error text is shown. Example: "12" enables the service, "45"
     * disables it. Empty input is skipped, and non-numeric input throws in toInt and is logged.
     */
    override fun changeTimeWait(time: String) {

        try {
            if (time.isNotEmpty()) {
                presenter?.tea = time
                val txtWait = String.format(activity?.resources?.getString(R.string.text_wait_service)!!, time)
                tvPriceTotal?.also{ tv->
                    if (time.toInt() >= 0) {
                        if (time.toInt() <= 30) {
                            presenter?.setCanService(true)
                            tvPriceTotal?.text = txtWait
                            tvTimeWait?.text = txtWait
                        } else {
                            presenter?.setCanService(false)
                            tv.setText(R.string.text_wait_service_no_near)
                        }
                    } else {
                        presenter?.setCanService(false)
                        tv.setText(R.string.text_wait_service_error)
                    }
                }

            }
        } catch (e: java.lang.Exception) {
            Log.e("HomeFragment", "Error en showMessagePrice: " + e.message)
        }
    }

    /**
     * Both branches open the confirmation screen; only when validateCars is set does the received
     * price text replace presenter.textPrice first.
     */
    override fun priceSuccess(text: String) {

        try {
            if (validateCars) {

                presenter?.also {
                    it.textPrice = text
                }
                solicitarAuto()
            } else {
                solicitarAuto()
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en changeTimeWait: " + e.message)
        }
    }

    /**
     * Uses the same 0 to 30 classification as changeTimeWait but has no empty check. An empty
     * string is stored in tea and then throws in toInt, which is logged.
     */
    override fun showMessagePrice(price: String) {
        try {
            presenter?.tea = price
            val txtWait =
                String.format(activity?.resources?.getString(R.string.text_wait_service)!!, price)

            tvPriceTotal?.also { tv ->
                if (price.toInt() >= 0) {
                    if (price.toInt() <= 30) {
                        presenter?.setCanService(true)
                        tvPriceTotal?.text = txtWait
                        tvTimeWait?.text = txtWait
                    } else {
                        presenter?.setCanService(false)
                        tv.setText(R.string.text_wait_service_no_near)
                    }
                } else {
                    presenter?.setCanService(false)
                    tv.setText(R.string.text_wait_service_error)
                }
            }

        } catch (e: java.lang.Exception) {
            Log.e("HomeFragment", "Error en showMessagePrice: " + e.message)
        }
    }

    /**
     * Re-enables the request button and shows the address error in the price label.
     */
    override fun showMessageFailPrice() {
        try {
            btnSolicitar?.isEnabled = true
            tvPriceTotal?.setText(R.string.text_addr_error)
        } catch (e: Exception) {
            Log.e("Homefragment", "Error en showMessageFailPrice: " + e.message)
        }
    }

    /**
     * Turns change-source mode back on, re-enables the request button, and stores the price error
     * text as the presenter's price so later screens show it.
     */
    override fun priceError() {

        try {
            presenter?.isChangeSource = true

            btnSolicitar?.isEnabled = true
            tvPriceTotal?.setText(R.string.text_price_error)
            presenter?.also{pre ->
                pre.textPrice = activity?.resources?.getString(R.string.text_price_error)
            }
        } catch (e: Exception) {
            Log.e("homeFragment", "Error en timeErrorWait" + e.message)
        }
    }

    /**
     * Replaces the main content with ServiceConfirmateFragment and adds it to the back stack, so
     * back navigation recreates this screen from the cached vista. Unlike the other callbacks, it
     * has no try/catch.
     */
    override fun solicitarAuto() {

        btnSolicitar?.isEnabled = true
        pbLoading?.visibility = View.GONE

        activity?.also{act ->
            val fragmentManager = act.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(
                android.R.animator.fade_in,
                android.R.animator.fade_out,
                android.R.animator.fade_in,
                android.R.animator.fade_out
            )
           val sCF: Fragment = ServiceConfirmateFragment()
            fragmentTransaction.replace(R.id.content_main, sCF, ServiceConfirmateFragment.TAG)
            fragmentTransaction.addToBackStack(ServiceConfirmateFragment.TAG)
            fragmentTransaction.commit()
        }

    }

    /**
     * Ends the loading state and shows the request failure alert so the user can try again.
     */
    override fun failSolicitar() {

        try {
            btnSolicitar?.isEnabled = true
            pbLoading?.visibility = View.GONE
            Utils.showAlertOnlyOk(
                activity,
                R.string.error_general,
                R.string.text_error_solicitar_auto,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e("PriceFragment", "Error en failSolicitar: " + e.message)
        }
    }

    /**
     * Handles only the search IME action. It splits the typed text into a house number and a
     * street through the presenter, strips accents, and trims surrounding characters up to a space
     * before searching. Results arrive in showStreetsDialog or noStreetsAlert. Returning true
     * consumes the action; any other action is left to the default handling.
     */
    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            pbLoading?.visibility = View.VISIBLE

            etDestination?.also { et ->
                presenter?.setNumberSource(presenter?.getNumberByAddr(et.text.toString()))
                presenter?.also { pres ->
                    pres.getStreets(
                        Utils.stripAccents(
                            pres.getStreetByAddr(etDestination?.text.toString())
                        ).trim { it <= ' ' }, this)

                }
            }
            return true
        }
        return false
    }

    /**
     * Serializes the list to measure it. When the result reaches 500000 bytes, only the first half
     * is passed, for example 101 streets become items 0 to 49. Smaller lists are passed whole,
     * which requires the list itself to be Serializable.
     */
    override fun showStreetsDialog(streets: List<StreetModelResponse>) {
        try {
            pbLoading?.visibility = View.GONE
            val streetDF = StreetDialogFragment()
            val bundle = Bundle()


            val byteStream = Utils.getBytes(streets)
            if (byteStream!!.size >= 500000) {
                bundle.putSerializable(
                    StreetDialogFragment.STREETS,
                    ArrayList(streets.subList(0, streets.size / 2))
                )
            } else {
                bundle.putSerializable(StreetDialogFragment.STREETS, streets as Serializable)
            }
            streetDF.arguments = bundle
            streetDF.show(activity?.supportFragmentManager!!, StreetDialogFragment.TAG)
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en noStreetsAlert: " + e.message)
        }
    }

    /**
     * Removes the route, the pickup and destination markers, clears the current card and leaves
     * destination mode. If change-source mode was still on, the widgets and the flag are restored
     * so the cached view reopens in its normal state.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (route != null) {
            retiraRutaMapa()
        }
        if (markerSource != null) {
            presenter?.googleMap?.mapScene?.removeMapMarker(markerSource!!)
        }
        if (markerDest != null) {
            presenter?.googleMap?.mapScene?.removeMapMarker(markerDest!!)
        }
        presenter?.setCardCurrent(null)
        presenter?.setDestination(false)
        presenter?.activity?.changeSourceFirst()
        if (presenter?.isChangeSource!!) {
            etDestination?.isEnabled = false
            ivCancelDestination?.isEnabled = false
            llContentSource?.visibility = View.GONE
            presenter?.isChangeSource = false
            btnChangeSource?.setText(R.string.text_change_source)
        }
    }

    /**
     * The kept view starts the near-car timer once for the whole fragment, so it is stopped here.
     */
    override fun onDestroy() {
        super.onDestroy()
        runnableHandler?.let { handlerTimer?.removeCallbacks(it) }
    }

    /**
     * Hides the progress bar and tells the user the street search returned nothing.
     */
    override fun noStreetsAlert() {
        try {
            pbLoading?.visibility = View.GONE
            Utils.showAlertOnlyOk(
                activity,
                R.string.error_general,
                R.string.text_no_streets,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en noStreetsAlert: " + e.message)
        }
    }

    /**
     * With true, a route is built only when none exists, so repeated calls do not stack routes.
     * With false, the navigator's route is cleared, the camera is framed on geoBoundingBox when it
     * is set, and the drawn route is removed.
     */
    fun setRoute(needToDraw: Boolean) {
        if (needToDraw) {
            if (route == null) {
                createRoute()
            }
        } else {
            if (navigationManager != null) navigationManager!!.route = null
            if (geoBoundingBox != null) {
                val geoOrientation = GeoOrientationUpdate(0.0, 0.0)
                presenter?.also {pre->
                    pre.googleMap?.also {
                        it.camera?.also {
                            it.lookAt(geoBoundingBox!!, geoOrientation)
                        }
                    }
                }
            }
            retiraRutaMapa()
        }
    }

    /**
     * Does nothing while the presenter has no map, in which case route also stays set. Otherwise
     * it removes every stored polyline and every marker in `markers` from the scene, then clears
     * route so setRoute(true) will build a new one.
     */
    private fun retiraRutaMapa() {
        presenter?.also{pre ->
            pre.googleMap?.also{
                for (poly in mapPolylines){
                    presenter?.also{pre->
                        pre.googleMap?.also{
                            it.mapScene?.also {
                                it.removeMapPolyline(poly)
                            }
                        }
                    }
                    mapPolylines.drop(1)
                }
                presenter?.also{pre->
                    pre.googleMap?.also{
                        it.mapScene?.also {
                            it.removeMapMarkers(markers?.toList()!!)
                        }
                    }
                }

                route = null
            }
        }
    }

    /**
     * Clears any earlier route. It takes the origin and destination from the presenter, using the
     * fixed default point for a missing coordinate, and asks the engine chosen by connectivity for
     * a car route. The markers, camera center and zoom are set immediately. The route polyline and
     * navigation follow later in the asynchronous callback.
     */
    private fun createRoute(){

        if (route != null) {
            retiraRutaMapa()
        }

        val sourceCoordinates = if (ServicePresenter.getInstance().latLngSelected?.latitud != null && ServicePresenter.getInstance().latLngSelected?.logintud != null) {
            GeoCoordinates(ServicePresenter.getInstance().latLngSelected!!.latitud!!, ServicePresenter.getInstance().latLngSelected!!.logintud!!)
        } else {
            GeoCoordinates(21.14747310504187, -101.68514013290407)
        }
        val destinationCoordinates = if (ServicePresenter.getInstance().latLngDestination?.latitud != null && ServicePresenter.getInstance().latLngDestination?.logintud != null) {
            GeoCoordinates(ServicePresenter.getInstance().latLngDestination!!.latitud!!, ServicePresenter.getInstance().latLngDestination!!.logintud!!)
        } else {
            GeoCoordinates(21.14747310504187, -101.68514013290407)
        }

        val startWaypoint = Waypoint(GeoCoordinates(sourceCoordinates.latitude, sourceCoordinates.longitude))
        val destinationWaypoint = Waypoint(GeoCoordinates(destinationCoordinates.latitude, destinationCoordinates.longitude))
        // Order matters: the first waypoint is the start and the second is the destination.
        val waypoints: List<Waypoint> = java.util.ArrayList(listOf(startWaypoint, destinationWaypoint))
        val carOptions = CarOptions()
        carOptions.routeOptions.enableRouteHandle = true
        carOptions.routeOptions.enableTrafficOptimization = true
        routingEngine = if (GeneralPresenter.getInstance().isConnected) onlineRoutingEngine else offlineRoutingEngine
        if (routingEngine != null) {
            routingEngine!!.calculateRoute(waypoints, carOptions) { error, routes ->

                if (error == null) {
                    // Only the first returned route is drawn and navigated; other routes in the
                    // list are not used.
                    route = routes!![0]
                    showRouteOnMap(route!!)
                    startNavigating()
                } else {
                    Utils.showAlertOnlyOk(
                        activity,
                        R.string.error_general,
                        error!!.toString(),
                        R.string.text_accept
                    )
                }
            }
        }

        val sourceImage = MapImageFactory.fromResource(context?.resources, R.drawable.ic_location_green)
        val destinationImage = MapImageFactory.fromResource(context?.resources, R.drawable.ic_flag_marker)
        // The pickup marker uses the selected origin only when both values are non-null and
        // non-zero. Otherwise it uses the last fix, and the default point when no fix exists.
        markerSource = MapMarker(
            if(presenter?.latLngSelected?.latitud!=null && presenter?.latLngSelected?.latitud!=0.0 && presenter?.latLngSelected?.logintud!=null && presenter?.latLngSelected?.logintud!=0.0) {
                GeoCoordinates(presenter?.latLngSelected?.latitud!!, presenter?.latLngSelected?.logintud!!)
            } else {
                if(locationEngine?.lastKnownLocation!=null && locationEngine?.lastKnownLocation?.coordinates!=null){
                    locationEngine?.lastKnownLocation?.coordinates!!
                } else{
                    GeoCoordinates(21.14747310504187, -101.68514013290407)
                }
            },
            sourceImage
        )
        // Unlike the waypoint above, this has no default: a null destination or coordinate throws
        // here.
        markerDest = MapMarker(
            GeoCoordinates(ServicePresenter.getInstance().latLngDestination!!.latitud!!, ServicePresenter.getInstance().latLngDestination!!.logintud!!),
            destinationImage
        )
        presenter?.also{pre ->
            pre.googleMap?.also{
                it.mapScene?.also {
                    it.addMapMarker(markerSource!!)
                }
            }
        }
        presenter?.also{pre ->
            pre.googleMap?.also{
                it.mapScene?.also {
                    it.addMapMarker(markerDest!!)
                }
            }
        }
        // Only the source marker joins `markers`; the destination marker is removed separately in
        // onDestroyView.
        markers?.also {
            it.add(markerSource!!)
        }




        // Centers the camera on the arithmetic midpoint. Example: source (21.10, -101.70) and
        // destination (21.20, -101.60) give (21.15, -101.65).
        val bearingCameraDest = GeoCoordinates((markerSource!!.coordinates.latitude + markerDest!!.coordinates.latitude) / 2, (markerSource!!.coordinates.longitude + markerDest!!.coordinates.longitude) / 2)
        presenter?.also{pre ->
            pre.googleMap?.also{
                it.camera?.also {
                    it.lookAt(bearingCameraDest)
                }
            }
        }



        // Distance in kilometers
        val distanceInKm = Utils.distance(markerSource!!.coordinates.latitude, markerSource!!.coordinates.longitude, markerDest!!.coordinates.latitude, markerDest!!.coordinates.longitude)/1000
        // Closer points get a tighter zoom. Example: 5.2 km falls in [3, 10) and gives 13.5. The
        // final 11.5 branch is reached only when the distance is NaN, since every comparison with
        // NaN is false.
        val calculateZoom = if (distanceInKm < 3) {
            14.5
        } else if (distanceInKm >= 3 && distanceInKm < 10) {
            13.5
        } else if (distanceInKm >= 10) {
            12.5
        } else {
            11.5
        }

        presenter?.also{pre ->
            pre.googleMap?.also{
                it.camera?.also {
                    it.zoomTo(calculateZoom)
                }
            }
        }
    }

    /**
     * Recalculates only while change-source mode is on and both a route and a pickup marker exist.
     * It removes the old route and marker list, then routes again between the presenter's origin
     * and destination, both of which must be set. Unlike createRoute, it places no markers and
     * does not move the camera.
     */
    fun updateRoute() {
        if (presenter?.isChangeSource!! && route != null && markerSource!=null) {
            retiraRutaMapa()
            val startWaypoint = Waypoint(
                GeoCoordinates(
                    ServicePresenter.getInstance().latLngSelected!!.latitud!!,
                    ServicePresenter.getInstance().latLngSelected!!.logintud!!
                )
            )
            val destinationWaypoint = Waypoint(
                GeoCoordinates(
                    ServicePresenter.getInstance().latLngDestination!!.latitud!!,
                    ServicePresenter.getInstance().latLngDestination!!.logintud!!
                )
            )
            val waypoints: List<Waypoint> =
                java.util.ArrayList(listOf(startWaypoint, destinationWaypoint))
            val carOptions = CarOptions()
            carOptions.routeOptions.enableRouteHandle = true
            carOptions.routeOptions.enableTrafficOptimization = true
            routingEngine = if (GeneralPresenter.getInstance().isConnected) onlineRoutingEngine else offlineRoutingEngine
            if (routingEngine != null) {
                routingEngine!!.calculateRoute(waypoints, carOptions) { error, routes ->

                    if (error == null) {
                        route = routes!![0]
                        showRouteOnMap(route!!)
                        startNavigating()
                    } else {
                        Utils.showAlertOnlyOk(
                            activity,
                            R.string.error_general,
                            error!!.toString(),
                            R.string.text_accept
                        )
                    }
                }

            }
        }
    }

    /**
     * Adds the search screen on top of the main content with a back-stack entry. Its callback
     * shows "street, neighbourhood" in the destination field and makes the chosen point the
     * origin. It also centers the camera, redraws the route and removes the old pickup marker.
     * Then it builds a one-result address model with street, house number and navigation position
     * and stores it as addrMain, so the request button can continue.
     */
    private fun showSerchFragment() {
        val search = FragmentSearch()
        search.searchService { model ->
            etDestination?.setText(getString(R.string.direccion, model?.calle?.trim(), model?.colonia?.trim()))
            presenter?.also { pre ->
                pre.latLngSelected = GeoCoordinatehere(model?.latitud!!, model!!.longitud)
            }
            presenter?.googleMap?.camera?.lookAt(GeoCoordinates(model!!.latitud, model.longitud))
            updateRoute()
            if (markerSource != null) {
                presenter?.googleMap?.mapScene?.removeMapMarker(markerSource!!)
            }
            val addrModel = AddrMainHereResponseModel()
            addrModel.Respuesta = arrayOf(LocationHereResponseModel())
            addrModel.Respuesta[0].Address = AddressHereResponseModel()
            addrModel.Respuesta[0].Address.Street = model!!.calle
            val position = CoordinatesPositionModelResponse()
            position.Latitude = model.latitud
            position.Longitude = model.longitud
            addrModel.Respuesta[0].NavigationPosition = position
            presenter?.setNumberSource(model.no_ext)
            addrModel.Respuesta[0].Address.HouseNumber = model.no_ext
            addrMain = addrModel
        }
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.content_main, search, FragmentSearch.TAG)
        transaction?.addToBackStack(FragmentSearch.TAG)
        transaction?.commit()
    }

    /**
     * Draws the route as a 12-pixel polyline in a semi-transparent RGBA color and records it in
     * mapPolylines so retiraRutaMapa can remove it later.
     */
    fun showRouteOnMap(route: Route) {

        val routeGeoPolyline = route.geometry
        val width = 12f
        val color = Color.valueOf(0f, 0.56f, 0.54f, 0.63f)
        val routeMapPolyline = MapPolyline(routeGeoPolyline, width, color)
        presenter?.also{pre ->
            pre.googleMap?.also{
                it.mapScene?.also {
                    it.addMapPolyline(routeMapPolyline)
                }
            }
        }
        mapPolylines = mapPolylines + routeMapPolyline
    }

    /**
     * Applies the speed-warning offsets before giving the route to the navigator and enabling
     * camera tracking. It requires navigationManager to have been constructed.
     */
    private fun startNavigating() {
        if (route != null) {
            setupSpeedWarnings()
            navigationManager!!.route = route
            navigationManager!!.cameraMode = CameraTrackingMode.ENABLED
        }
    }

    /**
     * Sets the allowed margin over the speed limit in m/s: 2.0 below the 25.0 boundary and 4.0 at
     * or above it.
     */
    private fun setupSpeedWarnings() {
        val speedLimitOffset = SpeedLimitOffset()
        speedLimitOffset.lowSpeedOffsetInMetersPerSecond = 2.0
        speedLimitOffset.highSpeedOffsetInMetersPerSecond = 4.0
        speedLimitOffset.highSpeedBoundaryInMetersPerSecond = 25.0
        navigationManager!!.setSpeedWarningOptions(SpeedWarningOptions(speedLimitOffset))
    }

    /**
     * Opens a date picker and then a time picker, both preset to the current time in 24-hour
     * format. It accepts a moment more than 5 minutes and less than 7 days ahead. The date is
     * shown in the label and stored in the presenter; any other moment only produces a toast.
     */
    private fun showPickerDialog() {
        val gcDate = Calendar.getInstance()
        val hour = gcDate[Calendar.HOUR_OF_DAY]
        val minute = gcDate[Calendar.MINUTE]
        val year = gcDate[Calendar.YEAR]
        val month = gcDate[Calendar.MONTH]
        val day = gcDate[Calendar.DAY_OF_MONTH]

        val datePickerDialog = DatePickerDialog(
            activity!!,
            R.style.DialogTheme,
            { datePicker: DatePicker, mYear: Int, mMonth: Int, mDay: Int ->
                val timePicker = TimePickerDialog(activity!!, R.style.DialogTheme,
                    { view: TimePicker, mHour: Int, mMinutes: Int ->
                        val mNumMonth = mMonth + 1
                        // DatePicker months are 0-based, so one is added. Example: month index 2,
                        // day 5 at 9:07 gives "-03-05T09:07:00Z" after the year. The quoted 'Z' in
                        // the pattern is a literal, so parsing uses the device's default time
                        // zone.
                        var dateTimeString = "${mYear}-"+mNumMonth.toString().padStart(2, '0')+"-"+mDay.toString().padStart(2, '0') +"T"+ mHour.toString().padStart(2, '0')+":"+mMinutes.toString().padStart(2, '0')+":00Z"
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                        var date: Date? = null
                        try {
                            date = sdf.parse(dateTimeString)
                            // The offsets use Int arithmetic; the week, 604800000 ms, stays below
                            // Int.MAX_VALUE before being added to the Long time.
                            val todayDate = Date(Calendar.getInstance().timeInMillis+(1000 * 60 * 5))
                            val weekDate = Date(Calendar.getInstance().timeInMillis+(1000 * 60 * 60 * 24 * 7))

                            if(date != null && date.after(todayDate) && date.before(weekDate)){
                                tvDate?.text =
                                    "$mYear-"+mNumMonth.toString().padStart(2, '0')+"-"+mDay.toString().padStart(2, '0') +" "+ mHour.toString().padStart(2, '0')+":"+mMinutes.toString().padStart(2, '0')+":00"
                                // The presenter receives the compact form yyyyMMdd HH:mm, for
                                // example year followed by "0305 09:07", while the label shows
                                // yyyy-MM-dd HH:mm:00.
                                presenter?.setFechaPre("${mYear}"+mNumMonth.toString().padStart(2, '0')+mDay.toString().padStart(2, '0')+" "+mHour.toString().padStart(2, '0')+":"+mMinutes.toString().padStart(2, '0'))
                                tvDate?.visibility = View.VISIBLE
                            }else{
                                // toast
                                Toast.makeText(activity,R.string.text_data_error_programming, Toast.LENGTH_LONG).show()

                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }

                    }, hour, minute, true)
                timePicker.setTitle("Elige tu hora")
                timePicker.show()
            }, year, month, day)
        datePickerDialog.setTitle("Elige el día")
        datePickerDialog.show()
    }

    /**
     * Three or more future trips hide the scheduling button; fewer show it. data must be non-null
     * for the `!!`.
     */
    override fun successFutureTravel(futureTravels: FutureListModel) {
        if(futureTravels.data?.size!! >= 3){
            btnButtonTimerPicker?.visibility = View.GONE
        }else {
            btnButtonTimerPicker?.visibility = View.VISIBLE
        }
    }

    /**
     * On failure the button stays available, so scheduling is still possible.
     */
    override fun failFuture(message: Int) {
        btnButtonTimerPicker?.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Tag for this fragment's log messages.
         */
        var TAG: String = "PriceFragment"
    }
}
