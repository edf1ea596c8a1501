/*
 * Shows the logged-in user's notifications in a list. onCreateView inflates a fresh view each
 * time, sets the toolbar as the action bar and shows the progress bar. It then asks the
 * ServicePresenter singleton for the notifications of the user's phone number, with itself as the
 * IDatasNotifications callback. On success the progress bar and empty-state layout are hidden and
 * a new adapter is bound. On failure the empty-state layout and a long toast are shown.
 */
package com.mimevio.wigo.Vista.Fragments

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

import com.mimevio.wigo.Negocio.Modelos.NotificationsListModel
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerNotifications
import com.mimevio.wigo.Vista.Interfaces.IDatasNotifications

class NotificationsFragment : Fragment(), IDatasNotifications{

    companion object{
        var TAG = ""
    }

    /**
     * These lateinit views are assigned in onCreateView, and adapter in successNotifications.
     * Reading any of them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var vista: View
    lateinit var adapter: AdapterRecyclerNotifications
    lateinit var pbLoading: ProgressBar
    lateinit var llContent: LinearLayout
    lateinit var rvNotificaciones: RecyclerView
    internal var toolbar: Toolbar? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        vista = inflater.inflate(R.layout.fragment_notifications, container, false)
        toolbar = vista.findViewById(R.id.toolbar_general)
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar!!.setTitle(R.string.title_notifications)

        rvNotificaciones = vista.findViewById(R.id.rv_recycler_notifications)
        // The callbacks use pbLoading, llContent and rvNotificaciones, so they must run only after
        // this method has assigned all three.
        ServicePresenter.getInstance().getNotifications(LoginPresenter.getInstance().user.telefono, this)
        llContent = vista.findViewById(R.id.ll_content_no_data)
        pbLoading = vista.findViewById(R.id.pb_loading)
        pbLoading.visibility= View.VISIBLE
        return vista
    }

    override fun successNotifications(notifications: NotificationsListModel) {
        pbLoading.visibility = View.GONE
        // A new layout manager and adapter are set on every success, replacing whatever the
        // recycler held before.
        rvNotificaciones.layoutManager = LinearLayoutManager(activity)
        // The !! means a success response with null data throws here instead of showing an empty
        // list.
        adapter = AdapterRecyclerNotifications(notifications.data!!, activity ?: return)
        rvNotificaciones.adapter = adapter
        llContent.visibility = View.GONE
    }

    override fun failNotification(message: Int) {
        // Shows the empty-state layout and a fixed toast string, whatever the message argument
        // holds.
        pbLoading.visibility = View.GONE
        llContent.visibility = View.VISIBLE
        Toast.makeText(activity ?: return,R.string.active_notifications,Toast.LENGTH_LONG).show()
    }

}
