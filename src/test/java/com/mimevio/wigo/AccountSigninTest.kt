/*
 * Walks through sign-up with Robolectric, from the presentation screen through the form to the
 * activation screen, against the shared test back end. Each test opens the form through openSignin
 * and submits it through fill. It then checks the next started intent, the alert shown, the store
 * (always read under its lock) and the saved preferences. Facebook logins are answered by the
 * shadow's prepared profile or by a cancelled result. One test points the back end URL at an
 * unreachable address and restores it in a finally block.
 */
package com.mimevio.wigo

import android.app.Activity
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.SigninPresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.Servicios.Enumerados.ErroresEnum
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Activities.ActivateActivity
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.PresentationActivity
import com.mimevio.wigo.Vista.Activities.SigninActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 3 and 4: register (by hand or pre-filled from Facebook), then activate by code and end logged in. */
@RunWith(RobolectricTestRunner::class)
class AccountSigninTest {
    private val server = TestBackend.server

    /**
     * Every test starts from a fresh app state, so nothing is logged in or saved when a test
     * begins.
     */
    @Before fun setUp() { freshApp() }

    /** PresentationActivity's sign-up button opens the form. */
    private fun openSignin(): SigninActivity {
        val presentation = Robolectric.buildActivity(PresentationActivity::class.java).setup().get()
        presentation.findViewById<View>(R.id.btn_presentation_signin).performClick()
        // The presentation screen's shadow hands back the intent its button started, and that
        // intent builds the form.
        return Robolectric.buildActivity(SigninActivity::class.java, shadowOf(presentation).nextStartedActivity).setup().get()
    }

    private fun SigninActivity.field(id: Int) = findViewById<EditText>(id)

    /**
     * A null name or mail leaves that field as it was, so successive calls can keep earlier values
     * or Facebook pre-fills. The click at the end always submits the form.
     */
    private fun SigninActivity.fill(name: String?, mail: String?, phone: String, password: String, terms: Boolean = true) {
        name?.let { field(R.id.et_text_name).setText(it) }
        mail?.let { field(R.id.et_text_mail).setText(it) }
        field(R.id.et_text_phone).setText(phone)
        field(R.id.et_text_pass).setText(password)
        findViewById<CheckBox>(R.id.cb_conditions_check).isChecked = terms
        findViewById<View>(R.id.btn_signin).performClick()
    }

    @Test
    fun registerOpensActivation() {
        val signin = openSignin()
        signin.fill("Marta Ruiz", "marta@example.com", "5552300001", "clave123")
        // Takes the intent the form started once registration succeeded.
        val next = acctStartedActivity()
        assertEquals(ActivateActivity::class.java.name, next.component!!.className)
        assertEquals("5552300001", next.getStringExtra(ActivateActivity.PHONE_DATA))
        assertTrue(signin.isFinishing)
        synchronized(server.store) {
            val user = server.store.users["5552300001"]!!
            assertEquals("Marta Ruiz" to "marta@example.com", user.name to user.email)
            // The store holds the password as Utils.convertHashPassword's hash, never the typed
            // text, and the account stays inactive until its code is entered.
            assertEquals(Utils.convertHashPassword("clave123"), user.password)
            assertFalse(user.active)
        }
    }

    @Test
    fun activateWithResentCodeEndsLoggedIn() {
        val signin = openSignin()
        signin.fill("Raúl Activo", "raul@example.com", "5552300002", "clave456")
        val activate = Robolectric.buildActivity(ActivateActivity::class.java, acctStartedActivity()).setup().get()
        activate.findViewById<View>(R.id.btn_activate_account).performClick()
        // Activating with the code field empty is refused on the screen first.
        assertEquals(activate.getString(R.string.text_error_activate_code), acctAlertMessage())
        ShadowDialog.getLatestDialog().dismiss()

        activate.findViewById<View>(R.id.btn_resend_code).performClick()
        acctAcceptAlert(activate.getString(R.string.text_success_resend))
        // After the resend, the current code is read straight from the store and typed in.
        val code = synchronized(server.store) { server.store.users["5552300002"]!!.activationCode }
        activate.findViewById<EditText>(R.id.et_code_activation).setText(code)
        activate.findViewById<View>(R.id.btn_activate_account).performClick()
        // Success shows two alerts in order, activation and then login, and each must be accepted
        // before MainActivity starts.
        acctAcceptAlert(activate.getString(R.string.text_activate))
        acctAcceptAlert(activate.getString(R.string.text_login_success))
        assertEquals(MainActivity::class.java.name, acctStartedActivity().component!!.className)
        synchronized(server.store) { assertTrue(server.store.users["5552300002"]!!.active) }
        val saved = PreferencesManager.getInstance(activate).user
        assertEquals("5552300002" to "Raúl Activo", saved.telefono to saved.nombre)
        assertTrue(saved.isLogged)
    }

