/*
 * Robolectric tests that go from the price screen to the trip confirmation, choose payment, coupon
 * and address details, press request and read back the trip the stub backend stored for the phone.
 * Each test gets a fresh app and a clock set to noon, put back afterwards. The backend is the
 * shared TestBackend.server, so each test uses its own phone number to find its trip. The tests
 * change the store only while holding its lock. The refusal cases change the stored user between
 * choosing and requesting, so the backend turns the request down at that point.
 */
package com.mimevio.wigo

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Fragments.CouponsFragment
import com.mimevio.wigo.Vista.Fragments.MethodPayFragment
import com.mimevio.wigo.Vista.Fragments.PriceFragment
import com.mimevio.wigo.Vista.Fragments.ServiceConfirmateFragment
import com.mimevio.wigo.Vista.Fragments.WaitFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import stubs.backend.Store

/** Job 18: confirm and request a trip now, paying cash, card or voucher, with an optional coupon. */
@RunWith(RobolectricTestRunner::class)
class TripRequestConfirmTest {
    /**
     * Pinned to noon by setUp and put back by tearDown.
     */
    private val clock = TripClock()
    /**
     * One backend for the whole class whose store keeps data across tests, hence the distinct
     * phones.
     */
    private val server = TestBackend.server

    @Before fun setUp() { freshApp(); clock.noon() }
    @After fun tearDown() { clock.restore() }

    /**
     * Cash is the default; the address form comes filled with street and number of both ends, and
     * what the user adds there is stored on the trip.
     */
    @Test
    fun requestNowInCash() {
        val phone = "5551800001"
        val (main, v) = openConfirm(phone)
        assertEquals("Efectivo", v.text(R.id.tv_text_method_pay))
        // tv_show_button opens the address form, whose accept button sends the request.
        v.findViewById<View>(R.id.tv_show_button).performClick()
        assertEquals(listOf("Avenida Reforma", "312", "Boulevard Atlixcáyotl", "1101"),
            listOf(R.id.et_street_origin, R.id.et_ext_origin, R.id.et_street_final, R.id.et_ext_origin_fin).map { v.text(it) })
        // Interior number and references are not prefilled; the references land on the trip as
        // obs.
        v.set(R.id.et_int_origin, "4"); v.set(R.id.et_references_origin, "Puerta azul")
        v.findViewById<View>(R.id.btn_origin_accept).performClick()
        waitFor<WaitFragment>(main, WaitFragment.TAG)
        // tripOf gives null when the phone has no trip, as addressChecksAndRefusal relies on.
        val t = tripOf(server, phone)!!
        assertEquals(listOf("Avenida Reforma", "312", "4", "Puerta azul", "Boulevard Atlixcáyotl", "1101", "Efectivo"),
            listOf(t.originStreet, t.originNumber, t.originInterior, t.obs, t.destStreet, t.destNumber, t.payment))
        // lat is the origin and lat2 the destination.
        assertEquals(ALAMEDA.latitude to HOSPITAL.latitude, t.lat to t.lat2)
    }

    /**
     * A card added to the store appears as row 1 and is shown by brand and last digits,
     * 4111111111111111 giving "VISA 1111"; its token goes on the trip.
     */
    @Test
    fun payByCard() {
        val phone = "5551800002"
        val (main, v) = openConfirm(phone)
        card(phone, "tok_visa")
        chooseMethod(main, 1)
        assertEquals("VISA 1111", v.text(R.id.tv_text_method_pay))
        v.findViewById<View>(R.id.tv_next_button).performClick()
        waitFor<WaitFragment>(main, WaitFragment.TAG)
        val t = tripOf(server, phone)!!
        synchronized(server.store) { assertEquals("Tarjeta" to "tok_visa", t.payment to t.cardToken) }
    }

    @Test
    fun payByVoucherOfTheAgreement() {
        val phone = "5551800003"
        // Membership in the first agreement makes row 1 the voucher instead of a card.
        synchronized(server.store) { server.store.agreements[0].members[phone] = "2024-01-10" }
        val (main, v) = openConfirm(phone)
        chooseMethod(main, 1)
        // Polled, as the label reaches the screen after the methods list has closed.
        waitUntil { v.text(R.id.tv_text_method_pay) == "Vale" }
        // The base tariff (27) over the quoted 3.41 km: 13.1 + 6.2*3.41 + 1.5*8.184 min.
        assertEquals("Costo \$46.52", v.text(R.id.tv_price_data))
        v.findViewById<View>(R.id.tv_next_button).performClick()
        waitFor<WaitFragment>(main, WaitFragment.TAG)
        val t = tripOf(server, phone)!!
        assertEquals(1 to "Vale", t.convenioId to t.payment)
    }

