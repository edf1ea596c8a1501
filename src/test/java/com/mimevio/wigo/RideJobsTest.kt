package com.mimevio.wigo

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.mimevio.wigo.BroadcastAndServices.ServiceCheckEstatus
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Servicios.Interfaces.IServices
import com.mimevio.wigo.Servicios.ServiceBase
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.DialogFragments.CancelationDialogFragment
import com.mimevio.wigo.Vista.Fragments.CaminoFragment
import com.mimevio.wigo.Vista.Fragments.ChatFragment
import com.mimevio.wigo.Vista.Fragments.HomeFragment
import com.mimevio.wigo.Vista.Fragments.MethodPayFragment
import com.mimevio.wigo.Vista.Fragments.RateFragment
import com.mimevio.wigo.Vista.Fragments.WaitFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Store
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.ceil

/** Shared arrangements of the ride tests: back-end knobs, a unit beside the pickup, a trip, the app started. */
internal object RideKit {
    val store: Store get() = TestBackend.server.store
    const val LAT = 19.0465; const val LNG = -98.1890      // pickup, away from the seed fleet and the listed places
    const val LAT2 = 19.0521; const val LNG2 = -98.2080    // destination
    private var saved: IntArray? = null
    private var savedWaits: Map<String, Int>? = null
    private val added = mutableListOf<Store.Unit>()
    private val opened = mutableListOf<ActivityController<MainActivity>>()
    private val requested = mutableListOf<Store.Trip>()
    private val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_STATE)

    /**
     * Sets the dispatch knobs and the get_WaitingTime answer; undone by restore(). A test that closes the ride
     * screen uses a reload of an hour: the ride screen's marker timer must not post a redraw as the screen closes.
     */
    fun tune(searchPolls: Int = 1, legPolls: Int = 200, tC: Int = 3, tCC: Int = 5, tME: Int = 10, reload: Int = 1) = synchronized(store) {
        if (saved == null) { saved = intArrayOf(store.searchPolls, store.legPolls); savedWaits = HashMap(store.waitTimes) }
        store.searchPolls = searchPolls; store.legPolls = legPolls
        store.waitTimes["tC"] = tC; store.waitTimes["tCC"] = tCC; store.waitTimes["tME"] = tME; store.waitTimes["r"] = reload
    }

    /**
     * Leaves nothing running for the next test: the test's trips end, its activities close, and the app's own
     * timers (the wait screen's poll, the ride screen's marker cycle) get their last answers while this test's
     * settings still hold; the marker cycle then waits an hour. Then the back-end knobs come back.
     */
    fun restore() {
        synchronized(store) {
            requested.forEach { t -> t.closed = true; store.unit(t.unit)?.takeIf { it.tripId == t.id }?.tripId = null }
        }
        requested.clear()
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        GeneralPresenter.getInstance().timeReload?.reload = 3600
        val settled = System.currentTimeMillis() + 1_500
        // the closed ride screen's marker cycle may still fire once
        while (System.currentTimeMillis() < settled) runCatching { waitUntil { System.currentTimeMillis() > settled } }
        synchronized(store) {
            saved?.let { store.searchPolls = it[0]; store.legPolls = it[1] }
            savedWaits?.let { store.waitTimes.clear(); store.waitTimes.putAll(it) }
            saved = null; savedWaits = null
            added.forEach { store.fleet.remove(it) }
            added.clear()
        }
    }

    /** A fresh install for each test; the local broadcast manager too, so no earlier activity hears this test's broadcasts. */
    fun begin() {
        freshApp()
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** A free unit of the category beside the pickup, nearer than the seed fleet, so dispatch picks it. */
    fun unitNearPickup(category: Int = 21): Store.Unit = synchronized(store) {
        Store.Unit().apply {
            number = 900 + store.fleet.size + added.size; this.category = category; plates = "TST-$number"; model = "Kia Rio 2023"
            driver = "Pedro Páramo"; driverPhone = "55599$number"; lat = LAT + 0.0005; lng = LNG
            store.fleet.add(0, this); added.add(this)
        }
    }

    private val api: IServices get() = ServiceBase.getClientWigo().create(IServices::class.java)

    /** A trip requested now as the app's request path does: set_servicio_gps, then its id kept on the device. */
    fun requestTrip(phone: String, req: Int = 21): Store.Trip {
        val answer = api.createService(0, req, "", "Avenida Reforma", "Calle 11 Sur", "312", "", "1702", "",
            LAT, LNG, LAT2, LNG2, phone, 1, "0", null, 0.0).execute().body()!!
        assertTrue(answer.isSuccess)
        ServicePresenter.getInstance().setServicePreferences(answer.id.toString(), "0", RuntimeEnvironment.getApplication())
        return synchronized(store) { store.trip(answer.id) }.also { requested.add(it) }
    }

    /** Polls get_current_services as the app does until the trip reaches the status (each poll is one step). */
    fun pollUntil(phone: String, trip: Store.Trip, status: Int) {
        repeat(20) {
            if (synchronized(store) { trip.status == status }) return
            api.getCurrentServices(phone).execute()
        }
        error("trip never reached $status")
    }

    /** The app from its launcher: location allowed, the splash decides, MainActivity opens with the splash's intent. */
    fun startApp(): MainActivity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(*permissions)
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        var next: Intent? = null
        waitUntil { next = app.nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).also { opened.add(it) }.setup().get()
    }

    /** What a ride test is given: the unit, the trip, the started app and the screen it opened on. */
    data class Ride(val unit: Store.Unit, val trip: Store.Trip, val main: MainActivity, val screen: View)

    /** The opening of most ride tests: the logged-in user's trip from a unit beside the pickup, then the app on the ride screen. */
    fun startOnRide(phone: String) = start(phone, CaminoFragment.TAG) {}

    /** The same trip driven to its end and remembered by the device with a preferred card: the app opens on the rating. */
    fun startOnRating(phone: String) = start(phone, RateFragment.TAG) { trip ->
        pollUntil(phone, trip, 0)
        val app = RuntimeEnvironment.getApplication()
        ServicePresenter.getInstance().setServicePreferences(trip.id.toString(), trip.idd.toString(), app)
        GeneralPresenter.getInstance().preferredCard(app, "4152XXXXXXXX4242", "tok_rate", true, false)
    }

    private fun start(phone: String, tag: String, beforeStart: (Store.Trip) -> Unit): Ride {
        loggedInUser(TestBackend.server, phone)
        val unit = unitNearPickup()
        val trip = requestTrip(phone).also(beforeStart)
        val main = startApp()
        return Ride(unit, trip, main, screen(main, tag))
    }

    /** Starts the trip-status service with the intent MainActivity gave the system. */
    fun startStatusService() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        while (true) { val i = app.nextStartedService ?: break; if (i.component?.className == ServiceCheckEstatus::class.java.name) intent = i }
        Robolectric.buildService(ServiceCheckEstatus::class.java, intent!!).create().startCommand(0, 1)
    }

    /** The app leaves the front (the dialler, the share sheet, the home key) and comes back; what it started before is dropped. */
    fun leaveAndComeBack() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (app.nextStartedService != null) continue
        opened.last().pause().stop().start().resume()
    }

    /** The view of the fragment with the tag once it is on screen. */
    fun screen(main: MainActivity, tag: String, timeoutMs: Long = 10_000): View {
        var view: View? = null
        waitUntil(timeoutMs) { view = main.supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isVisible }?.view; view != null }
        return view!!
    }

    /** A view of the screen with the tag once it shows. */
    fun shownOnScreen(main: MainActivity, tag: String, id: Int): View {
        var view: View? = null
        waitUntil { view = main.supportFragmentManager.findFragmentByTag(tag)?.view?.findViewById<View>(id)?.takeIf { it.isShown }; view != null }
        return view!!
    }

    /** The cancellation dialog's view once it is shown. */
    fun cancelDialog(main: MainActivity): View {
        var view: View? = null
        waitUntil { view = main.supportFragmentManager.findFragmentByTag(CancelationDialogFragment.TAG)?.takeIf { it.isAdded }?.view; view != null }
        return view!!
    }

    fun gone(main: MainActivity, tag: String) = main.supportFragmentManager.findFragmentByTag(tag) == null

    fun alert(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    fun alertText(): String? = alert()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Waits for a showing alert with the message and presses one of its buttons. */
    fun answerAlert(message: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        waitUntil { alertText() == message }
        alert()!!.getButton(button).performClick()
    }

    /** Every text under a view, shown or not laid out yet. */
    fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** The row of a list that shows the text, once the list has it. */
    fun row(list: RecyclerView, text: String): View {
        var found: View? = null
        waitUntil {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 1600)
            found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
            found != null
        }
        return found!!
    }

    /** The driver's side of the chat: the stand-in's enviaMensaje with esDeChofer=1. */
    fun driverSays(despacho: Int, text: String) {
        val url = URL(TestBackend.server.url() + "core/chatCliente.php?action=enviaMensaje&esDeChofer=1&despacho=$despacho&mensaje=" +
            URLEncoder.encode(text, "UTF-8"))
        (url.openConnection() as HttpURLConnection).inputStream.use { it.readBytes() }
    }

    fun minutes(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double) =
        ceil(store.minutes(Store.km(fromLat, fromLng, toLat, toLng))).toInt()

    /** A marker on the map at exactly that point (the driver's, where the point is the unit's). */
    fun driverMarkerAt(lat: Double, lng: Double) = ServicePresenter.getInstance().googleMap.mapScene.mapMarkers
        .any { it.coordinates.latitude == lat && it.coordinates.longitude == lng }
}

