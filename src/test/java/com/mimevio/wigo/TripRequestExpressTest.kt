/*
 * Robolectric tests of the express trip button on Home, run against the test back end. Each test
 * first seeds a recent place so the search screen offers it. It then opens MainActivity at a
 * device position (or with no fix), picks that place as the destination, taps the express button
 * and answers its confirmation dialog. Finally it reads what the back end stored through tripOf,
 * which returns the user's newest trip. The helpers and TripClock are the ones defined with the
 * Price tests.
 */
package com.mimevio.wigo

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.mimevio.wigo.Vista.Fragments.HomeFragment
import com.mimevio.wigo.Vista.Fragments.WaitFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 19: a trip requested straight from Home to the chosen place, from where the device stands. */
@RunWith(RobolectricTestRunner::class)
class TripRequestExpressTest {
    /**
     * noon() sets the local hour to 12 and keeps trips searching; restore() closes the open trips
     * of phones matching 5551[5-9], which covers the first two tests' phones but not 5553926005.
     */
    private val clock = TripClock()
    private val server = TestBackend.server

    @Before fun setUp() { freshApp(); clock.noon() }
    @After fun tearDown() { clock.restore() }

    @Test
    fun expressRequestFromHome() {
        // Each test uses its own phone, so tripOf, which takes the newest trip by phone, sees only
        // this test's trips.
        val phone = "5551900001"
        // pickDestination clicks the search list's first row, so this seeded place becomes the
        // destination.
        recentPlace(server, phone, HOSPITAL, "Boulevard Atlixcáyotl", "1101")
        val main = openMain(server, phone, ALAMEDA)
        pickDestination(main)
        main.frag<HomeFragment>(HomeFragment.TAG)!!.requireView().findViewById<View>(R.id.btn_solicitar_viaje_express).performClick()
        assertEquals(main.getString(R.string.ask_service_inmediato), alertMessage())
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor<WaitFragment>(main, WaitFragment.TAG)
        val t = tripOf(server, phone)!!
        // The express button sends category 27, and the destination's street and number come from
        // the recent place.
        assertEquals(listOf(27, "Boulevard Atlixcáyotl", "1101"), listOf(t.req, t.destStreet, t.destNumber))
        // The pickup is the device position passed to openMain, and the drop-off is the recent
        // place's coordinates.
        assertEquals(listOf(ALAMEDA.latitude, ALAMEDA.longitude, HOSPITAL.latitude, HOSPITAL.longitude), listOf(t.lat, t.lng, t.lat2, t.lng2))
    }

    /** Answering "no" sends nothing; a request the back end refuses is reported. */
    @Test
    fun expressDeclinedOrRefused() {
        val phone = "5551900002"
        recentPlace(server, phone, HOSPITAL, "Boulevard Atlixcáyotl", "1101")
        val main = openMain(server, phone, ALAMEDA)
        pickDestination(main)
        val express = main.frag<HomeFragment>(HomeFragment.TAG)!!.requireView().findViewById<View>(R.id.btn_solicitar_viaje_express)
        express.performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Declining changes nothing visible to wait for, so a fixed second passes before the check
        // that no trip exists.
        val until = System.currentTimeMillis() + 1_000
        waitUntil { System.currentTimeMillis() > until }
        assertNull(tripOf(server, phone))
        // This is changed under the store's lock, like every edit the tests make to the store, so
        // the back end now refuses this user's request.
        synchronized(server.store) { server.store.users[phone]!!.active = false }
        express.performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { alertMessage() == main.getString(R.string.text_error_no_destination) }
        assertNull(tripOf(server, phone))
        // After the refusal the app stays on Home instead of moving to the wait screen.
        assertEquals(true, main.frag<HomeFragment>(HomeFragment.TAG)?.isVisible)
    }

    /** Before the device's first fix an immediate request has no pickup: the user is asked for one and nothing is sent. */
    @Test
    fun expressBeforeAnyFixAsksForThePickup() {
        val phone = "5553926005"
        recentPlace(server, phone, HOSPITAL, "Boulevard Atlixcáyotl", "1101")
        val main = openMainWithoutFix(server, phone)
        // Home is awaited here because openMainWithoutFix is not followed by the map and address
        // waits that openMain does.
        waitFor<HomeFragment>(main, HomeFragment.TAG)
        pickDestination(main)
        main.frag<HomeFragment>(HomeFragment.TAG)!!.requireView().findViewById<View>(R.id.btn_solicitar_viaje_express).performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { alertMessage() == main.getString(R.string.text_error_source) }
        assertNull(tripOf(server, phone))
    }

}
