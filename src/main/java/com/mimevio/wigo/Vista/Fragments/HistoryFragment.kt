/*
 * Builds the history screen: the toolbar becomes the host activity's action bar, and a ViewPager
 * backed by AdapterPagerHistory sits under two tabs, finished and canceled. Tabs and pager stay in
 * step both ways: swiping a page selects its tab through TabLayoutOnPageChangeListener, and
 * selecting a tab sets the pager's current item. While the view exists the host's drawer is locked
 * through ILockDrawer, and onDestroyView unlocks it. The inflated view is cached, so the setup
 * runs once per fragment instance; the cached view locks the drawer again when it comes back.
 */
package com.mimevio.wigo.Vista.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.HistoryPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Adapters.Pagers.AdapterPagerHistory
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer

class HistoryFragment : Fragment() {

    companion object {
        var TAG: String = "HistoryFragment"
    }

    internal var presenter: HistoryPresenter? = null
    internal var pbLoading: ProgressBar? = null
    internal var toolbar: Toolbar? = null
    internal var vista: View? = null
    internal var interfazDrawer: ILockDrawer? = null
    internal var adapterPager: AdapterPagerHistory? = null
    internal var pager: ViewPager? = null
    internal var tabLayout: TabLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Setup, including the drawer lock, runs only when no cached view exists. Later calls
        // return the same view and only lock the drawer again.
        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_history, container, false)
            // Everything after inflation is inside this try. If a cast or a !! fails, the error is
            // logged and the partly set up view is still returned.
            try {
                Firebase.analytics.logEvent("Historial", ParametersBuilder().bundle)
                toolbar = vista?.findViewById(R.id.toolbar_general)
                val activity = activity as AppCompatActivity
                activity.setSupportActionBar(toolbar)
                activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                activity.supportActionBar!!.setTitle(R.string.title_history)
                adapterPager = AdapterPagerHistory(fragmentManager!!)
                pager = vista?.findViewById(R.id.pv_pager_history)
                pager?.adapter = adapterPager
                tabLayout = vista?.findViewById(R.id.tb_tabs_history)
                this.tabLayout?.addTab(tabLayout?.newTab()?.setText(R.string.text_history_items_finish)!!)
                this.tabLayout?.addTab(tabLayout?.newTab()?.setText(R.string.text_history_items_canceled)!!)
                this.tabLayout?.tabGravity = TabLayout.GRAVITY_FILL
                // Keeps the selected tab in step when the user swipes between pages.
                pager?.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(this.tabLayout))
                tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab) {
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                    }

                    // Moves the pager to the page whose index equals the tapped tab's position.
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        pager?.currentItem = tab.position
                    }
                })

                // Stored so onDestroyView can unlock the drawer. It is only set if the host
                // activity implements ILockDrawer.
                interfazDrawer = activity as ILockDrawer
                interfazDrawer?.lockDrawer()
            } catch (ex: Exception) {
                Log.e("HistoryFragment", "Error en onCreateView: ${ex.message}")
            }
        } else {
            interfazDrawer?.lockDrawer()
        }
        return vista
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // If setup failed before interfazDrawer was assigned, it is still null and no unlock is
        // called.
        interfazDrawer?.unLockDrawer()
    }
}
