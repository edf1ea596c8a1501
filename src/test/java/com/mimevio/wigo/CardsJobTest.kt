/*
 * Tests MethodPayFragment, the payment methods list, reached from the profile and from the trip
 * confirmation. Cards are seeded straight into the user's store record and new ones are typed into
 * the fragment's fields. Openpay.tokenIssuer is swapped for a lambda so added cards get
 * predictable tokens, and tearDown restores the issuer captured when the instance was created.
 * Lists are read as the texts of laid-out rows. The chosen method is checked on the screen that
 * opened the list and in the presenters.
 */
package com.mimevio.wigo

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.mimevio.wigo.AgreementJobTest.Companion.alertMessage
import com.mimevio.wigo.AgreementJobTest.Companion.laidOut
import com.mimevio.wigo.AgreementJobTest.Companion.openMain
import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Fragments.*
import mx.openpay.android.Openpay
import mx.openpay.android.TokenIssuer
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import stubs.backend.Store
import java.time.Year

/** Job 37: the payment methods screen, opened from the profile and from the trip confirmation. */
@RunWith(RobolectricTestRunner::class)
class CardsJobTest {
    private lateinit var server: BackendServer
    /**
     * Captures the issuer present when the test instance is created, so tearDown can restore it
     * after a test replaces it.
     */
    private val declineAll = Openpay.tokenIssuer
    @Before fun setUp() { server = freshApp() }
    @After fun tearDown() { Openpay.tokenIssuer = declineAll }

