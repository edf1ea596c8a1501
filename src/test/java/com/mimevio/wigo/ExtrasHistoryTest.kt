/*
 * Tests the trip history screens under Robolectric: the two history tabs, a trip's detail with its
 * totals and invoicing link, the driver report dialog, and rating from the detail. pastTrip writes
 * already closed trips straight into the BackendServer's store. openDetail then goes from the
 * drawer to history, opens the first finished row, and waits for the detail's total before
 * returning it. Assertions on back-end state read, under the store's lock, the same store objects
 * the helpers created, after the app's requests have changed them.
 */
package com.mimevio.wigo

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.DialogFragments.ReportDialogFragment
import com.mimevio.wigo.Vista.Fragments.HistoryDetailFragment
import com.mimevio.wigo.Vista.Fragments.HistoryFragment
import com.mimevio.wigo.Vista.Fragments.RateFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.backend.Store

/** A trip the back end already closed: finished (with its fare and coupon) or cancelled by the user. */
internal fun pastTrip(server: BackendServer, phone: String, finished: Boolean, fare: Double = 120.5, coupon: String? = null,
                      couponAmount: Double = 0.0): Store.Trip = synchronized(server.store) {
    // The whole build runs under the store's lock, so taking ids from the counters and adding the
    // trip form one step for any code that locks the same store. The Trip is returned through
    // apply, which yields the object it configured.
    val st = server.store
    Store.Trip().apply {
        // id and idd come from separate counters, each post-incremented, so this trip gets their
        // current values and the next trip the following ones. Unit 301 is the number the history
        // rows are expected to show.
        id = st.nextTripId++; idd = st.nextDespacho++; this.phone = phone; req = 12; unit = 301; closed = true
        // Finished trips get status 0 and the given fare. Cancelled ones get status 1 and a fare
        // of 0.0 whatever fare was passed, which is why a cancelled row shows $0.0.
        status = if (finished) 0 else 1; this.fare = if (finished) fare else 0.0
        // The origin point equals openMain's default location.
        lat = 19.0438; lng = -98.1982; lat2 = 19.0302; lng2 = -98.2327
        originStreet = "Avenida Reforma"; originNumber = "312"; destStreet = "Boulevard Atlixcáyotl"; destNumber = "1101"
        // The coupon and its amount are stored as given. For example, TAXI50 at 50.0 on a 120.5
        // fare makes the detail total $70.50.
        this.coupon = coupon; this.couponAmount = couponAmount
        // Only cancelled trips get a cancel reason and comment.
        if (!finished) { cancelReason = 111; cancelComment = "Cambié de planes" }
        st.trips.add(this)
    }
}

@RunWith(RobolectricTestRunner::class)
class ExtrasHistoryTest {

    /**
     * Waits until the list has an adapter with at least one row, then lays it out so its rows
     * exist as child views. A list with no adapter or no rows keeps the wait going.
     */
    private fun historyList(activity: MainActivity, id: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(id)
        waitUntil { list.adapter != null && list.adapter!!.itemCount > 0 }
        list.rowTexts()
        return list
    }

    /** History from the drawer, then the finished trip's detail once its answers arrived. */
    private fun openDetail(activity: MainActivity): View {
        openDrawerItem(activity, R.id.menu_history, HistoryFragment.TAG)
        // The finished tab's first row is the only finished trip each test creates, so it is the
        // one given to pastTrip with finished = true.
        historyList(activity, R.id.rv_recycler_history_finish).getChildAt(0).performClick()
        val detail = shownFragment(activity, HistoryDetailFragment.TAG).requireView()
        // The total text fills only once the detail's data has arrived, so callers can read totals
        // and buttons straight away.
        waitUntil { detail.findViewById<TextView>(R.id.tv_total_data).text.isNotEmpty() }
        return detail
    }

