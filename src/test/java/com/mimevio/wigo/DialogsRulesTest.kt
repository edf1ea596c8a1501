/*
 * Checks the two refusals of FingerPrintHelper on one activity. Without the USE_FINGERPRINT
 * permission no prompt is created. With the permission but no stored password, a successful scan
 * leaves the prompt open with the failure text and records no enrolment.
 */
package com.mimevio.wigo

import android.Manifest
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import com.mimevio.wigo.AgreementJobTest.Companion.openMain
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.Utilerias.FingerPrintHelper
import com.mimevio.wigo.Vista.DialogFragments.FingePrintDialog
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

/** Job 38: the refusals in the fingerprint prompt's helper. */
@RunWith(RobolectricTestRunner::class)
class DialogsRulesTest {
    @Before fun setUp() { freshApp() }

    @Test
    fun fingerprintNeedsThePermissionAndAStoredPassword() {
        val act = openMain("5553800012")
        val manager = act.getSystemService(FingerprintManager::class.java)
        val sensor = Shadow.extract<ShadowFingerprintManager>(manager)
        // The sensor is set up once for both cases, so only the permission and the stored user
        // change between them.
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)

        // Without USE_FINGERPRINT no scan starts and no prompt appears.
        FingerPrintHelper(act).startAuth(manager, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(act.supportFragmentManager.findFragmentByTag(FingePrintDialog.TAG))

        // A user with neither password nor Facebook id cannot enrol: the prompt says so and stays.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        // The password is cleared on the stored user, and setUser saves it so the helper finds
        // none.
        val user = LoginPresenter.getInstance().getUser(act).apply { password = null }
        LoginPresenter.getInstance().setUser(user, RuntimeEnvironment.getApplication())
        FingerPrintHelper(act).startAuth(manager, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The scan itself succeeds, so the refusal comes from the missing password, not from the
        // sensor.
        sensor.authenticationSucceeds()
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = act.supportFragmentManager.findFragmentByTag(FingePrintDialog.TAG) as FingePrintDialog
        assertEquals(act.getString(R.string.authentication_failed), prompt.tvText!!.text.toString())
        assertFalse(PreferencesManager.getInstance(act).userFingerPrint.isFingerprint)
    }
}
