/*
 * Entry screen that shows the white logo, logs content-view events to Firebase and Facebook, and
 * offers buttons leading to sign-in or login. Like the other screens, it registers connectivity
 * and location receivers in onStart and unregisters the same instances in onStop.
 */
package com.mimevio.wigo.Vista.Activities

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.BroadcastAndServices.LocationChangedStateBroadcast
import com.mimevio.wigo.BroadcastAndServices.ValidateInternetBroadcast
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.R
import com.squareup.picasso.Picasso

class PresentationActivity : AppCompatActivity() {

    internal var ivLogo: ImageView? = null
    internal var broadCastInternet: ValidateInternetBroadcast? = null
    internal var broadcastLocation: LocationChangedStateBroadcast? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_presentation)


        Firebase.analytics.logEvent("Presentacion", ParametersBuilder().bundle);

        ivLogo = findViewById(R.id.iv_logo_white)
        // Picasso loads the bundled drawable into ivLogo, which must already be bound by the
        // findViewById above.
        Picasso.with(this).load(R.drawable.logo_white)
                .into(ivLogo)

        // Records the standard Facebook content-view event for this screen.
        val logger = AppEventsLogger.newLogger(this);
        logger.logEvent("fb_mobile_content_view");
    }

    override fun onStart() {
        super.onStart()

        GeneralPresenter.getInstance().checkInternet()

        broadcastLocation = LocationChangedStateBroadcast()
        broadCastInternet = ValidateInternetBroadcast()


        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        val filterGPS = IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION);

        // Exported because connectivity broadcasts come from the system; the location receiver
        // below takes the system's provider changes and no other app's broadcasts.
        registerReceiver(broadCastInternet, intentFilter, Context.RECEIVER_EXPORTED)
        registerReceiver(broadcastLocation, filterGPS, Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Unregisters exactly the instances created in onStart; without this the receivers would leak,
     * and unregistering without a matching registration throws.
     */
    override fun onStop() {
        super.onStop()

        unregisterReceiver(broadCastInternet)
        unregisterReceiver(broadcastLocation)
    }

    /**
     * Button handler that opens SigninActivity on top of this screen; this screen is not finished,
     * so it stays in the back stack.
     */
    fun goToSignin(view: View) {
        try {
            startActivity(Intent(this, SigninActivity::class.java))
        } catch (e: Exception) {
            Log.e(PresentationActivity::class.java.simpleName, "Error en goToSignin: ${e.message}")
        }
    }

    /**
     * Button handler that opens LoginActivity; this screen is not finished, so back returns here.
     */
    fun goToLogin(view: View) {
        try {
            val i = Intent(this, LoginActivity::class.java)
            overridePendingTransition(0, 0)
            startActivity(i)
        } catch (e: Exception) {
            Log.e(PresentationActivity::class.java.simpleName, "Error en goToLogin: ${e.message}")
        }
    }
}
