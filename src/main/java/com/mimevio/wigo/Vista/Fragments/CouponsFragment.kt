/*
 * Shows the user's coupons in a list and, when showCoupon is set, a field for typing a coupon
 * code. onCreateView asks ServicePresenter for the coupons of the logged-in user's phone number
 * and passes the fragment itself as the IDatasCoupons callback. The answer lands in succesCoupons,
 * which fills the RecyclerView, or in failCode, which shows the empty-data panel. Choosing a row
 * in the adapter, or getting a typed code accepted, hands the coupon to listener and then closes
 * this fragment.
 */
package com.mimevio.wigo.Vista.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.CouponsListModel
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerCoupons
import com.mimevio.wigo.Vista.Interfaces.IDatasCoupons
import com.mimevio.wigo.Vista.Interfaces.IExecuteActionCoupon

/**
 * showCoupon only switches the code-entry section on or off. listener is the only way a chosen
 * coupon leaves this fragment. The fragment also serves as its own adapter callback
 * (IExecuteActionCoupon) and service callback (IDatasCoupons).
 */
class CouponsFragment(val showCoupon: Boolean = false,val listener : IExecuteActionCoupon? = null) : Fragment(), IExecuteActionCoupon,View.OnClickListener, IDatasCoupons {

    lateinit var vista : View
    lateinit var rvCoupons: RecyclerView
    lateinit var adapter : AdapterRecyclerCoupons
    lateinit var llCoupon: LinearLayout
    lateinit var btnCoupon : Button
    lateinit var etCoupon: EditText
    internal var toolbar :Toolbar? = null
    lateinit var pbLoading: ProgressBar
    lateinit var llContent: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        vista = inflater.inflate(R.layout.fragment_coupons,container,false)
        toolbar = vista.findViewById(R.id.toolbar_general)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setTitle(R.string.title_coupons)
        rvCoupons = vista.findViewById(R.id.rv_recycler_coupons)
        llCoupon = vista.findViewById(R.id.llContentCoupon)
        etCoupon = vista.findViewById(R.id.et_text_coupon)

        // The request starts before the remaining views are looked up. Its result is delivered to
        // succesCoupons or failCode below.
        ServicePresenter.getInstance().getCoupons(LoginPresenter.getInstance().user.telefono,this)
        btnCoupon = vista.findViewById(R.id.btn_accept_coupon)
        btnCoupon.setOnClickListener(this)
        pbLoading = vista.findViewById(R.id.pb_loading)
        llContent = vista.findViewById(R.id.ll_content_no_data)
        llContent.visibility = View.GONE
        // When showCoupon is false, the code-entry section stays hidden, so the list is the only
        // way to pick a coupon.
        if(showCoupon){
            llCoupon.visibility = View.VISIBLE
        }else{
            llCoupon.visibility = View.GONE
        }
        return vista
    }

    companion object{
        var TAG = "CouponsFragment"

    }

    /**
     * This builds a new layout manager and adapter on every call. coupons.data must be non-null,
     * or the !! throws. Passing this as the adapter callback sends row selections to changeCoupon.
     */
    override fun succesCoupons(coupons: CouponsListModel) {
        pbLoading.visibility = View.GONE
        rvCoupons.layoutManager = LinearLayoutManager(activity)
        adapter = AdapterRecyclerCoupons(coupons.data!!,activity ?: return,this)
        rvCoupons.adapter = adapter
        llContent.visibility = View.GONE
    }

    /**
     * The message argument is unused. Any failure shows the same fixed toast alongside the
     * empty-data panel.
     */
    override fun failCode(message: Int) {
        pbLoading.visibility = View.GONE
        llContent.visibility = View.VISIBLE

        Toast.makeText(activity ?: return,R.string.active_coupons,Toast.LENGTH_LONG).show()
    }

    /**
     * A selection is ignored when there is no listener. Otherwise the coupon is forwarded first
     * and then this fragment is removed in a new transaction.
     */
    override fun changeCoupon(coupon: String) {
        if(listener != null) {
            listener.changeCoupon(coupon)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        }
    }

    /**
     * Indica la accion que se realiza al hacer click sobre un objeto
     */
    override fun onClick(view: View?) {
        // Without a listener the button does nothing. The spinner shown here stays visible until
        // successCoupon or failCoupon hides it.
        if(listener != null){
            pbLoading.visibility = View.VISIBLE
            // The phone number comes from getUser(activity), and the code is sent exactly as typed
            // in etCoupon.
            ServicePresenter.getInstance()?.validateCoupon(LoginPresenter.getInstance()?.getUser(activity)?.telefono,etCoupon.text.toString(),this)
        }
    }

    /**
     * This hides the spinner, shows a success alert, forwards the accepted code to listener and
     * pops the back stack. Any exception along the way is only logged, so later steps may be
     * skipped.
     */
    fun successCoupon(coupon : String) {
        try {
            pbLoading.visibility = View.GONE
            Utils.showAlertOnlyOk(
                activity,
                R.string.title_success_general,
                R.string.text_success_coupon,
                R.string.text_accept
            )
            listener?.changeCoupon(coupon)
            activity?.supportFragmentManager?.popBackStack()
        }catch (e:Exception){
            Log.e("CouponsFragment","Error en successCoupon: "+e.message)
        }
    }

    fun failCoupon(mensaje : String?) {
        try {
            pbLoading.visibility = View.GONE
            // A null or empty message falls back to the generic coupon error. Any other message
            // goes through Utils.changeCharts before it is shown.
            if (mensaje != null && mensaje != "") {
                Utils.showAlertOnlyOk(
                    activity,
                    R.string.error_general,
                    Utils.changeCharts(mensaje),
                    R.string.text_accept
                )
            } else {
                Utils.showAlertOnlyOk(
                    activity,
                    R.string.error_general,
                    R.string.text_error_coupon,
                    R.string.text_accept
                )
            }
        }catch (e:Exception){
            Log.e("CouponsFragment","Error en failCoupon: "+e.message)
        }
    }

}
