/*
 * Covers the agreement screens' edge cases: phone checks on the admin's add field and filling it
 * from device contacts. It also covers rows whose store entries vanished, an unknown join code,
 * refused contacts permission, an answer after the screen was left, parallel admin actions,
 * rotation, and a refusal for an account the back end no longer has. It reuses AgreementJobTest's
 * companion helpers for opening the app, its pages and rows. It adds DeviceContacts, a
 * ContentProvider registered under the contacts authority that answers the picker's queries with
 * fixed rows. Store changes between clicks, made under the store lock, create each situation.
 */
package com.mimevio.wigo

import android.Manifest
import android.app.Activity
import android.content.*
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.mimevio.wigo.AgreementJobTest.Companion.ADMIN
import com.mimevio.wigo.AgreementJobTest.Companion.account
import com.mimevio.wigo.AgreementJobTest.Companion.openAdmin
import com.mimevio.wigo.AgreementJobTest.Companion.seed
import com.mimevio.wigo.AgreementJobTest.Companion.alertMessage
import com.mimevio.wigo.AgreementJobTest.Companion.openAgreementMenu
import com.mimevio.wigo.AgreementJobTest.Companion.openMain
import com.mimevio.wigo.AgreementJobTest.Companion.page
import com.mimevio.wigo.AgreementJobTest.Companion.rowOf
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.DialogFragments.PhonesDialogFragment
import com.mimevio.wigo.Vista.Fragments.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer
import stubs.backend.Store
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter

/** Job 36: the checks and failure answers that the agreement screens rest on. */
@RunWith(RobolectricTestRunner::class)
class AgreementRulesTest {
    private lateinit var server: BackendServer
    @Before fun setUp() { server = freshApp() }


    @Test
    fun newMemberPhoneMustHaveTenToFourteenDigits() {
        val act = openMain(ADMIN)
        openAdmin(act)
        val members = page<RequisitionUsersFragment>(act)
        for (typed in listOf("", "555360009", "555360000912345")) {
            // Reset so each pass reads only the toast of its own click.
            ShadowToast.reset()
            members.etPhoneNewUser!!.setText(typed)
            members.btnNewUser!!.performClick()
            // The typed value is the assertion message, so a failure names the input that got
            // through.
            assertEquals(typed, act.getString(R.string.add_user_admon_err), ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, members.pbLoading!!.visibility)
        }
        // Fourteen digits pass the check and reach the back end, which knows no such user.
        members.etPhoneNewUser!!.setText("55536000912345")
        members.btnNewUser!!.performClick()
        // Visible right after the click: the length check passed and the request is under way.
        assertEquals(View.VISIBLE, members.pbLoading!!.visibility)
        // No account has this phone, so the back end refuses and the same string comes back, this
        // time in an alert rather than a toast.
        waitUntil { alertMessage() == act.getString(R.string.add_user_admon_err) }
        assertFalse(synchronized(server.store) { seed().members.containsKey("55536000912345") })
        assertEquals(View.GONE, members.pbLoading!!.visibility)
    }

    /** The admin's members page, with the device's contacts readable. */
    private fun membersWithContacts(): Pair<MainActivity, RequisitionUsersFragment> {
        // The provider is registered before the app starts so the app's contacts queries resolve
        // to DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        val act = openMain(ADMIN)
        // READ_CONTACTS is granted so the contacts button goes straight to the picker instead of
        // asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        openAdmin(act)
        return act to page<RequisitionUsersFragment>(act)
    }