    /**
     * An applied coupon shows on the confirmation, is sent with the trip and counts one use for
     * the user.
     */
    @Test
    fun couponGoesOnTheTrip() {
        val phone = "5551800004"
        val (main, v) = openConfirm(phone)
        chooseCoupon(main, "TAXI50")
        assertEquals("TAXI50", v.text(R.id.tv_text_coupon))
        v.findViewById<View>(R.id.tv_next_button).performClick()
        waitFor<WaitFragment>(main, WaitFragment.TAG)
        val t = tripOf(server, phone)!!
        synchronized(server.store) {
            assertEquals("TAXI50", t.coupon)
            assertEquals(1, server.store.users[phone]!!.couponUses["TAXI50"])
        }
    }

    /** Origin street, origin number and destination street are required; a missing destination number is "1"; a refused trip is reported. */
    @Test
    fun addressChecksAndRefusal() {
        val phone = "5551800005"
        val (main, v) = openConfirm(phone)
        v.findViewById<View>(R.id.tv_show_button).performClick()
        val accept = v.findViewById<View>(R.id.btn_origin_accept)
        // Each required field is blanked in turn and restored before the next, so only one field
        // is missing per click.
        for (field in listOf(R.id.et_street_origin, R.id.et_ext_origin, R.id.et_street_final)) {
            val before = v.text(field)
            v.set(field, "")
            accept.performClick()
            // Read with no wait, so the empty-field alert must show before any request is sent.
            assertEquals(main.getString(R.string.text_error_empty_data_confirmate), alertMessage())
            // The button stays enabled, so the user can correct the field and press again.
            assertTrue(accept.isEnabled)
            v.set(field, before)
        }
        // A blank destination number is allowed and is stored as "1".
        v.set(R.id.et_ext_origin_fin, "")
        // With the user inactive the backend refuses the trip, which the app reports with
        // text_error_no_destination.
        synchronized(server.store) { server.store.users[phone]!!.active = false }
        accept.performClick()
        waitUntil { alertMessage() == main.getString(R.string.text_error_no_destination) }
        assertTrue(accept.isEnabled)
        // The refused attempt stores no trip.
        assertNull(tripOf(server, phone))
        synchronized(server.store) { server.store.users[phone]!!.active = true }
        accept.performClick()
        waitFor<WaitFragment>(main, WaitFragment.TAG)
        assertEquals("1", tripOf(server, phone)!!.destNumber)
    }

    /** A user who already has a trip searching a driver is taken to it; no second trip is made. */
    @Test
    fun liveTripIsFollowed() {
        val phone = "5551800006"
        val (main, v) = openConfirm(phone)
        // Built and added under the lock; nextTripId and nextDespacho are read and then advanced,
        // giving the trip fresh ids.
        val live = synchronized(server.store) {
            Store.Trip().apply {
                id = server.store.nextTripId++; idd = server.store.nextDespacho++; this.phone = phone; req = 27
                lat = ALAMEDA.latitude; lng = ALAMEDA.longitude; lat2 = HOSPITAL.latitude; lng2 = HOSPITAL.longitude
            }.also { server.store.trips.add(it) }
        }
        // Requesting again finds this trip and opens the waiting screen for it.
        v.findViewById<View>(R.id.tv_next_button).performClick()
        waitFor<WaitFragment>(main, WaitFragment.TAG)
        // no failure dialog on this screen (a screen left open by an earlier test may show its own)
        assertTrue(ShadowDialog.getShownDialogs().none { it.ownerActivity == main && it.isShowing })
        assertEquals(live, tripOf(server, phone))
    }

    /** The card is refused after the trip is made: the user may cancel the trip. */
    @Test
    fun refusedChargeCancelsTheTrip() {
        val phone = "5551800007"
        val (main, v) = openConfirm(phone)
        card(phone, "tok_old")
        chooseMethod(main, 1)
        // Clearing the cards after one was chosen makes the charge fail only once the trip exists.
        synchronized(server.store) { server.store.users[phone]!!.cards.clear() }
        v.findViewById<View>(R.id.tv_next_button).performClick()
        waitUntil { alertMessage() == main.getString(R.string.text_error_pago_tarjeta) }
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val t = tripOf(server, phone)!!
        // The stored trip is polled under the lock until it has status 1 and is closed.
        waitUntil { synchronized(server.store) { t.status == 1 && t.closed } }
        // The waiting screen is not left open after cancelling.
        assertNull(main.frag<WaitFragment>(WaitFragment.TAG))
    }