    @Test
    fun historyTabsAndDetailWithCouponAndInvoiceLink() {
        val server = freshApp()
        val phone = "5552900001"
        val activity = openMain(server, phone)
        val done = pastTrip(server, phone, finished = true, coupon = "TAXI50", couponAmount = 50.0)
        pastTrip(server, phone, finished = false)
        val history = openDrawerItem(activity, R.id.menu_history, HistoryFragment.TAG)
        val finished = historyList(activity, R.id.rv_recycler_history_finish)
        assertEquals(1, finished.adapter!!.itemCount)
        // Rows are matched by the texts they contain, not by position. The addresses are street
        // and number joined by a space.
        assertTrue(finished.rowTexts()[0].containsAll(listOf("Finalizado", "301", "$120.5", "Avenida Reforma 312", "Boulevard Atlixcáyotl 1101")))
        // Tab 1 shows the cancelled trips in their own RecyclerView, which is waited for and laid
        // out separately.
        history.requireView().findViewById<TabLayout>(R.id.tb_tabs_history).getTabAt(1)!!.select()
        val cancelled = historyList(activity, R.id.rv_recycler_history)
        assertEquals(1, cancelled.adapter!!.itemCount)
        assertTrue(cancelled.rowTexts()[0].containsAll(listOf("Cancelado", "$0.0")))

        history.requireView().findViewById<TabLayout>(R.id.tb_tabs_history).getTabAt(0)!!.select()
        // The finished list was laid out earlier, so after switching back to tab 0 its first child
        // can be clicked.
        finished.getChildAt(0).performClick()
        val detail = shownFragment(activity, HistoryDetailFragment.TAG).requireView()
        val link = detail.findViewById<TextView>(R.id.tv_link_facturacion)
        // The link and the total come from answers that may arrive separately, so the wait covers
        // both.
        waitUntil { link.text.startsWith("http") && detail.findViewById<TextView>(R.id.tv_total_data).text.isNotEmpty() }
        // The 120.5 fare minus the 50.0 coupon amount gives 70.50, shown with two decimals.
        assertEquals("Total: $70.50", detail.findViewById<TextView>(R.id.tv_price_detail_history).text.toString())
        assertEquals(done.idd.toString(), detail.findViewById<TextView>(R.id.tv_no_servicio_detail_history).text.toString())
        // The invoicing link is the server's url followed by autofactura?ID= and the trip's idd,
        // the same number shown as the service number.
        assertEquals("${server.url()}autofactura?ID=${done.idd}", link.text.toString())
        link.performClick()
        // Clicking the link starts an ACTION_VIEW intent for that url, which is read back from the
        // application's started activities.
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(link.text.toString(), page.dataString)
    }

    @Test
    fun emptyHistoryShowsItsTextOnBothTabs() {
        val server = freshApp()
        val activity = openMain(server, "5552900005")
        openDrawerItem(activity, R.id.menu_history, HistoryFragment.TAG)
        // With no trips, both tabs show their empty text and the finished list never gets an
        // adapter.
        waitUntil { activity.findViewById<View>(R.id.tv_no_history_finish).visibility == View.VISIBLE &&
            activity.findViewById<View>(R.id.tv_no_history).visibility == View.VISIBLE }
        assertEquals(null, activity.findViewById<RecyclerView>(R.id.rv_recycler_history_finish).adapter)
    }

    @Test
    fun invoicedTripShowsAlreadyInvoiced() {
        val server = freshApp()
        val phone = "5552900002"
        val activity = openMain(server, phone)
        val trip = pastTrip(server, phone, finished = true)
        // invoiced is set under the lock before the detail opens, so the detail's data already
        // carries it.
        synchronized(server.store) { trip.invoiced = true }
        val link = openDetail(activity).findViewById<TextView>(R.id.tv_link_facturacion)
        waitUntil { link.text.toString() == "Viaje ya facturado" }
        // The invoiced text replaces the link and has no click listener, so clicking it opens
        // nothing.
        assertTrue(!link.hasOnClickListeners())
    }

