/*
 * Runs an account activation screen that takes the phone, password and Facebook data from the
 * launching intent, sends a typed activation code or asks for a new one through SigninPresenter,
 * and can open the phone dialer. After activation succeeds or fails, or after the dialer returns,
 * it logs in through LoginPresenter: by Facebook or by phone and password, depending on the
 * isFacebook flag. The presenters report back to this activity's callback methods, which hide the
 * progress bar and show dialogs. A stored login replaces the whole task with MainActivity.
 * Connectivity and location-provider receivers stay registered only between onStart and onStop.
 */
package com.mimevio.wigo.Vista.Activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.facebook.login.LoginManager
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.BroadcastAndServices.LocationChangedStateBroadcast
import com.mimevio.wigo.BroadcastAndServices.ValidateInternetBroadcast
import com.mimevio.wigo.Negocio.Modelos.ModelUser
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.SigninPresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Interfaces.IDatasActivate
import com.mimevio.wigo.Vista.Interfaces.IDatasLogin
import com.mimevio.wigo.Vista.Interfaces.IDatasLoginFacebook

class ActivateActivity : AppCompatActivity(), IDatasLogin, IDatasLoginFacebook,
    IDatasActivate {
    /*Vistas*/
    internal var pbLoading: ProgressBar? = null
    /**
     * Holds the activation code the user types; activateAccount reads it and sends it only when it
     * is not empty.
     */
    internal var etCode: EditText? = null


    /*Datos*/
    internal var presenter: SigninPresenter? = null
    /**
     * Filled from the intent in onCreate and used only for the login calls; the password goes
     * through Utils.convertHashPassword at each login call.
     */
    internal var phone = ""
    internal var password = ""
    /**
     * Chooses between loginByFacebook and phone login in onActivityResult, successActivate and
     * failActivate; FID, name and email are read only on the Facebook path.
     */
    internal var isFacebook = false
    internal var FID = ""
    internal var name = ""
    internal var email = ""

    /*OYENTES*/
    internal var broadCastInternet: ValidateInternetBroadcast? = null
    internal var broadcastLocation: LocationChangedStateBroadcast? = null

    /**
     * New receiver instances are created on every start, so the unregister calls in onStop always
     * get the objects registered here; the internet check runs before they are registered.
     */
    override fun onStart() {
        super.onStart()
        GeneralPresenter.getInstance()
            .checkInternet()
        broadcastLocation =
            LocationChangedStateBroadcast()
        broadCastInternet = ValidateInternetBroadcast()
        val intentFilterInternet = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        val intentFilterLocation = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        registerReceiver(broadCastInternet, intentFilterInternet, Context.RECEIVER_EXPORTED)
        registerReceiver(broadcastLocation, intentFilterLocation, Context.RECEIVER_EXPORTED)
    }

    /**
     * Must mirror onStart one for one, because Android throws IllegalArgumentException when asked
     * to unregister a receiver that is not registered.
     */
    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadCastInternet)
        unregisterReceiver(broadcastLocation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activate)
        Firebase.analytics.logEvent("Activar", ParametersBuilder().bundle)
        // getStringExtra returns null for a missing key, and calling toString() on that null gives
        // the text "null", so these fields are never null even when the extra was not passed.
        phone =
            intent.getStringExtra(PHONE_DATA)
                .toString()
        password =
            intent.getStringExtra(PASSWORD_DATA)
                .toString()
        isFacebook =
            intent.getBooleanExtra(VALIDATE_FACEBOOK, false)
        FID =
            intent.getStringExtra(PID_FACEBOOK)
                .toString()
        name =
            intent.getStringExtra(NAME_DATA)
                .toString()
        email =
            intent.getStringExtra(EMAIL_DATA)
                .toString()

        // The presenter is a shared instance, and its phoneActual, not the phone extra read above,
        // is the number that activateAccount and resendCode send.
        presenter = SigninPresenter.getInstance()
        pbLoading = findViewById(R.id.pb_progress_activate)
        etCode = findViewById(R.id.et_code_activation)
    }


    /**
     * Función que abre el marcador con el número de activación de la cuenta
     */
    fun activateAccountPhone(view: View?) {
        try {
            // ACTION_DIAL only fills in the dialer and needs no call permission; request code 2
            // makes onActivityResult try to log in when the user comes back.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:5550100100,98")
            startActivityForResult(intent, 2)
        } catch (e: Exception) {
            Log.e(
                "SiginActivity",
                "Error en activateAccountPhone: " + e.message
            )
        }
    }

    /**
     * resultCode is not checked, so any return from the dialer with code 2 starts a login, and a
     * return with REQUEST_PERMISSIONS (1) opens the dialer again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PERMISSIONS) {
            activateAccountPhone(null)
        } else if (requestCode == 2) { //Login
            if (isFacebook) {
                val userFacebook = ModelUser()
                userFacebook.FID = FID
                userFacebook.email = email
                userFacebook.nombre = name
                userFacebook.isLogged = true
                LoginPresenter.getInstance().loginByFacebook(FID, "deviceToken", userFacebook, this)
            } else {
                LoginPresenter.getInstance().login(phone, Utils.convertHashPassword(password), this)
            }
        }
    }


    fun activateAccount(view: View) {
        try {
            // Blank input gives an empty string, which shows an error alert instead of calling the
            // presenter.
            val code = etCode?.text.toString()
            if (code != "") {
                presenter?.activateAccount(presenter?.phoneActual, code, this)
            } else {
                Utils.showAlertOnlyOk(
                    this,
                    R.string.error_general,
                    R.string.text_error_activate_code,
                    R.string.text_accept
                )
            }
        } catch (e: Exception) {
            Log.e("ActivateActivity", "Error en activateAccount: " + e.message)
        }
    }

    /**
     * Shared by both login routes; it also ends any Facebook SDK session so that a later attempt
     * starts fresh.
     */
    override fun failLogin() {
        try {
            pbLoading?.visibility = View.GONE
            LoginManager.getInstance().logOut()
            Utils.showAlertOnlyOk(
                this,
                R.string.error_general,
                R.string.text_login_fail,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e("LoginActivity", "Error en failLogin: " + e.message)
        }
    }

    /**
     * The user is saved before any dialog appears; if saving fails, the Facebook session is logged
     * out and an error is shown, so MainActivity is reached only when a saved user exists.
     */
    override fun successLoginFacebook(userFill: ModelUser) {
        try {
            pbLoading?.visibility = View.GONE
            val saved =
                PreferencesManager.getInstance(this).setUserLogin(userFill)
            if (saved) {
                AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                    .setTitle(R.string.title_success_general)
                    .setMessage(R.string.text_login_success)
                    .setPositiveButton(R.string.text_accept) { dialog: DialogInterface?, which: Int ->
                        pbLoading?.visibility = View.GONE
                        val intent = Intent(this@ActivateActivity, MainActivity::class.java)
                        // Clearing every activity in the task before starting MainActivity means
                        // Back cannot return to the activation or login screens.
                        finishAffinity()
                        startActivity(intent)
                    }.setCancelable(false).show()
            } else {
                LoginManager.getInstance().logOut()
                Utils.showAlertOnlyOk(
                    this,
                    R.string.error_general,
                    R.string.text_login_fail,
                    R.string.text_accept
                )
            }
        } catch (e: Exception) {
            Log.e("LoginActivity", "Error en successLoginFacebook: " + e.message)
        }
    }

    override fun successLogin(userFill: ModelUser) {
        try {
            // Unlike the Facebook path, this shows the spinner while the dialog is open and saves
            // the user only when Accept is pressed; a failed save shows an error but leaves the
            // activity open.
            pbLoading?.visibility = View.VISIBLE
            AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                .setTitle(R.string.title_success_general)
                .setMessage(R.string.text_login_success)
                .setPositiveButton(R.string.text_accept) { dialog: DialogInterface?, which: Int ->
                    pbLoading?.visibility = View.GONE
                    val context =
                        this@ActivateActivity
                    val saved =
                        PreferencesManager.getInstance(context)
                            .setUserLogin(userFill)
                    if (saved) {
                        val intent = Intent(context, MainActivity::class.java)
                        finishAffinity()
                        startActivity(intent)
                    } else {
                        Utils.showAlertOnlyOk(
                            context,
                            R.string.error_general,
                            R.string.text_login_fail,
                            R.string.text_accept
                        )
                    }
                }.setCancelable(false).show()
        } catch (e: Exception) {
            Log.e("LoginActivity", "Error en successLogin: " + e.message)
        }
    }

    /**
     * Called after the server accepts the code; the login starts only after the non-cancelable
     * dialog is accepted, so the user always sees the confirmation first.
     */
    fun successActivate() {
        try {
            AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                .setTitle(R.string.title_success_general)
                .setMessage(R.string.text_activate)
                .setPositiveButton(R.string.text_accept) { dialog: DialogInterface?, which: Int ->
                    if (isFacebook) {
                        val userFacebook = ModelUser()
                        userFacebook.FID = FID
                        userFacebook.email = email
                        userFacebook.nombre = name
                        userFacebook.isLogged = true
                        LoginPresenter.getInstance()
                            .loginByFacebook(FID, "deviceToken", userFacebook, this)
                    } else {
                        LoginPresenter.getInstance()
                            .login(phone, Utils.convertHashPassword(password), this)
                    }
                }.setCancelable(false).show()
        } catch (e: Exception) {
            Log.e("ActivateActivity", "Error en successActivate: " + e.message)
        }
    }

    /**
     * A failed activation still tries the same login as a success does, but right away and with no
     * dialog, so the login callbacks decide what the user sees next.
     */
    fun failActivate(code: Int) {
        /*Si falla la funcion que proviene del servidor */
        try {
            if (isFacebook) {
                val userFacebook = ModelUser()
                userFacebook.FID = FID
                userFacebook.email = email
                userFacebook.nombre = name
                userFacebook.isLogged = true
                LoginPresenter.getInstance()
                    .loginByFacebook(FID, "deviceToken", userFacebook, this)
            } else {
                LoginPresenter.getInstance()
                    .login(phone, Utils.convertHashPassword(password), this)
            }
        } catch (e: Exception) {
            Log.e("ActivateActivity", "Error en successActivate: " + e.message)
        }
    }

    fun resendCode(view: View) {
        try {
            // The spinner stays visible until failResend or successResend hides it.
            pbLoading?.visibility = View.VISIBLE
            presenter?.resendCode(presenter?.phoneActual, this)
        } catch (e: Exception) {
            Log.e("ActivateActivity", "Error en resendCode: " + e.message)
        }
    }

    /**
     * Resend outcomes only hide the spinner and show an alert; the screen state does not change,
     * so the user can type a code or resend again.
     */
    override fun failResend() {
        try {
            pbLoading?.visibility = View.GONE
            Utils.showAlertOnlyOk(
                this,
                R.string.error_general,
                R.string.text_error_resend,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e("ActivateActivity", "Error en failResend: " + e.message)
        }
    }

    override fun successResend() {
        try {
            pbLoading?.visibility = View.GONE
            Utils.showAlertOnlyOk(
                this,
                R.string.title_success_general,
                R.string.text_success_resend,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e("ActivateActivity", "Error en failResend: " + e.message)
        }
    }

    /**
     * The launching activity must put its extras under these exact keys, because onCreate reads
     * them back by the same names; REQUEST_PERMISSIONS is the request code that onActivityResult
     * compares against.
     */
    companion object {
        var REQUEST_PERMISSIONS = 1
        var PHONE_DATA = "phone"
        var PASSWORD_DATA = "password"
        var VALIDATE_FACEBOOK = "isFacebook"
        var PID_FACEBOOK = "PIDFacebook"
        var NAME_DATA = "name"
        var EMAIL_DATA = "email"
    }
}
