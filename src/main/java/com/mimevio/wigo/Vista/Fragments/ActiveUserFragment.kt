/*
 * Shows, in a list, the partner users whose esPeticion equals 1, starting from the list passed to
 * the constructor. The fragment is the listener for both delete and user-list results. After a
 * successful delete it hides the progress bar and asks the BussinessPresenter singleton to reload
 * users for the logged-in user's telefono. The reply arrives in successUsers, which rebuilds the
 * list and passes the full list on to BussinesAdmonFragment. Failures hide the progress bar and
 * show an alert with the given message.
 */
package com.mimevio.wigo.Vista.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.UserPartnerModel
import com.mimevio.wigo.Negocio.Presentadores.BussinessPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerUsersRequisition
import com.mimevio.wigo.Vista.Interfaces.IDeleteData
import com.mimevio.wigo.Vista.Interfaces.IGetListUsers

/*
 * Genera la vista donde se muestran los usuarios que aceptaron entrar en tu comercio
 * o tu comercio se unio a otro comercio de forma exitosa
 */

class ActiveUserFragment(val userPartners: MutableList<UserPartnerModel> = mutableListOf()) :
    Fragment(),
    IDeleteData, IGetListUsers {

    companion object {
        var TAG = "ActiveUserFragment"
    }

    var vista: View? = null
    /**
     * The presenter is taken from the singleton once, when the fragment is built.
     */
    var presenter: BussinessPresenter = BussinessPresenter.getInstance()
    var adapter: AdapterRecyclerUsersRequisition? = null

    var rvUsers: RecyclerView? = null
    var pbLoading: ProgressBar? = null
    var llContent: LinearLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        vista = inflater.inflate(R.layout.fragment_list_enterprise, container, false)
        rvUsers = vista?.findViewById(R.id.rv_recycler_users)
        // Only entries with esPeticion equal to 1 are shown, so partners with values 1, 0 and 1
        // give two rows. The fragment is passed so that the adapter's delete results come back to
        // successDelete or faildelete.
        adapter = AdapterRecyclerUsersRequisition(userPartners.filter { it.esPeticion == 1 } , activity as Context, this)
        rvUsers?.adapter = adapter
        rvUsers?.layoutManager = LinearLayoutManager(activity)
        pbLoading = vista?.findViewById(R.id.pb_loading)
        llContent = vista?.findViewById(R.id.ll_content_add)
        // The ll_content_add section of the shared layout always stays hidden in this fragment.
        llContent?.visibility = View.GONE
        return vista
    }

    override fun successDelete(message: Int) {
        pbLoading?.visibility = View.GONE
        // The reload result comes back through successUsers or failUsers, because this fragment is
        // passed as the callback.
        presenter.getListOfUsers(LoginPresenter.getInstance().user.telefono, this)
        Utils.showAlertOnlyOk(activity, R.string.alert_succes, message, R.string.text_accept)
    }

    override fun faildelete(message: Int) {
        Utils.showAlertOnlyOk(activity, R.string.error_general, message, R.string.text_accept)
        pbLoading?.visibility = View.GONE
    }

    override fun successUsers(usersPartners: List<UserPartnerModel>) {
        pbLoading?.visibility = View.GONE
        // A new adapter replaces the old one, using the same esPeticion filter as onCreateView.
        adapter = AdapterRecyclerUsersRequisition(usersPartners.filter { it.esPeticion == 1 }, activity ?: return, this)
        rvUsers?.adapter = adapter
        rvUsers?.layoutManager = LinearLayoutManager(activity)
        // The unfiltered list goes to the BussinesAdmonFragment found by its tag, so that fragment
        // gets every partner. If it is not in the manager, the forwarding is skipped.
        val f = activity?.supportFragmentManager?.findFragmentByTag(BussinesAdmonFragment.TAG)
        if (f != null) {
            (f as BussinesAdmonFragment).successUsers(usersPartners)
        }
    }

    override fun failUsers(message: Int) {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity, R.string.error_general, message, R.string.text_accept)
    }
}
