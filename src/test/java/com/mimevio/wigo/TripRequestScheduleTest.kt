/*
 * Robolectric tests of scheduling a trip for later from the Price screen, against the test back
 * end. pickDateTime taps the clock button and fills the date picker, then the time picker it
 * opens. Main-looper idles between the steps let each dialog's listener run. One test requests and
 * confirms a trip, then checks that it sits in the back end's scheduled list, lists it on the
 * scheduled-trips screen and cancels it there. Another checks that times outside the window are
 * refused, and the last leaves the list screen before its answer arrives.
 */
package com.mimevio.wigo

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Fragments.HomeFragment
import com.mimevio.wigo.Vista.Fragments.PriceFragment
import com.mimevio.wigo.Vista.Fragments.ProgrammingFragment
import com.mimevio.wigo.Vista.Fragments.ServiceConfirmateFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Job 17: a trip scheduled for later, listed and cancelled. */
@RunWith(RobolectricTestRunner::class)
class TripRequestScheduleTest {
    private val clock = TripClock()

    @Before fun setUp() { freshApp(); clock.noon() }
    @After fun tearDown() { clock.restore() }

    @Test
    fun scheduleListAndCancel() {
        val server = TestBackend.server
        val phone = "5551700001"
        val main = openPrice(server, phone, ALAMEDA, HOSPITAL)
        val v = main.frag<PriceFragment>(PriceFragment.TAG)!!.requireView()
        // Tomorrow at 10:30 local time; with the clock at noon this is about 22.5 hours ahead,
        // inside the accepted window.
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 30) }
        pickDateTime(v, at)
        val label = v.findViewById<TextView>(R.id.tv_hour_service)
        assertEquals(View.VISIBLE, label.visibility)
        // The label shows the chosen time with its seconds always written as 00.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US).format(at.time), label.text.toString())
        v.findViewById<View>(R.id.btn_boton_solicitar_auto).performClick()
        waitFor<ServiceConfirmateFragment>(main, ServiceConfirmateFragment.TAG).requireView().findViewById<View>(R.id.tv_next_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.future_success) }
        waitUntil { main.frag<HomeFragment>(HomeFragment.TAG)?.isVisible == true }
        val trip = tripOf(server, phone)!!
        // The back end stores the time to the minute in the yyyyMMdd HH:mm form.
        assertEquals(SimpleDateFormat("yyyyMMdd HH:mm", Locale.US).format(at.time), trip.scheduledFor)
        // The trip is held in the scheduled list, not among the live trips.
        assertTrue(synchronized(server.store) { server.store.scheduled.contains(trip) })

        // The drawer's handler is called directly with the scheduled-trips menu item.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.navview).menu.findItem(R.id.menu_later))
        val list = waitFor<ProgrammingFragment>(main, ProgrammingFragment.TAG)
        waitUntil { list.adapter?.itemCount == 1 }
        val row = list.rvProgramming!!.row(0)
        // The list row shows the time as yyyy-MM-dd HH:mm, without seconds.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(at.time), row.findViewById<TextView>(R.id.tv_hour_service).text.toString())
        row.findViewById<View>(R.id.btn_cancel_data).performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.adapter?.itemCount == 0 }
        assertEquals(main.getString(R.string.cancel_success), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, list.requireView().findViewById<View>(R.id.ll_content_no_data).visibility)
        // The cancel leaves the trip at status 1 with reason 124 recorded.
        synchronized(server.store) { assertEquals(1 to 124, trip.status to trip.cancelReason) }
    }

    /** Only now+5 min .. now+7 days is accepted; anything else leaves the trip unscheduled. */
    @Test
    fun datesOutsideTheWindowAreRefused() {
        val main = openPrice(TestBackend.server, "5551700002", ALAMEDA, HOSPITAL)
        val v = main.frag<PriceFragment>(PriceFragment.TAG)!!.requireView()
        val label = v.findViewById<TextView>(R.id.tv_hour_service)
        // Three minutes ahead is under the five-minute lower bound, and eight days ahead is past
        // the seven-day upper bound.
        for (at in listOf(Calendar.getInstance().apply { add(Calendar.MINUTE, 3) }, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 8) })) {
            // The reset ensures the toast checked below comes from this pick, not from the
            // previous loop pass.
            ShadowToast.reset()
            pickDateTime(v, at)
            assertEquals(main.getString(R.string.text_data_error_programming), ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, label.visibility)
        }
        // Ten minutes ahead lies inside the window, so the label appears.
        pickDateTime(v, Calendar.getInstance().apply { add(Calendar.MINUTE, 10) })
        assertEquals(View.VISIBLE, label.visibility)
    }

    /** The user picks the day, then the hour, in the pickers the clock button opens. */
    private fun pickDateTime(v: View, at: Calendar) {
        v.findViewById<View>(R.id.btn_button_clock).performClick()
        val date = latestDialog() as DatePickerDialog
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The date listener opens the time picker, so the looper must idle before latestDialog can
        // return it.
        shadowOf(Looper.getMainLooper()).idle()
        val time = latestDialog() as TimePickerDialog
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This idle lets the time listener's check show its toast or label before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Leaving the scheduled-trips screen before its list arrives: the late answer is dropped. */
    @Test
    fun scheduledListLeftBeforeItArrives() {
        val server = TestBackend.server
        val main = openMain(server, "5553926006", ALAMEDA)
        // Nothing inside this block may wait on a back-end reply, or the test would hang while it
        // holds the lock.
        synchronized(server.store) {  // the back end answers the list only once the user has left
            main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.navview).menu.findItem(R.id.menu_later))
            waitFor<ProgrammingFragment>(main, ProgrammingFragment.TAG)
            // This wait gives the list request time to reach the back end and block on the held
            // lock.
            settle()
            main.onBackPressed()
            waitUntil { main.frag<ProgrammingFragment>(ProgrammingFragment.TAG) == null }
        }
        // Once the lock is released the delayed answer arrives, and this second lets the app
        // handle it before Home is checked.
        settle()
        assertEquals(true, main.frag<HomeFragment>(HomeFragment.TAG)?.isVisible)
    }

    /**
     * A fixed one-second wall-clock pause, used where there is no state to wait on.
     */
    private fun settle() {
        val until = System.currentTimeMillis() + 1_000
        waitUntil { System.currentTimeMillis() > until }
    }

}
