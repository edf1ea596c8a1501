package com.mimevio.wigo

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.Fragments.FavsFragment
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
import org.robolectric.android.controller.ActivityController
import java.io.PrintStream
import java.util.concurrent.atomic.AtomicInteger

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

    @After fun tearDown() {
        synchronized(server.store) {
            server.store.waitTimes["r"] = reload
            // trips shared by the tests below end, so their units are free again
            server.store.trips.filter { it.phone in owners }.forEach { t -> t.closed = true; server.store.unit(t.unit)?.takeIf { it.tripId == t.id }?.tripId = null }
        }
    }
    private val owners = mutableListOf<String>()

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

    /** The app closed while Home follows a shared trip: no follow request goes out once it is gone. */
    @Test
    fun homeStopsFollowingOnceClosed() {
        val (main, _) = followedOnHome("5553926007", "5553926008")
        main.pause().stop().destroy()
        val settled = System.currentTimeMillis() + 500
        waitUntil { System.currentTimeMillis() > settled }
        assertEquals(0, followRequestsDuring(3_000))
    }

    /** The follow screen left for another screen: the driver's marker is not drawn again on the shared map. */
    @Test
    fun followScreenLeftDrawsNoMoreDriverMarker() {
        val (controller, trip) = followedOnHome("5553926009", "5553926010")
        val main = controller.get()
        main.findViewById<View>(R.id.fl_layout_follow).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag(FollowFragment.TAG)?.view != null }
        val map = ServicePresenter.getInstance().googleMap!!.mapScene
        fun driverShown() = map.mapMarkers.any { it.coordinates.latitude == trip.getDouble("lat") && it.coordinates.longitude == trip.getDouble("lng") }
        waitUntil { driverShown() }
        openDrawerItem(main, R.id.menu_favoritos, FavsFragment.TAG)
        val settled = System.currentTimeMillis() + 3_000
        waitUntil { System.currentTimeMillis() > settled }
        assertFalse(driverShown())
        controller.pause().stop().destroy()
    }

    /** A trip of [owner]'s with its unit assigned, shared with [follower], whose app opens from the link and shows the follow panel. */
    private fun followedOnHome(owner: String, follower: String): Pair<ActivityController<MainActivity>, JSONObject> {
        acctAccount(owner)
        owners.add(owner)
        acctPost("set_servicio_gps", "telefono" to owner, "req" to 19, "lat" to 19.0436, "lng" to -98.1981, "lat2" to 19.0560, "lng2" to -98.2150)
        val assigned = JSONArray(acctPost("get_current_services", "telefono" to owner)).getJSONObject(0)
        val code = JSONObject(acctPost("getCodeDespacho", "despacho" to assigned.getInt("idd"))).getJSONObject("data").getString("codigo")
        loggedInUser(server, follower)
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("http://rides.example/?key=$code"))).setup()
        val next = acctStartedActivity()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*MainActivity().permissions)
        val controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        waitUntil { controller.get().findViewById<View>(R.id.fl_layout_follow).isShown }
        return controller to assigned
    }

    /** The follow requests the back end answers while the app runs for [ms] of real time (the stand-in logs each one). */
    private fun followRequestsDuring(ms: Long): Int {
        val out = System.out
        val seen = AtomicInteger()
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: String?) { if (x != null && "get_current_service_code" in x) seen.incrementAndGet(); super.println(x) }
        })
        try {
            val until = System.currentTimeMillis() + ms
            waitUntil { System.currentTimeMillis() > until }
        } finally { System.setOut(out) }
        return seen.get()
    }

}
