/*
 * Robolectric tests for logging in with phone and password or with Facebook, and for replacing a
 * forgotten password, run against TestBackend's in-process server. Each test seeds an account
 * straight into the server's store, then drives the real activities by setting fields and clicking
 * views. It reads the outcome from the alert on screen, the next started intent,
 * PreferencesManager or the store. Facebook is answered without its servers:
 * acctAnswerFacebookLogin builds the SDK's login result by reflection, and AccountGraphMeShadow
 * answers the profile request from its profile map, which a test sets before pressing the Facebook
 * button. The acct* helpers are internal, so other test files can use them.
 */
package com.mimevio.wigo

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Activities.ChangePasswordActivity
import com.mimevio.wigo.Vista.Activities.LoginActivity
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.PresentationActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Store
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Date

/** Jobs 5, 6 and 8: log in with phone and password, with Facebook, and replace a forgotten password. */
@RunWith(RobolectricTestRunner::class)
class AccountLoginTest {
    /**
     * Every read or write of server.store in these tests holds the store's lock.
     */
    private val server = TestBackend.server

    @Before fun setUp() { freshApp() }

    /** PresentationActivity's login button opens the login screen. */
    private fun openLogin(): LoginActivity {
        // The login button's click only records an intent under Robolectric, so the next line
        // builds LoginActivity from that recorded intent.
        val presentation = Robolectric.buildActivity(PresentationActivity::class.java).setup().get()
        presentation.findViewById<View>(R.id.btn_presentation_login).performClick()
        return Robolectric.buildActivity(LoginActivity::class.java, shadowOf(presentation).nextStartedActivity).setup().get()
    }

    /**
     * Both fields are always set, including empty strings, before login is pressed.
     */
    private fun LoginActivity.typeAndLogin(phone: String, password: String) {
        findViewById<EditText>(R.id.et_phone_login).setText(phone)
        findViewById<EditText>(R.id.et_password_login).setText(password)
        findViewById<View>(R.id.btn_button_login).performClick()
    }

    @Test
    fun loginWithPhoneAndPassword() {
        acctAccount("5552400001")
        val login = openLogin()
        login.typeAndLogin("5552400001", "clave123")
        // The success alert must be accepted before MainActivity is started.
        acctAcceptAlert(login.getString(R.string.text_login_success))
        assertEquals(MainActivity::class.java.name, acctStartedActivity().component!!.className)
        val saved = PreferencesManager.getInstance(login).user
        // The saved password is the hash, so it is compared with
        // Utils.convertHashPassword("clave123") and not the plain text.
        assertEquals(listOf("5552400001", "Eva Cuenta", Utils.convertHashPassword("clave123"), true),
            listOf(saved.telefono, saved.nombre, saved.password, saved.isLogged))
    }

    /** Empty fields never reach the back end; a wrong password or an unknown Facebook account is refused. */
    @Test
    fun loginRefusals() {
        acctAccount("5552400002")
        val login = openLogin()
        // Each pair leaves one field empty; the message is read without waiting because the check
        // happens before any request is sent.
        for ((phone, password) in listOf("" to "clave123", "5552400002" to "")) {
            login.typeAndLogin(phone, password)
            assertEquals(login.getString(R.string.text_data_empty_login), acctAlertMessage())
            // Dismissing keeps the next alert check from reading this dialog again.
            ShadowDialog.getLatestDialog().dismiss()
        }
        login.typeAndLogin("5552400002", "otra-clave")
        // A wrong password is refused by the back end, so the test waits for the reply.
        waitUntil { acctAlertMessage() == login.getString(R.string.text_login_fail) }
        ShadowDialog.getLatestDialog().dismiss()
        assertFalse(PreferencesManager.getInstance(login).isLogged)

        // No account in the store has this fid, so the back end refuses the login.
        AccountGraphMeShadow.profile = mapOf("id" to "fb-sin-cuenta", "name" to "Sin Cuenta", "email" to "nadie@example.com")
        login.findViewById<View>(R.id.btn_login_facebook).performClick()
        acctAnswerFacebookLogin(login)
        waitUntil { acctAlertMessage() == login.getString(R.string.text_login_fail) }
        assertFalse(PreferencesManager.getInstance(login).isLogged)
        assertFalse(login.isFinishing)
    }

