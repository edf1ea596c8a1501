/*
 * Shows and edits the signed-in user's profile: name and email fields, a Facebook profile picture,
 * the current payment method, an optional balance, a fingerprint-login switch and logout.
 * onCreateView builds everything once and caches the root view in vista, reading user and card
 * data from the LoginPresenter, GeneralPresenter and ServicePresenter singletons. The fragment is
 * passed as the callback for asynchronous work: getSaldo reports to successSaldos, and after
 * onClick hands the form to editProfile, successUpdate and failUpdate reset the form. Fingerprint
 * setup goes through activateFinger, which must call generateKey before initCipher because both
 * share the keyStore and cipher fields.
 */
package com.mimevio.wigo.Vista.Fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.FingerPrintHelper
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.Interfaces.IExecuteCards
import com.mimevio.wigo.Vista.Interfaces.IGetSaldos
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer
import com.squareup.picasso.Picasso

import java.security.KeyStore
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Also serves as the update button's click listener and as the IGetSaldos receiver for the balance
 * request.
 */
class ProfileFragment : Fragment(), View.OnClickListener, IGetSaldos {

    companion object {
        var TAG = "ProfileFragment"
        /**
         * Alias of the AndroidKeyStore entry that generateKey creates and initCipher reads back;
         * both must use the same value.
         */
        const val KEY_NAME = "1521548548757"
        /**
         * Request code passed to requestPermissions for the fingerprint permission and checked
         * again in onRequestPermissionsResult.
         */
        const val REQUEST_PERMISSIONS = 1
    }

    /**
     * Cached root view. Once it is set, later onCreateView calls return it without rebinding views
     * or re-running setup.
     */
    internal var vista: View? = null
    private var ivProfile: ImageView? = null
    private var etName: EditText? = null
    private var etMail: EditText? = null
    private var btnUpdate: Button? = null
    internal var toolbar: Toolbar? = null
    private var tvCloseSession: TextView? = null
    internal var presenter: LoginPresenter? = null
    internal var pbLoading: ProgressBar? = null
    internal var generalPresenter: GeneralPresenter? = null
    internal var tvTP: TextView? = null
    private lateinit var tvFinger: TextView
    /**
     * Permission set checked by Utils.hasPermissions and requested when the fingerprint option is
     * tapped.
     */
    internal var permissions = arrayOf(Manifest.permission.USE_FINGERPRINT)
    /**
     * The host activity cast to ILockDrawer; the drawer is locked during setup and unlocked in
     * onDestroyView.
     */
    internal var interfazDrawer: ILockDrawer? = null
    private var tvChangeTP: TextView? = null
    private var llContentTP: LinearLayout? = null
    private var ivTPImage: ImageView? = null
    private var tvSaldos: TextView? = null
    private var containerBalance: LinearLayout? = null

    private var fingerprintManager: FingerprintManager? = null
    private var keyguardManager: KeyguardManager? = null

    /**
     * Set by generateKey and read by initCipher, so generateKey has to run first or initCipher
     * finds no key.
     */
    private var keyStore: KeyStore? = null
    private var keyGenerator: KeyGenerator? = null
    private var cipher: Cipher? = null
    /**
     * Wraps the initialised cipher so the fingerprint authentication started by FingerPrintHelper
     * is bound to the keystore key.
     */
    private var cryptoObject: FingerprintManager.CryptoObject? = null

    private var textView:TextView?=null

