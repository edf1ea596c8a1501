/*
 * Shows the partner users whose esPeticion is 0 and lets the user add a new one by phone number,
 * either typed or picked from the device contacts. Button clicks start a READ_CONTACTS check, a
 * contact pick or a presenter call, and the answers come back through onRequestPermissionsResult,
 * onActivityResult and the IDeleteData, IGetListUsers and ISelectPhone callbacks. A successful
 * delete asks the presenter for the list again, and that list's arrival rebuilds the adapter and
 * is passed on to BussinesAdmonFragment when it exists. pbLoading is shown before the add call and
 * hidden by the list and failed-delete callbacks.
 */
package com.mimevio.wigo.Vista.Fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.PhonesModel
import com.mimevio.wigo.Negocio.Modelos.UserPartnerModel
import com.mimevio.wigo.Negocio.Presentadores.BussinessPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerUsers
import com.mimevio.wigo.Vista.DialogFragments.PhonesDialogFragment
import com.mimevio.wigo.Vista.Interfaces.IDeleteData
import com.mimevio.wigo.Vista.Interfaces.IGetListUsers
import com.mimevio.wigo.Vista.Interfaces.ISelectPhone

/**
 * The constructor list only seeds the first adapter; later refreshes build a new adapter from the
 * callback's list and leave userPartners unchanged.
 */
