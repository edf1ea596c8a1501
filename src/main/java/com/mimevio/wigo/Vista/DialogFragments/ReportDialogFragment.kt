/*
 * Lets the user write a report about a driver for one event and send it through ReportPresenter.
 * The caller passes the event date and dispatch number as arguments under EXTRA_FECHA and
 * EXTRA_DESPACHO. They are read once, when the view is first inflated and cached in vista. onClick
 * checks the text and the date, shows the progress bar and hands the presenter one combined string
 * plus the separate date and dispatch. successReport and failReport end that loading state and
 * show the result to the user.
 */
package com.mimevio.wigo.Vista.DialogFragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ReportPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils

class ReportDialogFragment: DialogFragment(), View.OnClickListener  {

    companion object {
        var EXTRA_FECHA = "EXTRA_FECHA"
        var EXTRA_DESPACHO = "EXTRA_DESPACHO"
        var TAG = "ReportDialogFragment"
    }

    internal var vista: View? = null
    internal var etReport: EditText? = null
    internal var btnReport: Button? = null
    internal var pbLoading: ProgressBar? = null

    /**
     * Empty until the arguments supply a date. onClick refuses to send while it is null or empty.
     */
    internal var fechaSuceso: String? = ""
    /**
     * Stays 0 when no arguments are given, and Bundle.getInt also returns 0 when the key is
     * absent.
     */
    internal var despacho = 0



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        if (vista == null) {
            vista = inflater.inflate(R.layout.dialog_report_driver, container, false)
            Firebase.analytics.logEvent("Report", ParametersBuilder().bundle)
            try {
                if (arguments != null) {
                    // getString gives null when EXTRA_FECHA is missing. onClick then shows the
                    // text_obs_report alert instead of sending.
                    fechaSuceso = arguments!!.getString(EXTRA_FECHA)
                    despacho = arguments!!.getInt(EXTRA_DESPACHO)
                }

                pbLoading = vista?.findViewById(R.id.pb_progress_report)
                btnReport = vista?.findViewById(R.id.btn_button_report_driver)
                etReport = vista?.findViewById(R.id.et_report_text)
                btnReport?.setOnClickListener(this)
            } catch (e: Exception) {
                Log.e("ReportDialogFragment", "Error en onCreateView: " + e.message)
            }

        }

        return vista
    }

    fun successReport() {
        try {
            if (pbLoading != null) {
                pbLoading!!.visibility = View.GONE
            }
            // activity!! throws when the fragment is detached. The catch only logs it, so no alert
            // appears and the dialog stays open. On success the dialog closes only after the user
            // accepts the alert.
            val context: Context = activity!!
            AlertDialog.Builder(context, R.style.Theme_Alert_Default)
                    .setTitle(R.string.title_success_general)
                    .setMessage(R.string.text_accept_report)
                    .setPositiveButton(R.string.text_accept) { _, _ ->
                        dismiss()
                    }
                    .show()
        } catch (e: Exception) {
            Log.e("ReportDialogFragment", "Error en successReport: " + e.message)
        }
    }

    fun failReport() {
        try {
            if (pbLoading != null) {
                pbLoading!!.visibility = View.GONE
            }
            // Unlike success, a failure leaves the dialog open, so the user can edit the text and
            // send it again.
            Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.text_error_report, R.string.text_accept)
        } catch (e: Exception) {
            Log.e("ReportDialogFragment", "Error en successReport: " + e.message)
        }
    }

    override fun onClick(v: View) {
        try {
            val report = etReport?.getText().toString()
            // An empty text and a missing date both lead to the same text_obs_report alert.
            if (report != null && report != "") {
                if (fechaSuceso != null && fechaSuceso != "") {
                    if (pbLoading != null) {
                        pbLoading!!.visibility = View.VISIBLE
                    }
                    // Report text: date - dispatch - user name - user e-mail - observation
                    ReportPresenter.getInstance().reportDriver(activity, this, fechaSuceso + " - " + Integer.toString(despacho) + " - " +
                            (if (LoginPresenter.getInstance().getUser(activity).getNombre() != null) LoginPresenter.getInstance().getUser(activity).getNombre() else "") + " - " +
                            (if (LoginPresenter.getInstance().getUser(activity).getEmail() != null) LoginPresenter.getInstance().getUser(activity).getEmail() else "") + " - " +
                            report, fechaSuceso!!, despacho)
                } else {
                    Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.text_obs_report, R.string.text_accept)
                }
            } else {
                Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.text_obs_report, R.string.text_accept)
            }
        } catch (e: Exception) {
            Log.e("ReportDialogFragment", "Error en onClick: " + e.message)
        }
    }


}
