/*
 * Checks the card rules behind the payment methods screen in two ways:
 * ServicePresenter.validateNewCard is called directly with CardModel values built by card, and the
 * screen itself is driven through its add-card form and its remove icon. The back end's Store is
 * read and changed only under its own lock. Every test starts from freshApp, and tearDown puts
 * back the token issuer in place when the instance was built, so a replacement issuer never
 * outlives its test.
 */
package com.mimevio.wigo

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.mimevio.wigo.AgreementJobTest.Companion.alertMessage
import com.mimevio.wigo.AgreementJobTest.Companion.openMain
import com.mimevio.wigo.CardsJobTest.Companion.fillCard
import com.mimevio.wigo.CardsJobTest.Companion.methods
import com.mimevio.wigo.CardsJobTest.Companion.openFromProfile
import com.mimevio.wigo.CardsJobTest.Companion.openProfile
import com.mimevio.wigo.CardsJobTest.Companion.row
import com.mimevio.wigo.CardsJobTest.Companion.yearAhead
import com.mimevio.wigo.Negocio.Enumerados.EnumTypeCards
import com.mimevio.wigo.Negocio.Modelos.CardModel
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Vista.Fragments.MethodPayFragment
import mx.openpay.android.Openpay
import mx.openpay.android.TokenIssuer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import stubs.backend.Store

/** Job 37: the card checks and the failure answers that the payment methods screen rests on. */
@RunWith(RobolectricTestRunner::class)
class CardsRulesTest {
    private lateinit var server: BackendServer
    /**
     * Read when the instance is built, before any test body runs, so tearDown restores whatever
     * issuer was installed at that moment.
     */
    private val declineAll = Openpay.tokenIssuer
    @Before fun setUp() { server = freshApp() }
    @After fun tearDown() { Openpay.tokenIssuer = declineAll }

    private val visa = "4242424242424242"
    /**
     * By default this builds a card that passes every check: the 16-digit Visa number, month 12, a
     * year two years ahead and a 3-digit CVV. Each failing case below changes only the one field
     * its label names. The default number resolves to the class field, even inside the test that
     * shadows visa with the brand.
     */
    private fun card(type: EnumTypeCards?, number: String = visa, month: String = "12", year: String = yearAhead(2), cvv: String = "123") =
        CardModel().apply { typeCards = type; cardNumber = number; expirationMonth = month; expirationYear = year; cvv2 = cvv }

    @Test
    fun newCardNeedsItsBrandsLengthsAndAFutureExpiry() {
        val presenter = ServicePresenter.getInstance()
        val (visa, master, amex) = listOf(EnumTypeCards.VISA, EnumTypeCards.MASTER_CARD, EnumTypeCards.AMEX)
        // The accepted cases mark the limits: Visa with 16 or 13 digits, Master with 16, and Amex
        // with 15 digits and a 4-digit CVV. Month "01" passes as well as "12".
        listOf(card(visa), card(visa, "4222222222222", month = "01"), card(master, "5555555555554444"),
            card(amex, "378282246310005", cvv = "1234")).forEach { assertTrue(it.cardNumber, presenter.validateNewCard(it)) }
        // The label is the assertion message, so a failure names the rule that let the card
        // through. The cases cover lengths one digit off per brand, CVV length per brand, a null
        // brand, months out of range or not numeric, and empty CVV or year.
        mapOf("expired" to card(visa, year = yearAhead(-1)), "visa of 15" to card(visa, "424242424242424"),
            "master of 15" to card(master, "555555555555444"), "amex of 16" to card(amex, "3782822463100050", cvv = "1234"),
            "amex cvv of 3" to card(amex, "378282246310005"), "visa cvv of 4" to card(visa, cvv = "1234"),
            "unknown brand" to card(null, "6011111111111117"), "month 13" to card(visa, month = "13"),
            "month not a number" to card(visa, month = "ab"), "no cvv" to card(visa, cvv = ""), "no year" to card(visa, year = ""))
            .forEach { (why, c) -> assertFalse(why, presenter.validateNewCard(c)) }
        // Null input must be refused with false rather than throwing.
        assertFalse(presenter.validateNewCard(null))
    }