    /** A wrong code leaves the account inactive: the screen's login attempt after it is refused. */
    @Test
    fun wrongActivationCodeIsRefused() {
        openSignin().fill("Iván Espera", "ivan@example.com", "5552300007", "clave654")
        val activate = Robolectric.buildActivity(ActivateActivity::class.java, acctStartedActivity()).setup().get()
        val code = synchronized(server.store) { server.store.users["5552300007"]!!.activationCode }
        // Picks a code that always differs: "1000" unless the real code is "1000", and then
        // "1001".
        activate.findViewById<EditText>(R.id.et_code_activation).setText(if (code == "1000") "1001" else "1000")
        activate.findViewById<View>(R.id.btn_activate_account).performClick()
        waitUntil { acctAlertMessage() == activate.getString(R.string.text_login_fail) }
        synchronized(server.store) { assertFalse(server.store.users["5552300007"]!!.active) }
        assertFalse(PreferencesManager.getInstance(activate).isLogged)
    }

    /** The form checks name, mail, phone, password (not blank, over 3 characters once trimmed) and terms, in that order. */
    @Test
    fun formChecksEachFieldInOrder() {
        val signin = openSignin()
        // Fields kept from earlier rows carry over. Row 2 keeps "Ana", and row 3 adds the mail.
        // Row 4's password "   " trims to empty, and row 5's " abc " trims to 3 characters, which
        // is not over 3. Only "abcd" passes, and the unchecked terms then give the last message.
        val steps = listOf(
            arrayOf(null, null, "", "", false) to R.string.text_btn_add_name,
            arrayOf("Ana", null, "", "", false) to R.string.text_btn_add_mail,
            arrayOf(null, "ana@example.com", "", "", false) to R.string.text_btn_add_phone,
            arrayOf(null, null, "5552300003", "   ", false) to R.string.text_btn_add_pass,
            arrayOf(null, null, "5552300003", " abc ", false) to R.string.text_btn_add_pass,
            arrayOf(null, null, "5552300003", "abcd", false) to R.string.text_btn_add_terms,
        )
        for ((values, message) in steps) {
            signin.fill(values[0] as String?, values[1] as String?, values[2] as String, values[3] as String, values[4] as Boolean)
            assertEquals(signin.getString(message), acctAlertMessage())
            ShadowDialog.getLatestDialog().dismiss()
        }
        // No row reached the back end, so no account exists for the phone.
        synchronized(server.store) { assertNull(server.store.users["5552300003"]) }
    }

    /** The back end's error code picks the ErroresEnum message; no answer at all is the general error. */
    @Test
    fun refusedRegistrationShowsItsError() {
        // Creates the existing account for this phone, whose name, "Eva Cuenta", must survive the
        // refused second registration.
        acctAccount("5552300004")
        val signin = openSignin()
        signin.fill("Otra Persona", "otra@example.com", "5552300004", "clave789")
        waitUntil { acctAlertMessage() == ErroresEnum.REGISTRADO.nombreError }
        synchronized(server.store) { assertEquals("Eva Cuenta", server.store.users["5552300004"]!!.name) }

        val url = System.getProperty("backend.url")
        // Port 1 on the loopback address, so the request gets no answer from a back end.
        System.setProperty("backend.url", "http://127.0.0.1:1/")
        try {
            // Clears the presenter singleton so the next form gets a newly built presenter rather
            // than the one from the first half.
            SigninPresenter.singleton = null
            openSignin().fill("Otra Persona", "otra@example.com", "5552300005", "clave789")
            waitUntil { acctAlertMessage() == ErroresEnum.ERROR_GENERAL.nombreError }
        } finally {
            // Puts the URL back even if the wait fails, because later tests share the same
            // property.
            System.setProperty("backend.url", url)
        }
    }

