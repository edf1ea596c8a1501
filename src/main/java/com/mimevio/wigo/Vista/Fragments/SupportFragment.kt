/*
 * Shows a support screen where the user can email or phone support, or file a report against a
 * chosen problem category. The view is inflated once and cached in vista, so the setup, the
 * analytics event and the category request run only on the first onCreateView. Categories arrive
 * through successProblematicas or failProblematicas. Pressing accept runs onClick, which builds
 * the report and hands it to ReportPresenter; successReport and failReport show the outcome. Mail
 * and permission results come back through onActivityResult and onRequestPermissionsResult,
 * matched against the request code fields.
 */
package com.mimevio.wigo.Vista.Fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Modelos.ProblematicasModel
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ReportPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Interfaces.IProblematicas

import java.text.SimpleDateFormat
import java.util.Calendar

class SupportFragment : Fragment(), View.OnClickListener, IProblematicas {

    /**
     * Categories kept from the last successful load; onClick searches them to turn the spinner
     * selection into an id.
     */
    internal var listProblematicas: List<ProblematicasModel>? = null
    internal var toolbar: Toolbar? = null
    internal var vista: View? = null
    internal var ivSupportMail: ImageView? = null
    internal var ivSupportPhone: ImageView? = null

    /**
     * Request code passed with the mail chooser; onActivityResult shows the confirmation alert
     * only when this code comes back with RESULT_OK.
     */
    internal var REQUEST_MAIL = 1
    /**
     * Request code that onRequestPermissionsResult answers by opening the dialer again.
     */
    internal var REQUEST_PERMISSIONS = 2

    internal var btnAccept: Button? = null
    internal var etSupport: EditText? = null
    internal var pbLoading: ProgressBar? = null
    internal var rbEnterprisse: RadioButton? = null
    internal var rbApp: RadioButton? = null
    internal var spProblematicas: Spinner? = null

