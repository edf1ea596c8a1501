/*
 * Shows a waiting screen while a requested service is pending. It polls for nearby cars on a timer
 * and reacts to each outcome by showing a dialog, revealing a button or switching to
 * CaminoFragment. On first view creation it marks the shared ServicePresenter as waiting, clears
 * its source and destination numbers, wires the cancel and call buttons, starts the timer and asks
 * for current services using the logged-in user's phone. The ServicePresenter and GeneralPresenter
 * singletons are shared state read throughout. Destroying the view clears the waiting flag and
 * hides both buttons.
 */
package com.mimevio.wigo.Vista.Fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.DialogFragments.CancelationDialogFragment

class WaitFragment : Fragment(), View.OnClickListener {
    internal var vista: View? = null
    /**
     * One-shot flag: showAlertMessage sets it false after its first foreground pass, so the
     * timeout alert appears at most once per fragment instance.
     */
    internal var showAlert = true
    internal var presenter: ServicePresenter? = null
    internal var REQUEST_PERMISSIONS = 101
    internal var handlerTimer: Handler? = null
    /**
     * Assigned on every initTimer call, and each call replaces it with a new Runnable.
     */
    internal lateinit var runnableHandler: Runnable
    internal var btnCancel: Button? = null
    internal var btnCallCenter: Button? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        presenter = ServicePresenter.getInstance()
        presenter?.isWait = true
        // The inflated view is kept in vista, so a recreated fragment view returns the same
        // object. Setup (the analytics event, listeners, timer and service query) therefore runs
        // only on the first call, while the waiting flag is set every time.
        if (vista == null) {
            presenter?.googleMap?.camera?.zoomTo(15.0)
            vista = inflater.inflate(R.layout.fragment_wait, container, false)
            // Logs a "Wait" event with an empty parameter bundle.
            Firebase.analytics.logEvent("Wait", ParametersBuilder().bundle)
            presenter?.numberSource = ""
            presenter?.numberDestination = ""

            btnCancel = vista?.findViewById(R.id.btn_button_cancel_service)
            // Configura el botón de llamada
            btnCallCenter = vista?.findViewById(R.id.btn_button_call_center)
            btnCallCenter?.setOnClickListener {
                try {
                    doItCall()
                } catch (e: Exception) {
                    Log.e("SupportFragment", "Error en doItCall: ${e.message}")
                }
            }
            initTimer()
            btnCancel?.setOnClickListener(this)
            // Passes this fragment to the presenter along with the phone number of the stored
            // user.
            presenter?.getCurrentServices(
                LoginPresenter.getInstance().getUser(activity).telefono,
                this
            )
        }
        return vista
    }

    fun initTimer() {
        try {
            handlerTimer = Handler()
            // Consulta los autos cercanos y vuelve a programar el temporizador
            runnableHandler = object : Runnable {
                override fun run() {
                    try {
                        if(isVisible){
                            getNearCars()
                        }
                        initTimer()
                        handlerTimer?.removeCallbacks(this)
                    } catch (e: Throwable) {
                        Log.e("HomeFragment", "Error en HomeFragment: ${e.message}")
                    }
                }
            }
            // The delay comes from the configured reload seconds. For example, reload 5 gives 5 *
            // 1000 = 5000 ms, while 0 falls back to 20000 ms (20 seconds).
            if(GeneralPresenter.getInstance().timeReload.reload != 0) {
                handlerTimer?.postDelayed(
                    runnableHandler,
                    (GeneralPresenter.getInstance().timeReload.reload * 1000).toLong()
                )
            } else {
                handlerTimer?.postDelayed(
                    runnableHandler,
                    20000L
                )
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en HomeFragment: ${e.message}")
        }
    }

    fun getNearCars() {
        try {
            presenter?.getNearCars(presenter?.activity, null)
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error en getNearCars: ${e.message}")
        }
    }

    fun doItCall() {
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is involved here.
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:" + "5550000000")
            startActivity(callIntent)
        } catch (e: Exception) {
            Log.e("WaitFragment", "Error en doItCall: ${e.message}")
        }
    }

    /**
     * Replaces the content_main container with CaminoFragment under its TAG and records the change
     * on the back stack, so pressing back returns here. If anything throws, current services are
     * queried again instead.
     */
    fun successCreateService() {
        try{
            val fragmentManager: FragmentManager? = activity?.supportFragmentManager
            val transaction = fragmentManager?.beginTransaction()
            transaction?.setCustomAnimations(
                android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in,
                android.R.animator.fade_out
            )
            val fragment = CaminoFragment()
            transaction?.addToBackStack(CaminoFragment.TAG)
            transaction?.replace(R.id.content_main, fragment, CaminoFragment.TAG)
            transaction?.commit()
        } catch (e: Exception){
            Log.e("WaitFragment", "Error en successCreateService: ${e.message}")
            presenter?.getCurrentServices(
                LoginPresenter.getInstance().getUser(activity).telefono,
                this
            )
        }
    }


    /**
     * Only btnCancel uses this listener, and it opens CancelationDialogFragment. If activity is
     * null the !! throws, and the catch only logs it.
     */
    override fun onClick(v: View?) {
        try{
            val cancel = CancelationDialogFragment()
            cancel.show(activity?.supportFragmentManager!!, CancelationDialogFragment.TAG)
        } catch (e: Exception){
            Log.e("WaitFragment", "Error en onClick: ${e.message}")
        }
    }

    /**
     * Clears the presenter's waiting flag and current times. The buttons are hidden on the kept
     * view, so a recreated view shows them only after showButtonCancel or showButtonCallCenter
     * runs.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.isWait = false
        presenter?.resetCurrentTimes()
        btnCancel?.let {
            if (btnCancel != null) {
                btnCancel?.visibility = View.GONE
            }
        }
        btnCallCenter?.let {
            btnCallCenter?.visibility = View.GONE
        }
    }

    /**
     * The kept view starts the near-car timer once for the whole fragment, so it is stopped here.
     */
    override fun onDestroy() {
        super.onDestroy()
        handlerTimer?.removeCallbacks(runnableHandler)
    }

    /**
     * The alert is shown only while the app is in the foreground, the flag is still set and no
     * CaminoFragment is present. The positive button just closes the dialog; the negative one
     * clicks the cancel button, which opens the cancellation dialog through onClick.
     */
    fun showAlertMessage() {
        try{
            if(GeneralPresenter.getInstance().isForeground ){
                if(showAlert){
                    val frag = activity?.supportFragmentManager?.findFragmentByTag(CaminoFragment.TAG)
                    if(frag == null) {
                        AlertDialog.Builder(
                            activity as Context,
                            R.style.Theme_Alert_Default
                        )
                            .setTitle(R.string.error_general)
                            .setMessage(R.string.text_cancel_time)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_wait_button) { dialog, which ->

                            }
                            .setNegativeButton(R.string.text_cancel) { dialog, which ->
                                btnCancel?.performClick()
                            }
                            .show()
                    }
                    // The flag is cleared even when CaminoFragment was found and no dialog
                    // appeared, so a later call will not show the alert either.
                    showAlert = false
                }
            }
        } catch (e: Exception){
            Log.e("WaitFragment", "Error en failCreateService: ${e.message}")
        }
    }

    /**
     * Both show methods do nothing while the app is in the background, leaving the button as it
     * was.
     */
    fun showButtonCancel() {
        try{
            if(GeneralPresenter.getInstance().isForeground) {
                btnCancel?.let {
                    if (btnCancel != null) {
                        btnCancel?.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: Exception){
            Log.e("WaitFragment", "Error en showButtonCancel: ${e.message}")
        }
    }

    fun showButtonCallCenter() {
        try{
            if(GeneralPresenter.getInstance().isForeground) {
                btnCallCenter?.let {
                    btnCallCenter?.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception){
            Log.e("WaitFragment", "Error en showButtonCallCenter: ${e.message}")
        }
    }

    /**
     * Shown only while no CaminoFragment is in the fragment manager, like the timeout alert;
     * accepting calls popAll on the presenter's activity. It differs from failCreateService only in
     * its message.
     */
    fun failCreateServiceError() {
        try{
            val frag = activity?.supportFragmentManager?.findFragmentByTag(CaminoFragment.TAG)
            if (frag == null) {
                AlertDialog.Builder(activity as Context, R.style.Theme_Alert_Default)
                    .setTitle(R.string.warning_general)
                    .setMessage(R.string.text_no_service)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_accept) { dialog, which ->
                        presenter?.activity?.popAll()
                    }
                    .show()
            }
        } catch (e: Exception){
            Log.e("WaitFragment", "Error en failCreateService: ${e.message}")
        }
    }

    /**
     * Same flow as failCreateServiceError, but with the text_error_no_service message.
     */
    fun failCreateService() {
        try{
            val frag = activity?.supportFragmentManager?.findFragmentByTag(CaminoFragment.TAG)
            if (frag == null) {
                AlertDialog.Builder(activity as Context, R.style.Theme_Alert_Default)
                    .setTitle(R.string.warning_general)
                    .setMessage(R.string.text_error_no_service)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_accept) { dialog, which ->
                        presenter?.activity?.popAll()
                    }
                    .show()
            }
        } catch (e: Exception){
            Log.e("WaitFragment", "Error en failCreateService: ${e.message}")
        }
    }

    companion object {
        /**
         * Tag used to identify this fragment.
         */
        var TAG = "WaitFragment"

    }
}
