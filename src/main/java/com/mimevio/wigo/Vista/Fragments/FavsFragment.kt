/*
 * Shows the user's favorite addresses in a list and opens the add/edit screen for them. On view
 * creation it sets up the toolbar and binds a RecyclerView adapter to the presenter's shared
 * listLast. It then asks the AddrPresenter singleton to load favorites, passing this fragment as
 * the callback. The presenter answers through successAddrs or failAddrs, which hide the progress
 * bar and replace the adapter's list. The floating button and saveAddr both put AddFavsFragment
 * into content_main, and saveAddr also hands it the chosen address.
 */
package com.mimevio.wigo.Vista.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mimevio.wigo.Negocio.Interfaces.IListenerAddAddr
import com.mimevio.wigo.Negocio.Modelos.AddrAddModel
import com.mimevio.wigo.Negocio.Presentadores.AddrPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdpterRecyclerAddr
import com.mimevio.wigo.Vista.Interfaces.IDatasAddr

class FavsFragment : Fragment(), IDatasAddr, IListenerAddAddr {
    var vista: View? = null
    var rvFavs: RecyclerView? =null
    internal var toolbar: Toolbar? =null
    var fabAdd: FloatingActionButton? =null
    var pbLoading: ProgressBar? =null
    var adapter: AdpterRecyclerAddr? =null
    /**
     * The adapter starts with the presenter's shared listLast, so rows can appear before the
     * favorites request returns.
     */
    var listAddr: MutableList<AddrAddModel> = AddrPresenter.getInstance().listLast

    companion object{
        var TAG = "FavsFragment"
    }

    override fun onCreateView(inflater: LayoutInflater , container: ViewGroup? , savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        vista  = inflater.inflate(R.layout.fragment_favs, container, false)
        toolbar = vista?.findViewById(R.id.toolbar_general)
        // The cast throws if the host activity is not an AppCompatActivity, and the toolbar
        // becomes its action bar with an up arrow.
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar!!.setTitle(R.string.title_favoritos)

        fabAdd = vista?.findViewById(R.id.fab_add_favs)
        rvFavs = vista?.findViewById(R.id.rv_recycle_favs)
        pbLoading?.visibility = View.GONE

        adapter = AdpterRecyclerAddr(listAddr, activity, this)
        rvFavs?.adapter = adapter
        rvFavs?.layoutManager = LinearLayoutManager(activity)
        pbLoading = vista?.findViewById(R.id.pb_loading)
        pbLoading?.visibility = View.VISIBLE
        // The presenter reports back through successAddrs or failAddrs on this fragment, keyed by
        // the logged-in user's telefono.
        AddrPresenter.getInstance().getAddrFavs(LoginPresenter.getInstance().user.telefono, this)
        fabAdd?.setOnClickListener {
            val ft: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
            val fragment = AddFavsFragment()
            // Adding to the back stack lets Back return to this list instead of leaving the
            // activity.
            ft?.addToBackStack(AddFavsFragment.TAG)
                    ft?.replace(R.id.content_main, fragment, AddFavsFragment.TAG)
                    ft?.commit()
        }


        return vista
    }

    /**
     * The adapter, which gets this fragment as its listener, calls this. The address goes to the
     * next screen as a Serializable argument under AddFavsFragment.Serialize.
     */
    override fun saveAddr(addr: AddrAddModel?) {

        val addFavsFragment = AddFavsFragment()
        val bundle = Bundle()
        bundle.putSerializable(AddFavsFragment.Serialize,addr)
        addFavsFragment.arguments = bundle
        var ft: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        ft?.addToBackStack(AddFavsFragment.TAG)
        ft?.replace(R.id.content_main, addFavsFragment, AddFavsFragment.TAG)
        ft?.commit()
    }

    override fun successAddrs(addrs: List<AddrAddModel>) {
        // Results that arrive while the fragment is not visible are dropped, and the list stays as
        // it was.
        if(isVisible){
            pbLoading?.visibility = View.GONE
            adapter?.setList(addrs)
        }
    }

    override fun failAddrs(message: Int) {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(getActivity(), R.string.empty_addr,message, R.string.text_accept);
        // After the alert, an empty list clears any rows left from before.
        adapter?.setList(ArrayList())
    }


}
