/*
 * Drives the agreement screens end to end under Robolectric against an in-process back end whose
 * store the tests read and change directly, holding the store's lock each time. Each test starts
 * from freshApp(), signs a phone in through openMain and reaches the screen through the drawer
 * item in openAgreementMenu. It then clicks real views and checks the stored state (requested,
 * memberOf) together with the dialog text that alertMessage reads. The companion's helpers are
 * imported by the other agreement and card tests. The menu, page and row helpers act on the
 * MainActivity that openMain returns, so openMain comes first.
 */
package com.mimevio.wigo

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.Fragments.*
import org.junit.Assert.assertEquals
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

/** Job 36: the company agreement, as a user and as its admin, from the drawer's menu_abonados. */
@RunWith(RobolectricTestRunner::class)
class AgreementJobTest {
    /**
     * Assigned by freshApp() before each test; the tests lock its store while reading or changing
     * it.
     */
    private lateinit var server: BackendServer
    @Before fun setUp() { server = freshApp() }

    /**
     * Walks one phone through the user side: it sends a join code, withdraws the pending request,
     * then leaves once the store lists the phone as a member. The menu is reopened at each step
     * because the screen it shows depends on what ServicePresenter loaded last.
     */
    @Test
    fun userJoinsByCodeWithdrawsAndLeaves() {
        val phone = "5553600001"
        val act = openMain(phone)

        // With no request and no membership, the item shows BussinessAddFragment in join mode; the
        // cast fails the test if another screen appears.
        val join = openAgreementMenu(act) as BussinessAddFragment
        val view = join.requireView()
        view.findViewById<EditText>(R.id.et_convenio_data).setText("CONV100")
        view.findViewById<Button>(R.id.btn_button_add_convenio).performClick()
        // The condition needs both the stored request and the join screen gone from the fragment
        // manager, so the alert is read only after the screen closed itself.
        waitUntil { requested(phone) && act.supportFragmentManager.findFragmentByTag(BussinessAddFragment.TAG) == null }
        assertEquals(act.getString(R.string.convenio_accept), alertMessage())

        // The reload tells the menu there is a pending request: only the withdraw button shows.
        waitUntil { ServicePresenter.getInstance().convenioModel?.tienePeticion == 1 }
        val pending = openAgreementMenu(act).requireView()
        assertEquals(View.GONE, pending.findViewById<View>(R.id.et_convenio_data).visibility)
        pending.findViewById<Button>(R.id.btn_button_remove_petition).performClick()
        // Both the store and the reloaded model are in the condition, so a stale tienePeticion of
        // 1 cannot let the step pass.
        waitUntil { !requested(phone) && ServicePresenter.getInstance().convenioModel?.tienePeticion == 0 }

        // Once a member (the admin took them in), the same item offers leaving the agreement.
        synchronized(server.store) { seed().members[phone] = "2024-02-01" }
        // reloadConvenio makes ServicePresenter fetch the membership written to the store just
        // above; the condition below then waits for isConvenio to turn true.
        act.reloadConvenio()
        waitUntil { ServicePresenter.getInstance().isConvenio }
        val leave = openAgreementMenu(act) as BussinessAddFragment
        // isExit marks the same fragment class as the leave screen; the btn_button_add_convenio id
        // now carries the leave label.
        assertTrue(leave.isExit)
        val leaveButton = leave.requireView().findViewById<Button>(R.id.btn_button_add_convenio)
        assertEquals(act.getString(R.string.title_convenios_cancel), leaveButton.text.toString())
        leaveButton.performClick()
        waitUntil { synchronized(server.store) { !seed().members.containsKey(phone) } && !ServicePresenter.getInstance().isConvenio }
    }

    @Test
    fun adminAddsDeletesAcceptsAndRejects() {
        // Destructures a four-element list into four phones; each gets an account so the back end
        // knows it.
        val (added, deleted, accepted, rejected) = listOf("5553600011", "5553600012", "5553600013", "5553600014")
        for (p in listOf(added, deleted, accepted, rejected)) account(p)
        synchronized(server.store) {
            seed().members[deleted] = "2024-01-10"
            seed().requests[accepted] = "2024-01-11"
            seed().requests[rejected] = "2024-01-12"
        }
        val act = openMain(ADMIN)
        openAdmin(act)
        // Every reload builds new pages, so each step works the pages that are on screen now.
        val members = { page<RequisitionUsersFragment>(act).rvUsers!! }
        val requests = { page<ActiveUserFragment>(act).rvUsers!! }
        waitUntil { rowOf(members(), deleted) != null && rowOf(requests(), accepted) != null }
        assertTrue(rowOf(requests(), rejected) != null)

        page<RequisitionUsersFragment>(act).etPhoneNewUser!!.setText(added)
        page<RequisitionUsersFragment>(act).btnNewUser!!.performClick()
        waitUntil { memberOf(added) && alertMessage() == act.getString(R.string.add_user_admon_success) }

        // The delete click waits for the added row, which appears only after the reload that
        // follows the add, so the click lands on the current pages.
        waitUntil { rowOf(members(), added) != null }
        rowOf(members(), deleted)!!.findViewById<View>(R.id.iv_image_delete).performClick()
        waitUntil { !memberOf(deleted) && alertMessage() == act.getString(R.string.success_delete_user) }

        waitUntil { rowOf(members(), deleted) == null }
        // On the requests list iv_image_acepted accepts and iv_image_delete rejects; the same
        // delete id on the members list removes a member.
        rowOf(requests(), accepted)!!.findViewById<View>(R.id.iv_image_acepted).performClick()
        waitUntil { memberOf(accepted) && alertMessage() == act.getString(R.string.acepta_convenio) }

        // Accepting must move the phone: gone from the requests list and present on the members
        // list.
        waitUntil { rowOf(requests(), accepted) == null && rowOf(members(), accepted) != null }
        rowOf(requests(), rejected)!!.findViewById<View>(R.id.iv_image_delete).performClick()
        waitUntil { !requested(rejected) && alertMessage() == act.getString(R.string.rechaza_convenio) }
        waitUntil { rowOf(requests(), rejected) == null }
    }

