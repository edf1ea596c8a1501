package com.mimevio.wigo

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Servicios.Interfaces.IServices
import com.mimevio.wigo.Servicios.ServiceBase
import com.mimevio.wigo.Vista.DialogFragments.CancelationDialogFragment
import com.mimevio.wigo.Vista.Fragments.CaminoFragment
import com.mimevio.wigo.Vista.Fragments.ChatFragment
import com.mimevio.wigo.Vista.Fragments.HomeFragment
import com.mimevio.wigo.Vista.Fragments.MethodPayFragment
import com.mimevio.wigo.Vista.Fragments.WaitFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Store

/** The rules and error paths the ride jobs (20-26) rest on. */
@RunWith(RobolectricTestRunner::class)
class RideRulesTest {
    private val kit = RideKit
    private val store get() = kit.store
    private var blocked = emptyList<Pair<Store.Unit, Pair<Int?, Int?>>>()

    @Before fun setUp() { kit.begin() }
    @After fun tearDown() {
        synchronized(store) { blocked.forEach { (u, was) -> u.tripId = was.first; u.queuedTripId = was.second } }
        kit.restore()
    }

    /** Every unit of the category busy and with a trip queued, so dispatch finds none. */
    private fun blockCategory(category: Int) = synchronized(store) {
        blocked = store.fleet.filter { it.category == category }.map { it to (it.tripId to it.queuedTripId) }
        blocked.forEach { (u, _) -> u.tripId = u.tripId ?: -1; u.queuedTripId = u.queuedTripId ?: -1 }
    }

    private fun user(phone: String) = loggedInUser(TestBackend.server, phone)

    // ---- job 20: the wait screen ----

    /** No unit at all: the wait screen says the trip could not be made, and accepting goes home. */
    @Test
    fun waitScreenReportsTripWithoutDriver() {
        kit.tune(searchPolls = 3)
        user("5552100001")
        blockCategory(21)
        val trip = kit.requestTrip("5552100001")
        val main = kit.startApp()
        kit.screen(main, WaitFragment.TAG)
        kit.answerAlert(main.getString(R.string.text_error_no_service))
        kit.screen(main, HomeFragment.TAG)
        assertTrue(kit.gone(main, WaitFragment.TAG))
        synchronized(store) { assertEquals(1, trip.status) }
    }

    /** The trip vanishes while waiting (cancelled elsewhere): the wait screen says no driver was found. */
    @Test
    fun waitScreenReportsVanishedTrip() {
        kit.tune(searchPolls = 50)
        user("5552100002")
        val trip = kit.requestTrip("5552100002")
        val main = kit.startApp()
        kit.screen(main, WaitFragment.TAG)
        val wait = main.supportFragmentManager.findFragmentByTag(WaitFragment.TAG) as WaitFragment
        assertTrue(wait.handlerTimer!!.hasCallbacks(wait.runnableHandler))
        ServiceBase.getClientWigo().create(IServices::class.java).cancelService("Desde otro equipo", 114, trip.id).execute()
        kit.answerAlert(main.getString(R.string.text_no_service))
        kit.screen(main, HomeFragment.TAG)
        // The closed wait screen's near-car timer has no run left pending.
        assertTrue(kit.gone(main, WaitFragment.TAG))
        assertFalse(wait.handlerTimer!!.hasCallbacks(wait.runnableHandler))
    }

    /** The call-centre button dials the centre; the cancel-time alert's cancel opens the reasons, and a reason cancels the trip. */
    @Test
    fun waitScreenButtonsCallAndCancel() {
        kit.tune(searchPolls = 50, tC = 2, tCC = 2, tME = 3)
        user("5552100003")
        val trip = kit.requestTrip("5552100003")
        val main = kit.startApp()
        kit.screen(main, WaitFragment.TAG)
        val call = kit.shownOnScreen(main, WaitFragment.TAG, R.id.btn_button_call_center)
        call.performClick()
        assertEquals("tel:5550000000", shadowOf(main).nextStartedActivity.dataString)
        kit.answerAlert(main.getString(R.string.text_cancel_time), AlertDialog.BUTTON_NEGATIVE)
        val dialog = kit.cancelDialog(main)
        kit.row(dialog.findViewById(R.id.rv_recycler_reasons), "El conductor tarda demasiado").performClick()
        dialog.findViewById<Button>(R.id.btn_button_cancel_service_reason).performClick()
        kit.screen(main, HomeFragment.TAG)
        synchronized(store) { assertEquals(1, trip.status); assertEquals(110, trip.cancelReason) }
    }

