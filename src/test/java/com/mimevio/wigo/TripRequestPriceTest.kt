package com.mimevio.wigo

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.here.sdk.core.GeoCoordinates
import com.here.sdk.core.Point2D
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.Fragments.FragmentSearch
import com.mimevio.wigo.Vista.Fragments.HomeFragment
import com.mimevio.wigo.Vista.Fragments.PriceFragment
import com.mimevio.wigo.Vista.Fragments.ServiceConfirmateFragment
import com.mimevio.wigo.Vista.Fragments.WaitFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import stubs.backend.Store
import java.util.Calendar
import java.util.TimeZone

/** Jobs 15 and 16: the Price screen's pickup point and its quote. */
@RunWith(RobolectricTestRunner::class)
class TripRequestPriceTest {
    private val clock = TripClock()

    @Before fun setUp() { freshApp(); clock.noon() }
    @After fun tearDown() { clock.restore() }

    @Test
    fun changePickupOnTheMap() {
        val server = TestBackend.server
        val main = openPrice(server, "5551500001", ALAMEDA, HOSPITAL)
        val price = main.frag<PriceFragment>(PriceFragment.TAG)!!
        val v = price.requireView()
        v.findViewById<View>(R.id.btn_change_source).performClick()
        assertEquals(main.getString(R.string.text_stop_source), v.findViewById<TextView>(R.id.btn_change_source).text.toString())
        tapMapAt(FARMACIA)
        assertEquals(FARMACIA.latitude, ServicePresenter.getInstance().latLngSelected.latitud!!, 1e-9)
        val field = v.findViewById<TextView>(R.id.et_search_destination)
        waitUntil { field.text.startsWith("Calle 5 de Mayo 108") }
        v.findViewById<View>(R.id.btn_change_source).performClick()
        v.findViewById<View>(R.id.btn_boton_solicitar_auto).performClick()
        val conf = waitFor<ServiceConfirmateFragment>(main, ServiceConfirmateFragment.TAG)
        assertEquals("Calle 5 de Mayo", conf.requireView().findViewById<TextView>(R.id.et_street_origin).text.toString())
        assertEquals("108", conf.requireView().findViewById<TextView>(R.id.et_ext_origin).text.toString())
        conf.requireView().findViewById<View>(R.id.tv_next_button).performClick()
        waitFor<WaitFragment>(main, WaitFragment.TAG)
        val trip = tripOf(server, "5551500001")!!
        assertEquals(FARMACIA.latitude, trip.lat, 1e-6)
        assertEquals(FARMACIA.longitude, trip.lng, 1e-6)
        assertEquals("Calle 5 de Mayo", trip.originStreet)
    }

    @Test
    fun priceQuoteOpensConfirmation() {
        val server = TestBackend.server
        val main = openPrice(server, "5551600001", ALAMEDA, HOSPITAL)
        val v = main.frag<PriceFragment>(PriceFragment.TAG)!!.requireView()
        v.findViewById<View>(R.id.iv_cat_black).performClick()
        v.findViewById<View>(R.id.btn_boton_solicitar_auto).performClick()
        val conf = waitFor<ServiceConfirmateFragment>(main, ServiceConfirmateFragment.TAG)
        // 3.41 km, 8.2 min on wigoBlack: 35 + 9.5*3.41 + 2.5*8.2 = 87.9, over 80 so +20; the top is 1.2 times that.
        assertEquals("Tarifa estimada: \$107 - \$128", conf.requireView().findViewById<TextView>(R.id.tv_price_data).text.toString())
        assertTrue(visibleTexts(conf.requireView()).contains("Boulevard Atlixcáyotl"))
        assertNull(tripOf(server, "5551600001"))
    }