    @Test
    fun loginWithFacebook() {
        // The fid links this account to the id that the shadow's profile will report.
        acctAccount("5552400004", fid = "fb-2400004")
        AccountGraphMeShadow.profile = mapOf("id" to "fb-2400004", "name" to "Eva Facebook", "email" to "eva@facebook.example")
        val login = openLogin()
        login.findViewById<View>(R.id.btn_login_facebook).performClick()
        acctAnswerFacebookLogin(login)
        acctAcceptAlert(login.getString(R.string.text_login_success))
        assertEquals(MainActivity::class.java.name, acctStartedActivity().component!!.className)
        val saved = PreferencesManager.getInstance(login).user
        // The store names the account "Eva Cuenta", so "Eva Facebook" shows the saved name comes
        // from the Facebook profile.
        assertEquals(listOf("5552400004", "fb-2400004", "Eva Facebook"), listOf(saved.telefono, saved.fid, saved.nombre))
    }

    @Test
    fun forgottenPasswordIsReplacedThenUsed() {
        acctAccount("5552400005", "vieja1")
        val login = openLogin()
        login.findViewById<View>(R.id.tv_login_forget).performClick()
        // The forgot link's recorded intent is turned into ChangePasswordActivity.
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java, acctStartedActivity()).setup().get()
        change.findViewById<EditText>(R.id.et_phone_change_password).setText("5552400005")
        change.findViewById<View>(R.id.btn_request_code).performClick()
        acctAcceptAlert(change.getString(R.string.code_success_send))
        // The recovery code is read straight from the store, since no message reaches the test.
        val code = synchronized(server.store) { server.store.users["5552400005"]!!.recoveryCode }
        change.findViewById<EditText>(R.id.et_code_change_password).setText(code)
        change.findViewById<EditText>(R.id.et_pass_change_password).setText("nueva22")
        change.findViewById<View>(R.id.btn_change_password).performClick()
        acctAcceptAlert(change.getString(R.string.change_password_success))
        // The change screen closes itself after the success alert is accepted.
        assertTrue(change.isFinishing)
        synchronized(server.store) { assertEquals(Utils.convertHashPassword("nueva22"), server.store.users["5552400005"]!!.password) }

        // The same login screen is reused with the new password.
        login.typeAndLogin("5552400005", "nueva22")
        acctAcceptAlert(login.getString(R.string.text_login_success))
        assertEquals(MainActivity::class.java.name, acctStartedActivity().component!!.className)
    }

    /** Each step's fields are checked; an unknown phone or a wrong code is refused and the password stays. */
    @Test
    fun passwordChangeRefusals() {
        acctAccount("5552400006", "vieja1")
        // Built without an intent, so none of the login screen's state takes part.
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        val phone = change.findViewById<EditText>(R.id.et_phone_change_password)
        val request = change.findViewById<View>(R.id.btn_request_code)
        val send = change.findViewById<View>(R.id.btn_change_password)
        // With an empty phone the request is refused locally, so no wait is needed.
        request.performClick()
        assertEquals(change.getString(R.string.error_no_phone_change_pass), acctAlertMessage())
        // An unknown phone does reach the back end, hence the wait.
        phone.setText("5552499999")
        request.performClick()
        waitUntil { acctAlertMessage() == change.getString(R.string.code_fail_send) }
        phone.setText("5552400006")
        change.findViewById<EditText>(R.id.et_pass_change_password).setText("nueva22")
        // With a password but no code, the local check fires before any request.
        send.performClick()
        assertEquals(change.getString(R.string.code_no_data_change_pass), acctAlertMessage())
        // A code the store never issued for this phone is expected to be refused by the back end.
        change.findViewById<EditText>(R.id.et_code_change_password).setText("0000")
        send.performClick()
        waitUntil { acctAlertMessage() == change.getString(R.string.change_password_fail) }
        synchronized(server.store) { assertEquals(Utils.convertHashPassword("vieja1"), server.store.users["5552400006"]!!.password) }
    }

    /** A Facebook account that shares no email logs in all the same. */
    @Test
    fun facebookWithoutEmailLogsIn() {
        acctAccount("5552250004", fid = "fb-2250004")
        // The profile has no "email" key, so the Graph answer carries no email field.
        AccountGraphMeShadow.profile = mapOf("id" to "fb-2250004", "name" to "Eva Sinmail")
        val login = openLogin()
        login.findViewById<View>(R.id.btn_login_facebook).performClick()
        acctAnswerFacebookLogin(login)
        acctAcceptAlert(login.getString(R.string.text_login_success))
        assertEquals(MainActivity::class.java.name, acctStartedActivity().component!!.className)
        assertEquals("fb-2250004", PreferencesManager.getInstance(login).user.fid)
    }
}

