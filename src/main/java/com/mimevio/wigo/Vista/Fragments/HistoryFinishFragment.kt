/*
 * Shows the logged-in user's finished history entries as a list. On the first onCreateView it logs
 * an analytics event, inflates and caches the layout, and asks the HistoryPresenter singleton for
 * the history of the user's phone number. It passes the flag true and itself as the
 * IListenerHistory callback. The presenter answers through successListHistory. That method builds
 * the adapter once and later only swaps its items, switching between the list, the progress bar
 * and the no-history text.
 */
package com.mimevio.wigo.Vista.Fragments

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

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Interfaces.IListenerHistory
import com.mimevio.wigo.Negocio.Presentadores.HistoryPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.HistoryModelResponse
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerHistory

class HistoryFinishFragment : Fragment(), IListenerHistory {

    internal var vista: View? = null
    internal var presenter: HistoryPresenter? = null
    internal var tvNoHistory: TextView? = null
    internal var recycler: RecyclerView? = null
    internal var pbLoading: ProgressBar? = null
    internal var adapter: AdapterRecyclerHistory? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Because vista is kept, later onCreateView calls return the same view. The lookups, the
        // analytics event and the history request therefore run once per fragment instance.
        if (vista == null) {
            Firebase.analytics.logEvent("HistorialFinalizados", ParametersBuilder().bundle)
            vista = inflater.inflate(R.layout.fragment_finish_history, container, false)
            tvNoHistory = vista?.findViewById(R.id.tv_no_history_finish)
            recycler = vista?.findViewById(R.id.rv_recycler_history_finish)
            presenter = HistoryPresenter.getInstance()
            pbLoading = vista?.findViewById(R.id.pb_progress_history)
            // The result comes back through successListHistory, which this fragment implements.
            presenter?.getListHistory(LoginPresenter.getInstance().getUser(this.activity).telefono, this, true)
        }
        return vista
    }

    override fun successListHistory(listHistory: List<HistoryModelResponse>?) {
        try {
            if (listHistory != null && listHistory.isNotEmpty()) {
                tvNoHistory?.apply { visibility = View.GONE }
                // The first non-empty result creates the adapter and layout manager and hides the
                // progress bar. Later results reuse the bound adapter through setItems.
                if (adapter == null) {
                    adapter = AdapterRecyclerHistory(listHistory, this.activity as MainActivity, this, true)
                    recycler?.adapter = adapter
                    recycler?.layoutManager = LinearLayoutManager(activity)
                    pbLoading?.apply { visibility = View.GONE }
                } else {
                    adapter?.setItems(listHistory)
                }
            } else {
                // A null or empty list hides the progress bar and shows the no-history text. The
                // recycler is left as it was.
                pbLoading?.apply { visibility = View.GONE }
                tvNoHistory?.apply { visibility = View.VISIBLE }
            }
        } catch (ex: Exception) {
            // Any exception, such as the host activity not being a MainActivity, is logged here
            // rather than thrown.
            Log.e("HistoryFragment", "Error en iniViews: ${ex.message}")
        }
    }
}
