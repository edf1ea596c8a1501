/*
 * Runs the app's main screen: a HERE MapView under a fragment container (content_main), a
 * navigation drawer, and a ServiceCheckEstatus service whose Messenger replies decide which ride
 * fragment is shown. onCreate sets up the SDK, starts the service, shows the first fragment and,
 * once permissions are granted, starts the LocationEngine and loads the map scene. When the scene
 * has loaded, tap and pan gestures are wired and the fragment for the presenter's current status
 * is restored. Gestures write the camera target into the ServicePresenter singleton as origin or
 * destination, and getAddressByCordinates turns that point into a street for HomeFragment or
 * PriceFragment on a timer thread.
 */
package com.mimevio.wigo.Vista.Activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.location.Geocoder
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.here.sdk.consent.Consent
import com.here.sdk.consent.ConsentEngine
import com.here.sdk.core.GeoCoordinates
import com.here.sdk.core.GeoOrientationUpdate
import com.here.sdk.core.Location
import com.here.sdk.core.LocationListener
import com.here.sdk.core.Point2D
import com.here.sdk.core.engine.SDKNativeEngine
import com.here.sdk.core.engine.SDKOptions
import com.here.sdk.core.errors.InstantiationErrorException
import com.here.sdk.gestures.GestureState
import com.here.sdk.gestures.GestureType
import com.here.sdk.gestures.PanListener
import com.here.sdk.gestures.TapListener
import com.here.sdk.location.LocationAccuracy
import com.here.sdk.location.LocationEngine
import com.here.sdk.location.LocationEngineStatus
import com.here.sdk.location.LocationFeature
import com.here.sdk.location.LocationStatusListener
import com.here.sdk.mapview.MapCamera
import com.here.sdk.mapview.MapError
import com.here.sdk.mapview.MapImageFactory
import com.here.sdk.mapview.MapMarker
import com.here.sdk.mapview.MapScheme
import com.here.sdk.mapview.MapView
import com.mimevio.wigo.BroadcastAndServices.LocationChangedStateBroadcast
import com.mimevio.wigo.BroadcastAndServices.ServiceCheckEstatus
import com.mimevio.wigo.BroadcastAndServices.ValidateInternetBroadcast
import com.mimevio.wigo.Negocio.Enumerados.EnumServiceComunication
import com.mimevio.wigo.Negocio.Modelos.AddrAddModel
import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere
import com.mimevio.wigo.Negocio.Modelos.VerifyModel
import com.mimevio.wigo.Negocio.Presentadores.AddrPresenter
import com.mimevio.wigo.Negocio.Presentadores.BussinessPresenter
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.AddrMainHereResponseModel
import com.mimevio.wigo.Servicios.Modelos.AddressHereResponseModel
import com.mimevio.wigo.Servicios.Modelos.CoordinatesPositionModelResponse
import com.mimevio.wigo.Servicios.Modelos.LocationHereResponseModel
import com.mimevio.wigo.Servicios.Modelos.NearCarsModelResponse
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Fragments.AboutFragment
import com.mimevio.wigo.Vista.Fragments.AddFavsFragment
import com.mimevio.wigo.Vista.Fragments.BussinesAdmonFragment
import com.mimevio.wigo.Vista.Fragments.BussinessAddFragment
import com.mimevio.wigo.Vista.Fragments.CaminoFragment
import com.mimevio.wigo.Vista.Fragments.ChatFragment
import com.mimevio.wigo.Vista.Fragments.CodesOffFragment
import com.mimevio.wigo.Vista.Fragments.CouponsFragment
import com.mimevio.wigo.Vista.Fragments.FavsFragment
import com.mimevio.wigo.Vista.Fragments.FollowFragment
import com.mimevio.wigo.Vista.Fragments.FragmentSearch
import com.mimevio.wigo.Vista.Fragments.HistoryDetailFragment
import com.mimevio.wigo.Vista.Fragments.HistoryFragment
import com.mimevio.wigo.Vista.Fragments.HomeFragment
import com.mimevio.wigo.Vista.Fragments.NotificationsFragment
import com.mimevio.wigo.Vista.Fragments.PriceFragment
import com.mimevio.wigo.Vista.Fragments.ProfileFragment
import com.mimevio.wigo.Vista.Fragments.ProgrammingFragment
import com.mimevio.wigo.Vista.Fragments.PromosFragment
import com.mimevio.wigo.Vista.Fragments.RateFragment
import com.mimevio.wigo.Vista.Fragments.SupportFragment
import com.mimevio.wigo.Vista.Fragments.TutorialFragment
import com.mimevio.wigo.Vista.Fragments.WaitFragment
import com.mimevio.wigo.Vista.Interfaces.IDatasAddr
import com.mimevio.wigo.Vista.Interfaces.IDatasConevio
import com.mimevio.wigo.Vista.Interfaces.IDatasGetAddrByCoor
import com.mimevio.wigo.Vista.Interfaces.IDatasWait
import com.mimevio.wigo.Vista.Interfaces.IGetNearCars
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Handles drawer menu picks, near-car marker updates (IGetNearCars), drawer locking (ILockDrawer),
 * recent and favourite address replies (IDatasAddr) and successConvenio/failConvenio replies
 * (IDatasConevio). Most state it reads or writes lives in presenter singletons that outlive this
 * activity, so flags there are reset in onCreate rather than trusted.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    IGetNearCars, ILockDrawer, IDatasAddr,IDatasConevio {



    //region <Vistas>
    var taploc = false
    /**
     * Null until onCreate finds R.id.mapPrincipal. Code that can run before or after that point
     * checks it for null, because the scene loads asynchronously and gestures exist only after a
     * successful load.
     */
    private var map: MapView? = null
    private var drawerlayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null
    private var imageProfile: CircleImageView? = null
    private var fabNotifications: FloatingActionButton? = null
    /**
     * Built together with locationEngine in startLocation. When the user has not yet answered,
     * startLocation asks for the user's consent before location updates start.
     */
    private var consentEngine: ConsentEngine? = null
    /**
     * A null value means location has not been started. onCreate and onRequestPermissionsResult
     * both test it before calling startLocation, so the engine is not built twice.
     */
    private var locationEngine: LocationEngine? = null
    /**
     * Loading indicator from the layout. It is hidden after the map scene loads, or after the
     * first location fix is handled, whichever happens first.
     */
    internal var pbLoading: ProgressBar? = null
    var location: GeoCoordinates? = null
    /**
     * Shared ServicePresenter singleton. Its isDestination, isChangeSource, isService and
     * isChangeAddr flags decide what every gesture and location callback does.
     */
    internal var presenter: ServicePresenter? = null
    /**
     * Stays true until the first pan gesture or the first processed location fix. While it is true
     * and no service is active, each location update recenters the map and resets the selected
     * point.
     */
    internal var isFirstTime = true
    /**
     * Set by successConvenio and cleared by failConvenio. navigateMenu uses it with typeConevio to
     * decide which fragment the menu_abonados entry opens.
     */
    private var isConvenio = false
    /**
     * Type code received in successConvenio. In navigateMenu, 1 opens BussinesAdmonFragment and 2
     * opens BussinessAddFragment(true). Any other value, while isConvenio is true, opens nothing.
     */
    private var typeConevio = 0
    /**
     * Tells successAddrs which list a reply holds. The first non-empty reply is stored as the
     * recent list and starts the favourites request; every later reply is stored as the saved
     * list.
     */
    private var isSaveAddr = false
    //endregion

    //region <Variables>
    internal var executeTask = true
    /**
     * Cleared whenever the origin is moved by a tap or a pan while in destination mode. Nothing in
     * this class sets it back to true.
     */
    private var drawLine = true
    /**
     * Starts true. The first tap handled under isChangeAddr clears it and replays the tap once, so
     * the replay reaches the timer branch. A pan that finds it true clears it and skips
     * scheduling.
     */
    internal var update = true
    /**
     * Guards getAddressByCordinates so that only one lookup is pending at a time. It is false from
     * scheduling until the TimerTask finishes, and calls made during that window are dropped.
     */
    internal var executeTaskLoc = true
    /**
     * Markers currently drawn for nearby cars. setNearCars removes all of them from the scene
     * before drawing a new set, so old positions do not pile up.
     */
    private var mapsMarker = ArrayList<MapMarker>()
    /**
     * Checked as a group with Utils.hasPermissions and requested together under
     * REQUEST_PERMISSIONS. The map and location engine are started only after this check passes or
     * after the permission result arrives.
     */
    internal var permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.CHANGE_NETWORK_STATE,
        Manifest.permission.CHANGE_WIFI_STATE

    )
    /**
     * False between onResume and onPause. The location listener skips all presenter and camera
     * updates while it is true, except the single goToLocation(null) on the very first fix.
     */
    var paused = true
    /**
     * Connectivity receiver. It is created and registered in every onStart and unregistered in
     * onStop, so each start/stop pair uses a fresh instance.
     */
    private var broadCastInternet: ValidateInternetBroadcast? = null
    /**
     * Receiver for location providers turning on or off. It follows the same onStart/onStop
     * register and unregister pairing as broadCastInternet.
     */
    private var broadcastLocation: LocationChangedStateBroadcast? = null
    /**
     * Intent for ServiceCheckEstatus carrying a Messenger to messageHandler and the user's phone.
     * The service is started in onResume and stopped in both onPause and onDestroy.
     */
    private var intentService: Intent? = null
    /**
     * Lets getAddressByCordinates look up the origin once even when isChangeSource is false. It is
     * cleared after that lookup and re-armed through changeSourceFirst.
     */
    private var isChangeFirst = true
    /**
     * One-shot flag for the first location fix. That fix asks HomeFragment's address lookup for
     * the user's position, and later fixes do not repeat it.
     */
    private var firstAddress = true
    //endregion

    //region <Overrides>
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Registered on LocalBroadcastManager for the "MyData" action in onStart. It shows the
        // "p1" extra as an alert, then asks the presenter to refresh the user's current services
        // with CaminoFragment as the listener.
        override fun onReceive(context: Context, intent: Intent) {
            Utils.showAlertPushNotification(
                this@MainActivity,
                R.string.app_name,
                intent.extras!!.getString("p1"),
                R.string.text_accept
            )
            // If no CaminoFragment is attached, findFragmentByTag returns null and the cast to the
            // non-null CaminoFragment type throws. That exception is only logged, so the refresh
            // is skipped while the alert is still shown.
            try {
                val requestFragment = supportFragmentManager.findFragmentByTag(CaminoFragment.TAG) as CaminoFragment

                presenter?.getCurrentServices(
                    LoginPresenter.getInstance().getUser(this@MainActivity).telefono,
                    requestFragment,
                    false
                )
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Error en BroadcastReceiver: ${e.message}")
            }

        }
    }
    /**
     * Handler built on the thread that constructs the activity, which is the main thread. It is
     * wrapped in a Messenger so ServiceCheckEstatus can post status codes in message.arg1.
     */
    private val messageHandler: Handler = MessageHandler()

    /**
     * The order of steps matters. The shared SDK engine must exist before the layout inflates the
     * MapView and before startLocation builds the Consent and Location engines. The presenter
     * needs its activity and reset flags before the map callbacks start reading them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // IMPORTANTE: Inicializar HERE SDK primero, antes de cualquier otra cosa
        initializeHERESDK()
        
        // Configurar el layout
        setContentView(R.layout.activity_main)

        // Iniciar servicios en background (después de inicializar HERE SDK)
        intentService = Intent(this, ServiceCheckEstatus::class.java).also { intent ->
            intent.putExtra(ServiceCheckEstatus.TAG, Messenger(messageHandler))
        }
        // The phone number tells ServiceCheckEstatus which user's service status to check. The
        // same extra is rebuilt in onStart whenever the Intent is recreated.
        intentService?.putExtra(
            ServiceCheckEstatus.TELEFONO,
            LoginPresenter.getInstance().getUser(this).telefono
        )
        // onResume starts the service with the Intent that onStart rebuilds, and onPause and
        // onDestroy stop it.

        // Configurar progress bar
        pbLoading = findViewById(R.id.pb_progress_home)

        // Inicializar presenters (DESPUÉS de inicializar HERE SDK)
        presenter = ServicePresenter.getInstance()
        // The ServicePresenter singleton can keep flags from an earlier activity. These four calls
        // put it back to origin-less home mode with street changes off until the map scene or the
        // first fix turns them on.
        presenter?.setChangeShowStreet(false)
        presenter?.setActivity(this)
        presenter?.setDestination(false)
        presenter?.setService(false)
        // Requests the user's recent addresses. The reply comes back through successAddrs, which
        // then chains the favourites request.
        getLastAddr()

        // Inicializar MapView
        map = findViewById<MapView>(R.id.mapPrincipal)
        // Passes the lifecycle to the MapView. Later onResume and onDestroy calls keep it in step
        // with the activity.
        map?.onCreate(savedInstanceState)

        // Configurar el fragmento principal
        setFragmentMain()

        // Verificar permisos
        if (Utils.hasPermissions(this, *permissions)) {
            // Inicializar LocationEngine después del MapView
            if (locationEngine == null) {
                // Runs before initMap, so the camera moves here apply to a map whose scene is not
                // loaded yet. initialize later recenters using the engine's last known location.
                startLocation(LocationAccuracy.BEST_AVAILABLE)
            }

            // Inicializar el mapa
            initMap()
        } else {
            // The answer arrives in onRequestPermissionsResult. That method calls initMap or shows
            // VerificaLocalizacion, and it starts location in both cases.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)
        }

        // MessageHandler acts on service messages only while this flag is true. onPause and
        // onDestroy clear it, and onStart sets it again.
        GeneralPresenter.getInstance().setForeground(true)
        // Checks whether the user has a convenio. The answer arrives in successConvenio or
        // failConvenio, which set isConvenio and typeConevio for the menu.
        BussinessPresenter.getInstance()
            .validateUser(LoginPresenter.getInstance().user.telefono, this@MainActivity)
    }

    /**
     * Re-arms the one-time origin lookup in getAddressByCordinates, so the next call looks up the
     * origin even when isChangeSource is false.
     */
    fun changeSourceFirst(){
        isChangeFirst =true
    }
    /**
     * Repeats the convenio check done in onCreate. Its callbacks overwrite isConvenio, typeConevio
     * and the presenter's convenio fields.
     */
    fun reloadConvenio(){
        BussinessPresenter.getInstance()
            .validateUser(LoginPresenter.getInstance().user.telefono, this@MainActivity)
    }
    /**
     * Can run several times: from onCreate, from the permission result and from the
     * VerificaLocalizacion dialog. Each call looks up the drawer again and reloads the scene,
     * which registers the gesture listeners again.
     */
    fun initMap(){
        try {
            // La HERE SDK ya está inicializada en onCreate
            // Inicializar vistas y mapa
            initView()
            initialize()
        } catch(e:Exception){
            android.util.Log.e("MainActivity", "Error en initMap: ${e.message}")
        }
    }

    /**
     * Returns false, so the tapped drawer item is not shown as selected. All navigation work
     * happens in navigateMenu.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        navigateMenu(item)
        return false
    }

    /**
     * Keeps the drawer closed and stops swipes from opening it. Fragments call this through
     * ILockDrawer and undo it with unLockDrawer.
     */
    override fun lockDrawer() {
        drawerlayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    override fun unLockDrawer() {
        drawerlayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * Takes the markers off the scene but keeps mapsMarker unchanged. A later setNearCars removes
     * the same markers again before replacing the list.
     */
    fun removeMarkers() {
        if (map != null) {
            if (mapsMarker.size > 0) {
                map!!.getMapScene().removeMapMarkers(mapsMarker.toList())
            }
        }
    }

    /**
     * When a wait fragment is passed, its wait time is requested first. Markers are redrawn only
     * when no service is active or the presenter is in wait state. Each car gets an icon chosen by
     * getRequirement and rotated by getCurso degrees. For example, requirement 19 with curso 90
     * draws ic_wigo_black turned 90 degrees clockwise at the car's coordinates.
     */
    override fun setNearCars(
        listCars: ArrayList<NearCarsModelResponse>,
        fragment: IDatasWait?
    ) {
        try {
            if (fragment != null) {
                presenter?.getTimeWait(fragment, LoginPresenter.getInstance().getUser(this).telefono)
            }
            // Old markers are removed even when listCars is empty, so an empty reply clears the
            // cars from the map. The old list is kept in that case.
            if (!presenter!!.isService() || presenter!!.isWait()) {
                if (map != null) {
                    map!!.getMapScene().removeMapMarkers(mapsMarker.toList())
                }
                if (listCars.isNotEmpty()) {
                    // A new list replaces the old one, so mapsMarker holds only markers that are
                    // currently on the scene.
                    mapsMarker = ArrayList<MapMarker>()
                    for (car in listCars) {
                        val icon: Int
                        // Requirement 12 selects ic_taxitel, 21 or 19 select ic_wigo_black, and
                        // every other value selects ic_wigo_white.
                        icon = if (car.getRequirement() == 12){
                            R.drawable.ic_taxitel
                        }else{
                            if (car.getRequirement() == 21 || car.getRequirement() == 19) {
                                R.drawable.ic_wigo_black
                            } else {
                                R.drawable.ic_wigo_white
                            }
                        }
                        // The drawable must be a BitmapDrawable. A vector or other drawable type
                        // makes the cast or the !! throw, and the catch below then ends the whole
                        // loop.
                        val drawable = ResourcesCompat.getDrawable(baseContext.resources, icon, null) as BitmapDrawable?
                        val iconBitmap = drawable!!.getBitmap()
                        val matrix = Matrix()
                        // Matrix.postRotate takes degrees clockwise. createBitmap returns a bitmap
                        // big enough to hold the rotated image, so a 100×100 icon at 45 degrees
                        // becomes about 142×142 pixels.
                        matrix.postRotate(car.getCurso().toFloat())
                        val bitmap = Bitmap.createBitmap(iconBitmap, 0, 0, iconBitmap.getWidth(), iconBitmap.getHeight(), matrix, false)
                        val mapIcon = MapImageFactory.fromBitmap(bitmap)
                        // Each marker is added to mapsMarker before it is added to the scene, so
                        // removeMarkers and the next setNearCars can reach it.
                        val mapMarker = MapMarker(GeoCoordinates(car.getLatitude(), car.getLongitude()), mapIcon)
                        mapsMarker.add(mapMarker)
                        map?.getMapScene()?.addMapMarker(mapMarker)
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error en setNearCars1: ${e.message}")
        }
    }

    /**
     * Opens the fragment chosen in the drawer only when GeneralPresenter reports a connection.
     * Each fragment replaces content_main and adds a back-stack entry named by its TAG, so the
     * toolbar home button or back pops it. Without a connection, a dialog offers a retry that
     * calls this method again with the same item.
     */
    private fun navigateMenu(item: MenuItem) {
        try {
            if (GeneralPresenter.getInstance().isConnected()) {
                val transaction = supportFragmentManager.beginTransaction()
                // The four animators set enter, exit, pop-enter and pop-exit, so opening a screen
                // and going back both fade.
                transaction.setCustomAnimations(
                    android.R.animator.fade_in,
                    android.R.animator.fade_out,
                    android.R.animator.fade_in,
                    android.R.animator.fade_out
                )
                when (item.itemId) {
                    R.id.menu_abonados -> {
                        // With a convenio, type 1 opens the admin screen and type 2 opens
                        // BussinessAddFragment(true). Without one, BussinessAddFragment(false) is
                        // opened.
                        if (isConvenio){
                            if (typeConevio == 1){
                                transaction.addToBackStack(BussinesAdmonFragment.TAG)
                                transaction.replace(
                                    R.id.content_main,
                                    BussinesAdmonFragment(),
                                    BussinesAdmonFragment.TAG
                                )
                                transaction.commit()
                            }else{
                                if (typeConevio == 2){
                                    transaction.addToBackStack(BussinessAddFragment.TAG)
                                    transaction.replace(
                                        R.id.content_main,
                                        BussinessAddFragment(true),
                                        BussinessAddFragment.TAG
                                    )
                                    transaction.commit()
                                }
                            }
                        }else{
                            transaction.addToBackStack(BussinessAddFragment.TAG)
                            transaction.replace(
                                R.id.content_main,
                                BussinessAddFragment(false),
                                BussinessAddFragment.TAG
                            )
                            transaction.commit()
                        }
                    }

                    R.id.menu_aboout -> {
                        transaction.addToBackStack(AboutFragment.TAG)
                        transaction.replace(
                            R.id.content_main,
                            AboutFragment(),
                            AboutFragment.TAG
                        )
                        transaction.commit()
                    }
                    R.id.menu_coupons -> {
                        transaction.addToBackStack(CouponsFragment.TAG)
                        transaction.replace(
                            R.id.content_main,
                            CouponsFragment(false,null),
                            CouponsFragment.TAG
                        )
                        transaction.commit()
                    }
                    R.id.menu_favoritos -> {
                        transaction.addToBackStack(FavsFragment.TAG)
                        transaction.replace(
                            R.id.content_main,
                            FavsFragment(),
                            FavsFragment.TAG
                        )
                        transaction.commit()
                    }
                    R.id.menu_history -> {
                        transaction.addToBackStack(HistoryFragment.TAG)
                        transaction.replace(
                            R.id.content_main,
                            HistoryFragment(),
                            HistoryFragment.TAG
                        )
                        transaction.commit()
                    }

                    R.id.menu_later -> {
                        transaction.addToBackStack(ProgrammingFragment.TAG)
                        transaction.replace(
                            R.id.content_main,
                            ProgrammingFragment(),
                            ProgrammingFragment.TAG
                        )
                        transaction.commit()
                    }
                    R.id.menu_off -> {
                        transaction.addToBackStack(CodesOffFragment.TAG)
                        transaction.replace(
                            R.id.content_main,
                            CodesOffFragment(),
                            CodesOffFragment.TAG
                        )
                        transaction.commit()
                    }
                    R.id.menu_promos -> {
                        transaction.addToBackStack(PromosFragment.TAG)
                        transaction.replace(
                            R.id.content_main,
                            PromosFragment(),
                            PromosFragment.TAG
                        )
                        transaction.commit()
                    }
                    R.id.menu_support -> {
                        transaction.addToBackStack(SupportFragment.TAG)
                        transaction.replace(
                            R.id.content_main,
                            SupportFragment(),
                            SupportFragment.TAG
                        )
                        transaction.commit()
                    }
                    R.id.menu_tutorial -> {
                        transaction.addToBackStack(TutorialFragment.TAG)
                        transaction.replace(
                            R.id.content_main,
                            TutorialFragment(),
                            TutorialFragment.TAG
                        )
                        transaction.commit()
                    }
                    else -> {
                    }
                }
                // Runs for every item, including those without a case. In that case the
                // transaction was started but never committed.
                drawerlayout?.closeDrawer(GravityCompat.START)
            } else {
                // Uses the app's alert theme. Retry calls navigateMenu again, which checks the
                // connection again, so the dialog can appear repeatedly.
                AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                    .setTitle(R.string.error_general)
                    .setMessage(R.string.text_error_no_internet)
                    .setPositiveButton(R.string.text_internet_reintent) { dialog: DialogInterface?, which: Int -> navigateMenu(item) }
                    .setNegativeButton(R.string.text_internet_close) { dialog: DialogInterface?, which: Int -> }
                    .show()
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error en navigateMenu: ${e.message}")
        }
    }

    /**
     * A null or empty message falls back to the R.string.text_prueba resource instead of showing
     * an empty toast.
     */
    fun showToast(mensaje: String?) {
        try {
            if (mensaje != null && mensaje != "") {
                Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, R.string.text_prueba, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error en showToast: ${e.message}")
        }
    }

    /**
     * Calls super first, then resumes the MapView and starts the status service, which onPause
     * stops. paused is cleared last, so location updates start changing state only after the
     * map is live.
     */
    override fun onResume() {
        super.onResume()
        if (map != null) {
            map!!.onResume()
        }
        if (intentService != null) {
            startService(intentService)
        }
        paused = false
    }

    /**
     * Clears the foreground flag first, so any service message still queued in MessageHandler is
     * ignored during teardown. Location and the service are stopped before super.
     */
    override fun onDestroy() {
        GeneralPresenter.getInstance().setForeground(false)
        if (map != null) {
            map!!.onDestroy()
        }
        // Returns early when the engine was never created or is already stopped, so it is safe to
        // reach here after a failed start.
        stopLocation(false)
        if (intentService != null) {
            stopService(intentService)
        }
        super.onDestroy()
    }

    /**
     * Stops the status service and clears the foreground flag. While the activity is in the
     * background, no service messages change fragments.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        GeneralPresenter.getInstance().setForeground(false)
        if (intentService != null) {
            stopService(intentService)
        }
    }

    /**
     * The permissions array here is the parameter, which holds only what was requested, not the
     * class field. If any permission was denied, the explanation dialog is shown; otherwise the
     * map is set up. In both cases location is started or restarted afterwards.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSIONS -> {
                if (!Utils.hasPermissions(this, *permissions)) {
                    VerificaLocalizacion()
                } else {
                    initMap()
                }

                // An engine exists only if an earlier startLocation succeeded. If it exists but is
                // stopped, its listeners (which a stop detaches) are attached again and it is
                // started again at the same accuracy without building new engines.
                if (locationEngine == null) {
                    startLocation(LocationAccuracy.BEST_AVAILABLE)
                } else {
                    if (locationEngine!!.isStarted == false) {
                        locationEngine!!.addLocationStatusListener(locationStatusListener)
                        locationEngine!!.addLocationListener(locationListener)
                        locationEngine!!.start(LocationAccuracy.BEST_AVAILABLE)
                    }
                }
            }
        }
    }

    //endregion

    //region <Metodos>
    private fun initView() {
        // Looks up the drawer and navigation views and makes this activity the menu listener. Any
        // exception is logged, so the drawer can stay inactive without crashing the activity.
        try {
            drawerlayout = findViewById(R.id.drawer_layout)
            navigationView = findViewById(R.id.navview)
            navigationView?.setNavigationItemSelectedListener(this)
            initNavView()
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error en iniView: ${e.message}")
        }
    }

    /**
     * Sets up the drawer header (child 0): a notifications button, a profile image that opens
     * ProfileFragment, the user's name, and a remote picture loaded with Picasso when the user has
     * a non-empty FID.
     */
    private fun initNavView() {
        try {
            val header = navigationView!!.getHeaderView(0)
            imageProfile = header.findViewById(R.id.iv_image_profile)
            fabNotifications =
                header.findViewById<View>(R.id.fab_floating_notifications) as FloatingActionButton
            // Opens NotificationsFragment without checking the connection, unlike the profile
            // image and the menu items.
            fabNotifications!!.setOnClickListener { view: View? ->
                drawerlayout?.closeDrawer(GravityCompat.START)
                val transaction = supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    android.R.animator.fade_in,
                    android.R.animator.fade_out,
                    android.R.animator.fade_in,
                    android.R.animator.fade_out
                )
                transaction.addToBackStack(NotificationsFragment.TAG)
                transaction.replace(
                    R.id.content_main,
                    NotificationsFragment(),
                    NotificationsFragment.TAG
                )
                transaction.commit()
            }
            // Needs a connection to open ProfileFragment. The retry button calls performClick on
            // the image, which runs this same check again.
            imageProfile?.setOnClickListener { view: View? ->
                if (GeneralPresenter.getInstance().isConnected()) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(
                        android.R.animator.fade_in,
                        android.R.animator.fade_out,
                        android.R.animator.fade_in,
                        android.R.animator.fade_out
                    )
                    transaction.addToBackStack(ProfileFragment.TAG)
                    transaction.replace(R.id.content_main, ProfileFragment(), ProfileFragment.TAG)
                    transaction.commit()
                } else {
                    AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                        .setTitle(R.string.error_general)
                        .setMessage(R.string.text_error_no_internet)
                        .setPositiveButton(R.string.text_internet_reintent) { dialog: DialogInterface?, which: Int -> imageProfile?.performClick() }
                        .setNegativeButton(R.string.text_internet_close) { dialog: DialogInterface?, which: Int -> }
                        .show()
                }
            }
            val nameProfile = header.findViewById<TextView>(R.id.tv_header_name)
            nameProfile?.text = LoginPresenter.getInstance().getUser(this).getNombre()
            // The picture URL is built only when getFID is neither null nor empty. Otherwise the
            // header keeps whatever image the layout defines.
            if (LoginPresenter.getInstance().getUser(this).getFID() != null) {
                if (LoginPresenter.getInstance().getUser(this).getFID() != "") {
                    val url = String.format(
                        "https://graph.facebook.com/%s/picture?type=large",
                        LoginPresenter.getInstance().getUser(this).getFID()
                    )
                    Picasso.with(this).load(url).into(imageProfile)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error en initNavView: ${e.message}")
        }
    }

    /**
     * Loads the NORMAL_DAY scene asynchronously. On success the callback centers on the last known
     * location (or the fixed default point) at zoom 15, stores that point as the selected origin,
     * hides the loader, enables street changes, wires tap and pan, turns off the default
     * two-finger pan, restores the status fragment and hands the map to the presenter. On failure
     * it only logs.
     */
    private fun initialize() {
        map?.getMapScene()?.loadScene(MapScheme.NORMAL_DAY) { mapError: MapError? ->
            if (mapError == null) {
                var location: Location?
                // Configurar la posición inicial del mapa
                location = if (locationEngine != null) {
                    // When there is no engine, or the engine has no last fix, the same fixed
                    // default coordinates used in startLocation are used.
                    locationEngine?.getLastKnownLocation() ?: Location(GeoCoordinates(21.14747310504187, -101.68514013290407))
                } else {
                    Location(GeoCoordinates(21.14747310504187, -101.68514013290407))
                }
                map?.getCamera()?.lookAt(GeoCoordinates(location.coordinates.latitude, location.coordinates.longitude))

                // Configurar el zoom inicial
                map?.getCamera()?.zoomTo(15.0)

                // Actualizar la posición seleccionada en el presenter
                presenter?.setLatLngSelected(
                    GeoCoordinatehere(
                        location.coordinates.latitude,
                        location.coordinates.longitude
                    )
                )

                // Ocultar la barra de progreso y habilitar el cambio de dirección
                pbLoading?.visibility = View.GONE
                // Street changes are enabled only now. Until this point, gestures and the location
                // listener cannot make the presenter show a street.
                presenter?.setChangeShowStreet(true)

                // Aplicar configuraciones después de que el mapa se haya cargado
                setTapGestureHandler(map!!, map!!.getCamera())
                // The gesture handlers are registered only after a successful load. They use
                // map!!, which is safe here because map was just used to load the scene.
                setPanGestureHandler(map!!, map!!.getCamera())
                // Stops the map's own camera response to two-finger pans. The one-finger pan
                // listener set above still receives its events.
                map?.getGestures()?.disableDefaultAction(GestureType.TWO_FINGER_PAN)
                // Runs after the map is ready, so fragments it opens, such as CaminoFragment, can
                // draw on the map.
                initFragmentCurrent()

                // Configurar el mapa en el presenter
                presenter?.setGoogleMap(map)
            } else {
                android.util.Log.d("MainActivity", "onLoadScene failed: $mapError")
            }
        }
    }

    /**
     * Restores the screen from the presenter's status. LOAD_SERVICE shows WaitFragment. SERVICE
     * saves the reservation ids, copies the service origin and destination, and shows
     * CaminoFragment. RATE_SERVICE shows RateFragment only if stored service preferences are
     * non-empty. Each fragment is added only if its TAG is not already present, and every branch
     * except SERVICE sets changeData to true.
     */
    private fun initFragmentCurrent() {
        try {
            if (presenter?.getCurrentStatus() == EnumServiceComunication.LOAD_SERVICE) {
                if (supportFragmentManager.findFragmentByTag(WaitFragment.TAG) == null) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.content_main, WaitFragment(), WaitFragment.TAG)
                    transaction.addToBackStack(WaitFragment.TAG)
                    transaction.commit()
                }
                presenter?.setChangeData(true)
            } else {
                if (presenter?.getCurrentStatus() == EnumServiceComunication.SERVICE) {
                    if (presenter != null) {
                        // Saves getIdReserva and getIdd as strings through the presenter. If there
                        // is no current service, the !! throws and the catch skips the rest of the
                        // restore.
                        presenter?.setServicePreferences(presenter?.getCurrentService()?.getIdReserva()!!
                            .toString(), presenter?.getCurrentService()?.getIdd()!!.toString(), this@MainActivity)
                    }
                    if (supportFragmentManager.findFragmentByTag(CaminoFragment.TAG) == null) {
                        if (presenter != null) {
                            presenter?.setLatLngSelected(
                                GeoCoordinatehere(
                                    presenter?.getCurrentService()?.getLatOrigen()!!,
                                    presenter?.getCurrentService()?.getLngOrigen()!!
                                )
                            )
                        }
                        if (presenter != null) {
                            presenter?.setLatLngDestination(
                                GeoCoordinatehere(
                                    presenter?.getCurrentService()?.getLatDestino()!!,
                                    presenter?.getCurrentService()?.getLngDestino()!!
                                )
                            )
                        }
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.content_main, CaminoFragment(), CaminoFragment.TAG)
                        transaction.addToBackStack(CaminoFragment.TAG)
                        transaction.commit()
                    }
                } else {
                    if (presenter?.getCurrentStatus() == EnumServiceComunication.RATE_SERVICE) {
                        if (supportFragmentManager.findFragmentByTag(RateFragment.TAG) == null) {
                            if (presenter?.getServicePreferences(this@MainActivity) != null) {
                                if (presenter?.getServicePreferences(this@MainActivity)!!
                                        .isNotEmpty()
                                ) {
                                    val transaction =
                                        supportFragmentManager.beginTransaction()
                                    transaction.replace(
                                        R.id.content_main,
                                        RateFragment(),
                                        RateFragment.TAG
                                    )
                                    transaction.addToBackStack(RateFragment.TAG)
                                    transaction.commit()
                                }
                            }
                        }
                        presenter?.setChangeData(true)
                    } else {
                        presenter?.setChangeData(true)
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error en initFragmentCurrent: $e")
        }
    }

    /**
     * With a point, it centers the camera and starts an address lookup. With null, it uses the
     * engine's last fix: centers at zoom 16, turns on street display, stores the fix as
     * destination in home mode or as origin in destination mode, then starts the lookup. With no
     * last fix, the !! below throws and the whole call ends in the log.
     */
    fun goToLocation(coordinates: GeoCoordinates?) {
        try {
            if (coordinates != null) {
                val latitud = coordinates.latitude
                val longitude = coordinates.longitude

                if (map != null) {
                    map?.getCamera()?.lookAt(GeoCoordinates(latitud, longitude))
                }
                changeDirectionWigo(GeoCoordinatehere(latitud, longitude))
            } else {
                val locationHere = locationEngine?.getLastKnownLocation()
                if (locationHere != null) {
                    if (map != null) {
                        map?.getCamera()?.lookAt(
                            GeoCoordinates(
                                locationHere.coordinates.latitude,
                                locationHere.coordinates.longitude
                            )
                        )
                    }

                    // Acercar el zoom a nivel 16
                    if (map != null) {
                        map?.getCamera()?.zoomTo(16.0)
                    }

                    presenter?.setShowStreet(true)
                }
                // In home mode the user's position becomes the destination; in destination mode it
                // becomes the selected origin.
                if (!presenter!!.isDestination()) {
                    presenter?.setLatLngDestination(
                        GeoCoordinatehere(
                            locationHere?.coordinates?.latitude!!,
                            locationHere.coordinates.longitude
                        )
                    )
                } else {
                    presenter?.setLatLngSelected(
                        GeoCoordinatehere(
                            locationHere?.coordinates?.latitude!!,
                            locationHere.coordinates.longitude
                        )
                    )
                }
                changeDirectionWigo(
                    GeoCoordinatehere(
                        locationHere?.coordinates?.latitude!!,
                        locationHere.coordinates.longitude
                    )
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error en goToLocation: ${e.message}")
        }
    }

    /**
     * Builds a one-result AddrMainHereResponseModel holding the given street, the camera target as
     * NavigationPosition and a house number from the presenter. In home mode it fills the
     * destination number and sends the model to HomeFragment; otherwise it fills the source number
     * and sends it to PriceFragment. A null location makes the first !! throw, and the exception
     * is only logged.
     */
    fun goToLocation(location: GeoCoordinatehere?, street: String) {
        try {
            val latitud = location?.getLatitud()!!
            val longitude = location.getLogintud()

            if (map != null) {
                map?.getCamera()?.lookAt(GeoCoordinates(latitud, longitude))
            }

            val addrModel = AddrMainHereResponseModel()
            addrModel.Respuesta = arrayOf(LocationHereResponseModel())
            addrModel.Respuesta[0].Address = AddressHereResponseModel()
            addrModel.Respuesta[0].Address.Street = street
            val coordinates = CoordinatesPositionModelResponse()
            // The coordinates come from the camera's current target state, not from the location
            // argument. The model therefore matches where the map is actually looking.
            coordinates.Latitude = map!!.getCamera().getState().targetCoordinates.latitude
            coordinates.Longitude = map!!.getCamera().getState().targetCoordinates.longitude
            addrModel.Respuesta[0].NavigationPosition = coordinates
            if (!presenter!!.isDestination()) {
                addrModel.Respuesta[0].Address.HouseNumber = ServicePresenter.getInstance().getNumberDestination()
                (supportFragmentManager.findFragmentByTag(HomeFragment.TAG) as HomeFragment?)?.changeDirection(
                    street,
                    addrModel
                )
            } else {
                addrModel.Respuesta[0].Address.HouseNumber = ServicePresenter.getInstance().getNumberSource()
                (supportFragmentManager.findFragmentByTag(PriceFragment.TAG) as PriceFragment?)?.changeDirection(
                    street,
                    addrModel
                )
            }
            presenter?.setShowStreet(false)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error en goToLocation: ${e.message}")
        }
    }

    /**
     * Removes the three receivers that onStart registered. Every onStart needs this matching call,
     * or the next onStart would register a second set.
     */
    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        unregisterReceiver(broadCastInternet)
        unregisterReceiver(broadcastLocation)
    }

    /**
     * For the toolbar home button: if any listed secondary fragment is attached, one back-stack
     * entry is popped; otherwise the drawer opens. Always returns true, so the event is consumed
     * for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (supportFragmentManager.findFragmentByTag(ProfileFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(TutorialFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(AboutFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(PromosFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(CodesOffFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(HistoryFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(SupportFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(PriceFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(ChatFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(RateFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(AddFavsFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(FavsFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(HistoryDetailFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(FollowFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(CouponsFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(NotificationsFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(ProgrammingFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(BussinesAdmonFragment.TAG) != null ||
                supportFragmentManager.findFragmentByTag(BussinessAddFragment.TAG) != null){
                // popBackStack is asynchronous, so the TutorialFragment lookup on the next line
                // still finds a tutorial that is being popped. That lets HomeFragment replace it.
                supportFragmentManager.popBackStack()
                if (supportFragmentManager.findFragmentByTag(TutorialFragment.TAG) != null) {
                    if (GeneralPresenter.getInstance().isShowTutorial()) {
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.content_main, HomeFragment(), HomeFragment.TAG)
                        transaction.commit()
                    }
                }
            } else {
                drawerlayout?.openDrawer(GravityCompat.START)
            }
        }
        return true
    }

    /**
     * Sets the foreground flag again, and rebuilds intentService with a fresh Messenger only when
     * one already exists; onResume starts the service with it. It then registers the "MyData",
     * connectivity and location-provider receivers that onStop removes.
     */
    override fun onStart() {
        super.onStart()
        GeneralPresenter.getInstance().setForeground(true)
        if (intentService != null) {
            intentService = Intent(this@MainActivity, ServiceCheckEstatus::class.java)
                .also { intent ->
                    intent.putExtra(ServiceCheckEstatus.TAG, Messenger(messageHandler))
                }
            intentService?.putExtra(
                ServiceCheckEstatus.TELEFONO,
                LoginPresenter.getInstance().getUser(this@MainActivity).telefono
            )
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("MyData"))
        // Refreshes GeneralPresenter's connection state, so navigateMenu and the profile click get
        // a current answer before any connectivity broadcast arrives.
        GeneralPresenter.getInstance().checkInternet()
        broadcastLocation = LocationChangedStateBroadcast()
        broadCastInternet = ValidateInternetBroadcast()
        val filterInternet = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        val filterLocation = IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION)
        // On API 33 and later the registerReceiver overload with an export flag is used, and both
        // receivers are registered as exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(broadCastInternet, filterInternet, Context.RECEIVER_EXPORTED)
            registerReceiver(broadcastLocation, filterLocation, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(broadCastInternet, filterInternet)
            registerReceiver(broadcastLocation, filterLocation)
        }
    }

    /**
     * The tutorial goes onto the back stack, so it can be popped. HomeFragment is committed
     * without a back-stack entry, which makes it the root that popAll and back navigation return
     * to.
     */
    private fun setFragmentMain() {
        try {
            // Mostrar el tutorial si corresponde, si no la pantalla principal
            if (GeneralPresenter.getInstance().isShowTutorial()) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.content_main, TutorialFragment(), TutorialFragment.TAG)
                transaction.addToBackStack(TutorialFragment.TAG)
                transaction.commit()
            } else {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.content_main, HomeFragment(), HomeFragment.TAG)
                transaction.commit()
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error en setMainFragment: ${e.message}")
        }
    }

    //endregion

    override fun onSaveInstanceState(outState: Bundle) {
        // clear runs before super, so it only removes entries already in the bundle. Whatever
        // super writes afterwards is kept.
        outState.clear()
        super.onSaveInstanceState(outState)
    }

    /**
     * Pops every back-stack entry, leaving only content committed without one. When the
     * presenter's express flag is set, the flag is cleared and a fresh HomeFragment replaces
     * content_main.
     */
    fun popAll() {
        try {
            // Limpiar todo el backstack
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            // Si veníamos de un servicio express, restaurar la UI principal
            if (presenter?.getServiceExpress() == true) {
                presenter?.setServiceExpress(false)

                // Restaurar la UI principal
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.content_main, HomeFragment(), HomeFragment.TAG)
                transaction.commit()

            }

        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error en popAll: ${e.message}")
        }
    }




    /**
     * Back is handled only when CaminoFragment and ChatFragment are both absent or both present,
     * and neither RateFragment nor WaitFragment is attached; otherwise the press does nothing. A
     * visible HomeFragment with no search open asks before exiting, and any other screen pops one
     * entry.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentByTag(TutorialFragment.TAG) != null) {
            if (GeneralPresenter.getInstance().isShowTutorial()) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.content_main, HomeFragment(), HomeFragment.TAG)
                transaction.commit()
            }
        }
        val fragmentCamino = supportFragmentManager.findFragmentByTag(CaminoFragment.TAG)
        val fragmentChat = supportFragmentManager.findFragmentByTag(ChatFragment.TAG)
        val fragmentRate = supportFragmentManager.findFragmentByTag(RateFragment.TAG)
        val fragmentWait = supportFragmentManager.findFragmentByTag(WaitFragment.TAG)
        val fragmentSearch = supportFragmentManager.findFragmentByTag(FragmentSearch.TAG)
        // && binds tighter than ||, so this reads as (no Camino and no Chat) or (Camino and Chat).
        if (fragmentCamino == null && fragmentChat == null || fragmentCamino != null && fragmentChat != null) {
            if (fragmentRate == null && fragmentWait == null) {
                val fragmentHome = supportFragmentManager.findFragmentByTag(HomeFragment.TAG)
                if (fragmentHome != null && fragmentHome.isVisible && fragmentSearch == null) {
                    AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.text_error_no_exit)
                        .setPositiveButton(R.string.text_accept) { dialog: DialogInterface?, which: Int -> super@MainActivity.onBackPressed() }
                        .setNegativeButton(R.string.text_cancel) { dialog: DialogInterface?, which: Int -> }
                        .show()
                } else {
                    try {
                        supportFragmentManager.popBackStack()
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "Error en onBackPressed: ${e.message}")
                    }
                }
            }
        }
    }

    //region <ListenersGoogleMap>
    private fun setTapGestureHandler(mapView: MapView, camera: MapCamera) {
        // Uses the camera target, which is the map center, not the tapped point. In home mode it
        // shows the estimating message and moves the destination there. In destination mode with
        // isChangeSource, it moves the origin and redraws the PriceFragment route. Under
        // isChangeAddr it updates the same points again and arms the delayed task.
        mapView.getGestures().setTapListener(TapListener { touchPoint: Point2D ->
            val camaraPosition = camera.getState().targetCoordinates
            executeTask = true
            // During an active service a tap only clears changeCamera, so the camera can stop
            // following the service.
            if (presenter!!.isService() == true) {
                presenter!!.setChangeCamera(false)
            }
            if (presenter!!.isService() == false) {
                if (presenter!!.isDestination() == false) {
                    (supportFragmentManager.findFragmentByTag(HomeFragment.TAG) as HomeFragment?)?.chargeWait(R.string.text_wait_estimate_time)
                    presenter!!.setLatLngDestination(
                        GeoCoordinatehere(
                            camaraPosition.latitude,
                            camaraPosition.longitude
                        )
                    )
                    if (presenter!!.isChangeShowStreet()) {
                        presenter!!.setShowStreet(true)
                    }
                } else {
                    val frgPrice = supportFragmentManager.findFragmentByTag(PriceFragment.TAG) as PriceFragment?
                    if (frgPrice != null) {
                        if (presenter!!.isChangeSource() == true) {
                            frgPrice.chargePrice(R.string.text_wait_estimate_time)
                            presenter!!.setLatLngSelected(
                                GeoCoordinatehere(
                                    camaraPosition.latitude,
                                    camaraPosition.longitude
                                )
                            )
                            frgPrice.updateRoute()
                        }
                    }
                }
            }
            // Runs after the block above, so in destination mode setLatLngSelected can be called
            // twice for one tap with the same coordinates.
            if (presenter!!.isChangeAddr()) {
                if (presenter!!.isService() == false) {
                    if (presenter!!.isDestination() == true) {
                        if (presenter!!.isChangeSource() == true) {
                            presenter!!.setLatLngSelected(
                                GeoCoordinatehere(
                                    camaraPosition.latitude,
                                    camaraPosition.longitude
                                )
                            )
                            if (drawLine) {
                                drawLine = false
                            }
                        }
                    } else {
                        // The destination is moved only when changeData is true and no chat data
                        // is pending. Otherwise this tap only sets changeData to true, so the next
                        // tap can move it.
                        if (presenter!!.isChangeData() == true && presenter!!.isChatData() == false) {
                            presenter!!.setLatLngDestination(
                                GeoCoordinatehere(
                                    camaraPosition.latitude,
                                    camaraPosition.longitude
                                )
                            )
                        } else {
                            presenter!!.setChangeData(true)
                        }
                    }
                }
                // The first tap replays itself through the registered listener. On the replay
                // update is already false and executeTask was just set to true again, so the
                // replay schedules the task.
                if (update) {
                    update = false
                    // Repetir el tap para programar la tarea de actualización
                    mapView.getGestures()?.getTapListener()?.onTap(touchPoint)
                } else {
                    if (executeTask) {
                        // Each scheduled tap creates its own Timer, which fires once 1000 ms
                        // later. executeTask is cleared so that further taps in the same pass do
                        // not schedule another.
                        val timer = Timer()
                        val tapTask = TapGestureTask(this, camaraPosition)
                        timer.schedule(tapTask, 1000)
                        executeTask = false
                    }
                }
            }
        })
    }

    /**
     * Handles only the BEGIN and END pan states, matched by enum name. It mirrors the tap logic
     * but also clears isFirstTime. In home mode the destination is moved only under isChangeAddr.
     * When the pan ends, it replays a tap at the gesture point, so the tap handler runs for the
     * final camera position.
     */
    private fun setPanGestureHandler(mapView: MapView, camera: MapCamera) {
        mapView.getGestures().setPanListener(PanListener { gestureState: GestureState, origin: Point2D, translation: Point2D, velocity: Double ->
            if (gestureState.name == "END" || gestureState.name == "BEGIN") {
                val camaraPosition = camera.getState().targetCoordinates
                // Once the user has moved the map, later location fixes no longer recenter it or
                // reset the selected point.
                isFirstTime = false
                executeTask = true
                if (presenter!!.isService() == true) {
                    presenter!!.setChangeCamera(false)
                }
                if (presenter!!.isService() == false) {
                    if (presenter!!.isDestination() == false) {
                        (supportFragmentManager.findFragmentByTag(HomeFragment.TAG) as HomeFragment?)?.chargeWait(R.string.text_wait_estimate_time)
                        if (presenter!!.isChangeShowStreet()) {
                            presenter!!.setShowStreet(true)
                        }
                    } else {
                        val frgPrice =
                            supportFragmentManager.findFragmentByTag(PriceFragment.TAG) as PriceFragment?
                        if (frgPrice != null) {
                            if (presenter!!.isChangeSource() == true) {
                                frgPrice.chargePrice(R.string.text_wait_estimate_time)
                                Log.i(
                                    "MainActivity: onPan",
                                    "LatitudeCenter: " + camaraPosition.latitude + ", LongitudeCenter: " + camaraPosition.longitude
                                )
                                presenter!!.setLatLngSelected(
                                    GeoCoordinatehere(
                                        camaraPosition.latitude,
                                        camaraPosition.longitude
                                    )
                                )
                                frgPrice.updateRoute()
                            }
                        }
                    }
                }
                if (presenter!!.isChangeAddr()) {
                    if (presenter!!.isService() == false) {
                        if (presenter!!.isDestination() == true) {
                            if (presenter!!.isChangeSource() == true) {
                                presenter!!.setLatLngSelected(
                                    GeoCoordinatehere(
                                        camaraPosition.latitude,
                                        camaraPosition.longitude
                                    )
                                )
                                Log.i(
                                    "MainActivity: onPan",
                                    "LatitudeCenter: " + camaraPosition.latitude + ", LongitudeCenter: " + camaraPosition.longitude
                                )
                                if (drawLine) {
                                    drawLine = false
                                }
                            }
                        } else {
                            // Unlike the tap handler, this check ignores isChangeData: any pan
                            // without pending chat data moves the destination.
                            if (presenter!!.isChatData() == false) {
                                presenter!!.setLatLngDestination(
                                    GeoCoordinatehere(
                                        camaraPosition.latitude,
                                        camaraPosition.longitude
                                    )
                                )
                                Log.i(
                                    "MainActivity: onPan",
                                    "LatitudeCenter: " + camaraPosition.latitude + ", LongitudeCenter: " + camaraPosition.longitude
                                )
                            } else {
                                presenter!!.setChangeData(true)
                            }
                        }
                    }
                    // While update is still true, a pan only clears it and schedules nothing.
                    // Scheduling starts with the next gesture.
                    if (update) {
                        update = false
                    } else {
                        if (executeTask) {
                            val timer = Timer()
                            val panTask = PanGestureTask(this, camaraPosition)
                            timer.schedule(panTask, 1000)
                            executeTask = false
                        }
                    }
                }
                if (gestureState.name == "END") {
                    // The tap handler receives origin from the pan callback, but it reads the
                    // camera target, so what it stores is the map center after the pan.
                    mapView.getGestures()?.getTapListener()?.onTap(origin)
                }
            }
        })
    }
    //endregion

    //region <MetodosMapaPrincipal>
private fun getAddressByCordinates(
    lat: Double,
    lon: Double,
    listener: IDatasGetAddrByCoor?
) {
    // Runs one lookup at a time on a Timer thread. In destination mode it asks the presenter for
    // the address of the selected origin when isChangeSource or isChangeFirst is set. In home mode
    // with no service it asks for the destination. The result goes to the listener argument. The
    // lat and lon arguments are used only by the Geocoder fallback.
    try {
        if (executeTaskLoc) {
            val lookupTask: TimerTask = object : TimerTask() {
                override fun run() {
                    try {
                        if (presenter!!.isDestination() == true) {
                            if (presenter!!.isChangeSource() == true || isChangeFirst == true) {
                                // A coordinate of exactly 0.0 counts as unset. A selected point of
                                // (0.0, -101.6) is therefore skipped, and isChangeFirst stays true
                                // for the next call.
                                if (presenter!!.getLatLngSelected()?.getLogintud() != 0.0) {
                                    if (presenter!!.getLatLngSelected()?.getLatitud() != 0.0) {
                                        if (presenter != null) {
                                            presenter!!.getAddrByCoordinatesByHere(
                                                presenter!!.getLatLngSelected()?.getLatitud()!!,
                                                presenter!!.getLatLngSelected()?.getLogintud()!!,
                                                listener!!
                                            )
                                        }
                                        // Cleared after the origin lookup has been requested, so
                                        // later calls look up the origin only when isChangeSource
                                        // is true.
                                        isChangeFirst = false
                                    }
                                }
                            }
                        } else {
                            if (presenter!!.isService() == false) {
                                if (presenter!!.getLatLngDestination()?.getLogintud() != 0.0) {
                                    if (presenter!!.getLatLngDestination()
                                            ?.getLatitud() != 0.0
                                    ) {
                                        if (presenter != null) {
                                            presenter!!.getAddrByCoordinatesByHere(
                                                presenter!!.getLatLngDestination()
                                                    ?.getLatitud()!!,
                                                presenter!!.getLatLngDestination()
                                                    ?.getLogintud()!!,
                                                listener!!
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e2: Exception) {
                        android.util.Log.e(
                            "MainActivity",
                            "Error en Timer2: " + e2.message
                        )
                        // Runs only when the presenter path throws. It uses the platform Geocoder
                        // with this call's lat and lon, asks for at most one result, and passes
                        // the first address line to HomeFragment or PriceFragment with a null
                        // model.
                        try {
                            val geocoder = Geocoder(
                                applicationContext,
                                Locale.getDefault()
                            )
                            if (Geocoder.isPresent()) {
                                val locations = geocoder.getFromLocation(lat, lon, 1)
                                if (locations != null && locations[0] != null) {
                                    // The cast depends on the mode: home mode expects listener to
                                    // be a HomeFragment and destination mode a PriceFragment,
                                    // which matches what changeDirectionWigo passes.
                                    if (!presenter!!.isDestination()) {
                                        (listener as HomeFragment?)!!.changeDirection(
                                            locations[0].getAddressLine(0),
                                            null
                                        )
                                    } else {
                                        (listener as PriceFragment?)!!.changeDirection(
                                            locations[0].getAddressLine(0),
                                            null
                                        )
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            android.util.Log.e(
                                "MainActivity",
                                "Error en Timer3: " + e2.message
                            )
                        }
                    }
                    // Reset after both the normal and the fallback path, so the next call can
                    // schedule a new lookup. cancel then stops this one-shot task.
                    executeTaskLoc = true
                    cancel()
                }
            }
            // Set before scheduling, so calls made while the task is pending are dropped instead
            // of queued.
            executeTaskLoc = false
            Timer().schedule(lookupTask, 0)
        }
    } catch (e: Exception) {
        android.util.Log.e("MainActivity", "Error en getAddressByCordinates: ${e.message}")
    }
}

    /**
     * Chooses PriceFragment in destination mode and HomeFragment otherwise, and starts the address
     * lookup only if that fragment is attached. The lookup happens on the UI thread, where
     * fragment state can be read. A null point does nothing.
     */
    fun changeDirectionWigo(latLng: GeoCoordinatehere?) {
        if (latLng != null) {
            try {
                runOnUiThread {
                    val tag = if (presenter!!.isDestination()) PriceFragment.TAG else HomeFragment.TAG
                    val fragment = supportFragmentManager.findFragmentByTag(tag)
                    if (fragment != null) {
                        if (fragment is HomeFragment) {
                            getAddressByCordinates(latLng.getLatitud(), latLng.getLogintud(), fragment)
                        }
                        if (fragment is PriceFragment) {
                            getAddressByCordinates(latLng.getLatitud(), latLng.getLogintud(), fragment)
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Error en changeDirectionWigo: ${e.message}")
            }
        }
    }

    /**
     * Builds the Consent and Location engines; failure becomes a RuntimeException, which the
     * caller does not catch. It asks for consent when the user has not answered, centers the
     * camera on the last fix or a fixed default at zoom 15, north-up with no tilt, adds both
     * listeners before starting so the first update is not missed, and gives the engine to the
     * presenter.
     */
    fun startLocation(accuracy: LocationAccuracy?) {
        try {
            consentEngine = ConsentEngine()
            locationEngine = LocationEngine()
        } catch (engineInstantiationException: InstantiationErrorException) {
            throw RuntimeException("Initialization failed: " + engineInstantiationException.message)
        }
        if (consentEngine!!.getUserConsentState() == Consent.UserReply.NOT_HANDLED) {
            consentEngine!!.requestUserConsent()
        }

        // Obtener la ubicación actual
        var currentLocation: Location? = null
        if (locationEngine != null) {
            currentLocation = locationEngine!!.getLastKnownLocation()
        }

        // Si hay una ubicación disponible, centrar el mapa en ella
        if (currentLocation != null) {
            if (map != null) {
                map!!.getCamera().lookAt(currentLocation.coordinates)
            }
        } else {
            // Si no hay ubicación, usar una ubicación por defecto
            currentLocation = Location(GeoCoordinates(21.14747310504187, -101.68514013290407))
            // Only this fallback Location gets a timestamp. It is used just to center the camera
            // and is not stored anywhere.
            currentLocation.time = Date()
            if (map != null) {
                map!!.getCamera().lookAt(currentLocation.coordinates)
            }
        }

        // Configurar el zoom del mapa a nivel 15
        if (map != null) {
            map!!.getCamera().zoomTo(15.0)
        }

        val bearing = 0.0
        val tilt = 0.0
        // A bearing of 0 and tilt of 0 give a north-up camera looking straight down, whatever
        // orientation the scene had before.
        val mapOrientationUpdate = GeoOrientationUpdate(bearing, tilt)
        if (map != null) {
            map!!.getCamera().setOrientationAtTarget(mapOrientationUpdate)
        }

        // Configurar listeners para la ubicación
        locationEngine!!.addLocationStatusListener(locationStatusListener)
        locationEngine!!.addLocationListener(locationListener)

        // Iniciar el motor de ubicación
        locationEngine!!.start(accuracy!!)

        // Actualizar la referencia en el presenter
        if (presenter != null) {
            presenter!!.setLocationEngine(locationEngine)
        }
    }

    /**
     * Does nothing when the engine was never created or is already stopped. Otherwise it stops the
     * engine, then detaches both listeners. remote is not read.
     */
    private fun stopLocation(remote: Boolean) {
        if (locationEngine == null || locationEngine!!.isStarted == false) {
            return
        }
        // Stop location updates.
        locationEngine!!.stop()

        // Make sure to remove the listeners to avoid memory leaks.
        locationEngine!!.removeLocationListener(locationListener)
        locationEngine!!.removeLocationStatusListener(locationStatusListener)
    }

    /**
     * The very first fix calls goToLocation(null) once, even while paused, and sets taploc. After
     * that, updates apply only while not paused. On the first processed fix with no active
     * service, it sets the presenter's position and selected point, recenters at zoom 15, starts
     * HomeFragment's address lookup once, hides the loader and enables street changes.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationUpdated(location: Location) {
            if (taploc == false){
                goToLocation(null)
                taploc = true
            }
            if (!paused) {

                presenter?.setLocationEngine(locationEngine)
                // isFirstTime is cleared right after, so later fixes only refresh the engine
                // reference in the presenter.
                if (isFirstTime && !presenter?.isService()!!) {
                    presenter?.setLatLng(
                        GeoCoordinatehere(
                            location.coordinates.latitude,
                            location.coordinates.longitude
                        )
                    )

                    isFirstTime = false
                    presenter?.setLatLngSelected(
                        GeoCoordinatehere(
                            location.coordinates.latitude,
                            location.coordinates.longitude
                        )
                    )
                    if (map != null) {
                        map?.getCamera()?.lookAt(
                            GeoCoordinates(
                                location.coordinates.latitude,
                                location.coordinates.longitude
                            )
                        )
                        map?.getCamera()?.zoomTo(15.0)
                    }

                    // Requires HomeFragment to be attached when the first fix arrives.
                    // firstAddress is cleared anyway, so a missed lookup is not retried by this
                    // listener.
                    if (firstAddress){
                        val fragment = supportFragmentManager.findFragmentByTag(HomeFragment.TAG)
                        if (fragment != null) {
                            if (fragment is HomeFragment) {
                                presenter?.getAddrByCoordinatesByHere(
                                    presenter?.getLatLngSelected()?.getLatitud()!!,
                                    presenter?.getLatLngSelected()?.getLogintud()!!,
                                    fragment
                                )
                            }
                        }
                        firstAddress = false
                    }
                    pbLoading?.visibility = View.GONE
                    presenter?.setChangeShowStreet(true)
                }

            }
        }
    }

    /**
     * When the engine reports ENGINE_STOPPED, both listeners are detached. This gives the same
     * cleanup as stopLocation when the engine stops on its own.
     */
    private val locationStatusListener: LocationStatusListener =
        object : LocationStatusListener {
            override fun onStatusChanged(status: LocationEngineStatus) {
                if (status == LocationEngineStatus.ENGINE_STOPPED) {
                    locationEngine!!.removeLocationListener(locationListener)
                    locationEngine!!.removeLocationStatusListener(this)
                }
            }

            override fun onFeaturesNotAvailable(features: List<LocationFeature>) {
                for (feature in features) {
                    Log.d("MainActivity", "Feature not available: " + feature.name)
                }
            }
        }

    /**
     * Shows a dialog that cannot be dismissed without accepting, then asks for the same
     * permissions again. requestPermissions does not wait for an answer, so the check right after
     * it only calls initMap when the permissions were already granted; otherwise the result
     * arrives in onRequestPermissionsResult.
     */
    private fun VerificaLocalizacion() {
        try {
            val dialog = android.app.AlertDialog.Builder(this, R.style.Theme_Alert_Default)
            dialog.setTitle(R.string.warning_general)
            dialog.setMessage("La aplicación requiere el uso de la localizacion para poder funcionar de forma correcta. Favor de otorgar los permisos correspondientes.")
            dialog.setPositiveButton(R.string.text_accept) { dialogInterface, i ->
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)
                if (Utils.hasPermissions(this, *permissions)) {
                    initMap()
                }
            }
            dialog.setCancelable(false)
            dialog.show()
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "VerificaLocalizacion: ${e.localizedMessage}")
        }
    }

    /**
     * Creates the shared SDKNativeEngine from the key options. It must run before setContentView
     * and startLocation. A failure becomes a RuntimeException carrying the error name, which ends
     * onCreate.
     */
    private fun initializeHERESDK() {
        val accessKeyID = "YOUR_ACCESS_KEY_ID"
        val accessKeySecret = "YOUR_ACCESS_KEY_SECRET"
        val options = SDKOptions(accessKeyID, accessKeySecret)
        try {
            SDKNativeEngine.makeSharedInstance(this, options)
        } catch (e: InstantiationErrorException) {
            throw RuntimeException("Initialization of HERE SDK failed: " + e.error.name)
        }
    }

    /**
     * One-shot task scheduled by the tap handler 1000 ms after a tap under isChangeAddr. It holds
     * the activity and the camera target captured when the tap was handled.
     */
    private class TapTimerTask constructor(
        owner: MainActivity,
        target: GeoCoordinates
    ) :
        TimerTask() {
        private val targetCoordinates: GeoCoordinates
        private val owner: MainActivity

        override fun run() {
        }

        init {
            this.targetCoordinates = target
            this.owner = owner
        }
    }

    /**
     * One-shot task scheduled by the pan handler, built the same way as TapTimerTask with the
     * camera target captured at BEGIN or END.
     */
    private class PanTimerTask constructor(
        owner: MainActivity,
        target: GeoCoordinates
    ) :
        TimerTask() {
        private val targetCoordinates: GeoCoordinates
        private val owner: MainActivity

        override fun run() {
        }

        init {
            this.targetCoordinates = target
            this.owner = owner
        }
    }

    //region <Interfaces>
    override fun failAddrs(message: Int) {}
    /**
     * An empty list is ignored, so isSaveAddr stays false and the next reply is still treated as
     * the recent list. For example, three recent addresses are stored with setListLast and the
     * favourites request starts; a later reply of two favourites goes to setListSave.
     */
    override fun successAddrs(addrs: List<AddrAddModel>) {
        if (addrs.size > 0){
            if (!isSaveAddr){
                AddrPresenter.getInstance().setListLast(addrs)
                AddrPresenter.getInstance().getAddrFavs(LoginPresenter.getInstance().getUser(this).telefono,this)
                isSaveAddr = true
            }else{
                AddrPresenter.getInstance().setListSave(addrs)
            }

        }
    }

    /**
     * Asks AddrPresenter for the user's recent addresses by phone, with this activity as the
     * callback, which starts the chain in successAddrs.
     */
    private fun getLastAddr(){
        AddrPresenter.getInstance().getAddrLast(LoginPresenter.getInstance().getUser(this).telefono,this)
    }

    /**
     * Saves the type for navigateMenu and copies convenioId and the flag into the ServicePresenter
     * singleton. convenioModel is not stored here.
     */
    override fun successConvenio(
        typs: Int,
        convenioId: Int,
        convenioModel: VerifyModel?
    ) {
        typeConevio = typs
        isConvenio = true
        ServicePresenter.getInstance().convenioId = convenioId
        ServicePresenter.getInstance().isConvenio = true
    }

    /**
     * Turns off the convenio flag, resets the presenter's id to 0 and clears its model, so
     * menu_abonados opens BussinessAddFragment(false).
     */
    override fun failConvenio() {
        isConvenio = false
        ServicePresenter.getInstance().isConvenio = false
        ServicePresenter.getInstance().convenioId = 0
        ServicePresenter.getInstance().convenioModel = null
    }
    //endregion

    //region<Companion>
    companion object {
        /**
         * Request code shared by the permission requests in onCreate and VerificaLocalizacion and
         * matched in onRequestPermissionsResult.
         */
        const val REQUEST_PERMISSIONS = 1
    }
    //endregion

    //region <Clases>
    inner class MessageHandler : Handler() {
        /**
         * Ignores messages while the app is not in the foreground. Before acting on arg1, it
         * refreshes CaminoFragment's status text from the current service and checks the convenio
         * again. Code 0 closes open ride screens, 1 shows CaminoFragment, 2 shows RateFragment, 3
         * shows WaitFragment, and 4 warns while CaminoFragment is open.
         */
        override fun handleMessage(message: Message) {
            if (GeneralPresenter.getInstance().isForeground()) {
                val repsoneCode = message.arg1
                val camino =
                    supportFragmentManager.findFragmentByTag(CaminoFragment.TAG)
                if (camino != null) {
                    val caminoFragment = camino as CaminoFragment
                    if (presenter?.getCurrentService() != null) {
                        caminoFragment.setEstatus(presenter?.getCurrentService()?.getEstatusDesc()!!)
                    }
                }
                BussinessPresenter.getInstance().validateUser(LoginPresenter.getInstance().user.telefono, this@MainActivity)
                when (repsoneCode) {
                    0 -> {
                        // Acts only if CaminoFragment or WaitFragment is attached. popAll runs at
                        // once, and the dialog's accept runs it again after the user has seen the
                        // notice.
                        runOnUiThread {
                            val pasajero =
                                supportFragmentManager.findFragmentByTag(CaminoFragment.TAG)
                            val espera =
                                supportFragmentManager.findFragmentByTag(WaitFragment.TAG)
                            if (pasajero != null || espera != null) {
                                AlertDialog.Builder(this@MainActivity, R.style.Theme_Alert_Default)
                                    .setTitle(R.string.warning_general)
                                    .setMessage(R.string.text_no_service)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.text_accept) { dialog: DialogInterface?, which: Int -> popAll() }
                                    .show()
                                popAll()
                            }
                        }
                    }

                    1 -> runOnUiThread {
                        try {
                            if (GeneralPresenter.getInstance().isForeground()) {
                                if (presenter != null) {
                                    // The ids are saved before the CaminoFragment check, so they
                                    // are refreshed even when the screen is already showing.
                                    presenter?.setServicePreferences(presenter?.getCurrentService()?.getIdReserva()!!.toString(),
                                        presenter?.getCurrentService()?.getIdd()!!.toString(),
                                        this@MainActivity
                                    )
                                }
                                if (supportFragmentManager.findFragmentByTag(CaminoFragment.TAG) == null) {
                                    if (presenter?.getCurrentService() != null) {
                                        // The origin is copied only when both coordinates are
                                        // non-zero. For example, a service with origin (0.0, 0.0)
                                        // leaves the selected point unchanged.
                                        if (presenter?.getCurrentService()?.getLatOrigen() != 0.0) {
                                            if (presenter?.getCurrentService()?.getLngOrigen() != 0.0) {
                                                if (presenter != null) {
                                                    presenter?.setLatLngSelected(
                                                        GeoCoordinatehere(
                                                            presenter?.getCurrentService()?.getLatOrigen()!!,
                                                            presenter?.getCurrentService()
                                                                ?.getLngOrigen()!!
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    if (presenter?.getCurrentService() != null) {
                                        if (presenter?.getCurrentService()?.getLatDestino() != 0.0) {
                                            if (presenter?.getCurrentService()?.getLngDestino() !=0.0) {
                                                if (presenter != null) {
                                                    presenter?.setLatLngDestination(
                                                        GeoCoordinatehere(
                                                            presenter?.getCurrentService()?.getLatDestino()!!,
                                                            presenter?.getCurrentService()?.getLngDestino()!!
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    val transaction =
                                        supportFragmentManager.beginTransaction()
                                    transaction.setCustomAnimations(
                                        android.R.animator.fade_in,
                                        android.R.animator.fade_out,
                                        android.R.animator.fade_in,
                                        android.R.animator.fade_out
                                    )
                                    transaction.addToBackStack(CaminoFragment.TAG)
                                    transaction.replace(
                                        R.id.content_main,
                                        CaminoFragment(),
                                        CaminoFragment.TAG
                                    )
                                    // commitAllowingStateLoss is used because a service message
                                    // can arrive after the activity state was saved, when a plain
                                    // commit would throw IllegalStateException.
                                    transaction.commitAllowingStateLoss()
                                }
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("MainActivity", "Error en Message: ${e.message}")
                        }
                    }

                    2 -> runOnUiThread {
                        try {
                            if (supportFragmentManager.findFragmentByTag(RateFragment.TAG) == null) {
                                // With no current service, RateFragment opens only if the stored
                                // service preferences are non-null and non-empty. Otherwise the
                                // block returns without doing anything.
                                if (presenter?.getCurrentService() == null) {
                                    if (presenter?.getServicePreferences(this@MainActivity) == null) {
                                        return@runOnUiThread
                                    } else {
                                        if (presenter?.getServicePreferences(this@MainActivity) == "") {
                                            return@runOnUiThread
                                        }
                                    }
                                }
                                val transaction =
                                    supportFragmentManager.beginTransaction()
                                transaction.setCustomAnimations(
                                    android.R.animator.fade_in,
                                    android.R.animator.fade_out,
                                    android.R.animator.fade_in,
                                    android.R.animator.fade_out
                                )
                                transaction.addToBackStack(RateFragment.TAG)
                                transaction.replace(
                                    R.id.content_main,
                                    RateFragment(),
                                    RateFragment.TAG
                                )
                                transaction.commitAllowingStateLoss()
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("MainActivity", "Error en Message: ${e.message}")
                        }

                    }

                    3 -> runOnUiThread {
                        try {
                            // WaitFragment is added only if none is attached, so repeated code-3
                            // messages do not stack copies.
                            if (supportFragmentManager.findFragmentByTag(WaitFragment.TAG) == null) {
                                val transaction =
                                    supportFragmentManager.beginTransaction()
                                transaction.setCustomAnimations(
                                    android.R.animator.fade_in,
                                    android.R.animator.fade_out,
                                    android.R.animator.fade_in,
                                    android.R.animator.fade_out
                                )
                                transaction.addToBackStack(WaitFragment.TAG)
                                transaction.replace(
                                    R.id.content_main,
                                    WaitFragment(),
                                    WaitFragment.TAG
                                )
                                transaction.commitAllowingStateLoss()
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("MainActivity", "Error en Message: ${e.message}")
                        }

                    }

                    4 -> runOnUiThread {
                        try {
                            // The warning is shown only while CaminoFragment is attached, and
                            // accepting it pops the whole back stack through popAll.
                            if (supportFragmentManager.findFragmentByTag(CaminoFragment.TAG) != null) {
                                AlertDialog.Builder(this@MainActivity, R.style.Theme_Alert_Default)
                                    .setTitle(R.string.warning_general)
                                    .setMessage(R.string.text_error_no_service)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.text_accept) { dialog: DialogInterface?, which: Int -> popAll() }
                                    .show()
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("MainActivity", "Error en Message: ${e.message}")
                        }
                    }
                }
            }
        }
    }
    //endregion
}
