/*
 * Runs the main map screen, from which the user picks a destination and starts a regular or
 * immediate trip request, and shows a panel for following a trip already in progress. The view is
 * inflated and wired only once, and most state lives in the ServicePresenter singleton: addresses,
 * coordinates and flags such as showStreet and serviceExpress are written here and read later by
 * the price, wait and follow screens. Presenter calls report back through the implemented
 * callbacks (successFollow/failFollow, changeDirection, changeTimeWait/timeErrorWait,
 * showStreetsDialog/noStreetsAlert/errorStreet). Two loops run in the background: a Handler chain
 * that refreshes nearby cars, and a java.util.Timer that polls the followed trip's status.
 */
package com.mimevio.wigo.Vista.Fragments

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.here.sdk.core.GeoCoordinates
import com.here.sdk.location.LocationEngine
import com.nhaarman.supertooltips.ToolTip
import com.nhaarman.supertooltips.ToolTipRelativeLayout
import com.mimevio.wigo.Negocio.Modelos.AddrAddModel
import com.mimevio.wigo.Negocio.Modelos.AddrModel
import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere
import com.mimevio.wigo.Negocio.Presentadores.BussinessPresenter
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.AddrMainHereResponseModel
import com.mimevio.wigo.Servicios.Modelos.AddressHereResponseModel
import com.mimevio.wigo.Servicios.Modelos.CoordinatesPositionModelResponse
import com.mimevio.wigo.Servicios.Modelos.CurrentServiceModelResponse
import com.mimevio.wigo.Servicios.Modelos.LocationHereResponseModel
import com.mimevio.wigo.Servicios.Modelos.StreetModelResponse
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.DialogFragments.StreetDialogFragment
import com.mimevio.wigo.Vista.Interfaces.IDatasFollow
import com.mimevio.wigo.Vista.Interfaces.IDatasGetAddrByCoor
import com.mimevio.wigo.Vista.Interfaces.IDatasWait
import com.mimevio.wigo.Vista.Interfaces.IGetStreets
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer
import com.squareup.picasso.Picasso

import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

/**
 * Serves as the callback target for several presenter requests, so the presenter can call back
 * into this instance with search, geocode, street and follow results.
 */