    /** The Facebook button pre-fills name and mail; the account is registered with the Facebook id (fb_registro). */
    @Test
    fun facebookPrefillsAndRegistersWithItsId() {
        // The profile the Graph shadow returns once the Facebook login completes, here with id,
        // name and email.
        AccountGraphMeShadow.profile = mapOf("id" to "fb-2300006", "name" to "Nora Facebook", "email" to "nora@example.com")
        val signin = openSignin()
        signin.findViewById<View>(R.id.btn_facebook_signin).performClick()
        acctAnswerFacebookLogin(signin)
        waitUntil { signin.field(R.id.et_text_name).text.toString() == "Nora Facebook" }
        assertEquals("nora@example.com", signin.field(R.id.et_text_mail).text.toString())
        // Null name and mail keep the pre-filled values; only phone and password are typed.
        signin.fill(null, null, "5552300006", "clave321")
        val next = acctStartedActivity()
        assertEquals(ActivateActivity::class.java.name, next.component!!.className)
        // The activation intent carries the Facebook flag and id, and the store's account holds
        // the fid together with the hashed password.
        assertTrue(next.getBooleanExtra(ActivateActivity.VALIDATE_FACEBOOK, false))
        assertEquals("fb-2300006", next.getStringExtra(ActivateActivity.PID_FACEBOOK))
        synchronized(server.store) {
            val user = server.store.users["5552300006"]!!
            assertEquals(listOf("fb-2300006", "Nora Facebook", "nora@example.com"), listOf(user.fid, user.name, user.email))
            assertEquals(Utils.convertHashPassword("clave321"), user.password)
        }
    }

    /** Location services turned on or off while the activation screen is open (the screens before it closed or stopped). */
    @Test
    fun activationScreenFollowsLocationServices() {
        // Controllers are kept rather than activities so the earlier screens can be paused,
        // stopped and destroyed below.
        val presentation = Robolectric.buildActivity(PresentationActivity::class.java).setup()
        presentation.get().findViewById<View>(R.id.btn_presentation_signin).performClick()
        val signin = Robolectric.buildActivity(SigninActivity::class.java, shadowOf(presentation.get()).nextStartedActivity).setup()
        signin.get().fill("Lía Ubica", "lia@example.com", "5552250001", "clave111")
        val next = acctStartedActivity()
        signin.pause().stop().destroy()
        presentation.pause().stop()
        Robolectric.buildActivity(ActivateActivity::class.java, next).setup()
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // Switches the GPS provider off, on and off again, so the flag is seen following changes
        // in both directions.
        for (on in listOf(false, true, false)) {
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
            // Running the main looper delivers the provider change before the presenter's flag is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(on, GeneralPresenter.getInstance().isLocated)
        }
    }

    /** Facebook login cancelled, then the form filled by hand: an ordinary sign-up. */
    @Test
    fun cancelledFacebookThenHandSignup() {
        val signin = openSignin()
        signin.findViewById<View>(R.id.btn_facebook_signin).performClick()
        // The Facebook login screen is started for a result; its intent is kept to send the
        // cancellation back.
        val facebook = shadowOf(signin).nextStartedActivityForResult
        // Takes the same start off the application's queue, so the later acctStartedActivity()
        // returns the activation intent.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // A cancelled result with no data, after which the form behaves as an ordinary hand
        // sign-up.
        shadowOf(signin).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null)
        signin.fill("Sara Mano", "sara@example.com", "5552250002", "clave222")
        val next = acctStartedActivity()
        assertEquals(ActivateActivity::class.java.name, next.component!!.className)
        // The default given is true, so the assertion only passes if the extra is present and set
        // to false.
        assertFalse(next.getBooleanExtra(ActivateActivity.VALIDATE_FACEBOOK, true))
        synchronized(server.store) { assertEquals("Sara Mano", server.store.users["5552250002"]!!.name) }
    }

    /** A Facebook account that shares no email still pre-fills the name and registers with its id. */
    @Test
    fun facebookWithoutEmailPrefillsNameAndId() {
        AccountGraphMeShadow.profile = mapOf("id" to "fb-2250003", "name" to "Tomás Sinmail")
        val signin = openSignin()
        signin.findViewById<View>(R.id.btn_facebook_signin).performClick()
        acctAnswerFacebookLogin(signin)
        waitUntil { signin.field(R.id.et_text_name).text.toString() == "Tomás Sinmail" }
        // No email was shared, so the mail is typed by hand while the pre-filled name is kept.
        signin.fill(null, "tomas@example.com", "5552250003", "clave333")
        assertEquals("fb-2250003", acctStartedActivity().getStringExtra(ActivateActivity.PID_FACEBOOK))
        synchronized(server.store) { assertEquals("fb-2250003", server.store.users["5552250003"]!!.fid) }
    }
}
