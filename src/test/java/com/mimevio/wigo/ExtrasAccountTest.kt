/*
 * Walks the account screens reached from MainActivity's drawer and header: referral code, balance
 * and moves, notifications, support, about, tutorial and promos. Each test seeds the Store of a
 * fresh back end under its lock before opening a screen and reads it afterwards. Started intents
 * are collected with nextStarted and dialogs with nextDialog. The two top-level helpers are
 * internal so other test classes can use them. leaveBeforeTheAnswer keeps the Store locked so
 * answers wait until their screen is gone, and turned recreates the activity and finds the new one
 * through ServicePresenter.
 */
package com.mimevio.wigo

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Fragments.AboutFragment
import com.mimevio.wigo.Vista.Fragments.BalanceFragment
import com.mimevio.wigo.Vista.Fragments.CodesOffFragment
import com.mimevio.wigo.Vista.Fragments.NotificationsFragment
import com.mimevio.wigo.Vista.Fragments.ProfileFragment
import com.mimevio.wigo.Vista.Fragments.PromosFragment
import com.mimevio.wigo.Vista.Fragments.SupportFragment
import com.mimevio.wigo.Vista.Fragments.TutorialFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer
import stubs.backend.Store
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExtrasAccountTest {

    /**
     * The profile image and the notifications button sit in the drawer's first header view.
     */
    private fun header(activity: MainActivity): View = activity.findViewById<NavigationView>(R.id.navview).getHeaderView(0)

    /**
     * Polls until an activity start is recorded. nextStartedActivity consumes the entry it
     * returns, so it is kept in next; each call yields the oldest start not yet read.
     */
    private fun nextStarted(): Intent {
        var next: Intent? = null
        waitUntil { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
        return next!!
    }

    /** The user's own code, already used on one finished trip of another user. */
    private fun ownCodeUsedOnce(server: BackendServer, phone: String) {
        // The user owns a code built from "WG" and the phone, with one use recorded. The other
        // phone's finished trip paid with that code, so the codes screen counts one trip.
        synchronized(server.store) {
            server.store.coupons.add(Store.Coupon().apply {
                code = "WG$phone"; owner = phone; amount = 50.0; uses = 1; expires = "2099-12-31"; description = "Código de Ana"
            })
        }
        pastTrip(server, "5553100099", finished = true, coupon = "WG$phone", couponAmount = 50.0)
    }

    @Test
    fun shareOwnCodeCopyAndShare() {
        val server = freshApp()
        val phone = "5553100001"
        val activity = openMain(server, phone)
        ownCodeUsedOnce(server, phone)
        val v = openDrawerItem(activity, R.id.menu_off, CodesOffFragment.TAG).requireView()
        // The spinner going away marks the end of loading; the count and the code are read only
        // after that.
        waitUntil { v.findViewById<View>(R.id.pb_loading_codes).visibility == View.GONE }
        assertEquals("Viajes con tu código: 1", v.findViewById<TextView>(R.id.tv_count_travels).text.toString())
        assertEquals("WG$phone", v.findViewById<TextView>(R.id.tv_code_off).text.toString())

        v.findViewById<View>(R.id.iv_code_copy).performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("WG$phone", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Código copiado.", ShadowToast.getTextOfLatestToast())

        // Sharing starts a chooser that wraps the actual send intent. The price in the text is
        // taken from the store's referral amount, as the next test shows by blanking it.
        v.findViewById<View>(R.id.iv_share_text).performClick()
        val chooser = nextStarted()
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Usa mi código WG$phone y obtén $50 de descuento.", send.getStringExtra(Intent.EXTRA_TEXT))
        // The share icon stays disabled while the chooser is out and is enabled again once its
        // result is handled.
        assertTrue(!v.findViewById<View>(R.id.iv_share_text).isEnabled)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals("¡Felicidades! Tu cupón fue registrado.", nextDialog().message())
        assertTrue(v.findViewById<View>(R.id.iv_share_text).isEnabled)
        assertEquals(View.GONE, v.findViewById<View>(R.id.pb_loading_codes).visibility)
        // RESULT_OK registers a coupon, yet the user still owns exactly one, so no second code is
        // created.
        synchronized(server.store) { assertEquals(1, server.store.coupons.count { it.owner == phone }) }
    }

    @Test
    fun shareRefusedWithoutItsPrice() {
        val server = freshApp()
        val phone = "5553100002"
        val activity = openMain(server, phone)
        ownCodeUsedOnce(server, phone)
        // Reads and blanks the amount in one locked step. The finally block restores it even if an
        // assertion fails.
        val price = synchronized(server.store) { server.store.referralAmount.also { server.store.referralAmount = "" } }
        try {
            val v = openDrawerItem(activity, R.id.menu_off, CodesOffFragment.TAG).requireView()
            waitUntil { v.findViewById<View>(R.id.pb_loading_codes).visibility == View.GONE }
            v.findViewById<View>(R.id.iv_share_text).performClick()
            assertEquals("No fue posible compartir tu código.", nextDialog().message())
            assertEquals(View.GONE, v.findViewById<View>(R.id.pb_loading_codes).visibility)
            // Null means no chooser was started.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        } finally {
            synchronized(server.store) { server.store.referralAmount = price }
        }
    }

    private fun openProfile(activity: MainActivity): View {
        header(activity).findViewById<View>(R.id.iv_image_profile).performClick()
        // Tapping the profile image opens the profile screen; its view is returned so the balance
        // text can be read from it.
        return shownFragment(activity, ProfileFragment.TAG).requireView()
    }

    @Test
    fun balanceAndMoves() {
        val server = freshApp()
        val phone = "5553200001"
        val activity = openMain(server, phone)
        synchronized(server.store) {
            val u = server.store.users[phone]!!
            // The balance is an integer and shows as "$80" without decimals, while move amounts
            // show two decimals.
            u.balance = 80
            u.moves.add(Store.Move().apply { date = "2024-03-01"; description = "Tu código fue usado por Luis"; amount = 50.0; balance = 50.0 })
            u.moves.add(Store.Move().apply { date = "2024-03-05"; description = "Bono de bienvenida"; amount = 30.0; balance = 80.0 })
        }
        val balance = openProfile(activity).findViewById<TextView>(R.id.tv_balance_text)
        waitUntil { balance.text.toString() == "$80" }
        balance.performClick()
        val moves = shownFragment(activity, BalanceFragment.TAG).requireView().findViewById<RecyclerView>(R.id.rv_balance)
        waitUntil { moves.adapter != null }
        val rows = moves.rowTexts()
        assertEquals(2, rows.size)
        // The move added last, which also has the later date, is row 0.
        assertTrue(rows[0].containsAll(listOf("Bono de bienvenida", "2024-03-05", "$30.00", "$80.00")))
        assertTrue(rows[1].containsAll(listOf("Tu código fue usado por Luis", "$50.00")))
    }

    @Test
    fun balanceWithoutMovesShowsItsEmptyText() {
        val server = freshApp()
        val activity = openMain(server, "5553200002")
        val balance = openProfile(activity).findViewById<TextView>(R.id.tv_balance_text)
        // A new user has a balance of $0 and no moves, so the empty text shows and the list never
        // gets an adapter.
        waitUntil { balance.text.toString() == "$0" }
        balance.performClick()
        val v = shownFragment(activity, BalanceFragment.TAG).requireView()
        waitUntil { v.findViewById<View>(R.id.tv_no_balance).visibility == View.VISIBLE }
        assertEquals(null, v.findViewById<RecyclerView>(R.id.rv_balance).adapter)
        // Back from the moves to the profile: the drawer is locked again on the profile.
        activity.onBackPressed()
        // Back pops the moves screen, and the profile must lock the drawer again on return, not
        // only when it first opens.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(ProfileFragment.TAG)?.isVisible == true }
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
            activity.findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(GravityCompat.START))
    }

    @Test
    fun notificationsFromTheDrawerHeader() {
        val server = freshApp()
        val phone = "5553300001"
        val activity = openMain(server, phone)
        synchronized(server.store) {
            server.store.notifications.add(Store.Notification().apply {
                // Post-increment gives the notification a fresh id and advances the counter for
                // the next one. It is listed first, ahead of two rows already in the store.
                id = server.store.nextNotificationId++; this.phone = phone; date = "2024-04-02"; title = "Tu saldo"; text = "Tienes $80 de saldo."
            })
        }
        header(activity).findViewById<View>(R.id.fab_floating_notifications).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.content_main) is NotificationsFragment }
        val list = activity.findViewById<RecyclerView>(R.id.rv_recycler_notifications)
        waitUntil { list.adapter != null }
        val rows = list.rowTexts()
        assertEquals(listOf("Tu saldo", "Nuevas tarifas", "Bienvenido"), rows.map { it.first() })
        assertTrue(rows[0].containsAll(listOf("Tienes $80 de saldo.", "2024-04-02")))
    }

    @Test
    fun supportReportMailAndCall() {
        val server = freshApp()
        val phone = "5553400001"
        val activity = openMain(server, phone)
        val v = openDrawerItem(activity, R.id.menu_support, SupportFragment.TAG).requireView()
        val categories = v.findViewById<Spinner>(R.id.sp_problematicas)
        // The categories come from the back end, so the adapter exists only once they have loaded.
        waitUntil { categories.adapter != null }
        assertEquals(listOf("Cobro incorrecto", "Objeto olvidado", "Conducta del conductor", "Problema con la aplicación", "Otro"),
            (0 until categories.adapter.count).map { categories.adapter.getItem(it).toString() })
        // Position 1 is sent as problem id "2", together with the fixed sec value checked below.
        // The text field is cleared after sending.
        categories.setSelection(1)
        v.findViewById<EditText>(R.id.et_text_support).setText("Olvidé mi paraguas en el taxi")
        v.findViewById<Button>(R.id.btn_button_accept_support).performClick()
        val sent = nextDialog()
        assertEquals("Tu reporte fue enviado.", sent.message())
        assertEquals("", v.findViewById<EditText>(R.id.et_text_support).text.toString())
        synchronized(server.store) {
            val r = server.store.reports.single { it.phone == phone }
            assertEquals("Olvidé mi paraguas en el taxi", r.comment)
            assertEquals("2", r.problemId)
            assertEquals("add-report-app", r.sec)
        }

        v.findViewById<View>(R.id.iv_contact_mail).performClick()
        // The mail intent is wrapped in a chooser, like the share intent.
        val chooser = nextStarted()
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("contacto@soporte.example", mail.data!!.schemeSpecificPart)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals("Tu mensaje fue enviado a soporte.", nextDialog(sent).message())

        v.findViewById<View>(R.id.iv_contact_phone).performClick()
        val dial = nextStarted()
        // The call button uses ACTION_DIAL, which only opens the dialer with the number filled in.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5550100000", dial.data.toString())
    }

    @Test
    fun aboutPagesTutorialAndPromos() {
        val server = freshApp()
        val activity = openMain(server, "5553500001")
        val about = openDrawerItem(activity, R.id.menu_aboout, AboutFragment.TAG).requireView()
        val tabs = about.findViewById<TabLayout>(R.id.tb_tabs_about)
        val pager = about.findViewById<ViewPager>(R.id.pv_pager_about)
        val pages = pager.adapter as FragmentStatePagerAdapter
        // Each tab is selected in turn. A page's fragment may have no view until the pager settles
        // on it, so the test waits for both before reading the URL its WebView last loaded.
        val urls = (0 until tabs.tabCount).map { i ->
            tabs.getTabAt(i)!!.select()
            waitUntil { pager.currentItem == i && pages.getItem(i).view != null }
            shadowOf(pages.getItem(i).requireView().findViewById<WebView>(R.id.vw_web_about)).lastLoadedUrl
        }
        assertEquals(listOf("https://enterprise.example/lineas-de-negocio/app/", "https://app.example/terminos-y-condiciones",
            "https://rideapp.example/como-usar-la-app/", "https://rideapp.example/aviso-de-privacidad"), urls)

        // Pops back so the next drawer item opens from the same state.
        activity.supportFragmentManager.popBackStack()
        val tutorial = openDrawerItem(activity, R.id.menu_tutorial, TutorialFragment.TAG).requireView()
        val images = tutorial.findViewById<ViewPager>(R.id.pager_tutorial)
        assertEquals(5, images.adapter!!.count)
        assertEquals(5, tutorial.findViewById<TabLayout>(R.id.tabDots).tabCount)
        // Moving the pager to its last page moves the dot tabs with it.
        images.currentItem = 4
        assertEquals(4, tutorial.findViewById<TabLayout>(R.id.tabDots).selectedTabPosition)

        activity.supportFragmentManager.popBackStack()
        val promos = openDrawerItem(activity, R.id.menu_promos, PromosFragment.TAG).requireView()
        assertTrue(visibleTexts(promos).contains(activity.getString(R.string.mp_text_no_promos)))
    }

    /** Notifications, coupons and support categories (answered or failed) landing after Back left their screen. */
    @Test
    fun screensLeftBeforeTheirAnswers() {
        val server = freshApp()
        val activity = openMain(server, "5554300001")
        // Each screen is opened and left before its request is answered. Support is opened twice:
        // once answered late, and once held past the timeout so the failure lands instead. The
        // test passes if no answer breaks the screen it lands on.
        leaveBeforeTheAnswer(activity, server) { header(activity).findViewById<View>(R.id.fab_floating_notifications).performClick() }
        val menu = activity.findViewById<NavigationView>(R.id.navview).menu
        leaveBeforeTheAnswer(activity, server) { activity.onNavigationItemSelected(menu.findItem(R.id.menu_coupons)) }
        val support = menu.findItem(R.id.menu_support)
        leaveBeforeTheAnswer(activity, server) { activity.onNavigationItemSelected(support) }
        // Held past the app's read timeout, the categories request fails.
        leaveBeforeTheAnswer(activity, server, holdMs = 11_000) { activity.onNavigationItemSelected(support) }
        // After all four rounds, the support screen is not left added.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(SupportFragment.TAG)?.isAdded != true)
    }

    /** A report the back end refuses (no text) is told as not sent. */
    @Test
    fun supportReportRefusedIsToldAsNotSent() {
        val server = freshApp()
        val phone = "5551240001"
        val activity = openMain(server, phone)
        val v = openDrawerItem(activity, R.id.menu_support, SupportFragment.TAG).requireView()
        waitUntil { v.findViewById<Spinner>(R.id.sp_problematicas).adapter != null }
        // Submitting with no text gets the refusal message, and no report is stored.
        v.findViewById<Button>(R.id.btn_button_accept_support).performClick()
        assertEquals("No fue posible enviar tu reporte.", nextDialog().message())
        synchronized(server.store) { assertTrue(server.store.reports.none { it.phone == phone }) }
    }

    /** Moves refused with an error status (the account is gone) show the empty text, not an endless wait. */
    @Test
    fun movesRefusedShowTheEmptyText() {
        val server = freshApp()
        val phone = "5551240003"
        val activity = openMain(server, phone)
        val balance = openProfile(activity).findViewById<TextView>(R.id.tv_balance_text)
        waitUntil { balance.text.toString() == "$0" }
        // The user is removed after the profile has shown the balance, so the moves request fails
        // for a missing account.
        synchronized(server.store) { server.store.users.remove(phone) }
        balance.performClick()
        val v = shownFragment(activity, BalanceFragment.TAG).requireView()
        waitUntil { v.findViewById<View>(R.id.tv_no_balance).visibility == View.VISIBLE }
    }

    /** A balance request that gets no answer (the back end is held past the read timeout) shows no balance, not $0. */
    @Test
    fun balanceUnansweredShowsNoZero() {
        val server = freshApp()
        val activity = openMain(server, "5553200003")
        // The lock is taken before the profile opens and held for 11 seconds, so the balance
        // request cannot be answered within the read timeout.
        val balance = synchronized(server.store) {
            openProfile(activity).findViewById<TextView>(R.id.tv_balance_text).also { Thread.sleep(11_000) }
        }
        // Short looper steps with real sleeps let the failed request's callback run. The text
        // stays empty rather than showing "$0".
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        assertEquals("", balance.text.toString())
    }
}

/**
 * Opens a screen with [open] while the back end holds its answers, leaves it with Back, and after
 * [holdMs] lets the answers land on the screen that is gone.
 */
internal fun leaveBeforeTheAnswer(activity: MainActivity, server: BackendServer, holdMs: Long = 0, open: () -> Unit) {
    // Holding the Store lock keeps every request made by open from being answered. Idling one
    // second lets the screen send its requests, Back removes it, and two more seconds let the
    // removal settle. holdMs then keeps the lock longer; 11_000 is past the read timeout, and 0
    // returns at once.
    synchronized(server.store) {
        open()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(holdMs)
    }
    // Twenty rounds of 50 ms on the looper plus 20 ms of real time let answers from the server
    // threads post and run on the screen that is gone.
    repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
}

/** The device turns: the activity is recreated from its saved state, and the new one is returned. */
internal fun turned(activity: MainActivity): MainActivity {
    // recreate builds a new instance. The wait relies on ServicePresenter switching its activity
    // reference to that new instance, which is then returned.
    activity.recreate()
    waitUntil { ServicePresenter.getInstance().activity !== activity }
    return ServicePresenter.getInstance().activity
}