class HomeFragment : Fragment(), TextView.OnEditorActionListener, IDatasWait,
    IDatasGetAddrByCoor, IGetStreets, IDatasFollow {

    private var ivGoToLocation: FloatingActionButton? = null
    private var llContentSource: LinearLayout? = null
    /**
     * Cached root view; onCreateView reuses it when it is not null, so the listeners and presenter
     * setup run only on the first inflation.
     */
    var vista: View? = null

    internal var toolbar: Toolbar? = null
    private var flFollow: RelativeLayout? = null
    private var btnSolicitar: Button? = null
    private var btnSolicitarExpress: Button? = null
    private var ivMapaFollow: ImageView? = null
    private var ivClearAddress: ImageView? = null
    internal var pbLoading: ProgressBar? = null
    private var etAddr: EditText? = null
    private var toolTip: ToolTip? = null
    /**
     * Chosen destination in the geocoder response shape. It is null until the search screen, the
     * widget path or a geocode callback fills it, and both request buttons refuse to continue
     * while it is null.
     */
    private var addrGlobal: AddrMainHereResponseModel? = null
    internal var presenter: ServicePresenter? = null
    private var tvWait: TextView? = null
    private var toolTipRelativeLayout: ToolTipRelativeLayout? = null
    /**
     * Polls the followed trip once per second after successFollow schedules it; failFollow and
     * onDestroy cancel it.
     */
    val followTimer = Timer()
    /**
     * Trip stored by successFollow when its status is nonzero; the follow panel's click handler
     * serializes it into FollowFragment.
     */
    private var servicio: CurrentServiceModelResponse? = null
    internal var interfazDrawer: ILockDrawer? = null
    /**
     * Set by askForServiceExpress so that the next changeDirection callback builds an express
     * request instead of only updating the address field; reset to false once that request is
     * sent.
     */
    private var isMyAddress = false
    private var locationEngine: LocationEngine? = null
    /**
     * Handler and runnable for the nearby-car refresh chain started by initTimer.
     */
    internal var handlerTimer: Handler? = null
    private var runnableHandler: Runnable? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On the first creation the presenter field is still null here, so these two flag resets
        // take effect only when the fragment's view is requested again later, for example when
        // returning from the back stack.
        super.onCreateView(inflater, container, savedInstanceState)
        presenter?.setService(false)
        presenter?.setServiceExpress(false)
        // Everything inside this block runs only once per fragment instance; later calls reuse the
        // same view and listeners.
        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_home, container, false)
            Firebase.analytics.logEvent("MapaPrincipal", ParametersBuilder().bundle)
            try {
                presenter = ServicePresenter.getInstance()
                // The location engine is kept only if it is already started; askForServiceExpress
                // later reads its last known location.
                if (presenter?.getLocationEngine()?.isStarted == true) {
                    locationEngine = presenter?.getLocationEngine()
                }
                toolTipRelativeLayout =
                    vista?.findViewById(R.id.activity_main_tooltipRelativeLayout)
                // Seeds the trip requirement with the presenter's base tariff before any
                // destination is chosen.
                presenter?.setRequirement(presenter?.getTarifaBase())

                // Empty address models reset the presenter's source and destination state for a
                // new request.
                presenter?.setAddress(AddrMainHereResponseModel())
                flFollow = vista?.findViewById(R.id.fl_layout_follow)
                // Tapping the follow panel only navigates when successFollow has stored a trip;
                // otherwise the click does nothing.
                flFollow?.setOnClickListener {
                    if (servicio != null) {
                        val fragment = FollowFragment()
                        val bundle = Bundle()
                        bundle.putSerializable(
                            FollowFragment.Serializable,
                            servicio
                        )
                        fragment.arguments = bundle
                        val transaction = activity?.supportFragmentManager?.beginTransaction()
                        transaction?.setCustomAnimations(
                            android.R.animator.fade_in,
                            android.R.animator.fade_out,
                            android.R.animator.fade_in,
                            android.R.animator.fade_out
                        )
                        // Replacing the content and adding it to the back stack lets the back
                        // button return to this map.
                        transaction?.replace(R.id.content_main, fragment, FollowFragment.TAG)
                        transaction?.addToBackStack(FollowFragment.TAG)
                        transaction?.commit()
                    }


                }
                presenter?.setAddressDestination(AddrMainHereResponseModel())
                presenter?.setDestination(false)
                toolbar = vista?.findViewById(R.id.toolbar)

                //Secciones
                ivMapaFollow = vista?.findViewById(R.id.mapfragmentAddFollow)
                llContentSource = vista?.findViewById(R.id.ll_content_source)

                //Carga
                pbLoading = vista?.findViewById(R.id.pb_progress_home)

                // Etiquetas
                etAddr = vista?.findViewById(R.id.et_addr_map_home)
                // The address field and its container both open the search screen; the text is
                // filled from the search callback, not typed in place.
                etAddr?.setOnClickListener { showSearchFragment() }
                etAddr?.setOnEditorActionListener(this)
                llContentSource?.setOnClickListener { showSearchFragment() }

                //Barra
                val appCompatActivity = activity as AppCompatActivity
                // Makes the fragment's toolbar the activity's action bar and shows the menu icon
                // in the home-as-up slot.
                appCompatActivity.setSupportActionBar(toolbar)
                appCompatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                appCompatActivity.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_action_menu)

                //Espera de tiempo
                tvWait = vista?.findViewById(R.id.tv_wait_service)
                // Starts the repeating nearby-car refresh; the first run happens after the
                // configured delay, and the immediate first fetch is the getNearCars call at the
                // end of this setup.
                initTimer()

                // Botones
                btnSolicitar = vista?.findViewById(R.id.btn_solicitar_viaje)
                // Normal request: connectivity is checked first, then a destination must exist in
                // addrGlobal before askForService opens the price screen.
                btnSolicitar?.setOnClickListener {
                    if (GeneralPresenter.getInstance().isConnected) {
                        if (addrGlobal != null) {
                            askForService()
                        } else {
                            Utils.showAlertOnlyOk(
                                activity, R.string.error_general,
                                R.string.text_error_source, R.string.text_accept
                            )
                        }
                    } else {
                        // The offline dialog lists the entries of the error_conexion array:
                        // position 0 opens a web link with ACTION_VIEW, and position 1 retries by
                        // clicking this same button, which runs the connectivity check again.
                        AlertDialog.Builder(appCompatActivity, R.style.Theme_Alert_Default)
                            .setTitle(R.string.error_general)
                            .setItems(
                                R.array.error_conexion
                            ) { _: DialogInterface?, position: Int ->
                                when (position) {
                                    0 -> {
                                        val myIntent = Intent(Intent.ACTION_VIEW)
                                        myIntent.data =
                                            Uri.parse("https://wa.me/5210000000000")
                                        startActivity(myIntent)
                                    }
                                    1 -> {
                                        btnSolicitar?.performClick()
                                    }
                                }
                            }.show()
                    }
                }

                // Solicitar traslado inmediato
                btnSolicitarExpress = vista?.findViewById(R.id.btn_solicitar_viaje_express)
                // Immediate request: same connectivity and destination checks as the normal
                // button, but it asks for a yes/no confirmation before calling
                // askForServiceExpress.
                btnSolicitarExpress?.setOnClickListener {
                    if (GeneralPresenter.getInstance().isConnected) {
                        if (addrGlobal != null) {
                            AlertDialog.Builder(appCompatActivity, R.style.Theme_Alert_Default)
                                .setTitle(R.string.wigo)
                                .setMessage(R.string.ask_service_inmediato)
                                .setPositiveButton(R.string.yes) { dialog: DialogInterface?, which: Int ->
                                    askForServiceExpress()
                                }.setNegativeButton(R.string.no) { dialog: DialogInterface?, which: Int -> }
                                .show()
                        } else {
                            Utils.showAlertOnlyOk(
                                activity, R.string.error_general,
                                R.string.text_error_source, R.string.text_accept
                            )
                        }
                    } else {
                        AlertDialog.Builder(appCompatActivity, R.style.Theme_Alert_Default)
                            .setTitle(R.string.error_general)
                            .setItems(
                                R.array.error_conexion
                            ) { _: DialogInterface?, position: Int ->
                                when (position) {
                                    0 -> {
                                        val myIntent = Intent(Intent.ACTION_VIEW)
                                        myIntent.data =
                                            Uri.parse("https://wa.me/5210000000000")
                                        startActivity(myIntent)
                                    }
                                    1 -> {
                                        btnSolicitarExpress?.performClick()
                                    }
                                }
                            }.show()
                    }
                }

                //InteraccionConMapa
                ivGoToLocation = vista?.findViewById(R.id.iv_goto_location)
                ivClearAddress = vista?.findViewById(R.id.iv_clean_location)
                // Clearing only resets the visible text; addrGlobal and the presenter's
                // destination are left as they were.
                ivClearAddress?.setOnClickListener { etAddr?.setText(R.string.text_empty) }
                ivGoToLocation?.setOnClickListener {
                    // Passing null to goToLocation asks the activity to recentre the map without a
                    // specific target.
                    presenter?.getActivity()?.goToLocation(null)
                }

                // First nearby-car fetch; later fetches come from the initTimer chain.
                presenter?.getNearCars(presenter?.getActivity(), this)
            } catch (e: Exception) {
                // Any exception during setup skips the remaining wiring, but the inflated view is
                // still returned.
                Log.e("HomeFragment", "Error en onCreateView: ${e.message}")
            }
            // If a trip code is known, its status is requested once; successFollow or failFollow
            // then decides whether to show the panel and start polling.
            if (GeneralPresenter.getInstance().codigoViaje != null) {
                ServicePresenter.getInstance()
                    .getServiceFollow(GeneralPresenter.getInstance().codigoViaje, this)
            }
        }
        // Runs one second after every onCreateView call. When the widget preference is set, the
        // stored widget JSON is read and cleared before it is parsed, so that payload is used only
        // once. It is parsed into an AddrAddModel, which becomes the destination, and the request
        // flow starts as if the button had been pressed.
        Handler().postDelayed({
            if (PreferencesManager.getInstance(activity).widget) {
                Log.d(TAG, "Ciclo para revisar mapa, widget?")
                val addr = PreferencesManager.getInstance(activity).widgetId
                PreferencesManager.getInstance(activity).widgetId = null
                saveNewAddr(Gson().fromJson(addr, AddrAddModel::class.java))
                if (addrGlobal != null) {
                    askForService()
                } else {
                    Utils.showAlertOnlyOk(
                        activity, R.string.error_general,
                        R.string.text_error_source, R.string.text_accept
                    )
                }
            }
        }, 1000)
        return vista
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Validates the logged-in user's phone number each time the view is created, with the
        // hosting MainActivity passed along.
        BussinessPresenter.getInstance().validateUser(
            LoginPresenter.getInstance().user.telefono, activity as MainActivity
        )
    }

    /**
     * Only the first entry of the result is used. A nonzero status shows the follow panel, while a
     * zero status or an empty or null list falls through to failFollow.
     */
    override fun successFollow(servicio: List<CurrentServiceModelResponse>) {
        // An answer that lands after the screen is gone has no activity to draw in.
        if (activity == null) return
        if (!servicio.isNullOrEmpty()) {
            val currentServiceModelResponse = servicio[0]
            if (currentServiceModelResponse!!.estatus != 0) {
                this.servicio = currentServiceModelResponse
                flFollow?.visibility = View.VISIBLE
                // Loads a static map image centred on the trip's lat,lng at zoom level 17 into the
                // panel's image view.
                Picasso.with(activity)
                    .load(
                        "https://image.maps.api.here.com/mia/1.6/?app_id=YOUR_HERE_APP_ID&app_code=YOUR_HERE_APP_CODE&c="
                                + currentServiceModelResponse.lat + "," + currentServiceModelResponse.lng + "&z=17"
                    ).into(ivMapaFollow)
                // The tooltip is built only the first time an active trip is seen.
                val firstSeen = toolTip == null
                if (toolTip == null) {
                    toolTip = ToolTip()
                        .withText("Seguir viaje")
                        .withColor(Color.WHITE)
                        .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                        .withTextColor(Color.BLACK)
                        .withShadow()
                }
                // Schedules a poll that starts immediately and repeats every 1000 ms on the
                // Timer's own thread. Each run requests the trip status again, and the result
                // comes back through successFollow or failFollow.
                if (firstSeen) followTimer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        if (GeneralPresenter.getInstance().codigoViaje != null)
                            ServicePresenter.getInstance().getServiceFollow(
                                GeneralPresenter.getInstance().codigoViaje,
                                this@HomeFragment
                            )
                    }
                }, 0, 1000)
            } else {
                failFollow()
            }
        } else {
            failFollow()
        }
    }

    /**
     * Hides the follow panel, drops the Timer's cancelled tasks from its queue, and then stops the
     * Timer.
     */
    override fun failFollow() {
        flFollow?.visibility = View.GONE
        followTimer.purge()
        followTimer.cancel()
    }

    /**
     * Stores the destination and street-display flags in the presenter, then opens PriceFragment,
     * which reads them from the presenter.
     */
    private fun askForService() {
        presenter?.setChangeShowStreet(true)
        presenter?.setShowStreet(true)
        presenter?.setLatLngDestination(presenter?.getLatLngDestination())
        presenter?.setAddressDestination(addrGlobal)
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            android.R.animator.fade_in,
            android.R.animator.fade_out,
            android.R.animator.fade_in,
            android.R.animator.fade_out
        )
        // If a PriceFragment is already present, no second one is added and the prepared
        // transaction is never committed.
        val existing = activity?.supportFragmentManager?.findFragmentByTag(PriceFragment.TAG)
        if (existing == null) {
            val fragment = PriceFragment()
            // The pickup point is the current position when known; otherwise a fixed coordinate
            // pair is used.
            if (presenter?.getLatLng() != null) {
                presenter?.setLatLngSelected(presenter?.getLatLng())
            } else {
                // Default location used when the current position is unknown
                presenter?.setLatLngSelected(GeoCoordinatehere(21.126783037072975, -101.68542386480019))
            }
            transaction?.replace(R.id.content_main, fragment, PriceFragment.TAG)
            transaction?.addToBackStack(PriceFragment.TAG)
            transaction?.commit()
        }
    }

    /**
     * Starts an immediate request by reverse-geocoding the device's last known location; the rest
     * of the flow continues in changeDirection once the geocode returns.
     */
    private fun askForServiceExpress() {
        // The engine may have been started after this screen was built. Without a fix there is no
        // pickup point, so the request gets the missing-source alert.
        if (locationEngine == null) locationEngine = presenter?.getLocationEngine()
        if (locationEngine?.lastKnownLocation == null) {
            Utils.showAlertOnlyOk(
                activity, R.string.error_general,
                R.string.text_error_source, R.string.text_accept
            )
            return
        }
        presenter?.setServiceExpress(false)
        presenter?.setChangeShowStreet(true)
        presenter?.setShowStreet(true)
        presenter?.setLatLngDestination(presenter?.getLatLngDestination())
        presenter?.setAddressDestination(addrGlobal)
        // The flag routes the coming geocode callback into the express branch of changeDirection.
        isMyAddress = true
        // A null fechaPre makes goToWaitFragment take the immediate path to WaitFragment instead
        // of the scheduled-trip path.
        presenter?.setFechaPre(null)
        // The last known location was checked at the start of this method.
        presenter?.getAddrByCoordinatesByHere(
            locationEngine?.lastKnownLocation?.coordinates?.latitude!!,
            locationEngine?.lastKnownLocation?.coordinates?.longitude!!,
            this
        )
    }

    /**
     * Hides the progress bar and shows the no-destination alert; any exception is only logged.
     */
    fun failService() {
        try {
            pbLoading?.visibility = View.GONE
            Utils.showAlertOnlyOk(
                activity, R.string.error_general,
                R.string.text_error_no_destination, R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e("ServiceConfirmateFragme", "Error en failService: ${e.message}")
        }
    }

    /**
     * Handles a created service by moving to the waiting screen; exceptions are logged, not
     * rethrown.
     */
    fun successService() {
        try {
            goToWaitFragment()
        } catch (e: Exception) {
            Log.e("ServiceConfirmateFragme", "Error en successService: ${e.message}")
        }
    }

    /**
     * Chooses between the two endings of a request. With no fechaPre the request is immediate:
     * this fragment is removed, the reservation ids are saved through the presenter when a current
     * service exists, and WaitFragment takes the content area. With a fechaPre set, the date is
     * cleared, a success toast is shown and the activity pops its whole stack.
     */
    private fun goToWaitFragment() {
        try {
            if (presenter?.getFechaPre() == null) {
                activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
                if (presenter?.getCurrentService() != null)
                    // Both ids go through !!, so a current service must carry idReserva and idd
                    // for this step to succeed.
                    presenter?.setServicePreferences(presenter?.getCurrentService()?.idReserva?.toString()!!, presenter?.getCurrentService()?.idd?.toString()!!, activity)
                val transaction = activity?.supportFragmentManager?.beginTransaction()
                transaction?.setCustomAnimations(
                    android.R.animator.fade_in,
                    android.R.animator.fade_out,
                    android.R.animator.fade_in,
                    android.R.animator.fade_out
                )
                val fragment = WaitFragment()
                transaction?.addToBackStack(WaitFragment.TAG)
                transaction?.replace(R.id.content_main, fragment, WaitFragment.TAG)
                transaction?.commit()
            } else {
                presenter?.setFechaPre(null)
                Toast.makeText(activity!!, R.string.future_success, Toast.LENGTH_LONG).show()
                presenter?.getActivity()?.popAll()
            }
        } catch (e: Exception) {
            Log.e("ServiceconfirmateFragme", "Error en goToWaitFragment: ${e.message}")
        }
    }

    /**
     * Turns a saved or searched address into a single-entry AddrMainHereResponseModel, the same
     * shape the geocoder returns, so the rest of the code treats both sources alike. The
     * presenter's destination coordinates and house number are set, and the map camera moves to
     * the point. addr must not be null, because the first !! throws otherwise.
     */
    private fun saveNewAddr(addr: AddrAddModel?) {
        presenter?.setLatLngDestination(GeoCoordinatehere(addr?.latitud!!, addr.longitud))
        presenter?.getGoogleMap()?.camera?.lookAt(
            GeoCoordinates(
                addr!!.latitud,
                addr.longitud
            )
        )
        val model = AddrMainHereResponseModel()
        // Exactly one LocationHereResponseModel is created; the code elsewhere always reads
        // Respuesta[0].
        model.Respuesta = arrayOf(LocationHereResponseModel())
        model.Respuesta[0].Address = AddressHereResponseModel()
        model.Respuesta[0].Address.Street = addr!!.calle
        val coor = CoordinatesPositionModelResponse()
        coor.Latitude = addr.latitud
        coor.Longitude = addr.longitud
        model.Respuesta[0].NavigationPosition = coor
        presenter?.setNumberDestination(addr.no_ext)
        model.Respuesta[0].Address.HouseNumber = addr.no_ext
        addrGlobal = model
    }

    /**
     * Adds the search screen on top of this one instead of replacing it, so this fragment's view
     * and state stay in place underneath. The callback writes the chosen address into the field
     * and then into addrGlobal through saveNewAddr.
     */
    private fun showSearchFragment() {
        val searchFragment = FragmentSearch()
        searchFragment.searchService { addr: AddrAddModel? ->
            if (addr?.tipo == "Recurrentes") {
                etAddr?.setText(
                    getString(
                        R.string.direccion,
                        addr.calle?.trim(), addr.colonia?.trim()
                    )
                )
            } else {
                etAddr?.setText(addr?.nombre.toString())
            }
            saveNewAddr(addr)
        }
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.content_main, searchFragment, FragmentSearch.TAG)
        transaction?.addToBackStack(FragmentSearch.TAG)
        transaction?.commit()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Stops the follow poll and the nearby-car chain, which would otherwise outlive the screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        followTimer.cancel()
        runnableHandler?.let { handlerTimer?.removeCallbacks(it) }
    }

    /**
     * Passes the street list to StreetDialogFragment through a serialized bundle. When the
     * serialized size reaches 500000 bytes, only the first half is sent; for example, 1000 streets
     * become subList(0, 500), and 7 become subList(0, 3). The sublist is copied into an ArrayList
     * because the view returned by subList is not itself Serializable.
     */
    override fun showStreetsDialog(streets: List<StreetModelResponse>) {
        try {
            pbLoading?.visibility = View.GONE
            val fragmentStreets = StreetDialogFragment()
            val bundle = Bundle()
            val bytes = Utils.getBytes(streets)
            // Large lists are halved to keep the bundle small
            if (bytes!!.size >= 500000) {
                bundle.putSerializable(StreetDialogFragment.STREETS, ArrayList(streets.subList(0, streets.size / 2)))
            } else {
                bundle.putSerializable(StreetDialogFragment.STREETS, streets as Serializable)
            }
            fragmentStreets.arguments = bundle
            fragmentStreets.show(activity?.supportFragmentManager!!, StreetDialogFragment.TAG)
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en noStreetsAlert: ${e.message}")
        }
    }

    /**
     * Hides the progress bar and shows the no-streets alert.
     */
    override fun noStreetsAlert() {
        try {
            pbLoading?.visibility = View.GONE
            Utils.showAlertOnlyOk(
                activity, R.string.error_general, R.string.text_no_streets,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en noStreetsAlert: ${e.message}")
        }
    }

    /**
     * Builds a self-rescheduling chain. Each run fetches nearby cars only while the fragment is
     * visible, then calls initTimer again, which creates a new Handler and runnable and posts
     * them. The Handler is bound to the calling thread's looper, which is the main thread when
     * called from onCreateView.
     */
    fun initTimer() {
        try {
            handlerTimer = Handler()
            runnableHandler = object : Runnable {
                override fun run() {
                    try {
                        if (isVisible)
                            getNearCars()
                        initTimer()
                        handlerTimer?.removeCallbacks(this)
                    } catch (th: Throwable) {
                        Log.e("HomeFragment", "Error en HomeFragment: ${th.message}")
                    }
                }
            }
            if (handlerTimer != null) {
                // The delay is timeReload.reload seconds converted to milliseconds, or 20000 ms
                // when reload is 0; for example, reload 15 gives 15000 ms.
                handlerTimer!!.postDelayed(
                    runnableHandler!!,
                    (if (GeneralPresenter.getInstance().timeReload.reload != 0)
                        GeneralPresenter.getInstance().timeReload.reload * 1000
                    else
                        20000).toLong()
                )
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en HomeFragment: ${e.message}")
        }
    }

    fun getNearCars() {
        try {
            if (presenter != null) {
                // This fragment is passed as the callback for the nearby-car result; a null
                // presenter skips the fetch.
                presenter!!.getNearCars(presenter!!.getActivity(), this)
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en getNearCars: ${e.message}")
        }
    }

    /**
     * time goes to setText(Int), so it is treated as a string resource id and not as a number to
     * display; the update is posted to the UI thread.
     */
    fun chargeWait(time: Int) {
        try {
            activity?.runOnUiThread {
                tvWait?.setText(time)
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en chargeWait: ${e.message}")
        }
    }

    /**
     * Updates addrGlobal only when a model is given, so a null model keeps the previous
     * destination. The field text changes only while the presenter's showStreet flag is true. The
     * wait-time request is sent on the calling thread, with its result arriving in changeTimeWait
     * or timeErrorWait.
     */
    fun changeDirection(addr: String?, mainAddrModelHereResponse: AddrMainHereResponseModel?) {
        try {
            if (mainAddrModelHereResponse != null) {
                addrGlobal = mainAddrModelHereResponse
            }
            activity?.runOnUiThread {
                if (presenter != null && presenter?.isShowStreet()!!) {
                    if (etAddr != null && addr != null)
                        etAddr?.setText(addr)
                }
            }

            presenter?.getTimeWait(
                this,
                LoginPresenter.getInstance().getUser(activity).telefono
            )
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en changeDirection: ${e.message}")
        }
    }

    /**
     * Replaces the wait label with the error text when the wait time could not be obtained.
     */
    override fun timeErrorWait() {
        tvWait?.setText(R.string.text_wait_service_error)
    }

    /**
     * Interprets time as an integer. Values from 0 to 30 inclusive allow a request and show the
     * formatted wait ("12" shows the text and sets canService true), while values above 30 or
     * below 0 disallow it and show the no-nearby text ("45" or "-1"). A value that is not numeric
     * throws inside the try, leaving both the label and canService unchanged.
     */
    override fun changeTimeWait(time: String) {
        try {
            val txtWait = String.format(activity?.resources?.getString(R.string.text_wait_service)!!, time)
            if (tvWait != null) {
                if (time.toInt() >= 0) {
                    if (time.toInt() <= 30) {
                        presenter?.setCanService(true)
                        tvWait?.text = txtWait
                    } else {
                        presenter?.setCanService(false)
                        tvWait?.setText(R.string.text_wait_service_no_near)
                    }
                } else {
                    presenter?.setCanService(false)
                    tvWait?.setText(R.string.text_wait_service_no_near)
                }
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en changeTimeWait: ${e.message}")
        }
    }

    /**
     * Geocode callback. addrGlobal is always replaced by the result, and the UI work runs only
     * while showStreet is true and the result has a first entry with an Address.
     */
    override fun changeDirection(mainAddrModelHere: AddrMainHereResponseModel) {
        try {
            addrGlobal = mainAddrModelHere
            activity?.runOnUiThread {
                if (presenter != null) {
                    Log.i(
                        TAG, "ISSHOWSTREET: " + presenter?.isShowStreet()
                                + ", RESPUESTA.SIZE: " + mainAddrModelHere.Respuesta.size
                    )
                    if (presenter?.isShowStreet()!!) {
                        if (mainAddrModelHere.Respuesta != null && mainAddrModelHere.Respuesta.size > 0) {
                            if (mainAddrModelHere.Respuesta[0].Address != null) {
                                // Express branch, entered after askForServiceExpress. The geocoded
                                // current location becomes the source, and the destination comes
                                // from the presenter's address destination stored earlier, because
                                // addrGlobal has just been overwritten with the current location.
                                if (isMyAddress) {
                                    val respuesta = mainAddrModelHere.Respuesta[0]
                                    val address = AddrModel()
                                    // A missing house number defaults to "101", and a missing
                                    // street falls back to the district name; the destination
                                    // below follows the same rules.
                                    address.setExt(
                                        if (respuesta.Address?.HouseNumber == null) {
                                            "101"
                                        } else {
                                            respuesta.Address?.HouseNumber
                                        }
                                    )
                                    address.setInterior("")
                                    address.setReferences(getString(R.string.text_express_service_reference))
                                    address.setStreet(
                                        if (respuesta.Address?.Street == null) {
                                            respuesta.Address?.District
                                        } else {
                                            respuesta.Address?.Street
                                        }
                                    )
                                    presenter?.setSource(address)
                                    // The destination must already hold a Respuesta array, or the
                                    // !! throws and the outer catch logs it.
                                    val respuestaDest =
                                        presenter?.getAddressDestination()?.Respuesta!![0]
                                    val addressDest = AddrModel()
                                    addressDest.setExt(
                                        if (respuestaDest.Address?.HouseNumber == null) {
                                            "101"
                                        } else {
                                            respuestaDest.Address?.HouseNumber
                                        }
                                    )
                                    addressDest.setInterior("")
                                    addressDest.setReferences(getString(R.string.text_express_service_reference))
                                    addressDest.setStreet(
                                        if (respuestaDest.Address?.Street == null) {
                                            respuestaDest.Address?.District
                                        } else {
                                            respuestaDest.Address?.Street
                                        }
                                    )
                                    presenter?.setDestination(addressDest)
                                    try {
                                        // serviceExpress is set before createServiceExpress so
                                        // that later steps can tell this request apart from a
                                        // regular one.
                                        presenter?.setServiceExpress(true)
                                        presenter?.createServiceExpress(
                                            LoginPresenter.getInstance().getUser(activity).telefono,
                                            this@HomeFragment
                                        )
                                    } catch (ex: Exception) {
                                        Log.e(
                                            "ServiceConfirmateFragme",
                                            "Error en sendService: ${ex.message}"
                                        )
                                    }
                                    // Cleared so that later geocode callbacks only update the
                                    // address field.
                                    isMyAddress = false

                                } else {
                                    // Regular branch: the first result becomes the destination
                                    // without defaults, and the field shows its full Label, which
                                    // must not be null.
                                    if (etAddr != null) {
                                        val respuesta = mainAddrModelHere.Respuesta!![0]
                                        val address = AddrModel()
                                        address.setExt(respuesta.Address?.HouseNumber)
                                        address.setInterior("")
                                        address.setReferences("")
                                        address.setStreet(respuesta.Address?.Street)
                                        presenter?.setDestination(address)
                                        etAddr?.setText(respuesta.Address?.Label!!)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Requested right after posting the UI block, so the wait-time request can start
            // before that block has run.
            presenter?.getTimeWait(
                this,
                LoginPresenter.getInstance().getUser(activity).telefono
            )
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en changeDirection: ${e.message}")
        }
    }

    /**
     * Shows the address-error text in the field when the street lookup fails.
     */
    override fun errorStreet() {
        try {
            etAddr?.setText(R.string.text_addr_error)
        } catch (e: Exception) {
            Log.e("Homefragment", "Error en errorStreet: ${e.message}")
        }
    }

    //Teclado
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Handles only the keyboard's search action. The typed text is split by the presenter into
        // a house number, which is stored as the destination number, and a street part. The street
        // part has its accents stripped and is trimmed before being sent to getStreets, whose
        // results return through showStreetsDialog, noStreetsAlert or errorStreet. Returning true
        // consumes the action, and other actions return false so default handling continues.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (pbLoading != null) {
                pbLoading?.visibility = View.VISIBLE
            }
            if (etAddr != null) {
                if (presenter != null) {
                    presenter!!.setNumberDestination(presenter!!.getNumberByAddr(etAddr?.text.toString()))
                }
                if (presenter != null) {

                    val words = Utils.stripAccents(presenter
                        ?.getStreetByAddr(etAddr?.text.toString())).trim()

                    presenter!!.getStreets(words, this)
                }
            }
            return true
        }
        return false
    }

    /**
     * TAG names this fragment in logs and is the key other code can use to find it.
     */
    companion object {
        var TAG = "HomeFragment"
    }
}
