/*
 * Asks the user to rate the app and records the choice through setDataRate. Each choice sends a
 * different code before the dialog closes. The view is inflated once and kept in vista, so the
 * analytics event and the listeners are set up only on the first onCreateView. The rate button
 * sends code 2, opens the store page and marks the app rated with value 2. The remember option
 * sends 1 and nothing else. The no-remember option sends 0 and also marks the app rated with 2, so
 * only the remember choice leaves that flag untouched.
 */
package com.mimevio.wigo.Vista.DialogFragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R

class RateAppDialogFragment: DialogFragment(), View.OnClickListener {


    companion object {
        var TAG = "RateAppDialogFragment"
    }
    internal var vista: View? = null
    internal var btnRate: Button? = null
    internal var tvRemember: TextView? = null
    internal var tvNoRemember: TextView? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        if (vista == null) {
            vista = inflater.inflate(R.layout.dialog_rate_app, container, false)
            Firebase.analytics.logEvent("RateApp", ParametersBuilder().bundle)

            btnRate = vista?.findViewById(R.id.btn_button_rate)
            btnRate?.setOnClickListener(this)
            // This runs here, before the DialogFragment attaches the returned view to its window,
            // and dialog!! throws if the fragment is shown without a dialog.
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            tvRemember = vista?.findViewById(R.id.tv_btn_remember)
            tvNoRemember = vista?.findViewById(R.id.tv_btn_no_remember)

            tvRemember?.setOnClickListener {
                setDataRate(1)
                dismiss()
            }

            tvNoRemember?.setOnClickListener {
                setDataRate(0)
                GeneralPresenter.getInstance().setAppRated(activity, 2)
                dismiss()
            }

        }

        return vista
    }

    /**
     * Any exception, such as no activity being able to handle the view intent, is only logged. It
     * skips the later steps, so the app is not marked rated and the dialog stays open.
     */
    override fun onClick(v: View) {
        try {
            setDataRate(2)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.mimevio.wigo")
            startActivity(intent)
            GeneralPresenter.getInstance().setAppRated(activity, 2)
            dismiss()
        } catch (e: Exception) {
            Log.e("RateAppDialogFragment", "Error en onClick: $e")
        }
    }

    /**
     * Sends the code with the logged-in user's telefono taken from LoginPresenter. Failures are
     * only logged, so the calling handlers still go on to dismiss.
     */
    fun setDataRate(rate: Int) {
        try {
            val presenter = GeneralPresenter.getInstance()
            presenter.registerRate(rate, LoginPresenter.getInstance().getUser(activity).telefono)
        } catch (e: Exception) {
            Log.e("RateAppDialogFragment", "Error en setDataRate: " + e.message)
        }
    }



}