    @Test
    fun fromProfileListAddDeleteAndChoose() {
        val phone = "5553700001"
        val act = openMain(phone)
        // Seeded after openMain; it shows because the screen loads the list when opened below.
        seedCard(phone, "tok_visa", "424242XXXXXX4242")
        val pay = openFromProfile(act)
        waitUntil { methods(pay) == listOf("Efectivo", "424242XXXXXX4242") }

        // The token is "tok_" plus the last four digits, so 5555555555554444 gives tok_4444, the
        // token the store is checked for later.
        Openpay.tokenIssuer = TokenIssuer { "tok_" + it.cardNumber.takeLast(4) }
        // The first click opens the new-card form and the second, after fillCard, submits it; the
        // form is hidden again once the card is added.
        pay.btnAddCard!!.performClick()
        // yearAhead(2) keeps the expiry two years ahead whatever the current year.
        fillCard(pay, "5555555555554444", "12", yearAhead(2), "123")
        pay.btnAddCard!!.performClick()
        waitUntil { methods(pay) == listOf("Efectivo", "424242XXXXXX4242", "555555XXXXXX4444") }
        assertEquals(act.getString(R.string.mp_text_card_added), alertMessage())
        assertEquals(View.GONE, pay.llNewCard!!.visibility)

        // Delete asks for confirmation; the latest dialog's positive button confirms it.
        row(pay, "424242XXXXXX4242").findViewById<View>(R.id.iv_icon_method_pay_cancel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { methods(pay) == listOf("Efectivo", "555555XXXXXX4444") }
        // Only the new card's token remains in the user's record.
        assertEquals(listOf("tok_4444"), synchronized(server.store) { server.store.users[phone]!!.cards.map { it.token } })

        // Tapping a row chooses it and returns to the profile, whose payment text shows "MC 4444"
        // for this card.
        row(pay, "555555XXXXXX4444").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val profile = act.supportFragmentManager.findFragmentById(R.id.content_main) as ProfileFragment
        assertEquals("MC 4444", profile.requireView().findViewById<TextView>(R.id.tv_tp_profile).text.toString())
        // The choice is also kept as the preferred card, read back through GeneralPresenter.
        assertEquals("tok_4444", GeneralPresenter.getInstance().getPreferredCard(act)!!.idTokenTarjeta)
    }

    @Test
    fun fromTripConfirmationTheVoucherAndACardAreOffered() {
        val phone = "5553700002"
        // Membership in CONV100 is seeded before the app opens, so the list offers Vale between
        // Efectivo and the card.
        synchronized(server.store) { server.store.agreements.first { it.code == "CONV100" }.members[phone] = "2024-01-01" }
        val act = openMain(phone)
        seedCard(phone, "tok_amex", "371449XXXXX8431")
        waitUntil { ServicePresenter.getInstance().isConvenio }
        val confirm = openConfirmation(act)
        // Efectivo is shown before any choice.
        assertEquals("Efectivo", confirm.tvMethodPay!!.text.toString())

        confirm.cvPayMethods!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pay = act.supportFragmentManager.findFragmentByTag(MethodPayFragment.TAG) as MethodPayFragment
        waitUntil { methods(pay) == listOf("Efectivo", "Vale", "371449XXXXX8431") }
        row(pay, "371449XXXXX8431").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Picking closes the list, so its tag is gone; both confirmation fields show the card's
        // label and ServicePresenter holds its token.
        assertNull(act.supportFragmentManager.findFragmentByTag(MethodPayFragment.TAG))
        assertEquals("AMEX X8431", confirm.tvMethodPay!!.text.toString())
        assertEquals("AMEX X8431", confirm.tvPayMethodData!!.text.toString())
        assertEquals("tok_amex", ServicePresenter.getInstance().cardCurrent.idTokenTarjeta)
    }

    /**
     * users[phone]!! fails when the phone has no user, so callers seed after openMain has logged
     * the phone in.
     */
    private fun seedCard(phone: String, token: String, number: String) = synchronized(server.store) {
        server.store.users[phone]!!.cards += Store.Card().apply { this.token = token; this.number = number }
    }

    companion object {
        /** The drawer header's picture opens the profile. */
        fun openProfile(act: MainActivity): ProfileFragment {
            // Header view 0 of the drawer holds the profile picture.
            act.findViewById<NavigationView>(R.id.navview).getHeaderView(0).findViewById<View>(R.id.iv_image_profile).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return act.supportFragmentManager.findFragmentByTag(ProfileFragment.TAG) as ProfileFragment
        }

        /** The profile's payment row opens the payment methods. */
        fun openFromProfile(act: MainActivity): MethodPayFragment {
            openProfile(act).requireView().findViewById<View>(R.id.ll_content_tp).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return act.supportFragmentManager.findFragmentByTag(MethodPayFragment.TAG) as MethodPayFragment
        }

        /** The trip confirmation as the price screen leaves it: a route between two points and a price. */
        fun openConfirmation(act: MainActivity): ServiceConfirmateFragment {
            val presenter = ServicePresenter.getInstance()
            // The location engine must be started before the route and price are set on the
            // presenter and the fragment is added.
            waitUntil { presenter.locationEngine?.isStarted == true }
            presenter.latLngSelected = GeoCoordinatehere(19.0414, -98.2063)
            presenter.latLngDestination = GeoCoordinatehere(19.0500, -98.2100)
            presenter.textPrice = "$60 - $70"
            act.supportFragmentManager.beginTransaction()
                .replace(R.id.content_main, ServiceConfirmateFragment(), ServiceConfirmateFragment.TAG)
                .addToBackStack(ServiceConfirmateFragment.TAG).commit()
            shadowOf(Looper.getMainLooper()).idle()
            return act.supportFragmentManager.findFragmentByTag(ServiceConfirmateFragment.TAG) as ServiceConfirmateFragment
        }

        /**
         * Keeps two digits: when the year ends in 99, adding 2 gives 101, and % 100 turns it into
         * 01.
         */
        fun yearAhead(years: Int) = "%02d".format((Year.now().value + years) % 100)

        fun fillCard(pay: MethodPayFragment, number: String, month: String, year: String, cvv: String, holder: String = "Ana Prueba") {
            pay.etHolder!!.setText(holder); pay.etNumber!!.setText(number); pay.etMonth!!.setText(month)
            pay.etYear!!.setText(year); pay.etCvv!!.setText(cvv)
        }

        /**
         * Rows are laid out afresh on each call, so they reflect the adapter's current items.
         */
        private fun rows(pay: MethodPayFragment) = laidOut(pay.rvCards!!)

        /** The methods the list shows, in order. */
        fun methods(pay: MethodPayFragment) = rows(pay).map { it.findViewById<TextView>(R.id.tv_text_method_pay_selected).text.toString() }
        /**
         * single fails when no row, or more than one, shows the text.
         */
        fun row(pay: MethodPayFragment, text: String) = rows(pay).single { it.findViewById<TextView>(R.id.tv_text_method_pay_selected).text.toString() == text }
    }
}
