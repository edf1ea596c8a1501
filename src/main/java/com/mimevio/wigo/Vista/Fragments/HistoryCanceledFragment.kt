/*
 * Shows a history list fetched for the logged-in user's phone number, with a progress bar and an
 * empty-state message. onCreateView builds the views once, logs an analytics event and asks
 * HistoryPresenter for the list, passing itself as the listener. The presenter answers through
 * successListHistory, which either shows the no-history message or creates or refreshes the
 * recycler's adapter.
 */
package com.mimevio.wigo.Vista.Fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Interfaces.IListenerHistory
import com.mimevio.wigo.Negocio.Presentadores.HistoryPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.HistoryModelResponse
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerHistory

class HistoryCanceledFragment : Fragment(), IListenerHistory {

    internal var vista: View? = null
    internal var presenter: HistoryPresenter? = null
    internal var recycler: RecyclerView? = null
    internal var adapter: AdapterRecyclerHistory? = null
    internal var pbLoading: ProgressBar? = null
    internal var tvNoHistory: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Logged on every onCreateView call, including when the cached view is reused.
        Firebase.analytics.logEvent("HistorialCancelar",Bundle())
        // The view is cached in vista, so a later onCreateView returns it without inflating again
        // or requesting the history again.
        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_canceled_history, container, false)
            tvNoHistory = vista?.findViewById(R.id.tv_no_history)
            recycler = vista?.findViewById(R.id.rv_recycler_history)
            presenter = HistoryPresenter.getInstance()
            pbLoading = vista?.findViewById(R.id.pb_progress_history)
            // The same false flag is also given to the adapter in successListHistory.
            presenter?.getListHistory(LoginPresenter.getInstance()!!.getUser(activity).telefono, this, false)
        }
        return vista
    }

    override fun successListHistory(listHistory: List<HistoryModelResponse>?) {
        try {
            // A null or empty answer hides the progress bar, shows the message and leaves any
            // existing adapter untouched.
            if (listHistory == null || listHistory.isEmpty()) {
                if (pbLoading != null)
                    pbLoading!!.visibility = View.GONE

                if (tvNoHistory != null) {
                    tvNoHistory!!.visibility = View.VISIBLE
                }
                return
            }

            if (tvNoHistory != null) {
                tvNoHistory!!.visibility = View.GONE
            }

            // The first non-empty answer creates the adapter and layout manager and hides the
            // progress bar; later answers only replace the items.
            if (adapter == null) {
                adapter = AdapterRecyclerHistory(listHistory, activity as Context, this, false)
                recycler?.adapter = adapter
                recycler?.layoutManager = LinearLayoutManager(activity)
                if (pbLoading != null)
                    pbLoading!!.visibility = View.GONE
            } else {
                adapter?.setItems(listHistory)
            }
        } catch (e: Exception) {
            // Any failure while filling the views is only logged, and the screen stays as it was.
            Log.e("HistoryFragment", "Error en iniViews: " + e.message)
        }

    }
}
