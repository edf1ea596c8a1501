package com.mimevio.wigo

import android.content.Intent
import android.net.Uri
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.PresentationActivity
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.Fragments.CaminoFragment
import com.mimevio.wigo.Vista.Fragments.WaitFragment
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    private val server = TestBackend.server

    private val started = mutableListOf<Pair<String, ActivityController<MainActivity>>>()

    @Before fun setUp() { freshApp() }

    /**
     * The app's timers outlive a test: end the trip (cancel_service, as the app cancels) and close the screen, so
     * nothing left running moves a later test's trip along.
     */
    @After fun tearDown() {
        for ((phone, main) in started) {
            acctPost("cancel_service", "id" to trip(phone).id, "rz" to 114, "observaciones" to "Fin de la prueba")
            main.pause().stop().destroy()
        }
    }

    private fun startSplash(): Intent {
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        return acctStartedActivity()
    }

    /** A trip the logged-in user asked for before the app closed (set_servicio_gps), then the app's start. */
    private fun startWithTrip(phone: String): MainActivity {
        loggedInUser(server, phone)
        acctPost("set_servicio_gps", "telefono" to phone, "req" to 21, "lat" to 19.0436, "lng" to -98.1981, "lat2" to 19.052, "lng2" to -98.212)
        val next = startSplash()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The device has already granted what MainActivity asks for, so it loads the map at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*MainActivity().permissions)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().also { started += phone to it }.get()
    }

    private fun trip(phone: String) = synchronized(server.store) { server.store.trips.single { it.phone == phone } }

    @Test
    fun newUserGoesToPresentation() {
        assertEquals(PresentationActivity::class.java.name, startSplash().component!!.className)
    }

    /** The start's own poll finds the trip with its unit assigned (status 5): the ride screen shows the driver. */
    @Test
    fun loggedInUserGoesToMainWithTripInProgress() {
        val main = startWithTrip("5552100001")
        waitUntil { main.supportFragmentManager.findFragmentByTag(CaminoFragment.TAG)?.view != null }
        val trip = trip("5552100001")
        assertTrue(trip.status in listOf(5, 12))   // assigned (the ride screen polls too, so it may have arrived)
        val driver = synchronized(server.store) { server.store.unit(trip.unit).driver }
        waitUntil { driver in visibleTexts(main.window.decorView) }
    }

    /** A trip still waiting for a unit (status 4) is restored to the waiting screen instead. */
    @Test
    fun tripStillSearchingRestoresWaitScreen() {
        val searchPolls = synchronized(server.store) { server.store.searchPolls.also { server.store.searchPolls = 1000 } }
        try {
            val main = startWithTrip("5552100002")
            waitUntil { main.supportFragmentManager.findFragmentByTag(WaitFragment.TAG)?.view != null }
            assertNull(main.supportFragmentManager.findFragmentByTag(CaminoFragment.TAG))
            assertEquals(4, trip("5552100002").status)
        } finally {
            tearDown()
            started.clear()
            synchronized(server.store) { server.store.searchPolls = searchPolls }
        }
    }

    /** No answer from the back end: the start offers the connection menu, whose last item closes the app. */
    @Test
    fun offlineShowsConnectionMenu() {
        val url = System.getProperty("backend.url")
        System.setProperty("backend.url", "http://127.0.0.1:1/")
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
            waitUntil { ShadowDialog.getLatestDialog() != null }
            val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            val items = splash.resources.getStringArray(R.array.error_conexion)
            assertEquals(items.toList(), (0 until list.adapter.count).map { list.adapter.getItem(it) })
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
            shadowOf(list).performItemClick(2)
            assertTrue(splash.isFinishing)
        } finally {
            System.setProperty("backend.url", url)
        }
    }

    /** A link with no trip code (no query part, or no "=" in it) opens the app as the launcher does. */
    @Test
    fun linkWithoutTripCodeStarts() {
        for (link in listOf("http://rides.example/viaje", "http://rides.example/?viaje")) {
            Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
            assertEquals(PresentationActivity::class.java.name, acctStartedActivity().component!!.className)
        }
    }
}
