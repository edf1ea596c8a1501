/*
 * Lists the given phone entries in a RecyclerView dialog and reports the one the user picks. The
 * adapter receives this fragment, so it can call selectPhone, which passes the number to the
 * ISelectPhone listener and closes the dialog. It can also call goToDirection, which hands
 * coordinates and a street name to the hosting MainActivity.
 */
package com.mimevio.wigo.Vista.DialogFragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere
import com.mimevio.wigo.Negocio.Modelos.PhonesModel
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerStreet
import com.mimevio.wigo.Vista.Interfaces.ISelectPhone

/**
 * phones and listener arrive through the constructor rather than the arguments bundle, and the
 * list is given to the adapter unchanged. Their defaults give the no-argument constructor the
 * system uses to recreate the dialog; a recreated one has no numbers and no listener.
 */
class PhonesDialogFragment(val phones: List<PhonesModel> = emptyList(), val listener: ISelectPhone? = null): DialogFragment() {

    companion object{
        var TAG: String = "PhonesDialogFragment"
    }


    internal var recyclerView: RecyclerView? = null
    internal var adapter: AdapterRecyclerStreet? = null
    internal var vista: View? = null
    internal var presenter: ServicePresenter? = null
    internal var streets: List<PhonesModel>? = null


    /**
     * Works only when the host activity is a MainActivity; with any other host the cast throws,
     * the error is logged and the call has no effect.
     */
    fun goToDirection(latLng: GeoCoordinatehere, street: String){
        try{
            (activity as MainActivity).goToLocation(latLng, street)
        }catch (e: Exception){
            Log.e("StreetDialogFragment", "Error en goToDirection: ${e.message}")
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Setup runs only on first inflation; later calls return the cached view with its adapter,
        // and the analytics event is not logged again.
        if(vista == null){
            vista = inflater.inflate(R.layout.dialog_streets, container, false)
            Firebase.analytics.logEvent("SearchStreet") {}
            try{
                dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                presenter = ServicePresenter.getInstance()
                recyclerView = vista?.findViewById(R.id.rv_recycler_streets)
                adapter = AdapterRecyclerStreet(phones, activity, this)
                recyclerView?.layoutManager = LinearLayoutManager(activity)
                recyclerView?.adapter = adapter
            }catch (e: Exception){
                Log.e("StreetsDialogFragment", "Error en onCreateView: ${e.message}")
            }

        }
        return vista
    }


    /**
     * The listener is notified before the dialog is dismissed.
     */
    fun selectPhone(phone: String){
        listener?.selecPhone(phone)
        dismiss()
    }




}
