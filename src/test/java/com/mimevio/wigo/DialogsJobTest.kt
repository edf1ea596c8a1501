/*
 * Shows each dialog fragment on a MainActivity opened with openMain, the way another screen would,
 * and checks what its buttons, arguments and callbacks change. The changes are checked in views,
 * in stored preferences and in the back end's Store. show is the common entry point: it commits
 * the fragment, drains the main looper so the dialog exists, and asserts that it is showing.
 * closed then reports whether the fragment has left the manager. Effects that depend on a back-end
 * answer are polled with waitUntil, while local effects are checked right after idling the looper.
 */
package com.mimevio.wigo

import android.Manifest
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.platform.app.InstrumentationRegistry
import com.mimevio.wigo.AgreementJobTest.Companion.ADMIN
import com.mimevio.wigo.AgreementJobTest.Companion.alertMessage
import com.mimevio.wigo.AgreementJobTest.Companion.laidOut
import com.mimevio.wigo.AgreementJobTest.Companion.openAdmin
import com.mimevio.wigo.AgreementJobTest.Companion.openMain
import com.mimevio.wigo.AgreementJobTest.Companion.page
import com.mimevio.wigo.Negocio.Modelos.PhonesModel
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.Utilerias.FingerPrintHelper
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.DialogFragments.*
import com.mimevio.wigo.Vista.Fragments.RequisitionUsersFragment
import com.mimevio.wigo.Vista.Interfaces.IExecuteActionCoupon
import com.mimevio.wigo.Vista.Interfaces.ISelectPhone
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

/** Job 38: the dialogs made for other screens, shown on MainActivity as a caller would show them. */
@RunWith(RobolectricTestRunner::class)
class DialogsJobTest {
    private lateinit var server: BackendServer
    @Before fun setUp() { server = freshApp() }

