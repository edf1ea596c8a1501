/*
 * Shows a screen that either requests an agreement by code or, when isExit is true, lets the user
 * leave their current agreement. onCreateView sets the title and chooses which of the code field,
 * accept button and withdraw button are visible. That choice depends on isExit and on whether
 * ServicePresenter's convenioModel reports a pending request. Clicks go to BussinessPresenter,
 * which answers through this fragment's IDatasSave and IDeleteData callbacks. Each callback hides
 * the progress bar and shows an alert; on success it also asks MainActivity to reload the
 * agreement and pops this fragment off the back stack.
 */
package com.mimevio.wigo.Vista.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.mimevio.wigo.Negocio.Presentadores.BussinessPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Interfaces.IDatasSave
import com.mimevio.wigo.Vista.Interfaces.IDeleteData

class BussinessAddFragment(val isExit: Boolean = false): Fragment(), View.OnClickListener, IDatasSave,
    IDeleteData {

    var vista: View? = null
    var pbLoading: ProgressBar? = null
    var etConvenio: EditText? = null
    var btnAccept: Button? = null
    var btnExit: Button? = null
    var toolbar: Toolbar? = null
    companion object {
        var TAG: String = "BussinessAddFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_bussiness_add, container, false)
        toolbar = view?.findViewById<Toolbar>(R.id.toolbar_general)
        // The host must be an AppCompatActivity or this cast throws; the toolbar becomes its
        // action bar so the titles set below show there.
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        pbLoading = view?.findViewById(R.id.pb_loading)
        btnAccept = view?.findViewById(R.id.btn_button_add_convenio)
        btnExit = view?.findViewById(R.id.btn_button_remove_petition)
        etConvenio = view?.findViewById(R.id.et_convenio_data)


        // Sets the title and the accept label for each mode; visibility is set again by the next
        // block, which decides the final state.
        if (isExit){
            btnExit?.visibility = View.GONE
            activity.supportActionBar!!.setTitle(R.string.title_convenios_cancel)
            etConvenio?.visibility = View.GONE
            btnAccept?.text = getString(R.string.title_convenios_cancel)
        }
        else{
            activity.supportActionBar!!.setTitle(R.string.title_convenios_requisition)
            btnExit?.visibility = View.VISIBLE
        }

        // With a pending request the user can only withdraw it
        val convenio = ServicePresenter.getInstance()?.convenioModel
        // A tienePeticion of 1 means a request is pending; a null model counts as -1 and takes the
        // normal path. For example, isExit false with tienePeticion 1 leaves only the withdraw
        // button, while isExit true ignores the flag and shows only accept.
        if ((convenio?.tienePeticion ?: -1) == 1 && !isExit){
            btnExit?.visibility = View.VISIBLE
            etConvenio?.visibility = View.GONE
            btnAccept?.visibility = View.GONE
        }else{
            if (isExit){
                btnExit?.visibility = View.GONE
                etConvenio?.visibility = View.GONE
                btnAccept?.visibility = View.VISIBLE
            }else{
                btnExit?.visibility = View.GONE
                etConvenio?.visibility = View.VISIBLE
                btnAccept?.visibility = View.VISIBLE
            }
        }

        btnAccept?.setOnClickListener(this)
        // Withdrawing sends the user's telefono to BussinessPresenter with this fragment as the
        // IDeleteData callback.
        btnExit?.setOnClickListener {
            BussinessPresenter.getInstance().rechazaPeticionUsuarioConvenio(
                LoginPresenter.getInstance().user.telefono, LoginPresenter.getInstance().user.telefono, this)
        }
        return view
    }

    /**
     * Called by the presenter after a removal succeeds; once the fragment is detached there is no
     * activity, and nothing is shown or popped.
     */
    override fun successDelete(message: Int) {
        pbLoading?.visibility = View.GONE

        Utils.showAlertOnlyOk(activity,R.string.alert_succes,R.string.convenio_accept,R.string.text_accept)
        (activity as MainActivity?)?.reloadConvenio()
        activity?.supportFragmentManager?.popBackStack()
    }


    override fun faildelete(message: Int) {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity,R.string.error_general, message,R.string.text_accept)
    }

    /**
     * Shows the progress bar until one of the callbacks hides it. Outside exit mode the typed
     * etConvenio text is sent as the agreement code; in exit mode borrarUsuarioSelf gets the
     * user's telefono for both arguments.
     */
    override fun onClick(v: View?) {
        pbLoading?.visibility = View.VISIBLE
        if (!isExit)
            BussinessPresenter.getInstance().peticionUsuarioConvenio(
                LoginPresenter.getInstance().user.telefono,etConvenio?.text.toString(), this)
        else
            BussinessPresenter.getInstance().borrarUsuarioSelf(
                LoginPresenter.getInstance().user.telefono,LoginPresenter.getInstance().user.telefono, this)
    }

    /**
     * Follows the same steps as successDelete: alert, reload the agreement in MainActivity, then
     * leave this screen.
     */
    override fun successSave() {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity,R.string.alert_succes,R.string.convenio_accept,R.string.text_accept)

        (activity as MainActivity?)?.reloadConvenio()
        activity?.supportFragmentManager?.popBackStack()
    }

    /**
     * message is a string resource id supplied by the presenter and shown as the alert body.
     */
    override fun failSave(message: Int) {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity,R.string.error_general,message,R.string.text_accept)
    }

}
