/*
 * Shows a business screen that requests the partner users for the logged-in user's phone and shows
 * them across two tabs of a ViewPager. onCreateView inflates the layout once, makes the toolbar
 * the action bar, starts the presenter request and locks the drawer. The presenter then calls back
 * successUsers or failUsers. Both callbacks build the pager adapter and the two tabs, and link tab
 * and page changes to each other. The inflated view, pager and tabs are kept in fields, so later
 * callbacks and repeated view creation reuse them, and onDestroyView unlocks the drawer.
 */
package com.mimevio.wigo.Vista.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Modelos.UserPartnerModel
import com.mimevio.wigo.Negocio.Presentadores.BussinessPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Adapters.Pagers.AdapterPagerBussiness
import com.mimevio.wigo.Vista.Interfaces.IGetListUsers
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer

class BussinesAdmonFragment : Fragment(), IGetListUsers {

    /**
     * Variable presenter.
     */
    internal var presenter: BussinessPresenter = BussinessPresenter.getInstance()

    /**
     * Variable adapterPager
     */
    internal var adapterPager: AdapterPagerBussiness? = null

    /**
     * Variable pbLoading.
     */
    internal var pbLoading: ProgressBar? = null

    /**
     * Vista de fragmento.
     */
    internal var vista: View? = null

    /**
     * Variable de texto sin informacion.
     */
    internal var tvNoData: TextView? = null

    /**
     * Tabs
     */
    internal var tabLayout: TabLayout? = null

    /**
     * Pagers
     */
    internal var pager: ViewPager? = null

    /**
     * Interfaz para desbloquear drawer.
     */
    internal var interfazDrawer: ILockDrawer? = null

    /**
     * Toolbar.
     */
    internal var toolbar: Toolbar? = null


    /**
     * Metodo sobreescrito.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return View
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflation and setup run only while vista is null. When the view is recreated, the cached
        // view is returned, and the analytics event, toolbar setup and user request are not
        // repeated.
        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_bussiness_fragment, container, false)
            // Any exception during setup is logged and the view is still returned; the steps after
            // the throwing line are skipped.
            try {
                Firebase.analytics.logEvent("Convenios", ParametersBuilder().bundle)

                toolbar = vista?.findViewById(R.id.toolbar_general)
                (activity as AppCompatActivity).setSupportActionBar(toolbar)
                (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                (activity as AppCompatActivity).supportActionBar!!.setTitle(R.string.text_menu_enterprise)

                pbLoading = vista?.findViewById(R.id.pb_loading)
                tvNoData = vista?.findViewById(R.id.tv_text_no_users)
                // Uses the phone of the user held by LoginPresenter. The answer comes back through
                // successUsers or failUsers, which rely on vista, pbLoading and tvNoData being
                // assigned above.
                presenter.getListOfUsers(LoginPresenter.getInstance().user.telefono, this)
                // The host activity must implement ILockDrawer; the drawer stays locked until
                // onDestroyView.
                interfazDrawer = activity as ILockDrawer
                interfazDrawer?.lockDrawer()
            } catch (e: Exception) {
                Log.e("BussinesAdmonFragment", "Error en onCreateView: ${e.message}")
            }
        }
        return vista
    }

    /**
     * Hides the loading bar and gives the whole list to a new adapter, which replaces any adapter
     * set by an earlier callback.
     */
    override fun successUsers(usersPartners: List<UserPartnerModel>) {
        pbLoading?.visibility = View.GONE
        adapterPager = AdapterPagerBussiness(fragmentManager!!, usersPartners.toMutableList())
        pager = vista?.findViewById(R.id.pv_pager_bussiness)
        pager?.adapter = adapterPager
        // Tabs are created only on the first callback, so later callbacks reuse the same two tabs
        // instead of adding duplicates.
        if (tabLayout == null) {
            tabLayout = vista?.findViewById(R.id.tb_tabs_bussiness)
            tabLayout?.addTab(tabLayout?.newTab()?.setText(R.string.text_abonados_tab_acepted)!!)
            tabLayout?.addTab(tabLayout?.newTab()?.setText(R.string.text_abonados_tab_leads)!!)
            tabLayout?.tabGravity = TabLayout.GRAVITY_FILL
        }
        // Swiping pages selects the matching tab, and selecting a tab sets the page at the same
        // position. For example, tab 1 shows page 1.
        pager?.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                pager?.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    /**
     * message is a string resource id shown under the general error title. The pager is still
     * built with an empty list, so the tabs appear without data while tvNoData is shown.
     */
    override fun failUsers(message: Int) {
        pbLoading?.visibility = View.GONE
        tvNoData?.visibility = View.VISIBLE
        Utils.showAlertOnlyOk(activity, R.string.error_general, message, R.string.text_accept)
        pbLoading?.visibility = View.GONE
        adapterPager = AdapterPagerBussiness(fragmentManager!!, mutableListOf())
        pager = vista?.findViewById(R.id.pv_pager_bussiness)
        pager?.adapter = adapterPager
        if (tabLayout == null) {
            tabLayout = vista?.findViewById(R.id.tb_tabs_bussiness)
            tabLayout?.addTab(tabLayout?.newTab()?.setText(R.string.text_abonados_tab_acepted)!!)
            tabLayout?.addTab(tabLayout?.newTab()?.setText(R.string.text_abonados_tab_leads)!!)
            tabLayout?.tabGravity = TabLayout.GRAVITY_FILL
        }
        pager?.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                pager?.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    /**
     * Clase companion object.
     */
    companion object {
        /**
         * Variable TAG
         */
        var TAG: String = "BussinesAdmonFragment"
    }

    /**
     * Releases the drawer lock taken in onCreateView. Because vista stays cached, the next
     * onCreateView returns it without locking the drawer again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        interfazDrawer?.unLockDrawer()
    }

}
