/*
 * Shows a paged tutorial with dot indicators and keeps the host's navigation drawer locked while
 * the tutorial is on screen. The view is inflated once and cached in vista. The pager gets its
 * pages from TutorialPresenter, and the TabLayout mirrors those pages as dots. onCreateView locks
 * the drawer through the ILockDrawer host, and onDestroyView unlocks it.
 */
package com.mimevio.wigo.Vista.Fragments

import android.content.Context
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
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.TutorialPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Adapters.Pagers.AdapterPagerTutorial
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer

class TutorialFragment : Fragment() {
    internal var adapter: AdapterPagerTutorial? = null
    internal var interfazDrawer: ILockDrawer? = null
    internal var pager: ViewPager? = null
    internal var presenter: TutorialPresenter? = null
    internal var tabLayout: TabLayout? = null
    internal var toolbar: Toolbar? = null
    internal var vista: View? = null

    companion object {
        var TAG = "TutorialFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // A cached view is returned unchanged, so the analytics event, the adapter setup and the
        // drawer lock run only on the first inflation.
        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_tutorial, container, false)
            try {
                Firebase.analytics.logEvent("Tutorial") {}

                //Inicialización del toolbar
                toolbar = vista?.findViewById(R.id.toolbar_general)
                val actividad = activity as AppCompatActivity
                actividad.setSupportActionBar(toolbar)
                actividad.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                actividad.supportActionBar!!.setTitle(R.string.title_tutorial)
                //Fin toolbar

                presenter = TutorialPresenter.getInstance()
                pager = vista?.findViewById(R.id.pager_tutorial)
                // The presenter's resources are cast to a list of Ints, one per page. A failed
                // cast here, or a host that is not an AppCompatActivity, is caught and logged.
                adapter = AdapterPagerTutorial(presenter?.getRecursosTutorial() as List<Int>, activity as Context)
                pager?.adapter = adapter
                tabLayout = vista?.findViewById<View>(R.id.tabDots) as TabLayout

                // Passing autoRefresh as true makes the dots follow later changes to the adapter's
                // page count.
                tabLayout?.setupWithViewPager(pager, true)

                // The host must implement ILockDrawer; otherwise the cast throws, the error is
                // logged, and the drawer is never locked.
                interfazDrawer = activity as ILockDrawer
                interfazDrawer?.lockDrawer()
            } catch (e: java.lang.Exception) {
                Log.e("TutorialFragment", "Error en onCreateView: ${e.message}")
            }
        }

        return vista
    }

    override fun onDestroyView() {
        // Unlocks before calling super, so the drawer is usable again once the tutorial's view is
        // gone.
        interfazDrawer?.unLockDrawer()
        super.onDestroyView()
    }

}