    /**
     * Inflates and wires the profile screen only on the first call. All setup runs inside one try
     * block, so any exception, such as a missing view under the !! on tvFinger or a host that is
     * not an AppCompatActivity or ILockDrawer, is only logged, and the steps after it are skipped.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_profile, container, false)
            // Logs a "Perfil" analytics event with an empty parameter bundle, once per inflation.
            Firebase.analytics.logEvent("Perfil", ParametersBuilder().bundle)
            try {
                activity?.let {
                    FacebookSdk.sdkInitialize(it)
                }

                generalPresenter = GeneralPresenter.getInstance()
                presenter = LoginPresenter.getInstance()
                pbLoading = vista?.findViewById(R.id.pb_progress_profile)
                llContentTP = vista?.findViewById(R.id.ll_content_tp)
                tvTP = vista?.findViewById(R.id.tv_tp_profile)

                tvFinger = vista?.findViewById<TextView>(R.id.tv_activate_finger)!!
                tvChangeTP = vista?.findViewById(R.id.tv_change_method_pay)
                ivTPImage = vista?.findViewById(R.id.iv_tp_image_profile)
                containerBalance = vista?.findViewById(R.id.ll_container)

                tvSaldos = vista?.findViewById(R.id.tv_balance_text)


                // validate activate balance in service actually
                if (GeneralPresenter.getInstance().timeReload.saldosActiva == 1) {
                    LoginPresenter.getInstance().getSaldo(LoginPresenter.getInstance().user.telefono,this)
                }else{
                    if (LoginPresenter.getInstance().user.telefono.trim() == "5550100001" ||
                        LoginPresenter.getInstance().user.telefono.trim() == "5550100002"){

                        LoginPresenter.getInstance().getSaldo(LoginPresenter.getInstance().user.telefono,this)
                    }else{
                        containerBalance?.visibility = View.GONE
                    }

                }


                // Shows the progress bar while data loads; loadData and successSaldos hide it
                // again.
                pbLoading?.visibility = View.VISIBLE
                // Taken when the stored preferred card has a non-empty number. A card picked in
                // the ServicePresenter takes precedence over the stored one for the label; nothing
                // is saved in this branch.
                if (generalPresenter?.getPreferredCard(activity) != null && generalPresenter?.getPreferredCard(activity)!!.numero != null && generalPresenter?.getPreferredCard(activity)!!.numero != "") {
                    val preferred = if (!ServicePresenter.getInstance().isCardSelected)
                        GeneralPresenter.getInstance()
                            .getPreferredCard(activity) else ServicePresenter.getInstance().cardCurrent

                    if (tvTP != null && preferred!!.numero != null && preferred.numero != "") {

                        // The label is built from the number. "efectivo" or "vale" in any case is
                        // shown unchanged. A number longer than 15 characters shows a brand and
                        // the characters at indices 12–15: "4000123412345678" becomes "VISA 5678",
                        // and any other first digit gives "MC". A shorter number shows "AMEX" and
                        // its last five characters: "370012345678901" becomes "AMEX 78901".
                        if (preferred.numero.lowercase(Locale.getDefault()) != "efectivo" &&
                            preferred.numero.lowercase(Locale.getDefault()) != "vale"
                        ) {

                            if (preferred.numero.length > 15) {
                                if (preferred.numero.substring(0, 1) == "4") {
                                    tvTP?.text = "VISA " + preferred.numero.substring(12, 16)
                                } else {
                                    tvTP?.text = "MC " + preferred.numero.substring(12, 16)
                                }
                            } else {
                                tvTP?.text = "AMEX " + preferred.numero.takeLast(5)
                            }
                        } else {
                            tvTP?.setText(preferred.numero)
                        }
                    }
                } else {
                    // No usable stored card, so the card picked in the ServicePresenter, or
                    // otherwise the stored value, is chosen. It is written back with preferredCard
                    // so the next visit takes the first branch. It is then labelled with the same
                    // rules.
                    val preferred = if (ServicePresenter.getInstance().isCardSelected
                    )
                        ServicePresenter.getInstance().cardCurrent else GeneralPresenter.getInstance()
                        .getPreferredCard(activity)

                    generalPresenter?.preferredCard(
                        activity,
                        preferred!!.numero,
                        preferred.idTokenTarjeta,
                        preferred.isCard,
                        preferred.isCash
                    )
                    if (tvTP != null && preferred?.numero != null && preferred.numero != "") {
                        if (preferred.numero.lowercase(Locale.getDefault()) != "efectivo" &&
                            preferred.numero.lowercase(Locale.getDefault()) != "vale"
                        ) {

                            if (preferred.numero.length > 15) {
                                if (preferred.numero.substring(0, 1) == "4") {
                                    tvTP?.text = "VISA " + preferred.numero.substring(12, 16)
                                } else {
                                    tvTP?.text = "MC " + preferred.numero.substring(12, 16)
                                }
                            } else {
                                tvTP?.text = "AMEX " + preferred.numero.takeLast(5)
                            }
                        } else {
                            tvTP?.setText(preferred.numero)
                        }
                    }
                }

                ivProfile = vista?.findViewById(R.id.iv_image_profile)
                etName = vista?.findViewById(R.id.et_name_profile)
                etMail = vista?.findViewById(R.id.et_mail_profile)
                btnUpdate = vista?.findViewById(R.id.btn_update_profile)
                toolbar = vista?.findViewById(R.id.toolbar_general)
                // The host becomes the support action bar owner so the toolbar shows the profile
                // title and an up arrow, which onOptionsItemSelected handles.
                val appCompatActivity = activity as AppCompatActivity
                appCompatActivity.setSupportActionBar(toolbar)
                appCompatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                appCompatActivity.supportActionBar!!.setTitle(R.string.title_profile)
                tvCloseSession = vista?.findViewById(R.id.tv_close_session)

                // Forwards to the payment-method row, so both views share one handler.
                tvChangeTP?.setOnClickListener {
                    llContentTP?.performClick()
                }
                llContentTP?.setOnClickListener {
                    // Opens the payment method picker only when the stored user has a non-empty
                    // email; otherwise an error alert is shown instead.
                    if (presenter?.getUser(activity) != null && presenter?.getUser(activity)?.email != null && presenter?.getUser(activity)?.email!! != "") {
                        val fragmentTransaction =
                            activity?.supportFragmentManager?.beginTransaction()
                        val fragment = MethodPayFragment()
                        // The picker reports the chosen method here. It is saved as the preferred
                        // card, then tvTP is relabelled with the same VISA/MC/AMEX/cash rules used
                        // during setup. An empty method leaves the label as it was.
                        fragment.changeCard(object : IExecuteCards {
                            override fun changeCards(
                                methodPay: String,
                                tokenMethosPay: String,
                                isCard: Boolean,
                                isCash: Boolean
                            ) {
                                GeneralPresenter.getInstance().preferredCard(activity,methodPay,tokenMethosPay,isCard,isCash)
                                if (tvTP != null && methodPay != "") {
                                    if (methodPay.lowercase(Locale.getDefault()) != "efectivo" &&
                                        methodPay.lowercase(Locale.getDefault()) != "vale"
                                    ) {

                                        if (methodPay.length > 15) {
                                            if (methodPay.substring(0, 1) == "4") {
                                                tvTP?.text = "VISA " + methodPay.substring(12, 16)
                                            } else {
                                                tvTP?.text = "MC " + methodPay.substring(12, 16)
                                            }
                                        } else {
                                            tvTP?.text = "AMEX " + methodPay.takeLast(5)
                                        }
                                    } else {
                                        tvTP?.setText(methodPay)
                                    }
                                }
                            }
                        })
                        // Added to the back stack so Back returns to this fragment, which then
                        // reuses its cached view.
                        fragmentTransaction?.addToBackStack(MethodPayFragment.TAG)
                        fragmentTransaction?.replace(R.id.content_main, fragment, MethodPayFragment.TAG)
                        fragmentTransaction?.commit()
                    } else {
                        Utils.showAlertOnlyOk(
                            activity,
                            R.string.error_general,
                            R.string.text_data_method_pay_fail,
                            R.string.text_accept
                        )
                    }
                }

                tvCloseSession?.setOnClickListener {
                    try {
                        // Asks for confirmation before logging out. On accept, the presenter
                        // clears the session, SplashActivity is started, and finishAffinity closes
                        // every activity in the task below it. The Facebook login session is then
                        // cleared as well.
                        AlertDialog.Builder(activity!!, R.style.Theme_Alert_Default)
                            .setTitle(R.string.title_profile)
                            .setMessage(R.string.text_close_sesion)
                            .setPositiveButton(R.string.text_accept) { _, _ ->
                                presenter?.logout(activity)
                                startActivity(Intent(activity, SplashActivity::class.java))
                                activity?.finishAffinity()
                                LoginManager.getInstance().logOut()
                            }
                            .setNegativeButton(R.string.text_cancel) { _, _ ->
                            }
                            .show()
                    } catch (e: Exception) {
                        Log.e("ProfileFragment", "Error en onClick: ${e.message}")

                    }
                }

                // The update button is handled by this fragment's onClick.
                btnUpdate?.setOnClickListener(this)
                loadData()

                // Fails with ClassCastException if the host activity does not implement
                // ILockDrawer; that is caught by the surrounding try.
                interfazDrawer = activity as ILockDrawer
                interfazDrawer?.lockDrawer()



                // The fingerprint option appears only when fingerprint login is not already
                // enabled and a password is stored. Tapping it starts activation directly if
                // USE_FINGERPRINT is granted, or requests the permission first.
                if (!PreferencesManager.getInstance(appCompatActivity)?.userFingerPrint?.isFingerprint!!) {
                    val password =
                        PreferencesManager.getInstance(appCompatActivity)?.user?.password
                    if (password != null) {
                        tvFinger.visibility = View.VISIBLE
                        tvFinger.setOnClickListener {
                            if (Utils.hasPermissions(appCompatActivity, permissions)) {
                                activateFinger()
                            } else {
                                requestPermissions(permissions, REQUEST_PERMISSIONS)
                            }
                        }
                    } else {
                        tvFinger.visibility = View.GONE
                    }
                } else {
                    tvFinger.visibility = View.GONE
                }
            } catch (e: Exception) {
                Log.e("ProfileFragment", "Error en onCreateView: ${e.message}")
            }
        } else {
            // Back from a screen opened over the profile: onDestroyView unlocked the drawer.
            interfazDrawer?.lockDrawer()
        }
        return vista
    }

    /**
     * The answer to requestPermissions. Calls activateFinger only when the permission was granted
     * and the request code equals REQUEST_PERMISSIONS (1); any other answer is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            if (requestCode == REQUEST_PERMISSIONS) {
                activateFinger()
            }
        }
    }

    /**
     * No saldo could be read: the spinner goes and no balance is shown.
     */
    override fun failSaldos() {
        pbLoading?.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    override fun successSaldos(saldo: Int) {
        pbLoading?.visibility = View.GONE
        tvSaldos?.text = "$$saldo"
        tvSaldos?.setOnClickListener {
            val fragmentTransaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
            // Four animators, in order: enter, exit, pop enter and pop exit, so going forward and
            // returning both fade.
            fragmentTransaction?.setCustomAnimations(
                android.R.animator.fade_in,
                android.R.animator.fade_out,
                android.R.animator.fade_in,
                android.R.animator.fade_out
            )
            val balanceFragment = BalanceFragment()
            // The profile is replaced in content_main and kept on the back stack, so Back returns
            // here.
            fragmentTransaction?.replace(R.id.content_main, balanceFragment, BalanceFragment.TAG)
            fragmentTransaction?.addToBackStack(BalanceFragment.TAG)
            fragmentTransaction?.commit()
        }
    }


    /**
     * Checks the device before starting fingerprint authentication. Missing hardware, a missing
     * permission and no enrolled fingerprints each show a toast without stopping the method. Only
     * an insecure keyguard skips key creation. Otherwise a fresh key is generated, and if
     * initCipher succeeds the cipher is wrapped in a CryptoObject and handed to
     * FingerPrintHelper.startAuth.
     */
    fun activateFinger() {
        keyguardManager =
            activity?.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        fingerprintManager =
            activity?.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        if (fingerprintManager?.isHardwareDetected != true) {
            Toast.makeText(
                activity as Context,
                R.string.no_support_fingerprint,
                Toast.LENGTH_LONG
            ).show()
        }
        if (ActivityCompat.checkSelfPermission(
                activity as Context,
                Manifest.permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(
                activity as Context,
                R.string.activate_fingerprint,
                Toast.LENGTH_LONG
            ).show()
        }
        if (fingerprintManager?.hasEnrolledFingerprints() != true) {
            Toast.makeText(
                activity as Context,
                R.string.finger_print_con_configure,
                Toast.LENGTH_LONG
            ).show()
        }
        // A secure lock screen (PIN, pattern or password) is needed before the keystore will
        // create a key that requires user authentication.
        if (!keyguardManager?.isKeyguardSecure!!) {
            Toast.makeText(
                activity as Context,
                R.string.no_active_finger_print,
                Toast.LENGTH_LONG
            ).show()
        } else {
            try {
                generateKey()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            if (initCipher()) {
                cryptoObject = FingerprintManager.CryptoObject(cipher!!)
                val helper: FingerPrintHelper =
                    FingerPrintHelper(activity as AppCompatActivity)
                helper.startAuth(fingerprintManager ?: return, cryptoObject)
            }
        }
    }

    /**
     * Creates an AES key in the AndroidKeyStore under KEY_NAME for encrypt and decrypt with CBC
     * and PKCS7 padding. Because user authentication is required, the key can be used only after
     * the user authenticates. Generating again under the same alias replaces the earlier key.
     * Failures are only printed, leaving keyStore or the key missing for initCipher.
     */
    fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
            // The keystore must be loaded before use; AndroidKeyStore takes a null load parameter.
            keyStore?.load(null)
            keyGenerator?.init(
                KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .build()
            )
            keyGenerator?.generateKey()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Initialize the [Cipher] instance with the created key in the [generateKey]
     * method.
     *
     * @return `true` if initialization succeeded, `false` otherwise.
     */
    private fun initCipher(): Boolean {
        try {
            // The transformation string must match the key's algorithm, block mode and padding,
            // giving "AES/CBC/PKCS7Padding".
            cipher =
                Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            keyStore?.load(null)
            // If keyStore is null or the alias has no entry, the value is null and the cast
            // throws, so the method returns false and activateFinger skips authentication.
            val key: SecretKey =
                keyStore?.getKey(
                    KEY_NAME,
                    null
                ) as SecretKey
            // Initialising for encryption with the auth-bound key prepares the cipher that the
            // CryptoObject ties to the fingerprint prompt.
            cipher?.init(Cipher.ENCRYPT_MODE, key)
            return true

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Restores the form after an edit and shows a success alert. The cached user is updated with
     * the text now in the name and email fields and saved through setUser, so later getUser calls
     * see the new values.
     */
    fun successUpdate() {
        try {
            btnUpdate?.isEnabled = true
            pbLoading?.visibility = View.GONE
            val user = presenter?.getUser(activity)
            user?.email = etMail?.text.toString()
            user?.nombre = etName?.text.toString()
            presenter?.setUser(user, activity)
            Utils.showAlertOnlyOk(
                activity,
                R.string.title_success_general,
                R.string.text_data_update_correct,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e("ProfileFragment", "Error en successUpdate: ${e.message}")
        }
    }

    /**
     * Restores the form and shows an error alert; the stored user is left unchanged.
     */
    fun failUpdate() {
        try {
            btnUpdate?.isEnabled = true
            pbLoading?.visibility = View.GONE
            Utils.showAlertOnlyOk(
                activity,
                R.string.error_general,
                R.string.text_data_update_fail,
                R.string.text_accept
            )
        } catch (e: Exception) {
            Log.e("ProfileFragment", "Error en failUpdate: ${e.message}")
        }
    }

    /**
     * Fills the form from the stored user. When the user has a non-empty Facebook id, the large
     * Graph API profile picture is loaded into ivProfile with Picasso. The progress bar is hidden
     * whether or not a user exists.
     */
    private fun loadData() {
        try {
            val user = presenter?.getUser(activity)
            if (user != null) {
                etName?.setText(user.nombre)
                etMail?.setText(user.email)

                if (user.FID != null && user.FID != "") {
                    val url = String.format("https://graph.facebook.com/%s/picture?type=large", user.FID)
                    Picasso.with(activity).load(url).into(ivProfile)
                }
            }
            pbLoading?.visibility = View.GONE
        } catch (e: java.lang.Exception) {
            Log.e("ProfileFragment", "Error en loadData: ${e.message}")
        }
    }

    /**
     * Releases the drawer lock taken in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        interfazDrawer?.unLockDrawer()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreateView pops the back stack; the superclass result is still
        // returned.
        if (item.itemId == android.R.id.home)
            activity?.supportFragmentManager?.popBackStack()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Handles the update button. With a connection and both fields non-empty, editProfile is sent
     * the stored user's phone, the new name and email, and this fragment. An empty field hides the
     * progress bar and shows an alert.
     */
    override fun onClick(v: View) {
        try {
            if (GeneralPresenter.getInstance().isConnected) {
                pbLoading?.visibility = View.VISIBLE
                val nombre = etName?.text.toString()
                val email = etMail?.text.toString()


                if (nombre != "" && email != ""
                ) {
                    GeneralPresenter.getInstance().editProfile(
                        presenter?.getUser(activity)?.telefono,
                        nombre,
                        email,
                        this
                    )
                } else {
                    pbLoading?.visibility = View.GONE
                    v.isEnabled = true
                    Utils.showAlertOnlyOk(
                        activity,
                        R.string.error_general,
                        R.string.text_error_no_data,
                        R.string.text_accept
                    )
                }
            } else {
                // Offline, a dialog offers a retry that clicks the update button again, re-running
                // this method and its connection check.
                AlertDialog.Builder(activity!!, R.style.Theme_Alert_Default)
                    .setTitle(R.string.error_general)
                    .setMessage(R.string.text_error_no_internet)
                    .setPositiveButton(R.string.text_internet_reintent) { _, _ ->
                        btnUpdate?.performClick()
                    }
                    .setNegativeButton(R.string.text_internet_close) { _, _ ->
                    }
                    .show()
            }
        } catch (e: Exception) {
            Log.e("ProfileFragment", "Error en onClick: ${e.message}")
        }
    }
}