    /**
     * Both read the seed agreement's maps under the store lock: requested looks at pending
     * requests, memberOf at accepted members.
     */
    private fun requested(phone: String) = synchronized(server.store) { seed().requests.containsKey(phone) }
    private fun memberOf(phone: String) = synchronized(server.store) { seed().members.containsKey(phone) }

    companion object {
        /**
         * Opening the menu as this phone gives BussinesAdmonFragment instead of the join screen.
         */
        const val ADMIN = "5550001000"

        /** The seed agreement (join code CONV100, admin ADMIN) and a registered user, in the back end. */
        fun seed(): Store.Agreement = TestBackend.server.store.agreements.first { it.code == "CONV100" }
        /**
         * Registers an active user under the next free id and increments nextUserId; calling it
         * twice for one phone replaces the earlier user with one under a new id.
         */
        fun account(phone: String) = synchronized(TestBackend.server.store) {
            val st = TestBackend.server.store
            st.users[phone] = Store.User().apply { id = st.nextUserId++; this.phone = phone; name = "Socio $phone"; active = true }
        }

        /**
         * The app started from its launcher for a logged-in user with location allowed: SplashActivity
         * opens MainActivity, which is returned once it knows the connection and the user's agreement.
         */
        fun openMain(phone: String): MainActivity {
            // The logged-in user and the granted permissions are set before SplashActivity is
            // built, so the splash sees them when it picks the next screen.
            loggedInUser(TestBackend.server, phone)
            val app = RuntimeEnvironment.getApplication()
            grantAppPermissions()
            Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
            var next: Intent? = null
            // nextStartedActivity removes each intent it returns, so intents for other activities
            // are consumed until MainActivity's appears.
            waitUntil { next = shadowOf(app).nextStartedActivity; next?.component?.className == MainActivity::class.java.name }
            // MainActivity is built from that same intent, so it gets whatever extras the splash
            // put in it.
            val act = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            waitUntil { GeneralPresenter.getInstance().isConnected && ServicePresenter.getInstance().convenioModel != null }
            return act
        }

        /** The admin's screen, once its two pages (members and requests) are built. */
        fun openAdmin(act: MainActivity) {
            // After the admin screen is confirmed, the condition counts exactly two added pages;
            // page() uses single and would throw on more or fewer.
            assertTrue(openAgreementMenu(act) is BussinesAdmonFragment)
            waitUntil { act.supportFragmentManager.fragments.count { (it is RequisitionUsersFragment || it is ActiveUserFragment) && it.isAdded } == 2 }
        }

        /** Picks menu_abonados in the drawer and returns the screen it put on top. */
        fun openAgreementMenu(act: MainActivity): androidx.fragment.app.Fragment {
            val menu = act.findViewById<NavigationView>(R.id.navview).menu
            act.onNavigationItemSelected(menu.findItem(R.id.menu_abonados))
            // Runs the main looper's pending work so the menu's fragment transaction is committed
            // before content_main is read.
            shadowOf(Looper.getMainLooper()).idle()
            return act.supportFragmentManager.findFragmentById(R.id.content_main)!!
        }

        /**
         * single throws when none or more than one added fragment of T exists.
         */
        inline fun <reified T : androidx.fragment.app.Fragment> page(act: MainActivity): T =
            act.supportFragmentManager.fragments.filterIsInstance<T>().single { it.isAdded }

        /**
         * Reads only the latest dialog's message; the result is null when no dialog was shown or
         * it is not an AppCompat AlertDialog. A check must therefore follow the action that showed
         * the dialog.
         */
        fun alertMessage(): String? =
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

        /** The rows a list shows, laid out the way the screen draws them. */
        fun laidOut(list: RecyclerView): List<View> {
            // A RecyclerView that was never laid out has no children, so it is measured and laid
            // out at a fixed 1080 by 1920 pixels; only rows that fit that height are returned.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }

        /** The row of a user list that shows this phone. */
        fun rowOf(list: RecyclerView, phone: String): View? =
            laidOut(list).firstOrNull { it.findViewById<TextView>(R.id.tv_phone_user).text.toString() == phone }
    }
}