    @Test
    fun badFormsAreRefusedBeforeAnythingIsSent() {
        val phone = "5553700011"
        val pay = openFromProfile(openMain(phone))
        // A new user has no card, so only cash is listed. Waiting for that list also means the
        // screen's first request has landed before the form is used.
        waitUntil { methods(pay) == listOf("Efectivo") }
        pay.btnAddCard!!.performClick()
        // Two forms, each breaking a different rule: an empty holder name, and an expiry one year
        // in the past.
        for ((holder, year) in listOf("" to yearAhead(2), "Ana Prueba" to yearAhead(-1))) {
            fillCard(pay, "4242424242424242", "12", year, "123", holder)
            pay.btnAddCard!!.performClick()
            assertEquals(pay.getString(R.string.mp_error_card_data), alertMessage())
            // The loading indicator stays hidden, which shows that no request was started.
            assertEquals(View.GONE, pay.pbLoading!!.visibility)
            (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
        }
        // openpayClient is still false: neither refused form reached the back end, whereas the
        // declined card below does reach it.
        synchronized(server.store) { assertFalse(server.store.users[phone]!!.openpayClient) }
        // After a refusal the form stays open so the entries can be corrected.
        assertEquals(View.VISIBLE, pay.llNewCard!!.visibility)
    }

    @Test
    fun declinedDuplicateAndStaleCardsGiveTheirAlerts() {
        val phone = "5553700012"
        val act = openMain(phone)
        synchronized(server.store) {
            // The seeded card is in place before the screen opens. Its token, tok_old, is reused
            // below to make a duplicate.
            server.store.users[phone]!!.cards += Store.Card().apply { token = "tok_old"; number = "424242XXXXXX4242" }
        }
        val pay = openFromProfile(act)
        waitUntil { methods(pay) == listOf("Efectivo", "424242XXXXXX4242") }

        // The billing stand-in declines: the user became a billing client, but no card was added.
        pay.btnAddCard!!.performClick()
        fillCard(pay, "4000000000000002", "12", yearAhead(1), "123")
        pay.btnAddCard!!.performClick()
        waitUntil { alertMessage() == act.getString(R.string.mp_error_card_declined) }
        // openpayClient is true even though the card was declined. The client registration
        // therefore happens before the token is refused.
        synchronized(server.store) { assertTrue(server.store.users[phone]!!.openpayClient) }

        // A token the back end already holds is refused when it is registered.
        Openpay.tokenIssuer = TokenIssuer { "tok_old" }
        // No fillCard here: the form kept from the declined attempt is submitted again, now
        // tokenized as tok_old.
        pay.btnAddCard!!.performClick()
        waitUntil { alertMessage() == act.getString(R.string.mp_error_register_card) }
        assertEquals(View.GONE, pay.pbLoading!!.visibility)
        // Still exactly one card, so the duplicate was not stored.
        synchronized(server.store) { assertEquals(1, server.store.users[phone]!!.cards.size) }

        // A card deleted elsewhere meanwhile: the back end's words are shown.
        synchronized(server.store) { server.store.users[phone]!!.cards.clear() }
        // The Store was emptied after the list was drawn, so this row is still shown while the
        // back end no longer knows the card. The remove icon asks for confirmation, and the
        // positive button sends the delete.
        row(pay, "424242XXXXXX4242").findViewById<View>(R.id.iv_icon_method_pay_cancel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The expected text is the back end's own message, not a string resource.
        waitUntil { alertMessage() == "Tarjeta no encontrada" }
    }

    @Test
    fun profileWithoutMailDoesNotOpenThePaymentMethods() {
        val act = openMain("5553700013")
        // The email is blanked on the stored user, and setUser saves it so the profile reads a
        // user without mail.
        val user = LoginPresenter.getInstance().getUser(act).apply { email = "" }
        LoginPresenter.getInstance().setUser(user, RuntimeEnvironment.getApplication())
        openProfile(act).requireView().findViewById<View>(R.id.ll_content_tp).performClick()
        // Draining the main looper would commit any fragment transaction the tap had queued. The
        // null lookup therefore proves the payment methods screen was never added.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(act.supportFragmentManager.findFragmentByTag(MethodPayFragment.TAG))
        assertEquals(act.getString(R.string.text_data_method_pay_fail), alertMessage())
    }
}