@RunWith(RobolectricTestRunner::class)
class RideJobsTest {
    private val kit = RideKit
    private val store get() = kit.store

    @Before fun setUp() { kit.begin() }
    @After fun tearDown() { kit.restore() }

    /** Job 20: the wait screen polls, shows cancel, call-centre and the cancel-time alert, then opens the ride. */
    @Test
    fun waitForDriverThenRide() {
        kit.tune(searchPolls = 5, tC = 2, tCC = 3, tME = 4)
        loggedInUser(TestBackend.server, "5552000020")
        val unit = kit.unitNearPickup()
        val trip = kit.requestTrip("5552000020")
        val main = kit.startApp()
        kit.screen(main, WaitFragment.TAG)
        kit.shownOnScreen(main, WaitFragment.TAG, R.id.btn_button_cancel_service)
        kit.shownOnScreen(main, WaitFragment.TAG, R.id.btn_button_call_center)
        kit.answerAlert(main.getString(R.string.text_cancel_time))
        val camino = kit.screen(main, CaminoFragment.TAG)
        assertTrue(main.supportFragmentManager.findFragmentByTag(WaitFragment.TAG)?.isVisible != true)
        synchronized(store) { assertEquals(5, trip.status); assertEquals(unit.number, trip.unit) }
        waitUntil { unit.driver in visibleTexts(camino) }
        assertTrue(visibleTexts(camino).containsAll(listOf(unit.model, "Unidad ${unit.number}", "Placas: ${unit.plates}")))
    }

