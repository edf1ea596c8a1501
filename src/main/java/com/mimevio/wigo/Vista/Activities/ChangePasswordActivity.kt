/*
 * Lets a user reset a password in two steps. requestCode asks the presenter to send a code to the
 * entered phone and reveals the code section. changePassword then sends the phone, the code and
 * the converted password. The presenter reports back through the IDatasRequestCode and
 * IDatasChangePassword callbacks, which show dialogs. Connectivity and location receivers are
 * registered in onStart and released in onStop.
 */
package com.mimevio.wigo.Vista.Activities

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.BroadcastAndServices.LocationChangedStateBroadcast
import com.mimevio.wigo.BroadcastAndServices.ValidateInternetBroadcast
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Interfaces.IDatasChangePassword
import com.mimevio.wigo.Vista.Interfaces.IDatasRequestCode

class ChangePasswordActivity : AppCompatActivity(), IDatasChangePassword, IDatasRequestCode {
    /**
     * Section holding the code and new-password inputs; requestCode makes it visible.
     */
    internal var llContent: LinearLayout? = null
    internal var etPhone: EditText? = null
    internal var etCode: EditText? = null
    internal var etPassword: EditText? = null
    /**
     * Both receivers are recreated on every onStart and unregistered in onStop, so they are
     * registered only while the activity is started.
     */
    internal var broadCastInternet: ValidateInternetBroadcast? = null
    internal var broadcastLocation: LocationChangedStateBroadcast? = null
    /**
     * Shared LoginPresenter instance that performs both requests; this activity is passed to it as
     * the callback target.
     */
    internal var presenter: LoginPresenter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        // Logs a screen event with an empty parameter bundle.
        Firebase.analytics.logEvent("ChangePSW", ParametersBuilder().bundle)

        llContent = findViewById(R.id.ll_content_code)
        etPhone = findViewById(R.id.et_phone_change_password)
        etCode = findViewById(R.id.et_code_change_password)
        etPassword = findViewById(R.id.et_pass_change_password)
        presenter = LoginPresenter.getInstance()
    }

    override fun onStart() {
        super.onStart()

        // Runs an immediate connectivity check before the receivers start listening for changes.
        GeneralPresenter.getInstance().checkInternet()

        broadcastLocation = LocationChangedStateBroadcast()
        broadCastInternet = ValidateInternetBroadcast()


        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        val filterGPS = IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION)


        // Connectivity changes come from the system, so this receiver has to be exported to
        // receive them.
        registerReceiver(broadCastInternet, intentFilter, Context.RECEIVER_EXPORTED)
        // Provider changes come from the system, which still reaches this unexported receiver;
        // other apps cannot deliver to it.
        registerReceiver(broadcastLocation, filterGPS, Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Click handler for the first step; an empty phone field shows an error alert and sends
     * nothing.
     */
    fun requestCode(view: View) {
        try {
            val mPhone = etPhone?.text.toString()

            if (mPhone != "") {
                // Looks the section up again if the field is unset, so the reveal below still has
                // a view to act on.
                if (llContent == null) {
                    llContent = findViewById(R.id.ll_content_code)
                }
                llContent?.visibility = View.VISIBLE
                // The result arrives later through successRequest or failRequest.
                presenter?.sendCodeChangePassword(mPhone, this)
            } else {
                Utils.showAlertOnlyOk(
                    this,
                    R.string.error_general,
                    R.string.error_no_phone_change_pass,
                    R.string.text_accept
                )
            }
        } catch (e: Exception) {
            Log.e(ChangePasswordActivity::class.java.simpleName, "Error en requestCode: ${e.message}")
        }
    }

    /**
     * Presenter callback once the code has been sent; it only informs the user and leaves the form
     * as it is.
     */
    override fun successRequest() {
        try {
            Utils.showAlertOnlyOk(
                this,
                R.string.title_success_general,
                R.string.code_success_send,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e(ChangePasswordActivity::class.java.simpleName, "Error en successRequest: ${e.message}")
        }
    }

    override fun failRequest() {
        try {
            Utils.showAlertOnlyOk(
                this,
                R.string.error_general,
                R.string.code_fail_send,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e(ChangePasswordActivity::class.java.simpleName, "Error en failRequest: ${e.message}")
        }
    }

    /**
     * Must balance the registrations in onStart; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadCastInternet)
        unregisterReceiver(broadcastLocation)
    }

    /**
     * Unlike the other alerts, this dialog cannot be dismissed by back or an outside touch. Only
     * the accept button closes it, and that button also finishes the activity.
     */
    override fun successChangePassword() {
        try {
            AlertDialog.Builder(this, R.style.Theme_Alert_Default)
                .setTitle(R.string.title_success_general)
                .setMessage(R.string.change_password_success)
                .setPositiveButton(R.string.text_accept) { _, _ -> finish() }
                .setCancelable(false)
                .show()
        } catch (e: Exception) {
            Log.e(ChangePasswordActivity::class.java.simpleName, "Error en successRequest: ${e.message}")
        }
    }

    override fun failChangePassword() {
        try {
            Utils.showAlertOnlyOk(
                this,
                R.string.error_general,
                R.string.change_password_fail,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e(ChangePasswordActivity::class.java.simpleName, "Error en failRequest: ${e.message}")
        }
    }

    /**
     * Click handler for the second step; all three fields must be non-empty, otherwise an alert is
     * shown. The phone is read again here, so editing it after requesting a code changes which
     * number is sent.
     */
    fun changePassword(view: View) {
        try {
            val mCode = etCode?.text.toString()
            val mPassword = etPassword?.text.toString()
            val mPhone = etPhone?.text.toString()

            if (mCode != "" && mPassword != "" && mPhone != "") {

                // The password goes through Utils.convertHashPassword before the presenter
                // receives it; the outcome comes back through successChangePassword or
                // failChangePassword.
                presenter?.changePassword(mPhone, mCode, Utils.convertHashPassword(mPassword), this)
            } else {
                Utils.showAlertOnlyOk(
                    this,
                    R.string.error_general,
                    R.string.code_no_data_change_pass,
                    R.string.text_accept
                )
            }
        } catch (e: Exception) {
            Log.e(ChangePasswordActivity::class.java.simpleName, "Error en changePassword: ${e.message}")
        }
    }
}
