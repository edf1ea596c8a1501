/*
 * Lists the logged-in user's scheduled future trips and handles cancelling them. onCreateView sets
 * up the toolbar and views, then asks ServicePresenter for the trips matching the user's telefono,
 * passing this fragment as the IDatasFutureTravel callback. The result arrives in
 * successFutureTravel or failFuture. The adapter gets this fragment as ICancelService, so a
 * cancellation comes back through successCancel, which requests the list again. Whether adapter is
 * null is what separates a first load from a reload in both callbacks.
 */
package com.mimevio.wigo.Vista.Fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.FutureListModel
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerPrograming
import com.mimevio.wigo.Vista.Interfaces.ICancelService
import com.mimevio.wigo.Vista.Interfaces.IDatasFutureTravel

class ProgrammingFragment : Fragment(), IDatasFutureTravel, ICancelService {

    var vista: View? = null

    var rvProgramming: RecyclerView? = null

    var adapter: AdapterRecyclerPrograming? = null

    internal var toolbar: Toolbar? = null
    internal var pbLoading: ProgressBar? = null

    lateinit var llContent: LinearLayout

    companion object {
        var TAG = "ProgrammingFragment"
    }

    /**
     * The host must be an AppCompatActivity and LoginPresenter must already hold a user; otherwise
     * the casts or the !! throw here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        vista = inflater.inflate(R.layout.fragment_programming, container, false)
        toolbar = vista?.findViewById(R.id.toolbar_general)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setTitle(R.string.text_title_travels)

        rvProgramming = vista?.findViewById(R.id.rv_recycler_prog)
        pbLoading = vista?.findViewById(R.id.pb_loading)
        llContent = vista?.findViewById(R.id.ll_content_no_data)!!
        // The empty-data panel stays hidden until a fetch fails.
        llContent.visibility = View.GONE
        ServicePresenter.getInstance().getFutureTravels(LoginPresenter.getInstance().user!!.telefono, this)

        return vista
    }

    /**
     * The adapter calls this after a successful cancellation. The list is fetched again so the
     * cancelled trip disappears, and the progress bar shows until that reply arrives.
     */
    override fun successCancel() {
        pbLoading?.visibility = View.VISIBLE
        ServicePresenter.getInstance().getFutureTravels(LoginPresenter.getInstance().user!!.telefono, this)
        Toast.makeText(activity as Activity, R.string.cancel_success,Toast.LENGTH_LONG).show()
    }

    override fun failCancel() {
        Toast.makeText(activity as Activity, R.string.cancel_fail_validation,Toast.LENGTH_LONG).show()
    }

    /**
     * The first result creates the layout manager and the adapter. Later results only hand the new
     * data to the existing adapter through setList.
     */
    override fun successFutureTravel(futureTravels: FutureListModel) {
        // A reply that arrives after the user has left the screen has no activity to show it in.
        if (activity == null) return
        if (adapter == null) {
            pbLoading?.visibility = View.GONE
            if(rvProgramming != null) {
                rvProgramming!!.layoutManager = LinearLayoutManager(activity)
            }
            adapter = AdapterRecyclerPrograming(futureTravels.data!!, activity as Context, this)
            rvProgramming?.adapter = adapter
            llContent.visibility = View.GONE
        } else {
            // Reload after a cancellation shows the progress bar again
            pbLoading?.visibility = View.GONE
            if(adapter != null)
                adapter!!.setList(futureTravels.data!!)
        }
    }

    /**
     * On a first load, a failure shows the empty panel and a toast. On a reload it clears the
     * adapter's list instead, so rows from the previous fetch don't stay on screen.
     */
    override fun failFuture(message: Int) {
        if (activity == null) return
        pbLoading?.visibility = View.GONE
        if(adapter == null) {
            llContent.visibility = View.VISIBLE
            Toast.makeText(activity, R.string.active_prereservas,Toast.LENGTH_LONG).show()
        } else {
            if(adapter != null) {
                adapter!!.setList(ArrayList())
            }
            llContent.visibility = View.VISIBLE
        }
    }
}
