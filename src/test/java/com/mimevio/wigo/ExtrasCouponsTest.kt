/*
 * Tests the coupon picker under Robolectric, reached from the trip confirmation screen and from
 * the drawer, against a BackendServer whose store each test seeds and checks. confirmScreen walks
 * a booking from home through destination search and price to the confirmation screen. The tests
 * then open the picker there, pick or type a code, and read back both the confirmation screen and
 * the store. Every read or write of server.store holds the store's lock, so it never interleaves
 * with other code that locks the same store.
 */
package com.mimevio.wigo

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Fragments.CouponsFragment
import com.mimevio.wigo.Vista.Fragments.FragmentSearch
import com.mimevio.wigo.Vista.Fragments.HomeFragment
import com.mimevio.wigo.Vista.Fragments.PriceFragment
import com.mimevio.wigo.Vista.Fragments.ServiceConfirmateFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtrasCouponsTest {

    /** Home: a destination searched from its address field, the request button, then the price screen's quote. */
    private fun confirmScreen(activity: MainActivity): View {
        val home = activity.supportFragmentManager.findFragmentByTag(HomeFragment.TAG)!!.requireView()
        home.findViewById<EditText>(R.id.et_addr_map_home).performClick()
        val search = shownFragment(activity, FragmentSearch.TAG).requireView()
        search.findViewById<EditText>(R.id.et_addr_map_home_hide).setText("Hospital San")
        val found = search.findViewById<RecyclerView>(R.id.rv_recycler_data_find)
        waitUntil { found.adapter!!.itemCount > 0 }
        // The result is dropped because measuring and laying out the list is what creates its
        // child rows, so getChildAt(0) has a row to click.
        found.rowTexts()
        found.getChildAt(0).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(FragmentSearch.TAG) == null }
        home.findViewById<View>(R.id.btn_solicitar_viaje).performClick()
        val price = shownFragment(activity, PriceFragment.TAG).requireView()
        waitUntil { price.findViewById<EditText>(R.id.et_search_destination).text.isNotEmpty() }
        price.findViewById<View>(R.id.btn_boton_solicitar_auto).performClick()
        return shownFragment(activity, ServiceConfirmateFragment.TAG).requireView()
    }

    @Test
    fun couponsListedAndPicked() {
        val server = freshApp()
        val activity = openMain(server, "5553000001")
        val confirm = confirmScreen(activity)
        confirm.findViewById<View>(R.id.cv_open_codes).performClick()
        val picker = shownFragment(activity, CouponsFragment.TAG)
        val coupons = picker.requireView()
        val list = coupons.findViewById<RecyclerView>(R.id.rv_recycler_coupons)
        waitUntil { list.adapter != null }
        val rows = list.rowTexts()
        // Only the first text of each row is compared, so the order TAXI50 then BIENVENIDA is part
        // of what is checked.
        assertEquals(listOf("TAXI50", "BIENVENIDA"), rows.map { it[0] })
        list.getChildAt(0).performClick()
        // Picking a row closes the picker, and the chosen code then shows on the confirmation
        // screen.
        waitUntil { !picker.isAdded }
        assertEquals("TAXI50", confirm.findViewById<TextView>(R.id.tv_text_coupon).text.toString())
        // The trip requested from here carries the picked coupon.
        confirm.findViewById<View>(R.id.btn_origin_accept).performClick()
        // The store is polled under its lock until a trip for this phone with the coupon appears.
        // The use count then checks that the coupon was counted exactly once.
        waitUntil(20_000) { synchronized(server.store) { server.store.trips.any { it.phone == "5553000001" && it.coupon == "TAXI50" } } }
        synchronized(server.store) { assertEquals(1, server.store.users["5553000001"]!!.couponUses["TAXI50"]) }
    }

    @Test
    fun typedCouponCodeUnknownRefusedThenApplied() {
        val server = freshApp()
        val activity = openMain(server, "5553000002")
        val confirm = confirmScreen(activity)
        confirm.findViewById<View>(R.id.cv_open_codes).performClick()
        val picker = shownFragment(activity, CouponsFragment.TAG)
        val v = picker.requireView()
        v.findViewById<EditText>(R.id.et_text_coupon).setText("NOEXISTE")
        v.findViewById<Button>(R.id.btn_accept_coupon).performClick()
        // The unknown code gets a refusal dialog and leaves the confirmation's coupon text empty.
        val refused = nextDialog()
        assertEquals("Cupón no válido", refused.message())
        assertEquals("", confirm.findViewById<TextView>(R.id.tv_text_coupon).text.toString())
        // Typed in lower case, the code is still accepted, and the confirmation shows it as typed
        // rather than as BIENVENIDA.
        v.findViewById<EditText>(R.id.et_text_coupon).setText("bienvenida")
        v.findViewById<Button>(R.id.btn_accept_coupon).performClick()
        // Passing the refusal makes nextDialog wait for a different dialog instead of returning
        // the refusal again.
        assertEquals("Cupón aplicado.", nextDialog(refused).message())
        waitUntil { !picker.isAdded }
        assertEquals("bienvenida", confirm.findViewById<TextView>(R.id.tv_text_coupon).text.toString())
    }

    @Test
    fun couponsFromDrawerWithNoneLeftShowTheEmptyPanel() {
        val server = freshApp()
        val phone = "5553000003"
        val activity = openMain(server, phone)
        // Use counts of 3 and 1 are written straight into the user's record; the test expects
        // these counts to leave no coupon active.
        synchronized(server.store) { server.store.users[phone]!!.couponUses.apply { put("TAXI50", 3); put("BIENVENIDA", 1) } }
        val v = openDrawerItem(activity, R.id.menu_coupons, CouponsFragment.TAG).requireView()
        waitUntil { v.findViewById<View>(R.id.ll_content_no_data).visibility == View.VISIBLE }
        assertEquals("No tienes cupones activos.", ShadowToast.getTextOfLatestToast())
        // Opened from the drawer the list is for reading: no code entry.
        assertEquals(View.GONE, v.findViewById<View>(R.id.llContentCoupon).visibility)
    }

    @Test
    fun couponsFromDrawerAfterARotation() {
        val server = freshApp()
        val activity = openMain(server, "5554700001")
        // The coupon screen must have its view before the activity is turned.
        openDrawerItem(activity, R.id.menu_coupons, CouponsFragment.TAG)
        // The turned activity starts again on its main screen.
        shownFragment(turned(activity), HomeFragment.TAG)
    }
}