    @Test
    fun reportDriverRefusesEmptyTextThenSends() {
        val server = freshApp()
        val phone = "5552900003"
        val activity = openMain(server, phone)
        val trip = pastTrip(server, phone, finished = true)
        openDetail(activity).findViewById<Button>(R.id.btn_button_report).performClick()
        val report = shownFragment(activity, ReportDialogFragment.TAG).requireView()
        // Sending with an empty text gets a refusal dialog; the report is stored only after the
        // second, filled send.
        report.findViewById<Button>(R.id.btn_button_report_driver).performClick()
        val refused = nextDialog()
        assertEquals("Escribe el motivo del reporte.", refused.message())
        report.findViewById<EditText>(R.id.et_report_text).setText("Tomó una ruta más larga")
        report.findViewById<Button>(R.id.btn_button_report_driver).performClick()
        assertEquals("Tu reporte fue enviado.", nextDialog(refused).message())
        synchronized(server.store) {
            // single fails if this phone has no report or more than one.
            val r = server.store.reports.single { it.phone == phone }
            // The report is tied to the trip's idd. Its comment ends with the user's name, email
            // and the typed text, joined by " - ".
            assertEquals(trip.idd, r.despacho)
            assertTrue(r.comment.endsWith(" - Ana Prueba - ana$phone@example.com - Tomó una ruta más larga"))
        }
    }

    @Test
    fun rateFromDetail() {
        val server = freshApp()
        val phone = "5552900004"
        val activity = openMain(server, phone)
        val trip = pastTrip(server, phone, finished = true)
        val detail = openDetail(activity)
        detail.findViewById<Button>(R.id.btn_button_rate_service).performClick()
        val rate = shownFragment(activity, RateFragment.TAG).requireView()
        // The rate screen is ready once its total is filled.
        waitUntil { rate.findViewById<TextView>(R.id.tv_price_total).text.isNotEmpty() }
        // The fourth star gives a rating of 4, which is stored with the comment on the same Trip
        // object the test holds.
        rate.findViewById<View>(R.id.iv_star_fourth).performClick()
        rate.findViewById<EditText>(R.id.et_text_observaciones).setText("Muy amable")
        rate.findViewById<Button>(R.id.btn_btn_finalizar).performClick()
        // Back on the detail, the rating shows as 4 and the rate button is hidden.
        waitUntil { detail.findViewById<TextView>(R.id.tv_tp_detail_history).text.toString() == "4" }
        assertEquals(View.GONE, detail.findViewById<Button>(R.id.btn_button_rate_service).visibility)
        synchronized(server.store) {
            assertEquals(4, trip.rating)
            assertEquals("Muy amable", trip.ratingComment)
        }
    }

    @Test
    fun detailTotalOfFareAndExtrasInCents() {
        val server = freshApp()
        val phone = "5554900001"
        val activity = openMain(server, phone)
        // 20.20 + 10.10 is 30.299999999999997 as a Double, so the expected $30.30 checks that the
        // total is not shown with raw floating-point digits. The tip shows as the extra.
        val trip = pastTrip(server, phone, finished = true, fare = 20.20)
        synchronized(server.store) { trip.tip = 10.10 }
        val detail = openDetail(activity)
        assertEquals("$10.10", detail.findViewById<TextView>(R.id.tv_extra).text.toString())
        assertEquals("$30.30", detail.findViewById<TextView>(R.id.tv_total_data).text.toString())
        // Back from the detail to the history: the drawer is locked again there.
        activity.onBackPressed()
        // Using ?.isVisible == true treats a missing fragment as not yet visible, so the wait goes
        // on.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(HistoryFragment.TAG)?.isVisible == true }
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
            activity.findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(GravityCompat.START))
    }

    /** A driver report the back end refuses (the account is gone) is told as not sent; the dialog stays open. */
    @Test
    fun reportDriverRefusedIsToldAsNotSent() {
        val server = freshApp()
        val phone = "5551240002"
        val activity = openMain(server, phone)
        pastTrip(server, phone, finished = true)
        openDetail(activity).findViewById<Button>(R.id.btn_button_report).performClick()
        val report = shownFragment(activity, ReportDialogFragment.TAG).requireView()
        // The user is removed only after the dialog is open, so the detail loads normally and only
        // the report request meets the missing account.
        synchronized(server.store) { server.store.users.remove(phone) }
        report.findViewById<EditText>(R.id.et_report_text).setText("Tomó una ruta más larga")
        report.findViewById<Button>(R.id.btn_button_report_driver).performClick()
        // latestDialog() here is whatever dialog showed last, so nextDialog waits for a new one.
        assertEquals("No fue posible enviar tu reporte.", nextDialog(latestDialog()).message())
        // After the refusal, the report dialog is still in the fragment manager.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(ReportDialogFragment.TAG) != null)
    }
}
