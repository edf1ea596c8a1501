package com.mimevio.wigo

import android.Manifest
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.widget.TextView
import com.mimevio.wigo.AgreementJobTest.Companion.openMain
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.Utilerias.FingerPrintHelper
import com.mimevio.wigo.Vista.DialogFragments.FingePrintDialog
import com.mimevio.wigo.Vista.DialogFragments.PushNotificationDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

/** Job 38: the fall-backs and refusals in the dialogs' own code. */
@RunWith(RobolectricTestRunner::class)
class DialogsRulesTest {
    @Before fun setUp() { freshApp() }

    @Test
    fun pushNoticeWithoutArgumentsShowsItsDefaults() {
        val act = openMain("5553800011")
        val notice = PushNotificationDialogFragment()
        notice.show(act.supportFragmentManager, PushNotificationDialogFragment.TAG)
        shadowOf(Looper.getMainLooper()).idle()
        val view = notice.requireView()
        assertEquals(listOf(act.getString(R.string.title_alert_fail), "", act.getString(R.string.error_general)),
            listOf(R.id.tv_title_push, R.id.tv_text_push, R.id.btn_button_close_push).map { view.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun fingerprintNeedsThePermissionAndAStoredPassword() {
        val act = openMain("5553800012")
        val manager = act.getSystemService(FingerprintManager::class.java)
        val sensor = Shadow.extract<ShadowFingerprintManager>(manager)
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)

        // Without USE_FINGERPRINT no scan starts and no prompt appears.
        FingerPrintHelper(act).startAuth(manager, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(act.supportFragmentManager.findFragmentByTag(FingePrintDialog.TAG))

        // A user with neither password nor Facebook id cannot enrol: the prompt says so and stays.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        val user = LoginPresenter.getInstance().getUser(act).apply { password = null }
        LoginPresenter.getInstance().setUser(user, RuntimeEnvironment.getApplication())
        FingerPrintHelper(act).startAuth(manager, null)
        shadowOf(Looper.getMainLooper()).idle()
        sensor.authenticationSucceeds()
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = act.supportFragmentManager.findFragmentByTag(FingePrintDialog.TAG) as FingePrintDialog
        assertEquals(act.getString(R.string.authentication_failed), prompt.tvText!!.text.toString())
        assertFalse(PreferencesManager.getInstance(act).userFingerPrint.isFingerprint)
    }
}
