/*
 * Shows the splash screen, saves a trip code from an incoming http link, and after one second
 * decides where the user goes. If a stored user has a phone number, it asks ServicePresenter for
 * current services with this activity as listener. Otherwise it calls goToStart, which asks the
 * shared GeneralPresenter for times. The presenters answer through IListenerServices by calling
 * goToStart or goToMap, and goToMap opens PresentationActivity or MainActivity by login state, or
 * shows a connection-error menu. Internet and GPS receivers are registered in onStart and removed
 * in onStop.
 */
package com.mimevio.wigo.Vista.Activities

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.BroadcastAndServices.LocationChangedStateBroadcast
import com.mimevio.wigo.BroadcastAndServices.ValidateInternetBroadcast
import com.mimevio.wigo.Negocio.Interfaces.IListenerServices
import com.mimevio.wigo.Negocio.Modelos.AddrAddModel
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.R
import com.squareup.picasso.Picasso

class SplashActivity : AppCompatActivity(), IListenerServices {
    /**
     * Null until onCreate sets it. goToMap dereferences it with !!, so a call before onCreate
     * throws, and that exception is caught and logged there.
     */
    private var preferencesWigo: PreferencesManager? = null
    private lateinit var ivCars: ImageView
    private lateinit var ivLogo: ImageView

    private lateinit var broadCastInternet: ValidateInternetBroadcast
    private lateinit var broadcastLocation: LocationChangedStateBroadcast
    /**
     * Holds the same GeneralPresenter singleton that the rest of the class reaches through
     * getInstance. goToStart and goToMap act through this field, so they have no effect until
     * onCreate sets it.
     */
    internal var presenter: GeneralPresenter? = null

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only logs the name of an AddrAddModel sent under TAG_EXTRAS. A missing extra gives null,
        // and the log line is the text "null".
        val addr = intent?.getSerializableExtra(TAG_EXTRAS) as AddrAddModel?
        Log.e("Prueba2", addr?.nombre.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Firebase.analytics.logEvent("Splash", ParametersBuilder().bundle)
        val appLinkIntent: Intent? = intent
        // Trip code comes from an http deep link of the form ".../?key=<code>"
        if(appLinkIntent != null && appLinkIntent.data != null){
            val appLinkData: Uri? = appLinkIntent.data
            if(appLinkData?.scheme.equals("http")){
                val cod = appLinkIntent.data.toString().split("/?").getOrNull(1)?.split("=")?.getOrNull(1)
                // Only an integer code is stored. A missing or non-numeric value, a non-http scheme
                // or an intent without data all set the trip code to null, so every launch writes
                // the code.
                if(cod?.toIntOrNull()!= null){
                    GeneralPresenter.getInstance().setCodigoViaje(cod)
                }else{
                    GeneralPresenter.getInstance().setCodigoViaje(null)
                }
            }else{
                GeneralPresenter.getInstance().setCodigoViaje(null)
            }
        }else {
            GeneralPresenter.getInstance().setCodigoViaje(null)
        }

        ivCars = findViewById(R.id.iv_image_cars)
        ivLogo = findViewById(R.id.iv_image_logo)
        Picasso.with(this).load(R.drawable.cars_loading).into(ivCars)
        Picasso.with(this).load(R.drawable.logo_white).into(ivLogo)
        preferencesWigo = PreferencesManager.getInstance(this)
        presenter = GeneralPresenter.getInstance()
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider state is read once here and stored in the presenter. Later on/off
        // changes are not read by this line.
        val located = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)
        GeneralPresenter.getInstance().setLocated(located)
        val handler = Handler()
        // Handler() binds to the current (main) looper, so this block runs on the UI thread after
        // 1000 ms, and the splash stays up at least that long. A user with a non-empty phone
        // number starts the current-services request with the flag true. Every other case goes
        // straight to goToStart.
        handler.postDelayed({
                if (LoginPresenter.getInstance().getUser(this) != null &&  LoginPresenter.getInstance().getUser(this).telefono != null && LoginPresenter.getInstance().getUser(this).telefono != ""){
                    ServicePresenter.getInstance().getCurrentServices(LoginPresenter.getInstance().getUser(this).telefono, this, true)
                }else{
                    this.goToStart()
                }


        }, 1000)

    }

    override fun goToStart() {
        try {
            // Passes this activity as the listener for the times request. Any exception is only
            // logged, so a failure leaves the user on the splash screen.
            this.presenter?.getTimes(this)

        } catch (aE: Exception) {
            Log.e("SplashActivity", "Error en goToStart: ".plus(aE.message))
        }
    }


    override fun onStop() {
        super.onStop()
        // Removes the two receivers that onStart created. onStart builds new ones on every start,
        // so each start/stop pair holds one registration of each.
        this.unregisterReceiver(broadCastInternet)
        this.unregisterReceiver(broadcastLocation)
    }

    override fun onStart() {
        super.onStart()
        // Runs the presenter's connectivity check again every time the activity becomes visible.
        GeneralPresenter.getInstance().checkInternet()
        broadcastLocation = LocationChangedStateBroadcast()
        broadCastInternet = ValidateInternetBroadcast()
        val locationFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        this.registerReceiver(broadCastInternet, intentFilter, RECEIVER_EXPORTED)
        this.registerReceiver(broadcastLocation, locationFilter, RECEIVER_EXPORTED)


    }

    companion object {
        /**
         * Extra key that onNewIntent reads.
         */
        var TAG_EXTRAS = "TAG_EXTRAS"
    }


    /**
     * The presenters call this back. All UI work goes through runOnUiThread, so the method may be
     * called from a non-UI thread.
     */
    override fun goToMap() {
        try {
            if(this.presenter?.isConnected()!!){
                runOnUiThread {

                    // A user who is not logged in goes to PresentationActivity with the tutorial
                    // flag set. A logged-in user goes to MainActivity with the flag cleared. Both
                    // paths finish the splash, so Back does not return to it.
                    if (!this.preferencesWigo?.isLogged()!!) {
                        this.presenter?.setShowTutorial(true)
                        val intentMain = Intent(this, PresentationActivity::class.java)
                        startActivity(intentMain)
                        this.finish()


                    } else {
                        this.presenter?.setShowTutorial(false)
                        val intentMain = Intent(this, MainActivity::class.java)
                        startActivity(intentMain)
                        this.finish()
                    }
                }
            }else{
                runOnUiThread{
                    // Items of R.array.error_conexion are handled by index: 0 opens an external
                    // link, 1 retries the flow through goToStart, and 2 closes this activity.
                    AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                        .setTitle(R.string.error_general)
                        .setItems(R.array.error_conexion) { _, which ->
                            when (which) {
                                2 -> {
                                    this.finish()

                                }
                                1 ->{
                                    goToStart()
                                }
                                0 ->{
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse("https://wa.me/5210000000000")
                                    startActivity(intent)
                                }
                            }
                        }.show()
                }
            }

        } catch (aE: Exception) {
            Log.e("SplashActivity", "Error en goToMap: ".plus(aE.message))
        }
    }


}
