/*
 * Runs a fingerprint scan through FingerprintManager and acts on its outcome in one of two modes.
 * startAuth creates a new CancellationSignal, checks the fingerprint permission, starts the scan
 * with this object as the callback, and shows the dialog. The callbacks send every error, failed
 * match or hint to that dialog. On success, enrolment mode copies the stored user into a
 * fingerprint record, and login mode reads that record back and passes it to LoginPresenter. One
 * dialog is created per helper and shared by all the callbacks.
 */
package com.mimevio.wigo.Utilerias

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.mimevio.wigo.Negocio.Modelos.FingerPrintModel
import com.mimevio.wigo.Negocio.Modelos.ModelUser
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Activities.LoginActivity
import com.mimevio.wigo.Vista.DialogFragments.FingePrintDialog

/**
 * When isLogin is true, activity must be a LoginActivity, because the success path casts it.
 */
class FingerPrintHelper(
        val activity: AppCompatActivity,
        val isLogin: Boolean = false) : FingerprintManager.AuthenticationCallback() {
    private var cancellationSignal: CancellationSignal? = null
    val dialog: FingePrintDialog? = FingePrintDialog()

    fun startAuth(manager: FingerprintManager, cryptoObject: FingerprintManager.CryptoObject?) {
        // A new signal is created on every call, before the permission check.
        cancellationSignal = CancellationSignal()
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the method returns quietly, so no scan starts and no dialog
            // appears.
            return
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
        dialog?.show(activity.supportFragmentManager, FingePrintDialog.TAG)
    }

    /**
     * Errors, failed matches and hints all go through fingerPrintError, and none of them dismisses
     * the dialog.
     */
    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
          dialog?.fingerPrintError(errString.toString())
    }


    override fun onAuthenticationFailed() {
       dialog?.fingerPrintError(activity.resources.getString(R.string.authentication_failed))
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        dialog?.fingerPrintError(helpString.toString())
    }

    override fun onAuthenticationSucceeded(
            result: FingerprintManager.AuthenticationResult?) {

        // Enrolment needs a stored user that has a non-empty password or fid, and also a non-empty
        // telefono. For example, a user with a fid but an empty telefono gets the failure message
        // and nothing is saved.
        if (!isLogin) {
            val manager = PreferencesManager.getInstance(activity)
            val user = manager.user
            if (user != null) {
                if ((user.password != null && user.password != "") || (user.fid != null && user.fid != "")) {
                    if (user.telefono != null && user.telefono != "") {
                        Toast.makeText(activity, R.string.authentication_success, Toast.LENGTH_LONG).show()
                        val model = FingerPrintModel()
                        model.FID = user.fid
                        model.phone = user.telefono
                        model.isFingerprint = true
                        model.password = user.password
                        model.email = user.email
                        model.nombre = user.nombre
                        // This saves the record that login mode reads back later through
                        // userFingerPrint.
                        manager.setUserFinger(model)

                        dialog?.dismiss()
                    } else
                    dialog?.fingerPrintError(activity.resources.getString(R.string.authentication_failed))
                } else
                    dialog?.fingerPrintError(activity.resources.getString(R.string.authentication_failed))
            } else
                dialog?.fingerPrintError(activity.resources.getString(R.string.authentication_failed))
        }else{
            // A stored Facebook ID logs in through Facebook, otherwise phone and password are used
            if(PreferencesManager.getInstance(activity as LoginActivity).userFingerPrint.FID != null &&
                    PreferencesManager.getInstance(activity).userFingerPrint.FID != "" ){

                // The buttons are locked and the spinner shown while the Facebook login runs.
                activity.btnLogin?.isEnabled = false
                activity.pbLoading?.visibility = View.VISIBLE
                activity.btnFacebookFake?.isEnabled = false

                val fingerPrintUser = PreferencesManager.getInstance(activity).userFingerPrint
                val fID = fingerPrintUser.FID
                val user = ModelUser()
                user.fid = fID
                user.email = fingerPrintUser.email
                user.nombre = fingerPrintUser.nombre
                user.isLogged = true
                dialog?.dismiss()
                LoginPresenter.getInstance()?.loginByFacebook( fID, "deviceToken", user, activity )
            }else{

                val phone = PreferencesManager.getInstance(activity).userFingerPrint.phone
                val pass = PreferencesManager.getInstance(activity).userFingerPrint.password

                // Both phone and password must be non-empty. A record saved with only a fid and no
                // password ends up in the else branch.
                if (phone != null && phone != "" && pass != "" && pass != null) {

                    dialog?.dismiss()
                    activity.pbLoading?.visibility = View.GONE

                    LoginPresenter.getInstance()?.login(phone, pass, activity)

                } else {
                    // The buttons are re-enabled only when btnFacebookFake exists, and then the
                    // error alert is shown.
                    dialog?.dismiss()
                    activity.pbLoading?.visibility = View.GONE
                    if(activity.btnFacebookFake != null) {
                        activity.btnFacebookFake?.isEnabled = true
                        activity.btnLogin?.isEnabled = true
                    }
                    Utils.showAlertOnlyOk(activity,
                            R.string.error_general,
                            R.string.text_data_empty_login,
                            R.string.text_accept)
                }
            }}
    }
}
