/*
 * Shows a dialog for entering a coupon code and reports the result of its validation. The host
 * registers an IExecuteActionCoupon through changeCoupon, and successCoupon or failCoupon is
 * called from outside once the code has been checked. Both hide the progress bar first. On success
 * the coupon goes to the listener and the dialog closes; on failure only an alert is shown and the
 * dialog stays open for another try.
 */
package com.mimevio.wigo.Vista.DialogFragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.fragment.app.DialogFragment

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Interfaces.IExecuteActionCoupon

class CouponDialogFragment: DialogFragment() {

    companion object{
        var TAG: String = "CouponDialogFragment"
    }

    internal var vista: View? = null
    internal var presenter: ServicePresenter? = null
    internal var presenterLogin: LoginPresenter? = null
    internal var btnAccept: Button? = null
    internal var etCoupon: EditText? = null
    internal var executeCoupon: IExecuteActionCoupon? = null //Valida comportamiento final después de entrar con éxito
    internal var pbLoading: ProgressBar? = null

    /**
     * Must be called before successCoupon, otherwise the accepted coupon is not forwarded to
     * anyone.
     */
    fun changeCoupon(executeCoupon: IExecuteActionCoupon){
        this.executeCoupon = executeCoupon
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The inflated view is kept in vista, so a recreated view reuses it and the analytics
        // event and presenter lookups run only the first time.
        if(vista == null){
            vista = inflater.inflate(R.layout.dialog_coupon, container, false)
            Firebase.analytics.logEvent("Cupones") {}
            presenter = ServicePresenter.getInstance()
            presenterLogin = LoginPresenter.getInstance()
            etCoupon = vista?.findViewById(R.id.et_coupon_text)
            pbLoading = vista?.findViewById(R.id.pb_progress_coupon)
            // btnAccept is looked up after the title request, so if that request throws, the error
            // is only logged and btnAccept stays null.
            try{
                dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                btnAccept = vista?.findViewById(R.id.btn_button_accept_code)
            }catch (e: Exception){
                Log.e("CouponDialogFragment", "Error en onCreateView: ${e.message}")
            }
        }


        return vista
    }

    //Muestra el aviso de éxito y entrega el cupón al listener
    fun successCoupon(coupon: String){
        try{
            if(pbLoading != null) pbLoading?.visibility = View.GONE
            Utils.showAlertOnlyOk(activity, R.string.title_success_general, R.string.text_success_coupon, R.string.text_accept)
            // With no listener registered nothing is forwarded, but the dialog still closes.
            executeCoupon?.changeCoupon(coupon)
            dismiss()
        }catch (e: Exception){
            Log.e("CouponDialogFragment", "Error en successCoupon: ${e.message}")
        }

    }


    fun failCoupon(mensaje: String?){
        try{
            if(pbLoading != null) pbLoading?.visibility = View.GONE
            // A null or empty message falls back to the generic coupon error text; a non-empty one
            // is passed through Utils.changeCharts before it is displayed.
            if(mensaje != null && mensaje != "") {
                Utils.showAlertOnlyOk(activity, R.string.error_general, Utils.changeCharts(mensaje), R.string.text_accept)
            }else{
                Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.text_error_coupon, R.string.text_accept)
            }
        }catch(e: Exception){
            Log.e("CouponDialogFragment", "Error en failCoupon: ${e.message}")
        }

    }



}
