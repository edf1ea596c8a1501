/*
 * Shows a list of street results in a dialog with no title bar. The streets arrive as a
 * serializable argument under STREETS. The layout is inflated once and cached in vista.
 * goToDirection hands a chosen coordinate and street name to the hosting MainActivity so it can
 * move there.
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
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.StreetModelResponse
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerStreets

class StreetDialogFragment: DialogFragment() {

    internal var streets:ArrayList<StreetModelResponse>? = null
    internal var adapter:AdapterRecyclerStreets? = null
    internal var presenter:ServicePresenter? = null
    internal var recyclerView:RecyclerView? = null
    internal var vista:View? = null

    companion object {
        var TAG = "StreetsDialogFragment"
        var STREETS = "StreetsList"
    }
    /**
     * The host must be MainActivity. Any failure, including a failed cast when the fragment is
     * attached to another activity, is caught and only logged, and the call then does nothing.
     */
    public fun goToDirection(latLng: GeoCoordinatehere, street: String){
        try {
            (activity as MainActivity).goToLocation(latLng, street)
        } catch (ex: Exception){
            Log.e("StreetDialogFragment", "Error en goToDirection: ${ex.message}")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is inflated only on the first call and reused after that, so the analytics
        // event and the setup below run only once per fragment instance.
        if(vista == null) {
            vista = inflater.inflate(R.layout.dialog_streets, container, false)
            Firebase.analytics.logEvent("SearchStreets", ParametersBuilder().bundle)

            try {

                // The !! throws when the fragment is not shown as a dialog. The catch below logs
                // it and skips the rest of the setup, but the bare inflated view is still
                // returned.
                var dialog = getDialog()!!
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                presenter = ServicePresenter.getInstance()
                recyclerView = vista?.findViewById(R.id.rv_recycler_streets)

                // If the STREETS key is missing or holds another type, the cast throws and the
                // catch logs it, leaving the recycler unconfigured.
                arguments?.let {
                    streets = it.getSerializable(STREETS) as ArrayList<StreetModelResponse>
                }
                // The recycler gets its layout manager and adapter only when at least one street
                // arrived. With an empty list it stays unconfigured.
                if (streets!=null && !streets!!.isEmpty()) {
                    adapter = AdapterRecyclerStreets(streets, activity, this)
                    recyclerView?.layoutManager = LinearLayoutManager(activity)
                    recyclerView?.adapter = adapter
                }
            }
            catch (ex: Exception){
                Log.e("StreetsDialogFragment", "Error en onCreateView: ${ex.message}")
            }
        }
        return vista
    }
}
