/*
 * Runs the sign-up screen: it collects name, mail, phone and password, checks them in a fixed
 * order, and passes them with a hashed password to SigninPresenter. The presenter answers through
 * the IDatasSignin callbacks signinSuccess or errorToSignin. A Facebook path runs alongside it.
 * The visible image button clicks the hidden LoginButton, and the SDK result flows from
 * onActivityResult through the CallbackManager into onSuccess, whose Graph "me" request fills the
 * name, mail and picture and stores the id in FID. isFacebook decides which presenter call signin
 * makes and is forwarded to ActivateActivity, and the two broadcast receivers live only between
 * onStart and onStop.
 */
package com.mimevio.wigo.Vista.Activities

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.BroadcastAndServices.LocationChangedStateBroadcast
import com.mimevio.wigo.BroadcastAndServices.ValidateInternetBroadcast
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.SigninPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Enumerados.ErroresEnum
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Fragments.ConditionsFragment
import com.mimevio.wigo.Vista.Interfaces.IDatasSignin
import com.squareup.picasso.Picasso

class SigninActivity : AppCompatActivity(), FacebookCallback<LoginResult>, IDatasSignin {
    //=========================================
    //                  VARS
    //=========================================
    internal var FID: String?=null
    /**
     * Created in onCreate; it only dispatches to onSuccess, onCancel or onError when
     * onActivityResult forwards results to it.
     */
    internal var callbackManager: CallbackManager? = null
    internal var btnFacebook: LoginButton?=null
    /**
     * Set true in getInformation; nothing in this class sets it back to false, so after one press
     * of the Facebook button every later signin takes the signinFacebook route.
     */
    internal var isFacebook:Boolean=false
    internal var etNombre: EditText?=null
    internal var etMail: EditText?=null
    internal var etPhone: EditText?=null
    internal var etPassword: EditText?=null
    internal var cbConditions: CheckBox?=null
    internal var ivProfile: ImageView?=null
    /**
     * The visible Facebook button; it is disabled while a login is pending and re-enabled on
     * cancel, error or a RESULT_OK activity result.
     */
    internal var btnFacebookFake:ImageButton?=null
    internal var presenter: SigninPresenter? = null

    internal var broadCastInternet: ValidateInternetBroadcast?=null
    internal var broadcastLocation: LocationChangedStateBroadcast?=null
    internal var pbLoading:ProgressBar?=null

    //=========================================
    //                INIT METHODS
    //=========================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Firebase.analytics.logEvent("Registro") { }

        AppEventsLogger.activateApp(this.getApplication())
        // Clears any existing Facebook login, so a login from this screen starts with no session.
        LoginManager.getInstance().logOut();
        setContentView(R.layout.activity_signin)

        presenter = SigninPresenter.getInstance()