    /** Job 21: on board, the driver's data, the ETA, the moving marker, calling, sharing and paying by card. */
    @Test
    fun rideInProgress() {
        kit.tune(legPolls = 1)
        val phone = "5552000021"
        loggedInUser(TestBackend.server, phone)
        synchronized(store) {
            store.users[phone]!!.openpayClient = true
            store.users[phone]!!.cards.add(Store.Card().apply { token = "tok_ride_4242"; number = "4152XXXXXXXX4242" })
        }
        val unit = kit.unitNearPickup()
        val trip = kit.requestTrip(phone)
        kit.pollUntil(phone, trip, 6)
        kit.tune(legPolls = 200)
        val main = kit.startApp()
        val camino = kit.screen(main, CaminoFragment.TAG)
        kit.startStatusService()
        val status = camino.findViewById<TextView>(R.id.tv_estatus_service)
        waitUntil {
            val eta = synchronized(store) { kit.minutes(unit.lat, unit.lng, RideKit.LAT2, RideKit.LNG2) }
            status.text.toString() == "Llegas a tu destino en $eta min"
        }
        val start = synchronized(store) { unit.lat to unit.lng }
        waitUntil { synchronized(store) { unit.lat != start.first && kit.driverMarkerAt(unit.lat, unit.lng) } }
        assertTrue(visibleTexts(camino).containsAll(listOf(unit.driver, "Placas: ${unit.plates}")))

        camino.findViewById<View>(R.id.cv_btn_call_driver).performClick()
        assertEquals("tel:${unit.driverPhone}", shadowOf(main).nextStartedActivity.dataString)

        val share = camino.findViewById<View>(R.id.cv_btn_share_service)
        waitUntil { share.isShown && share.isEnabled }
        share.performClick()
        val chooser = shadowOf(main).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.endsWith("=" + synchronized(store) { trip.shareCode }))

