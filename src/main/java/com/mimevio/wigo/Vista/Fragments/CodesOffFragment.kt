/*
 * Shows the user's discount code, trip count and a shareable offer, and locks the host's
 * navigation drawer while it is on screen. After the view is built, three requests run in a fixed
 * chain: trips, then code, then price. Each success or failure handler fills its view and then
 * starts the next request, so one failure never stops the chain. The price step ends the loading
 * state and sets priceOff. The share click reads priceOff and codeOff to build the text, and
 * onActivityResult re-enables the share button when the share activity returns.
 */
package com.mimevio.wigo.Vista.Fragments

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.facebook.FacebookSdk
import com.facebook.share.widget.ShareDialog
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Negocio.Presentadores.SharePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer

class CodesOffFragment : Fragment(), View.OnClickListener {

    companion object {
        var TAG = "CodesOffFragment"
        /**
         * Passed to Utils.shareText and matched again in onActivityResult to recognise the share
         * result.
         */
        const val REQUEST_CODE = 1
    }
    private  var ivCodeCopy : ImageView? = null
    internal  var toolbar: Toolbar? = null
    internal var presenter: SharePresenter? = null
    internal var pbLoading : ProgressBar? = null
    private var shareDialog: ShareDialog? = null
    internal var vista : View? = null
    internal var interfazDrawer: ILockDrawer? = null
    private var tvTravels : TextView? = null
    private var ivShare : ImageView? = null
    /**
     * Stays null until the price request succeeds, and is reset to null when it fails; onClick
     * shares only when it is non-null.
     */
    private var priceOff: String? = null
    private var tvCodes : TextView? = null
    /**
     * Empty until the code request succeeds, so a share made before then formats an empty code.
     */
    private var codeOff: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        activity?.let { FacebookSdk.sdkInitialize(it) }
        // The view is inflated and wired only once per fragment instance; later calls return the
        // cached view, lock the drawer again and do not repeat the request chain.
        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_codes, container, false)
            try {
                Firebase.analytics.logEvent("DiscountCodes",  Bundle())
                ivCodeCopy = vista?.findViewById(R.id.iv_code_copy)
                toolbar = vista?.findViewById(R.id.toolbar_general)
                presenter = SharePresenter.getInstance()
                pbLoading = vista?.findViewById(R.id.pb_loading_codes)
                // The spinner stays visible until the last step of the chain, successCodeOff or
                // failRequestPrice, hides it.
                pbLoading?.visibility = View.VISIBLE
                // The cast throws if the host is not an AppCompatActivity; the catch below then
                // logs it, and the steps after this line are skipped.
                val appCompat = activity as AppCompatActivity
                appCompat.setSupportActionBar(toolbar)
                shareDialog = ShareDialog(activity!!)
                appCompat.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                appCompat.supportActionBar!!.setTitle(R.string.title_codes)
                tvTravels = vista?.findViewById(R.id.tv_count_travels)
                ivShare = vista?.findViewById(R.id.iv_share_text)
                tvCodes = vista?.findViewById(R.id.tv_code_off)
                // Copies whatever tvCodes is showing at that moment, so after a failed code
                // request the error text is what gets copied.
                ivCodeCopy?.setOnClickListener {
                    try {
                        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("coupon", tvCodes?.text.toString())
                        clipboard.setPrimaryClip(clip)
                        ServicePresenter.getInstance().getActivity().showToast(ServicePresenter.getInstance().getActivity().getString(R.string.text_copy_code))
                    } catch (e: Exception) {
                        Log.e("CodesOffFragment", "Error en onCreateView: " + e.message)
                    }
                }
                ivShare?.setOnClickListener(this)
                // Starts the trip, code, price chain; the phone number of the logged-in user
                // identifies the account.
                getInitialInformation()
                // Locks the drawer here; onDestroyView unlocks it, so the two calls stay paired
                // across the view's lifetime.
                interfazDrawer = activity as ILockDrawer
                interfazDrawer?.lockDrawer()
            } catch (e: Exception) {
                Log.e("CodesOffFragment", "Error en onCreateView: " + e.message)
            }
        } else {
            interfazDrawer?.lockDrawer()
        }
        return vista
    }

    /**
     * Final step on success: stores the price that onClick checks and ends the loading state.
     */
    fun successCodeOff(priceOff: String){
        try {
            this.priceOff = priceOff
            pbLoading?.visibility = View.GONE
        } catch (e: Exception){
            Log.e("CodesOffFragment", "Error en successCodeOff: " + e.message)
        }
    }

    /**
     * Final step on failure: clearing priceOff makes onClick show an error alert instead of
     * sharing.
     */
    fun failRequestPrice(){
        try {
            this.priceOff = null
            pbLoading?.visibility = View.GONE
        } catch (e: Exception){
            Log.e("CodesOffFragment", "Error en failRequestPrice: " + e.message)
        }
    }


    private fun getInitialInformation(){
        try {
            presenter?.getNumberOfTrips(LoginPresenter.getInstance().getUser(activity).telefono, this)
        }  catch (e: Exception){
            Log.e("CodesOffFragment", "Error en getInitialInformation: " + e.message)
        }
    }

    /**
     * Shows the error text for trips but still moves on to the code request.
     */
    fun failRequestTrips(){
        try {
            tvTravels?.setText(R.string.text_code_error)
            presenter?.getCodesOff(LoginPresenter.getInstance().getUser(activity).telefono, this)
        } catch (e: Exception){
            Log.e("CodesOffFragment", "Error en successRequest: " + e.message)
        }
    }

    fun successRequestTrips(mensaje: String){
        try {
            if(tvTravels != null){
                // Formats mensaje into the text_label_travels pattern; this throws if the fragment
                // is detached, because activity is then null.
                val text = String.format(activity?.getString(R.string.text_label_travels)!!, mensaje)
                tvTravels?.text = text
            }
            presenter?.getCodesOff(LoginPresenter.getInstance().getUser(activity).telefono, this)
        } catch (e: Exception){
            Log.e("CodesOffFragment", "Error en successRequest: " + e.message)
        }
    }

    /**
     * Shows the code error and continues to the price request, so the spinner is still dismissed
     * later.
     */
    fun failRequestCode(){
        try {
            tvCodes?.setText(R.string.text_error_code)
            presenter?.getPriceOff(this)
        } catch (e: Exception){
            Log.e("CodesOffFragment", "Error en failRequestCode: " + e.message)
        }
    }

    fun successRequestCode(mensaje: String){
        try {
            if(tvCodes != null){
                tvCodes?.text = mensaje
                // codeOff is updated only when the text view exists, which keeps the shared code
                // the same as the one on screen.
                codeOff = mensaje
            }
            presenter?.getPriceOff(this)
        } catch (e: Exception){
            Log.e("CodesOffFragment", "Error en successRequest: " + e.message)
        }
    }

    /**
     * Branches on resultCode first. Only RESULT_OK with REQUEST_CODE shows the congratulations
     * alert; a cancel re-enables sharing for any request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                REQUEST_CODE -> {
                    Utils.showAlertOnlyOk(activity, R.string.title_success_general, R.string.text_label_congratulatios_text, R.string.text_accept)
                    ivShare?.isEnabled = true
                    pbLoading?.visibility = View.GONE
                }
            }
            Activity.RESULT_CANCELED -> {
                pbLoading?.visibility = View.GONE
                ivShare?.isEnabled = true
            }
            else -> when (requestCode) {
                REQUEST_CODE -> {
                    ivShare?.isEnabled = true
                    pbLoading?.visibility = View.GONE
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        interfazDrawer?.unLockDrawer()
    }

    /**
     * Disables the share button while the share activity is open, so a second tap cannot launch it
     * twice; onActivityResult enables it again.
     */
    override fun onClick(view: View) {
        try {
            pbLoading?.visibility = View.VISIBLE
            if(priceOff != null) {
                ivShare?.isEnabled = false
                Utils.shareText(this,
                    REQUEST_CODE, String.format(activity?.getString(R.string.text_share_code)!!, codeOff, priceOff))
            } else {
                Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.text_error_codes, R.string.text_accept)
                pbLoading?.visibility = View.GONE
            }
        } catch (e: Exception){
            Log.e("CodesOffFragment", "Error en shareText: " + e.message )
        }
    }

}