    /** The coupon is refused after the trip is made: the user goes on without it. */
    @Test
    fun refusedCouponKeepsTheTrip() {
        val phone = "5551800008"
        val (main, v) = openConfirm(phone)
        chooseCoupon(main, "TAXI50")
        // The count is set to 3 after the coupon was applied, so it is refused only when the trip
        // is requested.
        synchronized(server.store) { server.store.users[phone]!!.couponUses["TAXI50"] = 3 }
        v.findViewById<View>(R.id.tv_next_button).performClick()
        waitUntil { alertMessage() == main.getString(R.string.text_error_coupon_asign) }
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor<WaitFragment>(main, WaitFragment.TAG)
        val t = tripOf(server, phone)!!
        // The trip stays, with status 4 and its coupon cleared.
        synchronized(server.store) { assertEquals(4 to null, t.status to t.coupon) }
    }

    /**
     * Opens the price screen from ALAMEDA to HOSPITAL, presses the request button and returns the
     * activity with the confirmation fragment's view once that fragment exists.
     */
    private fun openConfirm(phone: String): Pair<MainActivity, View> {
        val main = openPrice(server, phone, ALAMEDA, HOSPITAL)
        main.frag<PriceFragment>(PriceFragment.TAG)!!.requireView().findViewById<View>(R.id.btn_boton_solicitar_auto).performClick()
        return main to waitFor<ServiceConfirmateFragment>(main, ServiceConfirmateFragment.TAG).requireView()
    }

    /**
     * Adds a card with the given token and a 16-digit number to the user's stored cards under the
     * lock; !! throws if the phone has no user.
     */
    private fun card(phone: String, token: String) = synchronized(server.store) {
        server.store.users[phone]!!.cards.add(Store.Card().apply { this.token = token; number = "4111111111111111" })
    }

    /** The payment row opens the methods list; the user taps row `i` (0 cash, then voucher or cards). */
    private fun chooseMethod(main: MainActivity, i: Int) {
        main.frag<ServiceConfirmateFragment>(ServiceConfirmateFragment.TAG)!!.requireView().findViewById<View>(R.id.cv_open_method_pays).performClick()
        val methods = waitFor<MethodPayFragment>(main, MethodPayFragment.TAG)
        // Row i exists only once the adapter holds more than i items, so the click waits for that.
        waitUntil { (methods.adapter?.itemCount ?: 0) > i }
        methods.rvCards!!.row(i).performClick()
        // Returns only after the list closes, so the caller reads the updated payment label.
        waitUntil { main.frag<MethodPayFragment>(MethodPayFragment.TAG) == null }
    }

    /** The coupon row opens the coupons screen; the user types a code and applies it. */
    private fun chooseCoupon(main: MainActivity, code: String) {
        main.frag<ServiceConfirmateFragment>(ServiceConfirmateFragment.TAG)!!.requireView().findViewById<View>(R.id.cv_open_codes).performClick()
        val v = waitFor<CouponsFragment>(main, CouponsFragment.TAG).requireView()
        v.set(R.id.et_text_coupon, code)
        v.findViewById<View>(R.id.btn_accept_coupon).performClick()
        // Waits for the coupons screen to close so the coupon label is current.
        waitUntil { main.frag<CouponsFragment>(CouponsFragment.TAG) == null }
    }

    /** A 13-digit Visa (masked 422222XXX2222) picked on the confirmation is shown by its last digits and pays the trip. */
    @Test
    fun payByThirteenDigitCard() {
        val phone = "5555180001"
        val (main, v) = openConfirm(phone)
        // Added after openConfirm and before the methods list opens, and shown at row 1.
        synchronized(server.store) { server.store.users[phone]!!.cards.add(Store.Card().apply { token = "tok_13"; number = "422222XXX2222" }) }
        chooseMethod(main, 1)
        // Only the ending is checked: the masked number's last digits, 2222.
        assertTrue(v.text(R.id.tv_text_method_pay).endsWith("2222"))
        v.findViewById<View>(R.id.tv_next_button).performClick()
        waitFor<WaitFragment>(main, WaitFragment.TAG)
        val t = tripOf(server, phone)!!
        // The checks and the closing run in one locked block, setting status 1 and closed so no
        // open trip for this phone stays in the shared store.
        synchronized(server.store) { assertEquals("Tarjeta" to "tok_13", t.payment to t.cardToken); t.status = 1; t.closed = true }
    }
}

/**
 * Reads a child's text by id as a String; EditText is a TextView, so input fields work too.
 */
internal fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
/**
 * Sets a child's text by id; the tests use it to fill or blank form fields.
 */
internal fun View.set(id: Int, value: String) = findViewById<TextView>(id).setText(value)