    // ---- job 21: the ride ----

    /** While the driver comes, the status line gives the minutes from the driver to the pickup (distancia). */
    @Test
    fun etaWhileDriverComes() {
        kit.tune()
        val (unit, _, _, camino) = kit.startOnRide("5552100004")
        val status = camino.findViewById<TextView>(R.id.tv_estatus_service)
        waitUntil {
            val eta = synchronized(store) { kit.minutes(unit.lat, unit.lng, RideKit.LAT, RideKit.LNG) }
            status.text.toString() == "Tu conductor llega en $eta min"
        }
    }

    /** Card to card goes through cambiaTC with the new card, card to cash through cambiaFormaPagoEfectivo. */
    @Test
    fun paymentChangesDuringRide() {
        kit.tune()
        val phone = "5552100005"
        user(phone)
        synchronized(store) {
            store.users[phone]!!.openpayClient = true
            store.users[phone]!!.cards.add(Store.Card().apply { token = "tok_a_1111"; number = "4000XXXXXXXX1111" })
            store.users[phone]!!.cards.add(Store.Card().apply { token = "tok_b_5555"; number = "5500XXXXXXXX5555" })
        }
        kit.unitNearPickup()
        val trip = kit.requestTrip(phone)
        ServiceBase.getClientTaxitel().create(IServices::class.java).payCard("tok_a_1111", "s1", trip.id).execute()
        GeneralPresenter.getInstance().preferredCard(RuntimeEnvironment.getApplication(), "4000XXXXXXXX1111", "tok_a_1111", true, false)
        val main = kit.startApp()
        val camino = kit.screen(main, CaminoFragment.TAG)
        val method = camino.findViewById<Button>(R.id.btn_button_method_pay)
        assertEquals("VISA 1111", method.text.toString())

        fun choose(label: String) {
            method.performClick()
            kit.row(kit.screen(main, MethodPayFragment.TAG).findViewById(R.id.rv_recycler_cards), label).performClick()
            waitUntil { kit.gone(main, MethodPayFragment.TAG) }
        }
        choose("5500XXXXXXXX5555")
        waitUntil { synchronized(store) { trip.cardToken == "tok_b_5555" } }
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.change_method_pay) }
        assertEquals("MC 5555", method.text.toString())
        choose("Efectivo")
        waitUntil { synchronized(store) { trip.payment == "Efectivo" && trip.cardToken == null } }
        assertEquals("Efectivo", method.text.toString())
    }

    // ---- job 22: the chat ----

    /** A blank message is not sent, neither from the keyboard nor from the icon. */
    @Test
    fun chatRefusesBlankMessage() {
        kit.tune()
        val (_, trip, main, camino) = kit.startOnRide("5552100006")
        camino.findViewById<View>(R.id.cv_btn_chat_service).performClick()
        val chat = kit.screen(main, ChatFragment.TAG)
        waitUntil { chat.findViewById<View>(R.id.recycler_empty_chat).isShown }
        val field = chat.findViewById<EditText>(R.id.et_text_send)
        field.setText("   ")
        field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        chat.findViewById<View>(R.id.iv_image_send).performClick()
        field.setText("")
        chat.findViewById<View>(R.id.iv_image_send).performClick()
        val settled = System.currentTimeMillis() + 1_000
        waitUntil { System.currentTimeMillis() > settled }
        synchronized(store) { assertTrue(store.chats[trip.idd].isNullOrEmpty()) }
        assertFalse(chat.findViewById<View>(R.id.pb_progress_chat).isShown)
    }

    // ---- job 23: cancelling ----

    /** No reason is refused; after five minutes a confirmation comes first, "not now" keeps the trip, accepting cancels it. */
    @Test
    fun cancelNeedsReasonAndConfirmsAfterFiveMinutes() {
        kit.tune(reload = 3600)
        user("5552100007")
        kit.unitNearPickup()
        val trip = kit.requestTrip("5552100007")
        synchronized(store) { trip.created -= 6 * 60_000 }
        val main = kit.startApp()
        val cancelCard = kit.screen(main, CaminoFragment.TAG).findViewById<View>(R.id.cv_btn_cancel_service)
        cancelCard.performClick()
        var dialog = kit.cancelDialog(main)
        val button = dialog.findViewById<Button>(R.id.btn_button_cancel_service_reason)
        kit.row(dialog.findViewById(R.id.rv_recycler_reasons), "Otro motivo")
        button.performClick()
        kit.answerAlert(main.getString(R.string.text_no_data_cancel))
        assertTrue(button.isEnabled)

        kit.row(dialog.findViewById(R.id.rv_recycler_reasons), "Otro motivo").performClick()
        button.performClick()
        kit.answerAlert(main.getString(R.string.error_cancel_service), AlertDialog.BUTTON_NEGATIVE)
        waitUntil { kit.gone(main, CancelationDialogFragment.TAG) }
        synchronized(store) { assertEquals(5, trip.status) }

        cancelCard.performClick()
        dialog = kit.cancelDialog(main)
        kit.row(dialog.findViewById(R.id.rv_recycler_reasons), "Otro motivo").performClick()
        dialog.findViewById<Button>(R.id.btn_button_cancel_service_reason).performClick()
        kit.answerAlert(main.getString(R.string.error_cancel_service))
        kit.screen(main, HomeFragment.TAG)
        synchronized(store) { assertEquals(1, trip.status); assertEquals(114, trip.cancelReason) }
    }

    /** A trip the back end already ended cannot be cancelled: the error shows and the button works again. */
    @Test
    fun cancelOfEndedTripFails() {
        kit.tune(reload = 3600)
        val (_, trip, main, camino) = kit.startOnRide("5552100008")
        camino.findViewById<View>(R.id.cv_btn_cancel_service).performClick()
        val dialog = kit.cancelDialog(main)
        kit.row(dialog.findViewById(R.id.rv_recycler_reasons), "Cambié de planes").performClick()
        ServiceBase.getClientWigo().create(IServices::class.java).cancelService("Desde otro equipo", 114, trip.id).execute()
        val button = dialog.findViewById<Button>(R.id.btn_button_cancel_service_reason)
        button.performClick()
        kit.answerAlert(main.getString(R.string.text_error_cancel))
        assertTrue(button.isEnabled)
        synchronized(store) { assertEquals(114, trip.cancelReason) }
    }

    // ---- job 24: rating ----

    /** A tip card sends its amount for the trip's despacho; rating with no star leaves without sending a rating. */
    @Test
    fun rateTipCardAndNoStar() {
        kit.tune(legPolls = 1)
        val (_, trip, main, rate) = kit.startOnRating("5552100009")
        rate.findViewById<View>(R.id.cv_card_ten).performClick()
        assertEquals(main.getString(R.string.thank_for_tip), ShadowToast.getTextOfLatestToast())
        assertFalse(rate.findViewById<View>(R.id.ll_content_tips).isShown)
        waitUntil { synchronized(store) { trip.tip == 10.0 } }
        waitUntil { main.getString(R.string.text_label_total_pay_card) in visibleTexts(rate) }
        rate.findViewById<View>(R.id.btn_btn_finalizar).performClick()
        kit.screen(main, HomeFragment.TAG)
        synchronized(store) { assertEquals(0, trip.rating) }
    }

    // ---- job 25: status in the background ----

    /** Message 1: a trip assigned while the app is at home opens the ride screen with the driver. */
    @Test
    fun statusRideOpensRideScreen() {
        kit.tune()
        val phone = "5552100013"
        user(phone)
        val unit = kit.unitNearPickup()
        val main = kit.startApp()
        kit.screen(main, HomeFragment.TAG)
        val trip = kit.requestTrip(phone)
        kit.pollUntil(phone, trip, 5)
        kit.startStatusService()
        val camino = kit.screen(main, CaminoFragment.TAG)
        waitUntil { unit.driver in visibleTexts(camino) }
        assertTrue(kit.gone(main, WaitFragment.TAG))
    }

    /** Message 4: the dispatch gives up a trip during the ride; the ride screen warns and accepting goes home. */
    @Test
    fun statusCancelledBySystemWarnsOnRide() {
        kit.tune(reload = 3600)
        val (_, trip, main) = kit.startOnRide("5552100010")
        synchronized(store) { trip.status = 1; trip.polls = 0 }
        kit.startStatusService()
        kit.answerAlert(main.getString(R.string.text_error_no_service))
        kit.screen(main, HomeFragment.TAG)
        assertTrue(kit.gone(main, CaminoFragment.TAG))
    }

    /** Message 0: the trip is gone from the back end during the ride; the app says so and closes the ride screens. */
    @Test
    fun statusNoTripClosesRide() {
        kit.tune(reload = 3600)
        val (_, trip, main) = kit.startOnRide("5552100011")
        ServiceBase.getClientWigo().create(IServices::class.java).cancelService("Cancelado por la central", 114, trip.id).execute()
        kit.startStatusService()
        waitUntil { kit.alertText() == main.getString(R.string.text_no_service) }
        kit.screen(main, HomeFragment.TAG)
        assertTrue(kit.gone(main, CaminoFragment.TAG))
    }

    /** Message 0 closes the ride screen while its marker timer's redraw is on its way: the redraw finds the screen gone. */
    @Test
    fun markerRedrawAfterRideClosedDoesNothing() {
        kit.tune(reload = 3600)
        val main = kit.startOnRide("5552100015").main
        (main.supportFragmentManager.findFragmentByTag(CaminoFragment.TAG) as CaminoFragment).putMarkerDriver(true)
        Thread.sleep(300)  // the timer's thread posts the redraw to the UI thread
        main.popAll()
        main.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kit.gone(main, CaminoFragment.TAG))
    }

    // ---- job 26: push ----

    /** A push with no ride on screen still shows its message. */
    @Test
    fun pushWithoutRideShowsAlert() {
        user("5552100012")
        val main = kit.startApp()
        kit.screen(main, HomeFragment.TAG)
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("MyData").putExtra("p1", "Promoción del día"))
        waitUntil { kit.alertText() == "Promoción del día" }
    }

    /** A 13-digit Visa (masked 422222XXX2222) as the preferred card, then picked during the ride: the screen still shows the trip. */
    @Test
    fun rideWithThirteenDigitCard() {
        kit.tune()
        val phone = "5555210001"
        GeneralPresenter.getInstance().preferredCard(RuntimeEnvironment.getApplication(), "422222XXX2222", "tok_13_2222", true, false)
        val (unit, trip, main, camino) = kit.startOnRide(phone)
        waitUntil { unit.driver in visibleTexts(camino) }
        synchronized(store) {
            store.users[phone]!!.openpayClient = true
            store.users[phone]!!.cards.add(Store.Card().apply { token = "tok_13_3333"; number = "422222XXX3333" })
        }
        val method = camino.findViewById<Button>(R.id.btn_button_method_pay)
        assertTrue(method.text.endsWith("2222"))
        method.performClick()
        kit.row(kit.screen(main, MethodPayFragment.TAG).findViewById(R.id.rv_recycler_cards), "422222XXX3333").performClick()
        waitUntil { kit.gone(main, MethodPayFragment.TAG) && synchronized(store) { trip.cardToken == "tok_13_3333" } }
        assertTrue(method.text.endsWith("3333"))
    }

    /** A change to a card the back end no longer holds is refused: the ride screen says the change failed. */
    @Test
    fun paymentChangeRefusedIsToldAsFailed() {
        kit.tune()
        val phone = "5551240005"
        user(phone)
        synchronized(store) {
            store.users[phone]!!.openpayClient = true
            store.users[phone]!!.cards.add(Store.Card().apply { token = "tok_c_4444"; number = "4000XXXXXXXX4444" })
        }
        kit.unitNearPickup()
        val trip = kit.requestTrip(phone)
        val main = kit.startApp()
        val camino = kit.screen(main, CaminoFragment.TAG)
        camino.findViewById<Button>(R.id.btn_button_method_pay).performClick()
        val row = kit.row(kit.screen(main, MethodPayFragment.TAG).findViewById(R.id.rv_recycler_cards), "4000XXXXXXXX4444")
        synchronized(store) { store.users[phone]!!.cards.clear() }
        row.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.change_method_pay_error) }
        synchronized(store) { assertEquals(null, trip.cardToken) }
    }

    /** The chat's loads keep failing (the back end no longer finds its trip): one alert, not one per five-second poll. */
    @Test
    fun chatFailingPollsShowOneAlert() {
        kit.tune(reload = 3600)
        val (_, trip, main, camino) = kit.startOnRide("5553926012")
        camino.findViewById<View>(R.id.cv_btn_chat_service).performClick()
        kit.screen(main, ChatFragment.TAG)
        synchronized(store) { store.trips.remove(trip) }
        try {
            val until = System.currentTimeMillis() + 11_000
            waitUntil(15_000) { System.currentTimeMillis() > until }
            assertEquals(1, ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .count { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == main.getString(R.string.text_chat_error) })
        } finally { synchronized(store) { store.trips.add(trip) } }
    }
}
