/*
 * Runs the dialog where the user picks a reason and cancels the current service. The first
 * onCreateView inflates the layout, logs a "Cancel" analytics event, wires the views and asks
 * ServicePresenter for the reasons. setReasons fills the list. A button tap sends the typed
 * comment through presenter.cancelService, sometimes after a confirmation alert.
 * successCancelService and failCancelService handle the outcome, and every method catches and logs
 * its own exceptions.
 */
package com.mimevio.wigo.Vista.DialogFragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.ReasonsModelResponse
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerReasons

class CancelationDialogFragment : DialogFragment(),View.OnClickListener{
    internal var recyclerView: RecyclerView?= null
    internal var adapter : AdapterRecyclerReasons? = null
    internal var pbLoading : ProgressBar?= null
    internal var btnCancel : Button?= null
    internal var etObservations : EditText?= null
    companion object {
        var TAG = "CancelationDialogFragment"
    }
    internal var vista:View? = null
    internal var presenter : ServicePresenter? = null

    /**
     * The inflated view is cached in vista, so later calls return it without logging again or
     * asking for the reasons again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        if (vista==null){
            vista = inflater.inflate(R.layout.dialog_cancel_service, container, false)
            try{
                Firebase.analytics.logEvent("Cancel", ParametersBuilder().bundle)
                // If dialog is null this throws, the catch logs it, and none of the remaining
                // setup steps run.
                dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                recyclerView = vista?.findViewById(R.id.rv_recycler_reasons)
                presenter = ServicePresenter.getInstance()
                pbLoading = vista?.findViewById(R.id.pb_progress_cancel)
                presenter?.getReasons(this)
                etObservations = vista?.findViewById(R.id.et_text_cancel_observations)
                btnCancel = vista?.findViewById(R.id.btn_button_cancel_service_reason)
                btnCancel?.setOnClickListener(this)

            }catch (e : Exception){
                Log.e("CancelationDialogFragme","Error en onCreateView: ${e.message}")
            }
        }

        return vista
    }
    /**
     * When the list is empty, two default reasons with fixed ids 109 and 110 are added to the
     * given list itself. The loading bar is then hidden and a fresh adapter is attached.
     */
    fun setReasons(listReasons : MutableList<ReasonsModelResponse>){
        try{
            if(listReasons.isEmpty()){
                val reasonsModelResponse = ReasonsModelResponse()
                reasonsModelResponse.id = 109
                reasonsModelResponse.nombre = "Servicio Tardo"
                val reasonsModelResponse2 = ReasonsModelResponse()
                reasonsModelResponse2.id = 110
                reasonsModelResponse2.nombre = "No requiero el servicio"
                listReasons.add(reasonsModelResponse)
                listReasons.add(reasonsModelResponse2)
            }
            if(pbLoading!=null){
                pbLoading?.visibility = View.INVISIBLE
            }
            // activity is cast to Context; if the fragment has no activity the cast throws, and
            // the catch logs it before any adapter is set.
            adapter = AdapterRecyclerReasons(listReasons, activity as Context)


            if(recyclerView!=null){
                recyclerView?.layoutManager = LinearLayoutManager(activity)

            }
            if(recyclerView!=null){
                recyclerView?.adapter = adapter
            }

        }catch (e : Exception){
            Log.e("CancelationDialogFragme","Error en setReasons: ${e.message}")
        }

    }

    /**
     * The tapped view is disabled first so repeated taps don't send more cancels. It is re-enabled
     * here only when no reason is selected or the confirmation is cancelled, or by failCancelService.
     */
    override fun onClick(view: View?) {
        try{
            view?.isEnabled = false
            if(pbLoading!=null){
                pbLoading?.visibility = View.VISIBLE
            }
            if(etObservations!=null){
                val comment = etObservations?.text?.toString()
                if(presenter?.getCalcelSelected() !=null){
                    //VALIDAR EL TIEMPO TRANSCURRIDO DEL SERVICIO
                    (if ((presenter?.getCurrentService()?.tiempoServicio ?: 1.toDouble())/ 60 > 5){
                        // A missing tiempoServicio counts as 1, so 1/60 is not above 5 and the
                        // service is cancelled at once. A value of 360 gives 6, which shows this
                        // confirmation first; accept cancels and the negative button just
                        // dismisses the dialog.
                        AlertDialog.Builder(context!!,R.style.Theme_Alert_Default)
                            .setTitle(R.string.text_alert_general)
                            .setMessage(R.string.error_cancel_service)
                            .setPositiveButton(R.string.text_accept) {dialog, which ->
                                presenter?.cancelService(comment,this)
                            }
                            .setNegativeButton(R.string.text_later_rate) { _, _ ->
                                dismiss()
                            }
                            .setOnCancelListener {
                                pbLoading?.visibility = View.GONE
                                view?.isEnabled = true
                            }
                            .show()
                    } else {
                        presenter?.cancelService(comment,this)
                    })
                }else{
                    // No reason is selected, so the loading bar is hidden and the button is
                    // re-enabled so the user can pick a reason and try again.
                    if(pbLoading!=null){
                        pbLoading?.visibility = View.GONE
                    }
                    view?.isEnabled = true
                    Utils.showAlertOnlyOk(activity, R.string.error_general,R.string.text_no_data_cancel,R.string.text_accept)
                }

            }
        }catch (e:Exception){
            Log.e("CancelationDialogFragme","Error en onClick: ${e.message}")
        }

    }
    /**
     * On success the stored service preferences are set to empty strings and the current service
     * is cleared. Then presenter's activity runs popAll, and the dialog closes.
     */
    fun successCancelService (){
       try{
           presenter?.setServicePreferences("", "", activity)
           presenter?.setCurrentService(null)
           if(pbLoading!=null){
               pbLoading?.visibility = View.GONE
           }
           presenter?.activity?.popAll()
           dismiss()
       }catch (e:Exception){
           Log.e("CancelationDialogFragme","Error en successCancelService: ${e.message}")
       }
    }
    fun failCancelService(){
        try{
            // The button is re-enabled through btnCancel, the same view onClick disabled, so the
            // user can retry after the alert.
            btnCancel?.isEnabled = true
            if(pbLoading!=null){
                pbLoading?.visibility = View.GONE
            }
            Utils.showAlertOnlyOk(activity, R.string.error_general,R.string.text_error_cancel,R.string.text_accept)


        }catch (e:Exception){
            Log.e("CancelationDialogFragme","Error en failCancelService: ${e.message}")
        }
    }
}
