package com.mimevio.wigo

import android.content.Intent
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.PresentationActivity
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.Fragments.CaminoFragment
import com.mimevio.wigo.Vista.Fragments.WaitFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AccountGraphMeShadow::class])   // one sandbox for the whole account group
class StartJobTest {
    @Before fun setUp() { freshApp() }

    private fun startSplash(): Intent {
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        waitUntil { next = app.nextStartedActivity; next != null }
        return next!!
    }

    @Test
    fun newUserGoesToPresentation() {
        assertEquals(PresentationActivity::class.java.name, startSplash().component!!.className)
    }

    /** A trip the user asked for before closing the app is found by the start and shown again. */
    @Test
    fun loggedInUserGoesToMainWithTripInProgress() {
        val server = TestBackend.server
        val phone = "5552100001"
        loggedInUser(server, phone)
        // The trip as the app asked for it earlier (set_servicio_gps); the start's own poll assigns its unit.
        post(server.url(), "set_servicio_gps", "telefono" to phone, "req" to 21, "lat" to 19.0436, "lng" to -98.1981,
            "lat2" to 19.0520, "lng2" to -98.2120)
        val next = startSplash()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The device has already granted what MainActivity asks for, so it loads the map at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*MainActivity().permissions)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitUntil { main.supportFragmentManager.findFragmentByTag(CaminoFragment.TAG)?.view != null }
        val (status, driver) = synchronized(server.store) {
            val trip = server.store.trips.single { it.phone == phone }
            trip.status to server.store.unit(trip.unit).driver
        }
        assertEquals(5, status)
        waitUntil { driver in visibleTexts(main.window.decorView) }
    }

    /** A trip still waiting for a unit (status 4) is restored to the waiting screen instead. */
    @Test
    fun tripStillSearchingRestoresWaitScreen() {
        val server = TestBackend.server
        val phone = "5552100002"
        loggedInUser(server, phone)
        val searchPolls = synchronized(server.store) { server.store.searchPolls.also { server.store.searchPolls = 1000 } }
        try {
            post(server.url(), "set_servicio_gps", "telefono" to phone, "req" to 12, "lat" to 19.0436, "lng" to -98.1981,
                "lat2" to 19.0520, "lng2" to -98.2120)
            val next = startSplash()
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*MainActivity().permissions)
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            waitUntil { main.supportFragmentManager.findFragmentByTag(WaitFragment.TAG)?.view != null }
            assertNull(main.supportFragmentManager.findFragmentByTag(CaminoFragment.TAG))
            synchronized(server.store) { assertEquals(4, server.store.trips.single { it.phone == phone }.status) }
        } finally {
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
            val items = RuntimeEnvironment.getApplication().resources.getStringArray(R.array.error_conexion)
            assertEquals(items.size, list.adapter.count)
            assertEquals(items[2], list.adapter.getItem(2))
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity == null)
            shadowOf(list).performItemClick(2)
            assertTrue(splash.isFinishing)
        } finally {
            System.setProperty("backend.url", url)
        }
    }

    /** A form POST to the back end, as the app's Retrofit client sends it. */
    private fun post(base: String, action: String, vararg fields: Pair<String, Any>): String {
        val c = URL(base + "app/api/wigo.php?action=" + action).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { out ->
            out.write(fields.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }.toByteArray())
        }
        return c.inputStream.bufferedReader().use { it.readText() }
    }
}