        camino.findViewById<Button>(R.id.btn_button_method_pay).performClick()
        val pay = kit.screen(main, MethodPayFragment.TAG)
        kit.row(pay.findViewById(R.id.rv_recycler_cards), "4152XXXXXXXX4242").performClick()
        waitUntil { kit.gone(main, MethodPayFragment.TAG) && camino.findViewById<Button>(R.id.btn_button_method_pay).text == "VISA 4242" }
        waitUntil { synchronized(store) { trip.payment == "Tarjeta" } }
        synchronized(store) { assertEquals("tok_ride_4242", trip.cardToken) }
    }

    /** Job 22: messages both ways; the driver's arrive with the next load, the user's go on IME send and on the icon. */
    @Test
    fun chatWithDriver() {
        kit.tune()
        val (unit, trip, main, camino) = kit.startOnRide("5552000022")
        camino.findViewById<View>(R.id.cv_btn_chat_service).performClick()
        val chat = kit.screen(main, ChatFragment.TAG)
        waitUntil { "Aún no hay mensajes con ${unit.driver}." in visibleTexts(chat) }
        kit.driverSays(trip.idd, "Llego en cinco minutos")
        val field = chat.findViewById<EditText>(R.id.et_text_send)
        field.setText("Estoy en la esquina")
        field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        val list = chat.findViewById<RecyclerView>(R.id.rv_recycler_chat)
        kit.row(list, "Llego en cinco minutos"); kit.row(list, "Estoy en la esquina")
        assertEquals("", field.text.toString())
        field.setText("Gracias")
        chat.findViewById<View>(R.id.iv_image_send).performClick()
        kit.row(list, "Gracias")
        synchronized(store) {
            assertEquals(listOf(true to "Llego en cinco minutos", false to "Estoy en la esquina", false to "Gracias"),
                store.chats[trip.idd]!!.map { it.fromDriver to it.text })
        }
    }

    /** Job 23: cancel the ride with a reason and a comment; the back end records both and the app goes home. */
    @Test
    fun cancelTripWithReason() {
        kit.tune(reload = 3600)
        val (_, trip, main, camino) = kit.startOnRide("5552000023")
        camino.findViewById<View>(R.id.cv_btn_cancel_service).performClick()
        val dialog = kit.cancelDialog(main)
        kit.row(dialog.findViewById(R.id.rv_recycler_reasons), "Cambié de planes").performClick()
        dialog.findViewById<EditText>(R.id.et_text_cancel_observations).setText("Ya no lo necesito")
        dialog.findViewById<Button>(R.id.btn_button_cancel_service_reason).performClick()
        kit.screen(main, HomeFragment.TAG)
        assertTrue(kit.gone(main, CaminoFragment.TAG) && kit.gone(main, CancelationDialogFragment.TAG))
        synchronized(store) {
            assertEquals(1, trip.status); assertTrue(trip.closed)
            assertEquals(111, trip.cancelReason); assertEquals("Ya no lo necesito", trip.cancelComment)
        }
    }

    /** Job 24: a finished trip the device remembers opens the rating at start; stars, comment and a tip reach the back end. */
    @Test
    fun rateFinishedTripAndTip() {
        kit.tune(legPolls = 1)
        val (unit, trip, main, rate) = kit.startOnRating("5552000024")
        val total = synchronized(store) { String.format(java.util.Locale.US, "$%.2f", trip.fare) }
        waitUntil { visibleTexts(rate).containsAll(listOf(unit.driver, total)) }
        rate.findViewById<View>(R.id.iv_star_fourth).performClick()
        rate.findViewById<EditText>(R.id.et_text_observaciones).setText("Muy amable")
        rate.findViewById<EditText>(R.id.et_extra).setText("15")
        rate.findViewById<View>(R.id.btn_btn_finalizar).performClick()
        kit.screen(main, HomeFragment.TAG)
        waitUntil { synchronized(store) { trip.tip == 15.0 } }
        synchronized(store) { assertEquals(4, trip.rating); assertEquals("Muy amable", trip.ratingComment) }
    }

    /** Job 25: the status service moves the app from home to the wait screen, the ride and the rating as the trip goes on. */
    @Test
    fun tripStatusInBackground() {
        kit.tune(searchPolls = 3)
        val phone = "5552000025"
        loggedInUser(TestBackend.server, phone)
        kit.unitNearPickup()
        val main = kit.startApp()
        kit.screen(main, HomeFragment.TAG)
        kit.startStatusService()
        val trip = kit.requestTrip(phone)
        kit.screen(main, WaitFragment.TAG)
        kit.screen(main, CaminoFragment.TAG)
        kit.tune(searchPolls = 3, legPolls = 1)
        kit.screen(main, RateFragment.TAG, 15_000)
        synchronized(store) { assertEquals(0, trip.status) }
    }

    /** Job 25: after the app comes back to the front, the status service is started again and follows the trip to its end. */
    @Test
    fun tripStatusFollowedAfterComingBack() {
        kit.tune(legPolls = 1)
        val (_, trip, main) = kit.startOnRide("5552000027")
        kit.leaveAndComeBack()
        kit.startStatusService()
        kit.screen(main, RateFragment.TAG, 15_000)
        synchronized(store) { assertEquals(0, trip.status) }
    }

    /** Job 26: a push message shows its alert and the ride screen refreshes the trip from the back end. */
    @Test
    fun pushMessageRefreshesTrip() {
        kit.tune()
        val (_, trip, main, camino) = kit.startOnRide("5552000026")
        val status = camino.findViewById<TextView>(R.id.tv_estatus_service)
        synchronized(store) { assertEquals(5, trip.status) }
        kit.tune(legPolls = 1)
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("MyData").putExtra("p1", "Tu conductor está afuera"))
        waitUntil { kit.alertText() == "Tu conductor está afuera" }
        waitUntil { status.text.toString() == "Tu unidad llegó" }
        synchronized(store) { assertEquals(12, trip.status) }
    }

    /** The open chat polls every five seconds on the one timer it started, not on a new timer thread per poll. */
    @Test
    fun chatPollsOnItsOneTimer() {
        kit.tune(reload = 3600)
        val (_, _, main, camino) = kit.startOnRide("5553926011")
        camino.findViewById<View>(R.id.cv_btn_chat_service).performClick()
        kit.screen(main, ChatFragment.TAG)
        val before = Thread.getAllStackTraces().keys
        val until = System.currentTimeMillis() + 11_000
        waitUntil(15_000) { System.currentTimeMillis() > until }
        assertEquals(emptyList<String>(), Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") && it !in before }.map { it.name })
    }

}
