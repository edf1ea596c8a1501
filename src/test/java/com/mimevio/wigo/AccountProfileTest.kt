/*
 * Drives the profile screen and fingerprint login through Robolectric against the shared test back
 * end, checking both the screens and the back end's store. Each test logs a user in, opens the
 * profile through openProfile, and then acts on it through pickPayment, enrolThenLogInWithFinger
 * and answerPermissions. Every read or write of server.store happens inside
 * synchronized(server.store). AccountKeyStoreProvider stands in for the device key store that the
 * fingerprint code asks for. Its AES keys live in one companion map shared by every key store and
 * generator instance.
 */
package com.mimevio.wigo

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.Vista.Activities.LoginActivity
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.PresentationActivity
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.DialogFragments.FingePrintDialog
import com.mimevio.wigo.Vista.Fragments.MethodPayFragment
import com.mimevio.wigo.Vista.Fragments.ProfileFragment
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import stubs.backend.Store
import java.io.*
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.*
import javax.crypto.spec.SecretKeySpec

/** Jobs 7 and 9: the profile screen (name and mail, balance, payment label, log out) and fingerprint login. */
@RunWith(RobolectricTestRunner::class)
class AccountProfileTest {
    /**
     * The one back end shared by every test class, so any setting changed here must be put back
     * afterwards.
     */
    private val server = TestBackend.server
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the store's "SA" value as it was before the test, because
     * profileBalanceOffAndEditRefusals sets it to 0.
     */
    private var balanceSetting = 0

    @Before fun setUp() {
        freshApp()
        // Registers the in-memory provider under the name "AndroidKeyStore" before the app asks
        // the JCA for that key store.
        Security.addProvider(AccountKeyStoreProvider())
        balanceSetting = synchronized(server.store) { server.store.waitTimes["SA"]!! }
    }

    @After fun tearDown() {
        // Removes the provider by its name, which matches the one AccountKeyStoreProvider passes
        // to Provider.
        Security.removeProvider("AndroidKeyStore")
        // Restores the saved "SA" value so the next test starts with the balance row in its usual
        // state.
        synchronized(server.store) { server.store.waitTimes["SA"] = balanceSetting }
    }

    /** The app's own start for a logged-in user, then the drawer header's picture, which opens the profile. */
    private fun openProfile(): Pair<MainActivity, View> {
        // The splash decides where a logged-in user goes; the intent it starts is reused on the
        // next lines to build MainActivity.
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val next = acctStartedActivity()
        // Builds a throwaway MainActivity only to read the permissions it asks for, then grants
        // them so setup does not stop at a permission request.
        shadowOf(app).grantPermissions(*MainActivity().permissions)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        main.findViewById<NavigationView>(R.id.navview).getHeaderView(0).findViewById<View>(R.id.iv_image_profile).performClick()
        // The fragment appears asynchronously, so the wait lasts until its view exists; the next
        // line relies on requireView() not failing.
        waitUntil { main.supportFragmentManager.findFragmentByTag(ProfileFragment.TAG)?.view != null }
        return main to main.supportFragmentManager.findFragmentByTag(ProfileFragment.TAG)!!.requireView()
    }