/** An active back-end account ("Eva Cuenta") that this device has not logged in with. */
internal fun acctAccount(phone: String, password: String = "clave123", fid: String? = null) = TestBackend.server.store.let { st ->
    synchronized(st) {
        // Users are keyed by phone, so seeding the same phone again replaces that account under a
        // fresh id.
        st.users[phone] = Store.User().apply {
            id = st.nextUserId++; this.phone = phone; name = "Eva Cuenta"; email = "eva$phone@example.com"
            // The store keeps the same hash the app sends, so a login typed with the plain
            // password matches.
            this.password = Utils.convertHashPassword(password); this.fid = fid; active = true
        }
    }
}

/** The next activity the app started. */
internal fun acctStartedActivity(): Intent {
    // Each nextStartedActivity call consumes one recorded intent, so this waits for the next start
    // and does not return an earlier one twice.
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var next: Intent? = null
    waitUntil { next = app.nextStartedActivity; next != null }
    return next!!
}

/** A form POST to the back end's wigo.php, as another user's app (or this one, earlier) sends it. */
internal fun acctPost(action: String, vararg fields: Pair<String, Any>): String {
    // The action goes in the query string and the fields in the POST body.
    val c = URL(TestBackend.server.url() + "app/api/wigo.php?action=" + action).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    // Only values are URL-encoded; for example "lat" to 19.0436 becomes lat=19.0436, and pairs are
    // joined with "&".
    c.outputStream.use { it.write(fields.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }.toByteArray()) }
    // HttpURLConnection throws on an error status here, so a refused action fails the calling
    // test.
    return c.inputStream.bufferedReader().use { it.readText() }
}

/** The message of the alert now on screen. */
internal fun acctAlertMessage(): String? =
    (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Waits for the alert with this message and presses its positive button. */
internal fun acctAcceptAlert(message: String) {
    // Waiting covers alerts that appear only after a back-end reply.
    waitUntil { acctAlertMessage() == message }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Idling the main looper lets whatever the button triggers run before the helper returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Hands the Facebook SDK's own login screen answer back to the activity that the LoginButton started it
 * from, as that screen would after the person signs in: a token for AccountGraphMeShadow.profile's id.
 */
internal fun acctAnswerFacebookLogin(activity: Activity) {
    // The LoginButton starts FacebookActivity for a result; the started intent is checked to make
    // sure that is the screen being answered.
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
    // The same start is also recorded at application level; consuming it keeps acctStartedActivity
    // from returning it later.
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity   // the same start, as the app saw it
    // The request object the SDK packed into the intent has to go back inside the result.
    val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
    val id = AccountGraphMeShadow.profile.getValue("id")
    // The token expires one hour from now, long enough for the test.
    val hour = Date(System.currentTimeMillis() + 3_600_000)
    val token = AccessToken("token-$id", FacebookSdk.getApplicationId(), id, listOf("email", "public_profile"),
        emptyList(), emptyList(), AccessTokenSource.TEST_USER, hour, Date(), hour)
    // createTokenResult is not public, so reflection opens it to build the result object the SDK
    // expects.
    val create = Class.forName("com.facebook.login.LoginClient\$Result")
        .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java).apply { isAccessible = true }
    val result = create.invoke(null, request, token) as Parcelable
    // receiveResult delivers the answer to the activity's onActivityResult, as FacebookActivity
    // would.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
}

/** Facebook's Graph service can't be reached here: its "me" answer is the profile of the signed-in test account. */
@Implements(GraphRequest::class)
class AccountGraphMeShadow {
    /**
     * request is the GraphRequest instance this shadow stands in for.
     */
    @field:RealObject private lateinit var request: GraphRequest

    @Implementation
    protected fun executeAsync(): GraphRequestAsyncTask? {
        // The profile map becomes the JSON body of the "me" answer as it stands, so any key left
        // out is also missing from the answer.
        val me = JSONObject(profile)
        // The callback is posted to the main looper, so it runs later, as a real request's would,
        // and the returned task is null.
        Handler(Looper.getMainLooper()).post { request.callback?.onCompleted(GraphResponse(request, null, me.toString(), me)) }
        return null
    }

    companion object {
        /**
         * Set by each Facebook test before login; it is not reset here between tests.
         */
        var profile: Map<String, String> = emptyMap()
    }
}
