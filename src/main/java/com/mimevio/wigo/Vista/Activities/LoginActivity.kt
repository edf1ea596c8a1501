/*
 * Runs the login screen, which offers three ways in: phone and password, Facebook, and an optional
 * fingerprint prompt. Phone credentials go to LoginPresenter.login with the password hashed. The
 * Facebook path goes from the SDK LoginButton to a Graph "me" request and then to
 * LoginPresenter.loginByFacebook. The presenter replies through the IDatasLogin,
 * IDatasLoginFacebook and IDatasActivate callbacks below. Successful logins store the user in
 * PreferencesManager and replace the task with MainActivity; failed ones restore the buttons and
 * offer a dial action. Receivers for connectivity and location-provider changes exist only between
 * onStart and onStop.
 */
package com.mimevio.wigo.Vista.Activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.app.KeyguardManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.BroadcastAndServices.LocationChangedStateBroadcast
import com.mimevio.wigo.BroadcastAndServices.ValidateInternetBroadcast
import com.mimevio.wigo.Negocio.Modelos.ModelUser
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.FingerPrintHelper
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Interfaces.IDatasActivate
import com.mimevio.wigo.Vista.Interfaces.IDatasLogin
import com.mimevio.wigo.Vista.Interfaces.IDatasLoginFacebook

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class LoginActivity : AppCompatActivity(),
    FacebookCallback<LoginResult>,
    IDatasLogin,
    IDatasLoginFacebook,
    IDatasActivate,
    View.OnClickListener {

    /**
     * Facebook profile id from the latest Graph response, set in onSuccess and passed on to
     * loginByFacebook.
     */
    internal var fid: String? = null
    private var broadCastInternet: ValidateInternetBroadcast? = null
    private var broadcastLocation: LocationChangedStateBroadcast? = null
    /**
     * Must receive every onActivityResult, or the LoginButton never reaches onSuccess, onCancel or
     * onError.
     */
    private var callbackManager: CallbackManager? = null
    private var etPhone: EditText? = null
    private var etContrasena: EditText? = null
    internal var btnLogin: Button? = null
    internal var pbLoading: ProgressBar? = null
    private var btnFacebook: LoginButton? = null
    /**
     * The tappable image button; loginFacebook forwards its tap to btnFacebook with performClick,
     * and each outcome callback toggles it.
     */
    internal var btnFacebookFake: ImageButton? = null
    /**
     * keyGenerator, keyStore and cipher are shared by generateKey and initCipher. initCipher reads
     * the keyStore that generateKey assigned, so generateKey must run first.
     */
    private var keyGenerator: KeyGenerator? = null
    private var keyStore: KeyStore? = null
    private var cipher: Cipher? = null
    internal var presenter: LoginPresenter? = null
    private var keyguardManager: KeyguardManager? = null
    private var fingerprintManager: FingerprintManager? = null
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    /**
     * Assigned in onCreate before any listener that touches it can fire.
     */
    private lateinit var tvFinger: TextView
    /**
     * All three must be granted together: Utils.hasPermissions checks the whole array, and
     * onRequestPermissionsResult requires every result to be granted.
     */
    internal var permissions = arrayOf(
        Manifest.permission.USE_FINGERPRINT,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppEventsLogger.activateApp(this.application)
        // Logged on every creation of the screen, including recreation after a configuration
        // change.
        Firebase.analytics.logEvent("Login", ParametersBuilder().bundle)
        setContentView(R.layout.activity_login)
        // Created before registerCallback below, because the LoginButton needs it to route its
        // result to this activity.
        callbackManager = CallbackManager.Factory.create()
        presenter = LoginPresenter.getInstance()
        etPhone = findViewById(R.id.et_phone_login)
        etContrasena = findViewById(R.id.et_password_login)
        btnLogin = findViewById(R.id.btn_button_login)
        pbLoading = findViewById(R.id.pb_progress_login)
        btnFacebook = findViewById(R.id.login_button_login)
        btnFacebook?.registerCallback(callbackManager, this)
        btnFacebookFake = findViewById(R.id.btn_login_facebook)
        tvFinger = findViewById(R.id.tv_login_finger)
        // The fingerprint label is shown only when fingerprint login is enabled and a password is
        // stored; both else branches hide it. The !! makes onCreate throw if the preferences
        // instance or its fingerprint record is null.
        if (PreferencesManager.getInstance(this)?.userFingerPrint?.isFingerprint!!)
            if (PreferencesManager.getInstance(this)?.userFingerPrint?.password != null) {
                tvFinger.visibility = View.VISIBLE
                tvFinger.setOnClickListener({
                    // If any permission is missing, they are requested, and activateFinger runs
                    // later from onRequestPermissionsResult once all are granted.
                    if (Utils.hasPermissions(this, permissions)) {
                        activateFinger()
                    } else {
                        requestPermissions(permissions, REQUEST_PERMISSIONS)
                    }
                })
            } else
                tvFinger.visibility = View.GONE
        else tvFinger.visibility = View.GONE
        // Clears any earlier Facebook session so the button starts a fresh login instead of
        // reusing a cached token.
        LoginManager.getInstance().logOut()
    }

    /**
     * Sends any click delivered to this listener into the fingerprint flow.
     */
    override fun onClick(view: View?) {
        activateFinger()
    }

    /**
     * Checks hardware, permission, enrolled fingerprints and a secure lock screen. It then creates
     * the key, initializes the cipher and hands both to FingerPrintHelper to listen for a finger.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun activateFinger() {
        keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        fingerprintManager = getSystemService(FINGERPRINT_SERVICE) as FingerprintManager

        if (!fingerprintManager!!.isHardwareDetected) {
            Toast.makeText(
                this,
                R.string.no_support_fingerprint,
                Toast.LENGTH_LONG
            )
                .show()
        }
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(
                this,
                R.string.activate_fingerprint,
                Toast.LENGTH_LONG
            )
                .show()
        }
        if (!fingerprintManager!!.hasEnrolledFingerprints()) {
            Toast.makeText(
                this,
                R.string.finger_print_con_configure,
                Toast.LENGTH_LONG
            )
                .show()
        }
        // Only this check decides whether the key and cipher are set up; the three checks above
        // just show a message.
        if (!keyguardManager!!.isKeyguardSecure) {
            Toast.makeText(
                this,
                R.string.no_active_finger_print,
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            try {
                // generateKey catches its own exceptions, so this outer catch only sees errors
                // thrown outside its try block.
                generateKey()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // When initCipher returns false, no authentication is started and the user gets no
            // message.
            if (initCipher()) {
                // Wrapping the cipher binds the fingerprint authentication to the keystore key,
                // which needs user authentication before it can be used.
                cryptoObject = FingerprintManager.CryptoObject(cipher!!)
                val helper = FingerPrintHelper(this, true)
                helper.startAuth(fingerprintManager!!, cryptoObject)
            }
        }
    }

    /**
     * Each call generates a new AES key under the KEY_NAME alias in AndroidKeyStore, replacing any
     * key already stored under that alias.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
            // An AndroidKeyStore instance has to be loaded, with a null parameter, before it can
            // be used.
            keyStore?.load(null)
            // The key allows encryption and decryption with CBC and PKCS7 padding.
            // setUserAuthenticationRequired(true) makes it usable only after the user
            // authenticates, which is why the cipher is passed in a CryptoObject.
            keyGenerator?.init(
                KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )

            keyGenerator?.generateKey()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun initCipher(): Boolean {
        try {
            // The transformation must match the key's block mode and padding from generateKey, or
            // cipher.init throws.
            cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Reloads the store and fetches the key without a password. If generateKey failed, the
            // key is null, the cast throws, and the method returns false.
            keyStore?.load(null)
            val key = keyStore?.getKey(KEY_NAME, null)
            // Opened in encrypt mode with the newly generated key. A missing or unusable key ends
            // in the catch and returns false.
            cipher?.init(Cipher.ENCRYPT_MODE, key as SecretKey)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Hides any progress bar left from an earlier attempt, then registers new receivers for
     * connectivity and location-provider changes.
     */
    override fun onStart() {
        super.onStart()
        pbLoading?.visibility = View.GONE
        GeneralPresenter.getInstance().checkInternet()
        broadcastLocation = LocationChangedStateBroadcast()
        broadCastInternet = ValidateInternetBroadcast()
        var intentChange = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        val intentLocation = IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION)
        // Must be balanced by the unregisterReceiver calls in onStop, which throw if the receiver
        // is not registered.
        registerReceiver(
            broadCastInternet,
            intentChange,
            Context.RECEIVER_EXPORTED
        )
        registerReceiver(
            broadcastLocation,
            intentLocation,
            Context.RECEIVER_EXPORTED)
    }


    /**
     * Disables both login buttons and shows progress before starting the SDK login; onCancel,
     * onError and failLogin undo this.
     */
    fun loginFacebook(view: View) {
        try {
            view.isEnabled = false
            btnLogin?.isEnabled = false
            pbLoading?.visibility = View.VISIBLE
            // The SDK result returns through onActivityResult and callbackManager to onSuccess,
            // onCancel or onError.
            btnFacebook?.performClick()
            btnFacebookFake?.isEnabled = false
        } catch (ex: Exception) {
            Log.e("LoginActivity", "Error en loginFacebook: " + ex.message)
        }

    }

    /**
     * Opens the password change screen on top of this one, so back returns to the login screen.
     */
    fun forgetPassword(v: View) {
        try {
            val changePasswordActivity = Intent(this, ChangePasswordActivity::class.java)
            startActivity(changePasswordActivity)
        } catch (ex: Exception) {
            Log.e("LoginActivity", "Error en forgetPassword: " + ex.message)
        }

    }

    /**
     * Sends phone and password to the presenter, whose result arrives in successLogin or
     * failLogin.
     */
    fun login(v: View) {
        try {
            pbLoading?.visibility = View.VISIBLE
            if (btnFacebookFake != null) {
                btnFacebookFake?.isEnabled = false
                // The pressed button is disabled only when btnFacebookFake exists; the empty-field
                // branch re-enables both under the same condition.
                v.isEnabled = false
            }
            val phone = etPhone?.text.toString()
            val contrasena = etContrasena?.text.toString()

            // Both fields must be non-empty. For example, a filled phone with an empty password
            // skips the presenter, hides progress and shows the empty-data alert. The password is
            // hashed before it leaves the screen.
            if (phone != "" && contrasena != "")
                presenter?.login(phone, Utils.convertHashPassword(contrasena), this)
            else {
                pbLoading?.visibility = View.GONE
                if (btnFacebookFake != null) {
                    btnFacebookFake?.isEnabled = true
                    v.isEnabled = true
                }
                Utils.showAlertOnlyOk(
                    this,
                    R.string.error_general,
                    R.string.text_data_empty_login,
                    R.string.text_accept
                )
            }
        } catch (ex: Exception) {
            Log.e("LoginActivity", "Error en goToMainActivity: " + ex.message)
        }

    }

    /**
     * Opens the dialer with a prefilled number without placing a call. Request code 2 makes
     * onActivityResult show the activation alert when the user returns.
     */
    fun activateAccountPhone(v: View) {
        val callIntent = Intent(Intent.ACTION_DIAL)
        callIntent.data = Uri.parse("tel:5550100100,98")
        startActivityForResult(callIntent, 2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs first so Facebook login results are handled whatever the request code.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        // Code 2 comes from every dial action on this screen. The alert shows on return whatever
        // resultCode the dialer reports.
        if (requestCode == 2) {
            Utils.showAlertOnlyOk(
                this,
                R.string.app_name,
                R.string.activate_phone_alert,
                R.string.text_accept
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A result array is empty when the request is interrupted. A single denial among the three
        // permissions means no fingerprint prompt.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } && requestCode == REQUEST_PERMISSIONS) {
            activateFinger()
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registrations in onStart, so the receivers run only while the activity is
        // visible.
        unregisterReceiver(broadCastInternet)
        unregisterReceiver(broadcastLocation)
    }

    /**
     * The user closed the Facebook dialog, so the screen returns to its idle state.
     */
    override fun onCancel() {
        btnFacebookFake?.isEnabled = true
        btnLogin?.isEnabled = true
        pbLoading?.visibility = View.GONE
    }

    /**
     * Stores the user first. On success, a non-cancelable dialog leaves Accept as the only way
     * forward.
     */
    override fun successLoginFacebook(user: ModelUser) {
        try {
            pbLoading?.visibility = View.GONE
            // If storing fails, the Facebook session is cleared and the user is offered the dial
            // action.
            if (PreferencesManager.getInstance(this).setUserLogin(user)) {
                AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                    .setTitle(R.string.title_success_general)
                    .setMessage(R.string.text_login_success)
                    .setPositiveButton(
                        R.string.text_accept
                    ) { _, _ ->
                        pbLoading?.visibility = View.GONE
                        val mainActivity = Intent(this, MainActivity::class.java)
                        // Closes this activity and those below it with the same affinity, so back
                        // from MainActivity does not return to login.
                        finishAffinity()
                        startActivity(mainActivity)
                    }
                    .setCancelable(false)
                    .show()
            } else {
                LoginManager.getInstance().logOut()
                AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                    .setTitle(R.string.error_general)
                    .setMessage(R.string.text_login_fail)
                    .setPositiveButton(
                        R.string.call_phone_activate
                    ) { _, _ ->
                        val callIntent = Intent(Intent.ACTION_DIAL)
                        callIntent.data = Uri.parse("tel:5550100100,98")
                        startActivityForResult(callIntent, 2)

                    }
                    .setNegativeButton(
                        R.string.text_cancel
                    ) { dialog, _ -> dialog?.dismiss() }.show()
            }
        } catch (ex: Exception) {
            Log.e("LoginActivity", "Error en successLoginFacebook: " + ex.message)
        }

    }

    /**
     * Also clears the Facebook session, so the next Facebook attempt starts from a new login.
     */
    override fun failLogin() {
        try {
            pbLoading?.visibility = View.GONE
            btnLogin?.isEnabled = true
            btnFacebookFake?.isEnabled = true
            LoginManager.getInstance().logOut()
            AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                .setTitle(R.string.error_general)
                .setMessage(R.string.text_login_fail)
                .setPositiveButton(
                    R.string.call_phone_activate
                ) { _, _ ->
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    callIntent.data = Uri.parse("tel:5550100100,98")
                    startActivityForResult(callIntent, 2)
                }
                .setNegativeButton(
                    R.string.text_cancel
                ) { dialog, _ -> dialog?.dismiss() }.show()
        } catch (ex: Exception) {
            Log.e("LoginActivity", "Error en failLogin: " + ex.message)
        }

    }

    /**
     * successResend and failResend only end the progress indicator; failResend also shows the
     * activation failure alert.
     */
    override fun successResend() {
        pbLoading?.visibility = View.GONE
    }

    override fun failResend() {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(
            this,
            R.string.app_name,
            R.string.activate_fail_login,
            R.string.text_accept
        )
    }

    /**
     * Unlike the Facebook path, the user is stored only when Accept is pressed, and progress stays
     * visible until then.
     */
    override fun successLogin(user: ModelUser) {
        try {
            pbLoading?.visibility = View.VISIBLE
            AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                .setTitle(R.string.title_success_general)
                .setMessage(R.string.text_login_success)
                .setPositiveButton(
                    R.string.text_accept
                ) { _, _ ->
                    pbLoading?.visibility = View.GONE
                    // If storing fails here, the success dialog is followed by the failure dialog
                    // with the dial action.
                    if (PreferencesManager.getInstance(this).setUserLogin(user)) {
                        val mainActivity = Intent(this, MainActivity::class.java)
                        finishAffinity()
                        startActivity(mainActivity)
                    } else
                        AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                            .setTitle(R.string.error_general)
                            .setMessage(R.string.text_login_fail)
                            .setPositiveButton(
                                R.string.call_phone_activate
                            ) { _, _ ->
                                val callIntent = Intent(Intent.ACTION_DIAL)
                                callIntent.data = Uri.parse("tel:5550100100,98")
                                startActivityForResult(callIntent, 2)
                            }
                            .setNegativeButton(
                                R.string.text_cancel
                            ) { dialog, _ -> dialog?.dismiss() }.show()
                }
                .setCancelable(false)
                .show()
        } catch (ex: Exception) {
            Log.e("LoginActivity", "Error en successLogin: " + ex.message)
        }

    }

    /**
     * A Facebook SDK error restores the buttons and shows the generic failure alert.
     */
    override fun onError(error: FacebookException) {
        btnFacebookFake?.isEnabled = true
        btnLogin?.isEnabled = true
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(
            this,
            R.string.error_general,
            R.string.text_login_fail,
            R.string.text_accept
        )
    }

    /**
     * Receives the access token and asks the Graph API for the profile asynchronously. Until the
     * presenter answers, the image button stays disabled and the progress bar stays visible.
     */
    override fun onSuccess(result: LoginResult) {
        btnFacebookFake?.isEnabled = false
        val request = GraphRequest.newMeRequest(
            result.accessToken
        ) { profile, response ->
            try {
                if (profile != null) {
                    // id and name use getString, which throws JSONException when the field is
                    // absent, landing in the catch below; email is read with optString, so it is
                    // optional.
                    fid = profile.getString("id")
                    val user = ModelUser()
                    user.fid = fid
                    user.email = profile.optString("email")
                    user.nombre = profile.getString("name")
                    user.isLogged = true
                    presenter?.loginByFacebook(fid, "deviceToken", user, this)
                } else {
                    LoginManager.getInstance().logOut()
                    AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                        .setTitle(R.string.error_general)
                        .setMessage(R.string.text_login_fail)
                        .setPositiveButton(
                            R.string.call_phone_activate
                        ) { _, _ ->
                            val callIntent = Intent(Intent.ACTION_DIAL)
                            callIntent.data = Uri.parse("tel:5550100100,98")
                            startActivityForResult(callIntent, 2)
                        }
                        .setNegativeButton(
                            R.string.text_cancel
                        ) { dialog, _ -> dialog?.dismiss() }.show()
                }
            } catch (ex: Exception) {
                Log.e("LoginActivity", "Error en onSuccess: " + ex.message)
            }
        }
        val parameters = Bundle()
        // Limits the Graph response to the three fields the callback reads.
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        request.executeAsync()
    }

    companion object {
        /**
         * Keystore alias shared by generateKey and initCipher; both must use the same value to
         * reach the same key.
         */
        private const val KEY_NAME = "1521548548757"
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        internal var REQUEST_PERMISSIONS = 1
    }


}
