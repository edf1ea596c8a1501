package com.mimevio.wigo

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.Fragments.FollowFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 2: a shared trip link opens the app, Home follows that trip and FollowFragment tracks it to its end. */
@RunWith(RobolectricTestRunner::class)
class AccountFollowTest {
    private val server = TestBackend.server
    private var reload = 0

    @Before fun setUp() {
        freshApp()
        // The back end's refresh period (seconds) drives FollowFragment's cycle: keep it short here.
        synchronized(server.store) { reload = server.store.waitTimes["r"]!!; server.store.waitTimes["r"] = 1 }
    }

    @After fun tearDown() { synchronized(server.store) { server.store.waitTimes["r"] = reload } }

    @Test
    fun sharedTripIsFollowedToItsEnd() {
        val owner = "5552200001"
        acctAccount(owner)
        // The owner's app asks for a trip, sees its unit assigned and shares it.
        acctPost("set_servicio_gps", "telefono" to owner, "req" to 19, "lat" to 19.0436, "lng" to -98.1981, "lat2" to 19.0560, "lng2" to -98.2150)
        val assigned = JSONArray(acctPost("get_current_services", "telefono" to owner)).getJSONObject(0)
        assertEquals(5, assigned.getInt("estatus"))
        val code = JSONObject(acctPost("getCodeDespacho", "despacho" to assigned.getInt("idd"))).getJSONObject("data").getString("codigo")

        loggedInUser(server, "5552200002")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://rides.example/?key=$code"))
        Robolectric.buildActivity(SplashActivity::class.java, link).setup()
        val next = acctStartedActivity()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*MainActivity().permissions)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()

        val panel = main.findViewById<View>(R.id.fl_layout_follow)
        waitUntil { panel.isShown }
        panel.performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag(FollowFragment.TAG)?.view != null }
        val follow = main.supportFragmentManager.findFragmentByTag(FollowFragment.TAG)!!.requireView()
        assertEquals(assigned.getString("chofer"), follow.findViewById<TextView>(R.id.tv_name_service).text.toString())
        waitUntil { follow.findViewById<TextView>(R.id.tv_estatus_service).text == assigned.getString("estatusDesc") }

        // The owner's trip moves on: the follower sees the passenger on board, then the end.
        var onBoard: JSONObject? = null
        for (i in 1..20) {
            val now = JSONArray(acctPost("get_current_services", "telefono" to owner)).getJSONObject(0)
            if (now.getInt("estatus") == 6) { onBoard = now; break }
        }
        waitUntil { follow.findViewById<TextView>(R.id.tv_estatus_service).text == onBoard!!.getString("estatusDesc") }
        for (i in 1..20) if (JSONArray(acctPost("get_current_services", "telefono" to owner)).length() == 0) break
        synchronized(server.store) { assertEquals(0, server.store.trips.single { it.phone == owner }.status) }

        waitUntil { main.supportFragmentManager.findFragmentByTag(FollowFragment.TAG) == null }
        assertEquals(main.getString(R.string.follow_finish), acctAlertMessage())
        assertNull(GeneralPresenter.getInstance().codigoViaje)
    }
}