    /** The minimum fare, the night rate and a destination too close to the pickup. */
    @Test
    fun quoteRules() {
        val server = TestBackend.server
        val main = openPrice(server, "5551600002", ALAMEDA, FARMACIA)
        val price = main.frag<PriceFragment>(PriceFragment.TAG)!!
        val v = price.requireView()
        v.findViewById<View>(R.id.iv_cat_blue).performClick()
        v.findViewById<View>(R.id.btn_boton_solicitar_auto).performClick()
        // 0.4 km on wigoBlue costs 35.9, under its minimum of 45.
        assertEquals("Tarifa estimada: \$45 - \$54", waitFor<ServiceConfirmateFragment>(main, ServiceConfirmateFragment.TAG)
            .requireView().findViewById<TextView>(R.id.tv_price_data).text.toString())
        main.onBackPressed()
        waitUntil { price.isVisible }
        atLocalHour(22)
        v.findViewById<View>(R.id.iv_cat_black).performClick()
        v.findViewById<View>(R.id.btn_boton_solicitar_auto).performClick()
        waitUntil { main.frag<ServiceConfirmateFragment>(ServiceConfirmateFragment.TAG)?.view != null }
        // wigoBlack's minimum 60 (top 72), both raised by a tenth after 22:00.
        assertEquals("Tarifa estimada: \$66.0 - \$79.2", ServicePresenter.getInstance().textPrice)
        main.onBackPressed()
        waitUntil { price.isVisible }
        v.findViewById<View>(R.id.btn_change_source).performClick()
        tapMapAt(GeoCoordinates(FARMACIA.latitude + 0.0004, FARMACIA.longitude))
        v.findViewById<View>(R.id.btn_boton_solicitar_auto).performClick()
        assertEquals(main.getString(R.string.text_error_distance), alertMessage())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(price.isVisible)
        assertTrue(v.findViewById<View>(R.id.btn_boton_solicitar_auto).isEnabled)
    }

    /** Back from the Price screen to Home: the screen's near-car timer has no run left pending. */
    @Test
    fun leavingPriceStopsItsTimer() {
        val main = openPrice(TestBackend.server, "5555160001", ALAMEDA, HOSPITAL)
        val price = main.frag<PriceFragment>(PriceFragment.TAG)!!
        assertTrue(price.handlerTimer!!.hasMessages(0))
        main.onBackPressed()
        waitUntil { main.frag<PriceFragment>(PriceFragment.TAG) == null && main.frag<HomeFragment>(HomeFragment.TAG)?.isVisible == true }
        assertFalse(price.handlerTimer!!.hasMessages(0))
    }
}

internal val ALAMEDA = GeoCoordinates(19.04380, -98.19820)   // Avenida Reforma 312, Centro
internal val FARMACIA = GeoCoordinates(19.04210, -98.20150)  // Calle 5 de Mayo 108, Centro
internal val HOSPITAL = GeoCoordinates(19.02530, -98.22410)  // Boulevard Atlixcáyotl 1101

internal inline fun <reified T : Fragment> MainActivity.frag(tag: String): T? = supportFragmentManager.findFragmentByTag(tag) as T?

internal inline fun <reified T : Fragment> waitFor(main: MainActivity, tag: String): T {
    waitUntil { main.frag<T>(tag)?.view != null }
    return main.frag<T>(tag)!!
}

/** Keeps trips searching for a driver (so the wait screen stays) and sets the hour of day; restore() undoes both. */
internal class TripClock {
    private val zone = TimeZone.getDefault()
    private val polls = TestBackend.server.store.searchPolls
    fun noon() { atLocalHour(12); synchronized(TestBackend.server.store) { TestBackend.server.store.searchPolls = 1_000_000 } }
    /** Also ends the trips these tests leave searching, so the wait screen's polling stops. */
    fun restore() {
        TimeZone.setDefault(zone)
        synchronized(TestBackend.server.store) {
            TestBackend.server.store.searchPolls = polls
            TestBackend.server.store.trips.filter { it.phone.matches(Regex("5551[5-9].*")) && !it.closed }.forEach { it.status = 1; it.closed = true }
        }
    }
}

