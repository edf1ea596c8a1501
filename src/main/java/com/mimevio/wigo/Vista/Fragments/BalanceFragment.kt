/*
 * Shows the logged-in user's latest account movements. onCreateView installs the toolbar as the
 * activity's action bar, with up navigation and a title. It looks up the list, empty text and
 * progress views, then asks the LoginPresenter singleton for the last moves by telefono, passing
 * this fragment as the IDataMoves callback. The presenter's reply fills the list in successMoves
 * or shows the empty text in failMoves. Both replies hide the progress bar.
 */
package com.mimevio.wigo.Vista.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.MovesModel
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerMoves
import com.mimevio.wigo.Vista.Interfaces.IDataMoves

/*
 * Clase que genera el balance de los ultimos movimientos del usuario
 */

class BalanceFragment : Fragment(), IDataMoves {

    companion object {
        var TAG = "BalanceFragment"
    }

    var rvBalance: RecyclerView? = null
    var pbLoading: ProgressBar? = null
    var tvEmpty: TextView? = null
    var toolbar: Toolbar? = null
    var vista: View? = null
    var adapter: AdapterRecyclerMoves? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_balance, container, false)
        // The toolbar must be found before it is set as the support action bar; the activity is
        // treated as an AppCompatActivity.
        toolbar = view?.findViewById(R.id.toolbar_general)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setTitle(R.string.title_moves)

        rvBalance = view?.findViewById(R.id.rv_balance)
        tvEmpty = view?.findViewById(R.id.tv_no_balance)
        pbLoading = view?.findViewById(R.id.pb_loading)
        // The views are looked up before this request, because the callbacks write to those
        // fields.
        LoginPresenter.getInstance().getLastMoves(LoginPresenter.getInstance().user.telefono, this)
        return view
    }

    override fun successMoves(moves: List<MovesModel>) {
        pbLoading?.visibility = View.GONE
        // A new adapter holding the received moves replaces any earlier one each time moves
        // arrive.
        val movesAdapter = AdapterRecyclerMoves(moves as MutableList<MovesModel>, activity as Context)
        rvBalance?.adapter = movesAdapter
        // The layout manager is attached only if the recycler view was found in the layout.
        if (rvBalance != null){
            rvBalance?.layoutManager = LinearLayoutManager(activity as Context)
        }
    }

    override fun failMoves() {
        // The empty text shows only when the request fails. An empty list that loads successfully
        // leaves the text hidden.
        tvEmpty?.visibility = View.VISIBLE
        pbLoading?.visibility = View.GONE
    }
}