    /**
     * Reads any TextView, or an EditText since it is a subclass, as a plain string for assertions.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The payment row opens MethodPayFragment; tapping the method's row there brings its label back to the profile. */
    private fun pickPayment(main: MainActivity, profile: View, method: String) {
        profile.findViewById<View>(R.id.ll_content_tp).performClick()
        var row: View? = null
        // The list fills in after MethodPayFragment opens, so each retry looks the list up again
        // and keeps the first child whose visible texts contain the method string.
        waitUntil {
            val list = main.supportFragmentManager.findFragmentByTag(MethodPayFragment.TAG)?.view?.findViewById<ViewGroup>(R.id.rv_recycler_cards)
            row = list?.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { method in visibleTexts(it) } }
            row != null
        }
        // The wait above only ends once row is set, so the non-null assertion holds here.
        row!!.performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag(ProfileFragment.TAG)?.isVisible == true }
    }

    private fun addCard(phone: String, number: String) = synchronized(server.store) {
        // Gives the card the token "tok-<number>", which the first test later expects in the
        // preferred card saved in preferences.
        server.store.users[phone]!!.cards.add(Store.Card().apply { this.number = number; token = "tok-$number" })
    }

    @Test
    fun profileEditsDataShowsBalanceAndPaymentThenLogsOut() {
        val phone = "5552500001"
        loggedInUser(server, phone)
        // Sets a balance of 120 in the store, which the profile must show as "$120".
        synchronized(server.store) { server.store.users[phone]!!.balance = 120 }
        addCard(phone, "4111111111111111")
        val (main, profile) = openProfile()
        assertEquals("Ana Prueba", profile.text(R.id.et_name_profile))
        assertEquals("ana$phone@example.com", profile.text(R.id.et_mail_profile))
        // The balance comes from the back end after the screen opens, hence a wait rather than a
        // direct read.
        waitUntil { profile.text(R.id.tv_balance_text) == "$120" }
        // No card has been chosen yet, so the label shows the cash method.
        assertEquals("Efectivo", profile.text(R.id.tv_tp_profile))

        profile.findViewById<EditText>(R.id.et_name_profile).setText("Ana María")
        profile.findViewById<EditText>(R.id.et_mail_profile).setText("anamaria@example.com")
        profile.findViewById<View>(R.id.btn_update_profile).performClick()
        // Accepting the success alert is part of the flow; after it, the store and the preferences
        // must both hold the edited name.
        acctAcceptAlert(main.getString(R.string.text_data_update_correct))
        synchronized(server.store) {
            val user = server.store.users[phone]!!
            assertEquals("Ana María" to "anamaria@example.com", user.name to user.email)
        }
        assertEquals("Ana María", PreferencesManager.getInstance(main).user.nombre)

        pickPayment(main, profile, "4111111111111111")
        // The 16-digit number starts with 4, so the label is VISA plus digits 13-16, "VISA 1111".
        assertEquals("VISA 1111", profile.text(R.id.tv_tp_profile))
        assertEquals("tok-4111111111111111", PreferencesManager.getInstance(main).cardPreferred.idTokenTarjeta)

        profile.findViewById<View>(R.id.tv_close_session).performClick()
        acctAcceptAlert(main.getString(R.string.text_close_sesion))
        // Logging out takes the user back to the splash and clears the logged-in flag.
        assertEquals(SplashActivity::class.java.name, acctStartedActivity().component!!.className)
        assertFalse(PreferencesManager.getInstance(main).isLogged)
    }

    /** Numbers over 15 digits show the brand (4 = VISA, else MC) and digits 13-16; shorter ones AMEX and 11-15; cash as is. */
    @Test
    fun paymentLabelFollowsTheChosenMethod() {
        val phone = "5552500002"
        loggedInUser(server, phone)
        addCard(phone, "5555555555554444")
        addCard(phone, "378282246310005")
        val (main, profile) = openProfile()
        // Worked cases: "5555555555554444" has 16 digits and starts with 5, giving "MC 4444".
        // "378282246310005" has 15 digits, giving AMEX plus digits 11-15, "10005". Cash comes back
        // unchanged.
        for ((method, label) in listOf("5555555555554444" to "MC 4444", "378282246310005" to "AMEX 10005", "Efectivo" to "Efectivo")) {
            pickPayment(main, profile, method)
            assertEquals(label, profile.text(R.id.tv_tp_profile))
        }
    }

    /** Balance off in the back end's settings hides its row; an empty field is refused; a back-end refusal keeps the data. */
    @Test
    fun profileBalanceOffAndEditRefusals() {
        val phone = "5552500004"
        loggedInUser(server, phone)
        synchronized(server.store) { server.store.waitTimes["SA"] = 0 }
        val (main, profile) = openProfile()
        // With the setting at 0, the balance container is GONE as soon as the profile opens.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.ll_container).visibility)
        profile.findViewById<EditText>(R.id.et_name_profile).setText("")
        profile.findViewById<View>(R.id.btn_update_profile).performClick()
        // An empty name is refused on the screen itself, with no call to the back end. The dialog
        // is dismissed so the next alert read is a new one.
        assertEquals(main.getString(R.string.text_error_no_data), acctAlertMessage())
        ShadowDialog.getLatestDialog().dismiss()

        // Removing the user from the store makes the back end refuse the update for this phone.
        synchronized(server.store) { server.store.users.remove(phone) }
        profile.findViewById<EditText>(R.id.et_name_profile).setText("Otro Nombre")
        profile.findViewById<View>(R.id.btn_update_profile).performClick()
        waitUntil { acctAlertMessage() == main.getString(R.string.text_data_update_fail) }
        // After the refusal, the preferences keep the name shown before the edit.
        assertEquals("Ana Prueba", PreferencesManager.getInstance(main).user.nombre)
    }

    /** Enrol the finger from the profile (after the permission answer), log out, then log in with the finger. */
    @Test
    fun fingerprintEnrolledInProfileLogsIn() {
        val phone = "5552500005"
        loggedInUser(server, phone, "huella1")
        val login = enrolThenLogInWithFinger()
        // The fingerprint record saved at enrolment names this phone, and the login then restores
        // the same user.
        assertEquals(phone, PreferencesManager.getInstance(login).userFingerPrint.phone)
        assertEquals(MainActivity::class.java.name, acctStartedActivity().component!!.className)
        assertTrue(PreferencesManager.getInstance(login).isLogged)
        assertEquals(phone, PreferencesManager.getInstance(login).user.telefono)
    }

    /** A Facebook account logs in with the finger through fb_login, with the FID of the fingerprint record. */
    @Test
    fun fingerprintLogsInFacebookAccount() {
        val phone = "5552500006"
        val user = loggedInUser(server, phone).apply { fid = "fb-2500006"; password = "" }
        // Hands the presenter the Facebook-style user (fid set, empty password) before enrolling,
        // so the fingerprint record carries the FID.
        LoginPresenter.getInstance().setUser(user, app)
        // The store's account gets the same fid, so the back end can find the user by it on the
        // fingerprint login.
        synchronized(server.store) { server.store.users[phone]!!.fid = "fb-2500006" }
        val login = enrolThenLogInWithFinger()
        assertEquals(MainActivity::class.java.name, acctStartedActivity().component!!.className)
        assertEquals(listOf(phone, "fb-2500006"), PreferencesManager.getInstance(login).user.let { listOf(it.telefono, it.fid) })
    }

    /** The profile enrols the finger, the user logs out, and the login screen's finger logs in (its success alert accepted). */
    private fun enrolThenLogInWithFinger(): LoginActivity {
        val (main, profile) = openProfile()
        // Uses a single shadow of the fingerprint manager for both enrolment and the later login,
        // so one successful authentication can be triggered at each step.
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(main.getSystemService(FingerprintManager::class.java))
        // Hardware present, one enrolled finger and a secure lock screen are all set before the
        // profile's option is tapped.
        fingerprints.setIsHardwareDetected(true)
        fingerprints.setDefaultFingerprints(1)
        shadowOf(main.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)

        profile.findViewById<View>(R.id.tv_activate_finger).performClick()
        // The profile asks for permissions first; the fingerprint dialog only appears once the
        // answer is delivered.
        answerPermissions(main)
        waitUntil { main.supportFragmentManager.findFragmentByTag(FingePrintDialog.TAG) != null }
        fingerprints.authenticationSucceeds()
        // The dialog closing marks the end of enrolment; after that, the success toast and the
        // isFingerprint flag are checked.
        waitUntil { main.supportFragmentManager.findFragmentByTag(FingePrintDialog.TAG) == null }
        assertEquals(main.getString(R.string.authentication_success), ShadowToast.getTextOfLatestToast())
        assertTrue(PreferencesManager.getInstance(main).userFingerPrint.isFingerprint)

        profile.findViewById<View>(R.id.tv_close_session).performClick()
        acctAcceptAlert(main.getString(R.string.text_close_sesion))
        // Takes the splash start off the queue so the next acctStartedActivity() returns the
        // intent from the presentation screen.
        acctStartedActivity()
        // Location withdrawn in the system settings meanwhile: the login screen asks again before the finger.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val presentation = Robolectric.buildActivity(PresentationActivity::class.java).setup().get()
        presentation.findViewById<View>(R.id.btn_presentation_login).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, acctStartedActivity()).setup().get()
        login.findViewById<View>(R.id.tv_login_finger).performClick()
        // The login screen asks again because location was denied, and the answer has to include
        // USE_FINGERPRINT.
        answerPermissions(login)
        waitUntil { login.supportFragmentManager.findFragmentByTag(FingePrintDialog.TAG) != null }
        fingerprints.authenticationSucceeds()
        acctAcceptAlert(login.getString(R.string.text_login_success))
        return login
    }

    /** The person grants what the screen asked for; the system hands the answer back to the activity. */
    private fun answerPermissions(activity: AppCompatActivity) {
        // Reads the last request recorded by the activity's shadow: its request code and the
        // permissions it listed.
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.USE_FINGERPRINT in asked.requestedPermissions)
        // Grants the permissions at the application level so later permission checks agree with
        // the result delivered below.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Robolectric records the request but does not answer it, so the result is delivered by
        // hand, with every permission granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** A device without the fingerprint service (its lock screen secured): the option says that it has no support. */
    @Test
    fun fingerprintOptionWithoutItsService() {
        loggedInUser(server, "5554500001")
        // Marks the fingerprint service unavailable before the profile is built.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false)
        val (main, profile) = openProfile()
        // The lock screen is secured and the permission granted, so the missing service is the
        // only unmet condition.
        shadowOf(main.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        profile.findViewById<View>(R.id.tv_activate_finger).performClick()
        assertTrue(ShadowToast.showedToast(main.getString(R.string.no_support_fingerprint)))
    }
}

/** The device's AndroidKeyStore, which Robolectric lacks: AES keys generated for an alias and kept in memory. */
class AccountKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore") {
    init {
        // Maps the JCA type names to the inner classes, which the JCA finds through these
        // class-name strings.
        put("KeyStore.AndroidKeyStore", Keys::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /**
     * Key entries only enter through Generator. The setter methods throw, certificates are never
     * kept, and load and store do nothing, so loading the store without a stream succeeds.
     */
    class Keys : KeyStoreSpi() {
        /**
         * Returns the key stored for the alias, regardless of the password, or null if none
         * exists.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = no()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = no()
        override fun engineInit(keysize: Int, random: SecureRandom?) = no()
        /**
         * Only the parameter-spec init is supported. It requires a KeyGenParameterSpec and keeps
         * its alias for the key to be generated.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        /**
         * Makes a 16-byte random AES key and files it under the alias given to init. Calling this
         * before that init fails on alias!!.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(16).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias!!] = it }
    }

    companion object {
        val keys = ConcurrentHashMap<String, Key>()
        /**
         * Throws for every unsupported operation, and its Nothing type lets each override use it
         * as its body.
         */
        fun no(): Nothing = throw UnsupportedOperationException()
    }
}
