/*
 * Builds the about screen. A toolbar is installed as the activity's action bar with an up arrow
 * and title, a ViewPager is filled by AdapterPagerAbout, and four tabs are kept in step with the
 * pager. The inflated view is cached in vista so this setup runs once per instance. While the view
 * exists, the host's navigation drawer is locked through ILockDrawer, and onDestroyView unlocks
 * it, so the lock follows the view's lifetime.
 */
package com.mimevio.wigo.Vista.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Adapters.Pagers.AdapterPagerAbout
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer

class AboutFragment: Fragment() {

    internal var toolbar: Toolbar? = null
    internal var adapter: AdapterPagerAbout? = null
    internal var pager: ViewPager? = null
    internal var tabLayout: TabLayout? = null
    internal var interfazDrawer: ILockDrawer? = null
    internal var vista:View? = null

    companion object {
        var TAG = "AboutFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Later calls return the cached view without repeating the setup, so the four tabs and the
        // listeners are never added twice.
        if(vista == null) {
            vista = inflater.inflate(R.layout.fragment_about, container, false)
            try {
                Firebase.analytics.logEvent("About", ParametersBuilder().bundle)

                toolbar = vista?.findViewById(R.id.toolbar_general)
                // The host must be an AppCompatActivity. Otherwise the cast throws, the catch logs
                // it, and the toolbar, pager, tabs and drawer lock are all left undone.
                val activity = activity as AppCompatActivity
                activity.setSupportActionBar(toolbar)
                activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                activity.supportActionBar!!.setTitle(R.string.title_about)

                // The pages are managed by the fragment manager this fragment is attached to, not
                // by a child manager.
                adapter = AdapterPagerAbout(fragmentManager!!)
                pager = vista?.findViewById(R.id.pv_pager_about)
                pager?.adapter = adapter

                tabLayout = vista?.findViewById(R.id.tb_tabs_about)
                // Tabs are added in the order enterprise, conditions, questions, privacy. The tab
                // position is used directly as the pager index, so this order must match the page
                // order of AdapterPagerAbout.
                tabLayout?.addTab(tabLayout!!.newTab().setText(R.string.text_item_tab_enterprise).setIcon(R.drawable.ic_business))
                tabLayout?.addTab(tabLayout!!.newTab().setText(R.string.text_item_tab_conditions).setIcon(R.drawable.ic_library_books))
                tabLayout?.addTab(tabLayout!!.newTab().setText(R.string.text_item_tab_questions).setIcon(R.drawable.ic_question_answer))
                tabLayout?.addTab(tabLayout!!.newTab().setText(R.string.text_item_tab_privacity).setIcon(R.drawable.ic_lock))
                tabLayout?.tabGravity = TabLayout.GRAVITY_FILL

                // Keep the pager and the tabs in sync in both directions
                pager?.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
                // Selecting a tab moves the pager to the same index, for example tab 2 shows page
                // 2. Reselecting or leaving a tab needs no action.
                tabLayout?.setOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{

                    override fun onTabSelected(tab: TabLayout.Tab) {
                        pager?.currentItem = tab.position
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {

                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {

                    }
                })

                // The host must also implement ILockDrawer. The drawer stays locked until this
                // fragment's view is destroyed.
                interfazDrawer = activity as ILockDrawer
                interfazDrawer!!.lockDrawer()

            }
            catch (ex: Exception){
                Log.e("AboutFragment", "Error en onCreateView: ${ex.message}")
            }
        }
        return vista
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // interfazDrawer is null when setup stopped before the lock, and in that case nothing is
        // unlocked.
        interfazDrawer?.unLockDrawer()
    }
}