        callbackManager = CallbackManager.Factory.create()
        btnFacebook = findViewById(R.id.login_button)
        // Read permissions come from the presenter and must be set before the button is clicked.
        btnFacebook?.setReadPermissions(presenter?.getPermissions())
        // This activity itself receives the login callbacks below.
        btnFacebook?.registerCallback(this.callbackManager, this)
        etNombre = findViewById(R.id.et_text_name)
        etMail = findViewById(R.id.et_text_mail)
        etPhone = findViewById(R.id.et_text_phone)
        etPassword = findViewById(R.id.et_text_pass)
        cbConditions = findViewById(R.id.cb_conditions_check)
        ivProfile = findViewById(R.id.iv_image_profile)
        btnFacebookFake = findViewById(R.id.btn_facebook_signin)
        pbLoading=findViewById(R.id.pb_progress_signin)
    }

    override fun onStart() {
        super.onStart()
        // A single connectivity check on start; the receiver registered below handles later
        // changes.
        GeneralPresenter.getInstance().checkInternet()
        broadcastLocation= LocationChangedStateBroadcast()
        broadCastInternet= ValidateInternetBroadcast()
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        val filterGPS = IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION)
        // Both receivers are new instances on every start and are unregistered in onStop, keeping
        // registration and unregistration paired.
        registerReceiver(broadCastInternet, filter, Context.RECEIVER_EXPORTED)
        registerReceiver(broadcastLocation, filterGPS, Context.RECEIVER_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadCastInternet)
        unregisterReceiver(broadcastLocation)
    }

    //=========================================
    //               LISTENERS
    //=========================================
    fun signin(view: View) {
        try{
            var nombre: String? =null
            var mail: String? =null
            var phone: String? =null
            var password: String? =null
            var conditionsChecked:Boolean?=false
            nombre = etNombre?.text.toString()
            mail = etMail?.text.toString()
            phone = etPhone?.text.toString()
            password = etPassword?.text.toString()
            conditionsChecked = cbConditions?.isChecked
            // The checks run in the order name, mail, phone, password not blank, trimmed password
            // longer than 3, terms accepted, and the first failure shows its alert and stops. For
            // example, "  ab  " trims to "ab", length 2, and gets the same text_btn_add_pass alert
            // as a blank password.
            if (nombre.trim() != "") {
                if (mail.trim() != "") {
                    if (phone.trim() != "") {
                        if (password.trim() != "") {
                            if (password.trim().length > 3) {
                                if (conditionsChecked!!) {
                                    // The progress bar is shown once the form passes its checks;
                                    // only signinSuccess and errorToSignin hide it again.
                                    pbLoading?.visibility=View.VISIBLE
                                    // The phone is stored in the presenter before either sign-in
                                    // call is made.
                                    presenter?.setPhoneActual(phone)
                                    if (isFacebook) {
                                        // Only the hashed password leaves the activity; FID is
                                        // whatever the Graph request has stored so far and may
                                        // still be null.
                                        presenter?.signinFacebook(nombre, phone, mail, Utils.convertHashPassword(password), FID, this)
                                    }
                                    else{
                                        presenter?.signin(nombre, phone, mail, Utils.convertHashPassword(password), this)
                                    }
                                } else
                                    Utils.showAlertOnlyOk(this, R.string.title_alert_fail, R.string.text_btn_add_terms, R.string.text_accept)
                            } else
                                Utils.showAlertOnlyOk(this, R.string.title_alert_fail, R.string.text_btn_add_pass, R.string.text_accept)
                        } else
                            Utils.showAlertOnlyOk(this, R.string.title_alert_fail, R.string.text_btn_add_pass, R.string.text_accept)
                    } else
                        Utils.showAlertOnlyOk(this, R.string.title_alert_fail, R.string.text_btn_add_phone, R.string.text_accept)
                } else
                    Utils.showAlertOnlyOk(this, R.string.title_alert_fail, R.string.text_btn_add_mail, R.string.text_accept)
            } else
                Utils.showAlertOnlyOk(this, R.string.title_alert_fail, R.string.text_btn_add_name, R.string.text_accept)
        }
        catch (ex:Exception){
            Log.e("SigninActivity","Error en signin: ${ex.message}")
        }
    }

    fun goToConditionsFragment(view: View) {
        try{
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            // Back then pops ConditionsFragment and returns to the form.
            transaction.addToBackStack(null)
            transaction.replace(R.id.container_signin, ConditionsFragment(), ConditionsFragment.TAG)
            transaction.commit()
        }
        catch (ex:Exception){
            Log.e("SigninActivity","Error en goToConditionsFragment: ${ex.message}")
        }
    }

    //=========================================
    //                 FACEBOOK
    //=========================================
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarding comes first so the Facebook SDK can route the result to onSuccess, onCancel
        // or onError.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK re-enables the button here; other results rely on onCancel or onError.
        if (resultCode == RESULT_OK) {
            btnFacebookFake?.isEnabled = true
        }
    }

    fun getInformation(view: View) {
        try{
            btnFacebookFake?.isEnabled = false
            isFacebook=true
            // Starts the Facebook login through the hidden LoginButton, using the permissions set
            // in onCreate.
            btnFacebook?.performClick()
        }
        catch (ex:Exception){
            Log.e("SigninActivity","Error en getInformation: ${ex.message}")
        }
    }

    override fun onSuccess(loginResult: LoginResult) {
        // The lambda runs when the Graph response arrives, after onSuccess has already returned.
        val request = GraphRequest.newMeRequest(loginResult.accessToken) { profile, response ->
            try {
                // An account that shares no email gives null here, and the form keeps its mail
                // field; the name, FID and picture are still read.
                val email = profile?.optString("email", null)
                val fbName = profile?.getString("name")
                if (profile != null) {
                    FID = profile.getString("id")
                }
                if (email != null) {
                    etMail?.setText(email)
                }
                if (fbName != null) {
                    etNombre?.setText(fbName)
                }

                // The picture is only requested for a non-empty id, as a 100 by 100 square fitted
                // into ivProfile.
                if(FID !=null && FID!=""){
                    Picasso.with(this)
                        .load("https://graph.facebook.com/$FID/picture?type=square&height=100&width=100")
                        .fit()
                        .into(ivProfile)
                }

            } catch (ex: Exception) {
                Log.e("SigninActivity", "Error en onSuccess: ${ex.message}")
            }
        }
        val bundle = Bundle()
        // Limits the response to the three fields read in the callback above.
        bundle.putString("fields", "id,name,email")
        request.parameters = bundle
        request.executeAsync()
    }

    override fun onCancel() {
        btnFacebookFake?.isEnabled = true
        isFacebook = false
    }

    override fun onError(error: FacebookException) {
        btnFacebookFake?.isEnabled = true
        isFacebook = false
    }

    override fun signinSuccess() {
        try {
            pbLoading?.visibility=View.GONE
            val intent = Intent(this, ActivateActivity::class.java)
            // The plain password text from the field is passed on, not the hash sent to the
            // presenter.
            intent.putExtra(ActivateActivity.PASSWORD_DATA, etPassword?.text.toString())
            intent.putExtra(ActivateActivity.PHONE_DATA, etPhone?.text.toString())
            intent.putExtra(ActivateActivity.VALIDATE_FACEBOOK, isFacebook)
            // A missing Facebook id is sent as an empty string.
            intent.putExtra(ActivateActivity.PID_FACEBOOK, if(FID!= null) FID else "")
            intent.putExtra(ActivateActivity.EMAIL_DATA, if(etMail?.text.toString() !=null) etMail?.text.toString() else "")
            intent.putExtra(ActivateActivity.NAME_DATA, if(etNombre?.text.toString() !=null) etNombre?.text.toString() else "")
            // This screen is closed before ActivateActivity starts, so Back from there does not
            // return to the form.
            finish()
            startActivity(intent)
        } catch (ex: Exception) {
            Log.e("SigninActivity", "Error en signinSuccess: ${ex.message}")
        }
    }

    override fun errorToSignin(error: Int) {
        try {
            pbLoading?.visibility=View.GONE
            // Any error also ends the Facebook session, so a retry starts a fresh login.
            LoginManager.getInstance().logOut()
            // The error code is used as an index into ErroresEnum.values(), so 0 picks the first
            // constant; an index out of range throws and is only logged, without an alert.
            val nombreError=ErroresEnum.values()[error].getNombreError()
            Utils.showAlertOnlyOk(this, R.string.error_general, nombreError, R.string.text_accept)
        } catch (ex: Exception) {
            Log.e("SigninActivity", "Error en errorToSignin: ${ex.message}")
        }

    }

}