    /**
     * Generic so each caller gets its own dialog type back for requireView or its methods. show
     * alone only queues the transaction; without the idle, dialog would still be null and the !!
     * would throw.
     */
    private fun <T : DialogFragment> show(act: MainActivity, dialog: T, tag: String): T {
        dialog.show(act.supportFragmentManager, tag)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.dialog!!.isShowing)
        return dialog
    }

    /**
     * Dismissal is detected by the fragment leaving the manager under its tag, not by the dialog's
     * showing state.
     */
    private fun closed(act: MainActivity, tag: String) = act.supportFragmentManager.findFragmentByTag(tag) == null

    @Test
    fun rateAppSendsEachOfItsThreeAnswers() {
        val phone = "5553800001"
        val act = openMain(phone)
        // Reads the answer stored for this phone under the lock. It stays null until an answer
        // arrives, so each wait below holds out for the exact code its button sends.
        val review = { synchronized(server.store) { server.store.appReviews[phone] } }

        // Each round needs a new fragment, because the previous one was removed. The three buttons
        // map to distinct codes on each side: "remember" sends 1 and leaves the local rating flag
        // at 0, "no remember" sends 0 and sets the flag to 2, and "rate" sends 2.
        show(act, RateAppDialogFragment(), RateAppDialogFragment.TAG).requireView().findViewById<View>(R.id.tv_btn_remember).performClick()
        waitUntil { review() == 1 && closed(act, RateAppDialogFragment.TAG) }
        assertEquals(0, GeneralPresenter.getInstance().getAppRated(act))

        show(act, RateAppDialogFragment(), RateAppDialogFragment.TAG).requireView().findViewById<View>(R.id.tv_btn_no_remember).performClick()
        waitUntil { review() == 0 && closed(act, RateAppDialogFragment.TAG) }
        assertEquals(2, GeneralPresenter.getInstance().getAppRated(act))

        show(act, RateAppDialogFragment(), RateAppDialogFragment.TAG).requireView().findViewById<View>(R.id.btn_button_rate).performClick()
        waitUntil { review() == 2 && closed(act, RateAppDialogFragment.TAG) }
        // Rating also starts an ACTION_VIEW intent whose id query parameter is the app's package
        // name.
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("com.mimevio.wigo", store.data!!.getQueryParameter("id"))
    }

    @Test
    fun pickedPhoneGoesBackToTheNewMemberField() {
        val act = openMain(ADMIN)
        openAdmin(act)
        // The members page is passed as the phone callback, so a pick lands in its new-member
        // field.
        val members = page<RequisitionUsersFragment>(act)
        val phones = listOf(PhonesModel("5536000031", "Móvil"), PhonesModel("2221234567", "Casa"))
        val dialog = show(act, PhonesDialogFragment(phones, members), PhonesDialogFragment.TAG)

        val rows = laidOut(dialog.requireView().findViewById(R.id.rv_recycler_streets))
        // Each row reads "number - label", in the order given.
        assertEquals(listOf("5536000031 - Móvil", "2221234567 - Casa"), rows.map { it.findViewById<TextView>(R.id.tv_name_street).text.toString() })
        // Picking the second row checks that the position maps to the right entry. Only the
        // number, without its label, reaches the field.
        rows[1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2221234567", members.etPhoneNewUser!!.text.toString())
        assertTrue(closed(act, PhonesDialogFragment.TAG))
    }

    @Test
    fun pushNoticeShowsItsArgumentsUntilAccepted() {
        val act = openMain("5553800002")
        val notice = PushNotificationDialogFragment().apply {
            arguments = Bundle().apply {
                // Title and button are passed as string resource ids, the message as plain text.
                // The keys must match the names the fragment reads.
                putInt("titlePush", R.string.app_name); putString("messagePush", "Tu conductor llegó"); putInt("buttonPush", R.string.text_accept)
            }
        }
        val view = show(act, notice, PushNotificationDialogFragment.TAG).requireView()
        assertEquals(listOf(act.getString(R.string.app_name), "Tu conductor llegó", act.getString(R.string.text_accept)),
            listOf(R.id.tv_title_push, R.id.tv_text_push, R.id.btn_button_close_push).map { view.findViewById<TextView>(it).text.toString() })
        view.findViewById<View>(R.id.btn_button_close_push).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(closed(act, PushNotificationDialogFragment.TAG))
    }

    @Test
    fun couponEntryStaysOpenOnAFailureAndHandsOnASuccess() {
        val act = openMain("5553800003")
        val handed = mutableListOf<String>()
        // Every code handed on is recorded, so the test can check that exactly one arrives.
        val coupon = CouponDialogFragment().apply { changeCoupon(object : IExecuteActionCoupon { override fun changeCoupon(coupon: String) { handed += coupon } }) }
        show(act, coupon, CouponDialogFragment.TAG)
        assertTrue(coupon.requireView().findViewById<View>(R.id.et_coupon_text).isShown)

        // The failure text arrives with an HTML entity and is shown decoded. A null text falls
        // back to the generic error string, and the dialog stays open in both cases.
        coupon.failCoupon("Cup&oacute;n vencido")
        assertEquals("Cupón vencido", alertMessage())
        coupon.failCoupon(null)
        assertEquals(act.getString(R.string.text_error_coupon), alertMessage())
        assertFalse(closed(act, CouponDialogFragment.TAG))

        // Success passes the code to the callback, shows the success alert and dismisses the
        // dialog. The idle lets the dismissal commit.
        coupon.successCoupon("TAXI50")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("TAXI50"), handed)
        assertEquals(act.getString(R.string.text_success_coupon), alertMessage())
        assertTrue(closed(act, CouponDialogFragment.TAG))
    }

    @Test
    fun fingerprintPromptShowsFailuresAndEnrolsOnSuccess() {
        val phone = "5553800004"
        val act = openMain(phone)
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted, and the shadow reports hardware plus one enrolled
        // fingerprint, so the helper's start conditions hold.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        val manager = act.getSystemService(FingerprintManager::class.java)
        val sensor = Shadow.extract<ShadowFingerprintManager>(manager)
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)

        val helper = FingerPrintHelper(act)
        // Starts the scan with a null crypto object. The prompt opens with an empty message.
        helper.startAuth(manager, null)
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = act.supportFragmentManager.findFragmentByTag(FingePrintDialog.TAG) as FingePrintDialog
        val text = prompt.requireView().findViewById<TextView>(R.id.tv_text_data)
        assertEquals("", text.text.toString())

        // A failed scan writes the failure string in dark red. A help callback, called directly on
        // the helper, replaces the text with its hint, and neither closes the prompt.
        sensor.authenticationFails()
        assertEquals(act.getString(R.string.authentication_failed), text.text.toString())
        assertEquals(act.getColor(android.R.color.holo_red_dark), text.currentTextColor)
        helper.onAuthenticationHelp(1, "Mueve un poco el dedo")
        assertEquals("Mueve un poco el dedo", text.text.toString())
        assertFalse(closed(act, FingePrintDialog.TAG))

        // A successful scan closes the prompt, shows a toast and stores the enrolment. The
        // enrolment holds this phone and the password in its hashed form.
        sensor.authenticationSucceeds()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(closed(act, FingePrintDialog.TAG))
        assertEquals(act.getString(R.string.authentication_success), ShadowToast.getTextOfLatestToast())
        val enrolled = PreferencesManager.getInstance(act).userFingerPrint
        assertTrue(enrolled.isFingerprint)
        assertEquals(phone, enrolled.phone)
        assertEquals(Utils.convertHashPassword("secreto1"), enrolled.password)
    }

    /** The app restored (after the system ended it) while the list of numbers is shown: it comes back with the dialog. */
    @Test
    fun phoneListComesBackWhenTheAppIsRestored() {
        val act = openMain("5552250006")
        val phones = listOf(PhonesModel("5536000031", "Móvil"), PhonesModel("2221234567", "Casa"))
        // A no-op callback is enough, because nothing is picked.
        show(act, PhonesDialogFragment(phones, object : ISelectPhone { override fun selecPhone(phone: String) {} }), PhonesDialogFragment.TAG)
        val state = Bundle()
        // Saves state the way the system does before ending the process. The new activity is built
        // from the same intent and that bundle, and the dialog is found again by its tag without
        // show being called.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(act, state)
        val again = Robolectric.buildActivity(MainActivity::class.java, act.intent).setup(state).get()
        assertTrue(again.supportFragmentManager.findFragmentByTag(PhonesDialogFragment.TAG) is PhonesDialogFragment)
    }
}