    /** The contacts button, and the picker's answer with the contact. */
    private fun pickContact(act: MainActivity, members: RequisitionUsersFragment, contact: String) {
        // The click must start an ACTION_PICK activity for result. peek leaves it queued, and
        // receiveResult answers with a contact URI whose last segment is the given id, which
        // DeviceContacts reads back.
        members.btnPhone!!.performClick()
        val pick = shadowOf(act).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact)))
    }

    @Test
    fun memberPickedFromContactsIsCleanedAndAdded() {
        account("5536000021")
        val (act, members) = membersWithContacts()
        // Contact 7's number is "+52 (55) 3600-0021"; the field must end up with the ten digits
        // 5536000021, matching the account created above.
        pickContact(act, members, "7")
        waitUntil { members.etPhoneNewUser!!.text.toString() == "5536000021" }
        members.btnNewUser!!.performClick()
        waitUntil { alertMessage() == act.getString(R.string.add_user_admon_success) }
        // The map holds the phone only after the back end accepted the add.
        assertNotNull(synchronized(server.store) { seed().members["5536000021"] })

        // A contact without a phone leaves the field as it was (on the pages the reload built).
        waitUntil { rowOf(page<RequisitionUsersFragment>(act).rvUsers!!, "5536000021") != null }
        // The reload after the add replaced the page, so the new page's field and button are used.
        val reloaded = page<RequisitionUsersFragment>(act)
        // Pre-filling the field shows that a contact without a phone leaves it untouched.
        reloaded.etPhoneNewUser!!.setText("5536000021")
        pickContact(act, reloaded, "8")
        // This toast text is a literal, not a resource, and is matched verbatim.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Este contacto no tiene número de teléfono" }
        assertEquals("5536000021", reloaded.etPhoneNewUser!!.text.toString())
    }

    /** A contact with several numbers opens the list of them; the one picked fills the field. */
    @Test
    fun contactWithSeveralNumbersAsksWhichOne() {
        val (act, members) = membersWithContacts()
        // Contact 9 has two numbers, so a PhonesDialogFragment appears; its list is found by tag
        // and by the rv_recycler_streets id in its view.
        pickContact(act, members, "9")
        var list: RecyclerView? = null
        // The lambda assigns list as a side effect, so the found view is usable after the wait.
        waitUntil { list = members.parentFragmentManager.findFragmentByTag(PhonesDialogFragment.TAG)?.view?.findViewById(R.id.rv_recycler_streets); list != null }
        // single expects one text per row. "+521 55 3600 0091" loses its prefix to give
        // 5536000091, and "(222) 555-0092" gives 2225550092.
        assertEquals(listOf("5536000091 - Luis Dos", "2225550092 - Luis Dos"), list!!.rowTexts().map { it.single() })
        // Clicking the second row fills the field at once; the assertion follows with no wait.
        list!!.getChildAt(1).performClick()
        assertEquals("2225550092", members.etPhoneNewUser!!.text.toString())
    }

    /** The admin's screen once it lists [member] among the members and [request] among the requests. */
    private fun adminWith(member: String, request: String): MainActivity {
        // Accounts and entries are seeded before the admin opens the screen, so the pages' first
        // load already lists both phones.
        account(member); account(request)
        synchronized(server.store) { seed().members[member] = "2024-01-10"; seed().requests[request] = "2024-01-11" }
        val act = openMain(ADMIN)
        openAdmin(act)
        waitUntil { rowOf(page<RequisitionUsersFragment>(act).rvUsers!!, member) != null && rowOf(page<ActiveUserFragment>(act).rvUsers!!, request) != null }
        return act
    }

    @Test
    fun staleRowsGiveEachActionsFailureAlert() {
        val (member, request) = "5553600031" to "5553600032"
        val act = adminWith(member, request)
        val members = { page<RequisitionUsersFragment>(act).rvUsers!! }
        val requests = { page<ActiveUserFragment>(act).rvUsers!! }
        // Meanwhile the member left and the request was withdrawn.
        synchronized(server.store) { seed().members.remove(member); seed().requests.remove(request) }

        // The rows on screen still show both phones, so each click sends a request the back end
        // cannot match. Each action must show its own error alert.
        rowOf(members(), member)!!.findViewById<View>(R.id.iv_image_delete).performClick()
        waitUntil { alertMessage() == act.getString(R.string.error_delete_user) }
        rowOf(requests(), request)!!.findViewById<View>(R.id.iv_image_acepted).performClick()
        waitUntil { alertMessage() == act.getString(R.string.errr_acepta_convenio) }
        rowOf(requests(), request)!!.findViewById<View>(R.id.iv_image_delete).performClick()
        waitUntil { alertMessage() == act.getString(R.string.errr_rechaza_convenio) }
        // Accepting a withdrawn request must not have made the phone a member.
        assertFalse(synchronized(server.store) { seed().members.containsKey(request) })
    }

    @Test
    fun unknownCodeIsRefusedAndTheScreenStays() {
        val phone = "5553600041"
        val act = openMain(phone)
        val join = openAgreementMenu(act) as BussinessAddFragment
        join.requireView().findViewById<EditText>(R.id.et_convenio_data).setText("NOEXISTE")
        join.requireView().findViewById<Button>(R.id.btn_button_add_convenio).performClick()
        waitUntil { alertMessage() == act.getString(R.string.err_convenio) }
        assertEquals(join, act.supportFragmentManager.findFragmentByTag(BussinessAddFragment.TAG))
        assertEquals(View.GONE, join.pbLoading!!.visibility)
        assertFalse(synchronized(server.store) { server.store.agreements.any { it.requests.containsKey(phone) } })
    }

    /** Contacts permission refused: no contact picker opens. */
    @Test
    fun contactsRefusedOpensNoPicker() {
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        val act = openMain(ADMIN)
        openAdmin(act)
        page<RequisitionUsersFragment>(act).btnPhone!!.performClick()
        // Without READ_CONTACTS the click requests the permission. Its request code and
        // permissions are fed back, all marked denied.
        val asked = shadowOf(act).lastRequestedPermission
        assertTrue(Manifest.permission.READ_CONTACTS in asked.requestedPermissions)
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // generateSequence stops at the first null, so this drains every started-for-result intent
        // and checks that none is a pick.
        assertTrue(generateSequence { shadowOf(act).nextStartedActivityForResult }.none { it.intent.action == Intent.ACTION_PICK })
    }

    /** The join request answered after Back left the screen. */
    @Test
    fun joinScreenLeftBeforeTheAnswer() {
        val phone = "5554600001"
        val act = openMain(phone)
        val join = openAgreementMenu(act) as BussinessAddFragment
        join.requireView().findViewById<EditText>(R.id.et_convenio_data).setText("CONV100")
        // The request still reaches the store even though the screen is gone when the answer
        // arrives.
        leaveBeforeTheAnswer(act, server) { join.requireView().findViewById<Button>(R.id.btn_button_add_convenio).performClick() }
        assertTrue(synchronized(server.store) { seed().requests.containsKey(phone) })
    }

    /** A member deleted and a request accepted at once: each answer's reload lands, also after the other rebuilt the pages. */
    @Test
    fun adminDeletesAndAcceptsAtOnce() {
        val (member, request) = "5554600011" to "5554600012"
        val act = adminWith(member, request)
        val members = { page<RequisitionUsersFragment>(act).rvUsers!! }
        // Both clicks happen before either answer is handled, so the second row is taken from
        // pages the first answer's reload may replace.
        rowOf(members(), member)!!.findViewById<View>(R.id.iv_image_delete).performClick()
        rowOf(page<ActiveUserFragment>(act).rvUsers!!, request)!!.findViewById<View>(R.id.iv_image_acepted).performClick()
        // The condition needs both reloads to have landed: the deleted member gone and the
        // accepted phone listed among members.
        waitUntil { rowOf(members(), member) == null && rowOf(members(), request) != null }
    }

    /** The admin's screen and a member's leave screen, when the device turns: the app starts again on its main screen. */
    @Test
    fun agreementScreensAfterARotation() {
        val act = openMain(ADMIN)
        openAdmin(act)
        shownFragment(turned(act), HomeFragment.TAG)

        val phone = "5554600021"
        // Seeded before openMain, so the first load already reports membership and the item opens
        // the leave screen.
        synchronized(server.store) { seed().members[phone] = "2024-02-01" }
        val member = openMain(phone)
        assertTrue((openAgreementMenu(member) as BussinessAddFragment).isExit)
        shownFragment(turned(member), HomeFragment.TAG)
    }

    /** A member whose account the back end no longer knows gets a refusal without records: no agreement, the join screen. */
    @Test
    fun refusalWithoutRecordsLeavesNoAgreement() {
        val phone = "5551240004"
        loggedInUser(server, phone)
        // The phone stays among the agreement's members while its user record is removed from the
        // store.
        synchronized(server.store) { seed().members[phone] = "2024-01-10"; server.store.users.remove(phone) }
        try {
            grantAppPermissions()
            val act = startApp()
            // No state change marks the end of this case, so a fixed second of wall time passes
            // before checking that isConvenio was never set.
            val settled = System.currentTimeMillis() + 1_000
            waitUntil { System.currentTimeMillis() > settled }
            assertFalse(ServicePresenter.getInstance().isConvenio)
            assertTrue(openAgreementMenu(act) is BussinessAddFragment)
        } finally {
            // The seeded membership is removed even when an assertion fails.
            synchronized(server.store) { seed().members.remove(phone) }
        }
    }
}

/** The device's contacts for the picker: contact 7 has a Mexican mobile number, contact 8 none, contact 9 two. */
class DeviceContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Answers two kinds of query. Phone-data URIs return the NUMBER column, filtered by the first
     * selection argument taken as the contact id. Any other URI is treated as one contact whose id
     * is its last path segment.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // A string prefix match, so phone URIs with extra path segments also match.
        if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()))
            return MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                // Only ids 7 and 9 give rows; any other id yields an empty cursor.
                if (args?.firstOrNull() == "7") addRow(arrayOf("+52 (55) 3600-0021"))
                if (args?.firstOrNull() == "9") { addRow(arrayOf("+521 55 3600 0091")); addRow(arrayOf("(222) 555-0092")) }
            }
        val id = uri.lastPathSegment
        return MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME)).apply {
            // Every contact gets the same display name; only id 8 reports HAS_PHONE_NUMBER as 0.
            addRow(arrayOf(id, if (id == "8") "0" else "1", "Luis Dos"))
        }
    }
    /**
     * Nothing writes to this provider, so the type and write methods answer null or zero.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