class RequisitionUsersFragment(val userPartners: List<UserPartnerModel> = listOf()):Fragment(), IDeleteData, IGetListUsers, ISelectPhone {
    var rvUsers:RecyclerView?=null
    var presenter: BussinessPresenter = BussinessPresenter.getInstance()
    var adapter: AdapterRecyclerUsers?= null
    var vista:View?=null
    var pbLoading: ProgressBar?=null
    var btnNewUser: Button?=null
    var btnPhone:Button?=null
    var etPhoneNewUser:EditText?=null
    internal var PERMISSIONS = arrayOf(
        Manifest.permission.READ_CONTACTS
    )
    /**
     * Request code for the permission prompt, kept apart from the code 1 used for the contact pick
     * in showDatas and onActivityResult.
     */
    internal var REQUEST_PERMISSIONS = 2



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        vista = inflater.inflate(R.layout.fragment_list_enterprise, container, false)
        rvUsers =  vista?.findViewById(R.id.rv_recycler_users)
        // Only entries with esPeticion equal to 0 are shown, and this fragment is handed to the
        // adapter as its callback receiver.
        adapter = AdapterRecyclerUsers(userPartners.filter { it.esPeticion == 0},activity as Context,this)
        rvUsers?.adapter = adapter
        rvUsers?.layoutManager = LinearLayoutManager(activity)
        pbLoading = vista?.findViewById(R.id.pb_loading)
        btnNewUser=vista?.findViewById(R.id.bt_add_new_user)
        btnPhone = vista?.findViewById(R.id.search_phone)
        btnPhone?.setOnClickListener {
            // With READ_CONTACTS already granted the picker opens at once; otherwise the flow
            // continues in onRequestPermissionsResult.
            if (Utils.hasPermissions(getActivity(), PERMISSIONS)) {
                showDatas()
            } else {
                requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS)
            }

        }
        etPhoneNewUser= vista?.findViewById(R.id.et_phone_new_user)
        btnNewUser?.setOnClickListener {
            // Accepts 10 to 14 characters: "5512345678" (10) passes, while a 9-character number
            // shows the error toast.
            if (etPhoneNewUser?.text.toString().isNotBlank() &&
                etPhoneNewUser?.text.toString().length>9&& etPhoneNewUser?.text.toString().length<15){
                pbLoading?.visibility = View.VISIBLE
                // Sends the new number together with the logged-in user's telefono, and the
                // spinner stays visible until a callback hides it.
                presenter.agregarUsuario(etPhoneNewUser?.text.toString(),
                    LoginPresenter.getInstance().user.telefono, this)
            }else{
                Toast.makeText(activity as Activity, R.string.add_user_admon_err, Toast.LENGTH_LONG).show()
            }
        }
        return vista
    }

    //--------agregar usuario----------
    fun showDatas() {

        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Opens the picker only when the user granted the contacts permission.
        if (requestCode == REQUEST_PERMISSIONS && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            showDatas()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val contactUri: Uri? = data?.data
            var phoneNumber=""
            var phoneCursor: Cursor? = null
            // Reads the picked contact's row; contactUri!! throws if the result intent carries no
            // data.
            val cursor: Cursor? = activity?.contentResolver?.query(contactUri!!, null, null, null, null)
            cursor?.moveToFirst()
            val hasPhone = cursor?.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER))
            val id: String? = cursor?.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            val name: String? = cursor?.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
            // HAS_PHONE_NUMBER holds "1" when the contact has at least one number, and only then
            // is the phone table queried by contact id.
            if (hasPhone == "1") {
                phoneCursor = activity?.contentResolver?.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?", arrayOf(id.orEmpty()), null)
                // Every number of the contact is kept, so that one with several can be picked.
                val phones = ArrayList<PhonesModel>()
                while (phoneCursor!!.moveToNext()) {
                    val userPhone = phoneCursor.getString(
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    // "+521" is removed before "+52" so the longer prefix is not left with a stray
                    // 1; for example "+52 (55) 1234-5678" becomes "5512345678".
                    phoneNumber = userPhone.replace("+521","").replace("+52","")
                        .replace("[","").replace("-", "").replace("(", "")
                        .replace(")", "").replace("]", "").replace(" ", "")
                    phones.add(PhonesModel(phoneNumber, name.orEmpty()))
                }
                phoneCursor.close()
                // Only fills the field, at once for one number or through selecPhone for the one
                // picked; the add button still applies the length check before anything is sent.
                if (phones.size > 1)
                    PhonesDialogFragment(phones, this).show(parentFragmentManager, PhonesDialogFragment.TAG)
                else
                    etPhoneNewUser?.setText(phoneNumber)
            } else {
                Toast.makeText(activity as Activity, "Este contacto no tiene número de teléfono", Toast.LENGTH_LONG).show()
            }
            cursor?.close()
        }
    }

    override fun selecPhone(phone: String) {
        etPhoneNewUser?.setText(phone)
    }

    override fun successDelete(message: Int) {
        // Reloads the list after a delete, and the alert is shown without waiting for that reload.
        presenter.getListOfUsers(LoginPresenter.getInstance().user.telefono, this)
        Utils.showAlertOnlyOk(activity, R.string.alert_succes, message, R.string.text_accept)
    }

    override fun faildelete(message: Int) {
        Utils.showAlertOnlyOk(activity, R.string.error_general, message, R.string.text_accept)
        pbLoading?.visibility = View.GONE
    }

    override fun successUsers(usersPartners: List<UserPartnerModel>) {
        pbLoading?.visibility = View.GONE
        // Rebuilds the adapter with the same esPeticion filter, since the adapter is only ever
        // created from a list.
        adapter = AdapterRecyclerUsers(usersPartners.filter { it.esPeticion == 0},activity ?: return,this)
        rvUsers?.adapter = adapter
        rvUsers?.layoutManager = LinearLayoutManager(activity)
        // The unfiltered list goes to BussinesAdmonFragment when that fragment is found under its
        // TAG.
        activity?.supportFragmentManager?.findFragmentByTag(BussinesAdmonFragment.TAG)
            ?.let { (it as BussinesAdmonFragment).successUsers(usersPartners) }
    }

    override fun failUsers(message: Int) {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity, R.string.error_general, message, R.string.text_accept)
    }
    companion object{
        /**
         * Tag string for this fragment, matching its class name.
         */
        var TAG = "RequisitionUsersFragment"
    }

}