/** The device clock's zone moved so that it is now `hour` o'clock here (the app reads the hour from Calendar). */
internal fun atLocalHour(hour: Int) {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
    val offset = Math.floorMod(hour - utc + 12, 24) - 12
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)))
}

internal fun alertMessage(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

internal fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

internal fun RecyclerView.row(i: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return getChildAt(i)
}

/** The newest trip (live or scheduled) of a user, as the back end holds it. */
internal fun tripOf(server: BackendServer, phone: String): Store.Trip? = synchronized(server.store) {
    (server.store.trips + server.store.scheduled).filter { it.phone == phone }.maxByOrNull { it.id }
}

/** The user moves the map to `point` and taps it (the app reads the camera target). */
internal fun tapMapAt(point: GeoCoordinates) {
    val map = ServicePresenter.getInstance().googleMap!!
    map.camera.lookAt(point)
    map.gestures.tapListener.onTap(Point2D(540.0, 960.0))
}

/** The app started by a logged-in user whose device stands at `at`: the splash opens MainActivity, its map loaded. */
internal fun openMain(server: BackendServer, phone: String, at: GeoCoordinates): MainActivity {
    val main = openMain(server, phone, at.latitude, at.longitude)
    waitUntil { ServicePresenter.getInstance().googleMap != null && main.frag<HomeFragment>(HomeFragment.TAG)?.view != null }
    // the address of where the device stands arrives first, as it does for a person who looks at the map
    waitUntil { main.frag<HomeFragment>(HomeFragment.TAG)!!.requireView().findViewById<TextView>(R.id.et_addr_map_home).text.isNotEmpty() }
    // and any second lookup of that position (its timers run on their own threads) lands too
    val settled = System.currentTimeMillis() + 1_000
    waitUntil { System.currentTimeMillis() > settled }
    return main
}

/** On Home the user opens the search screen and picks the trip's destination among the recent places. */
internal fun pickDestination(main: MainActivity) {
    val home = main.frag<HomeFragment>(HomeFragment.TAG)!!
    home.requireView().findViewById<View>(R.id.et_addr_map_home).performClick()
    waitUntil { (main.frag<FragmentSearch>(FragmentSearch.TAG)?.rvAddr?.adapter?.itemCount ?: 0) > 0 }
    main.frag<FragmentSearch>(FragmentSearch.TAG)!!.rvAddr!!.row(0).performClick()
    waitUntil { main.frag<FragmentSearch>(FragmentSearch.TAG) == null }
}

/** A place the user went to before, so the search screen offers it. */
internal fun recentPlace(server: BackendServer, phone: String, at: GeoCoordinates, street: String, number: String) = synchronized(server.store) {
    server.store.recents.add(Store.Address().apply {
        id = server.store.nextAddressId++; this.phone = phone; type = "Recurrentes"; name = street; this.street = street
        district = "Reserva Territorial"; extNumber = number; intNumber = ""; description = ""; lat = at.latitude; lng = at.longitude
    })
}

/** From the app's start to the Price screen: destination picked on Home, then "request"; tariffs and the pickup address shown. */
internal fun openPrice(server: BackendServer, phone: String, from: GeoCoordinates, to: GeoCoordinates): MainActivity {
    recentPlace(server, phone, to, "Boulevard Atlixcáyotl", "1101")
    val main = openMain(server, phone, from)
    pickDestination(main)
    main.frag<HomeFragment>(HomeFragment.TAG)!!.requireView().findViewById<View>(R.id.btn_solicitar_viaje).performClick()
    val v = waitFor<PriceFragment>(main, PriceFragment.TAG).requireView()
    waitUntil { v.findViewById<View>(R.id.ll_content_wigo_blue).visibility == View.VISIBLE &&
        v.findViewById<TextView>(R.id.et_search_destination).text.isNotEmpty() }
    return main
}