    companion object {
        var TAG = "SupportFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // On later calls the cached view is returned as is, keeping its listeners and loaded
        // categories without a new request.
        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_support, container, false)
            try {
                Firebase.analytics.logEvent("Soporte") {}

                //Inicialización del toolbar
                toolbar = vista?.findViewById(R.id.toolbar_general)
                // Requires the host to be an AppCompatActivity; any failure here or below is
                // caught and logged, which leaves the later widgets unbound and without listeners.
                val actividad = activity as AppCompatActivity
                actividad.setSupportActionBar(toolbar)
                actividad.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                actividad.supportActionBar!!.setTitle(R.string.title_support)
                //Fin toolbar

                ivSupportMail = vista?.findViewById(R.id.iv_contact_mail)
                ivSupportPhone = vista?.findViewById(R.id.iv_contact_phone)
                pbLoading = vista?.findViewById(R.id.pb_progress_report)
                etSupport = vista?.findViewById(R.id.et_text_support)
                rbEnterprisse = vista?.findViewById(R.id.rb_radio_enterprise)
                rbApp = vista?.findViewById(R.id.rb_radio_app)
                spProblematicas = vista?.findViewById(R.id.sp_problematicas)

                btnAccept = vista?.findViewById(R.id.btn_button_accept_support)

                // Loads categories asynchronously; the result reaches this fragment through its
                // IProblematicas callbacks.
                ServicePresenter.getInstance().getProblematicas(this)

                ivSupportMail?.setOnClickListener {
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.fromParts("mailto", "contacto@soporte.example", null)
                    intent.putExtra(Intent.EXTRA_EMAIL, "address")
                    intent.putExtra(Intent.EXTRA_SUBJECT, activity?.resources?.getString(R.string.text_subject_mail))
                    intent.putExtra(Intent.EXTRA_TEXT, "")
                    // The chooser is started for a result so that the confirmation alert can be
                    // shown when the user returns.
                    startActivityForResult(Intent.createChooser(intent, activity?.resources?.getString(R.string.text_subject_mail_title)), REQUEST_MAIL)
                }

                btnAccept?.setOnClickListener(this)

                ivSupportPhone?.setOnClickListener {
                    doItCall()
                }
            } catch (e: Exception) {
                Log.e("SupportFragment", "Error en onCreateView: ${e.message}")
            }
        }

        return vista
    }

    /**
     * Stores the categories and fills the spinner; ArrayAdapter shows each model through its
     * toString.
     */
    override fun successProblematicas(problematicas: List<ProblematicasModel>) {
        listProblematicas = problematicas
        pbLoading?.visibility = View.GONE
        val problematicasAdapter = ArrayAdapter<ProblematicasModel>(activity ?: return, android.R.layout.simple_spinner_item, problematicas)
        problematicasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spProblematicas?.adapter = problematicasAdapter
    }

    /**
     * Hides the progress bar and tells the user the categories could not be loaded; the spinner
     * stays empty.
     */
    override fun failProblematicas() {
        pbLoading?.visibility = View.GONE
        Toast.makeText(activity ?: return, R.string.problematicas_error, Toast.LENGTH_LONG).show()
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; a
     * failure to start it is logged.
     */
    fun doItCall() {
        try {
            val phoneIntent = Intent(Intent.ACTION_DIAL)
            phoneIntent.data = Uri.parse("tel:5550100000")
            startActivity(phoneIntent)
        } catch (e: Exception) {
            Log.e("SupportFragment", "Error en doItCall: ${e.message}")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_PERMISSIONS)
            doItCall()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_MAIL)
            Utils.showAlertOnlyOk(activity, R.string.title_success_general, R.string.text_alert_support, R.string.text_accept)
    }

    /**
     * Hides the progress bar and shows an error alert; exceptions are logged rather than thrown.
     */
    fun failReport() {
        try {
            if (pbLoading != null)
                pbLoading?.visibility = View.GONE
            Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.text_error_report, R.string.text_accept)
        } catch (e: Exception) {
            Log.e("SupportFragment", "Error en failReport: ${e.message}")
        }
    }

    /**
     * Clears the typed text after a successful send, leaving the field empty for a new report,
     * then shows a confirmation alert.
     */
    fun successReport() {
        try {
            if (pbLoading != null)
                pbLoading?.visibility = View.GONE
            if (etSupport != null)
                etSupport?.setText("")
            Utils.showAlertOnlyOk(activity, R.string.title_success_general, R.string.text_accept_report, R.string.text_accept)
        } catch (e: Exception) {
            Log.e("SupportFragment", "Error en successReport: ${e.message}")
        }
    }

    /**
     * Shows progress, then works out the sender value and report type. It sends the report only if
     * the sender value is non-empty; otherwise it hides progress and shows an alert.
     */
    override fun onClick(v: View) {
        try {
            if (pbLoading != null)
                pbLoading?.visibility = View.VISIBLE
            // When the user has no name, the value becomes " - email - text", with an empty email
            // if none is stored. That string is never empty, so the alert branch is reached only
            // when the name is an empty string.
            val nombre = if (LoginPresenter.getInstance().getUser(activity).nombre != null)
                LoginPresenter.getInstance().getUser(activity).nombre
            else {
                val email = if (LoginPresenter.getInstance().getUser(activity).email != null)
                    LoginPresenter.getInstance().getUser(activity).email
                else
                    ""
                " - $email - ${etSupport?.text}"
            }
            // Timestamp in month-day-year order, using a 12-hour hour field.
            val strCurrentDate = SimpleDateFormat("MM-dd-yyyy hh:mm").format(Calendar.getInstance().time)
            var tipo = "add-report-app"
            // The type is the app report unless the enterprise option is checked; rbApp is not
            // read.
            if (rbEnterprisse?.isChecked!!)
                tipo = "add-report-enterprisse"

            if (nombre != null && nombre != "")
                // The category id comes from the first loaded category whose nombre contains the
                // selected item's text. If nothing matches, or no list was loaded, the id sent is
                // the string "null".
                ReportPresenter.getInstance().reportEnterprise(activity, this, etSupport?.text.toString(), strCurrentDate, tipo, listProblematicas?.firstOrNull { p -> p.nombre.contains("${spProblematicas?.selectedItem}") }?.id.toString())
            else {
                if (pbLoading != null)
                    pbLoading?.visibility = View.GONE
                Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.text_obs_report, R.string.text_accept)
            }
        } catch (e: Exception) {
            Log.e("SupportFragment", "Error en onClick: ${e.message}")
        }
    }

}
