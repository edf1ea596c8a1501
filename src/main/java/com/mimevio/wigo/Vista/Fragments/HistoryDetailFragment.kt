/*
 * Shows the details of one past trip that is passed in as a serialized HistoryModelResponse
 * argument. onCreateView inflates and binds the layout once, sets the toolbar and starts two
 * presenter requests: one for the billing URL, keyed by the trip id, and one for end-of-service
 * data, keyed by idr. setURL and rateSuccess then fill in the billing link and the fare, route,
 * unit and driver fields, so they depend on onCreateView having bound the views first. The rate
 * button opens RateFragment, and its callback updates the shown rating and notifies the
 * IReloadService that the host stored earlier through reloadServiceHistory.
 */
package com.mimevio.wigo.Vista.Fragments

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.HistoryPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.HistoryModelResponse
import com.mimevio.wigo.Servicios.Modelos.ServiceEndModelResponse
import com.mimevio.wigo.Vista.DialogFragments.ReportDialogFragment
import com.mimevio.wigo.Vista.Interfaces.IRateService
import com.mimevio.wigo.Vista.Interfaces.IReloadService
import com.squareup.picasso.Picasso

class HistoryDetailFragment : Fragment(){

    companion object {
        var TAG = "HistoryDetailFragment"
        var EXTRA_HISTORY_DETAIL = "EXTRA_HISTORY_DETAIL"
    }


    /**
     * Holds the same string as the companion constant, so the argument lookup in onCreateView uses
     * the same key whichever one the name resolves to.
     */
    var EXTRA_HISTORY_DETAIL = "EXTRA_HISTORY_DETAIL"


    /**
     * Stays null until onCreateView reads the arguments, so rateSuccess shows no trip fields if it
     * runs before then.
     */
    internal var historyDetail: HistoryModelResponse? = null
    internal var presenter: HistoryPresenter? = null
    internal var vista: View? = null
    internal var toolbar: Toolbar? = null
    internal var pbLoading: ProgressBar? = null
    internal var tvTP: TextView? = null
    internal var tvSource: TextView? = null
    internal var tvDestination: TextView? = null
    internal var tvNU: TextView? = null
    internal var tvPrice: TextView? = null
    internal var tvNoService: TextView? = null
    internal var tvHightLight: TextView? = null
    internal var tvExtra : TextView? = null
    internal var tvFinal : TextView? = null
    internal var btnReport: Button? = null
    internal var btnRate: Button? = null
    internal var ivDriver: ImageView? = null
    /**
     * Set only through reloadServiceHistory; while it is null, a finished rating updates this
     * screen but notifies no one.
     */
    internal var reloadService : IReloadService? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is inflated only once, so later calls return the same view with its listeners
        // and filled fields, and they do not repeat the presenter requests.
        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_history_detail, container, false)
            // Any exception below is logged and swallowed, so the steps after the failing one are
            // skipped and the partly bound view is still returned.
            try {
                Firebase.analytics.logEvent("HistorialDetalle") {}
                presenter = HistoryPresenter.getInstance()
                toolbar = vista?.findViewById<Toolbar>(R.id.toolbar_general)
                (activity as AppCompatActivity).setSupportActionBar(toolbar)
                (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                (activity as AppCompatActivity).supportActionBar!!.setTitle(R.string.text_title_detail_history_fragment)

                val bundle = arguments
                // If the argument is missing, the cast of null to a non-null type throws, so none
                // of the later views are bound.
                historyDetail = bundle?.getSerializable(EXTRA_HISTORY_DETAIL) as HistoryModelResponse

                pbLoading = vista?.findViewById<ProgressBar>(R.id.pb_progress_detail_history)
                tvPrice = vista?.findViewById<TextView>(R.id.tv_price_detail_history)
                tvHightLight = vista?.findViewById<TextView>(R.id.tv_link_facturacion)
                tvNoService = vista?.findViewById<TextView>(R.id.tv_no_servicio_detail_history)
                // This is the default link target until setURL replaces or removes the listener.
                tvHightLight?.setOnClickListener {
                    var url = "http://billing.example/facturacion-web"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }

                // The `!!` throws here when the trip has no id, and that ends the setup.
                presenter?.getUrlFacturacion(this, historyDetail?.id!!)



                tvTP = vista?.findViewById<TextView>(R.id.tv_tp_detail_history)
                tvSource = vista?.findViewById<TextView>(R.id.tv_source_detail_history)
                tvDestination = vista?.findViewById<TextView>(R.id.tv_destination_detail_history)
                tvNU = vista?.findViewById<TextView>(R.id.tv_nu_detail_history)


                tvExtra = vista?.findViewById<TextView>(R.id.tv_extra)
                tvFinal = vista?.findViewById<TextView>(R.id.tv_total_data)

                ivDriver = vista?.findViewById<ImageView>(R.id.iv_image_driver)
                btnRate = vista?.findViewById<Button>(R.id.btn_button_rate_service)
                if (historyDetail!=null) {
                    // A rating of 0 means the trip is not rated yet, so only then is the button
                    // shown and wired; otherwise it keeps the visibility set in the layout.
                    if (historyDetail!!.calificacion == 0) {
                        btnRate?.visibility = View.VISIBLE
                        btnRate?.setOnClickListener{
                            // The transaction runs on the activity held by ServicePresenter, not
                            // on this fragment's own host.
                            val trasaccion = ServicePresenter.getInstance().activity.supportFragmentManager.beginTransaction()
                            trasaccion.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
                                    android.R.animator.fade_in, android.R.animator.fade_out)
                            var rateFragment : RateFragment = RateFragment()
                            // After a rating, the callback shows the new value, hides the button
                            // so it cannot be used again, and asks the listener to reload with
                            // true.
                            rateFragment.ratingService(object : IRateService {
                                override fun rateService(calification: Int) {
                                    tvTP?.text = calification.toString()
                                    btnRate?.visibility = View.GONE
                                    reloadService?.reloadService(true)


                                }
                            })


                            var bundleRate = Bundle();
                            // RateFragment is keyed by idr, the same key used for the
                            // end-of-service request, not by the id used for billing and reports.
                            bundleRate.putInt(RateFragment.EXTRA_SERVICE, historyDetail?.idr!!)
                            rateFragment.arguments = bundleRate
                            // Adding to the back stack lets Back return to this fragment, which
                            // then gets its cached view back.
                            trasaccion.addToBackStack(RateFragment.TAG)
                            trasaccion.replace(R.id.content_main, rateFragment,RateFragment.TAG)
                            trasaccion.commit()

                        }
                    }

                }

                this.btnReport = vista?.findViewById<Button>(R.id.btn_button_report)
                this.btnReport?.setOnClickListener{
                    var reportDialog = ReportDialogFragment()
                    var bundle = Bundle()
                    // These `!!` run inside the click listener, outside the try block, so a null
                    // date or id there is not caught.
                    bundle.putString(ReportDialogFragment.EXTRA_FECHA,historyDetail?.fecha!!)
                    bundle.putInt(ReportDialogFragment.EXTRA_DESPACHO,historyDetail?.id!!)
                    reportDialog.arguments = bundle
                    reportDialog.show((activity as AppCompatActivity).supportFragmentManager, ReportDialogFragment.TAG)
                }

                if (historyDetail != null) {
                    // The result of this request fills the price and trip fields in rateSuccess.
                    presenter?.getDataEndService(this, historyDetail?.idr!!)
                }


            }catch (e:Exception){
                Log.e("HistoryDetailFragment", "Error en onCreateView: ${e.message}")
            }
        }
        return vista
    }

    /**
     * When isURL is true, the link text and its click target both become the given url; otherwise
     * the link is greyed out, shows the not-invoiced text and stops responding to clicks.
     */
    fun setURL(isURL:Boolean, url:String?){
        try{
            if(isURL) {
                tvHightLight?.setText(url)
                tvHightLight?.setOnClickListener(null)

                tvHightLight?.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
            }else{
                tvHightLight?.setOnClickListener(null)
                tvHightLight?.setTextColor(Color.parseColor("#777777"))
                tvHightLight?.setText(R.string.text_no_facturado)
            }

        }catch (e:Exception){
            Log.e("HistoryDetailFragment", "Error en setURL: ${e.message}")
        }

    }


    /**
     * Must be called before a rating finishes for the reload to be signalled.
     */
    fun reloadServiceHistory(reloadService: IReloadService) {
        this.reloadService = reloadService
    }

    fun rateSuccess(service: ServiceEndModelResponse?) {
        try{
            // The progress bar is hidden even when service is null, and in that case no fields are
            // filled.
            pbLoading?.visibility = View.GONE

            service?.let {service->
                try {
                    // For example, a coupon of "-$15.00" gives 15.0, so an importe of 120.0 shows
                    // "105.00"; a coupon larger than the importe is clamped to 0.0.
                    val coupon = service.totalCoupon
                    val total = coupon.replace("$", "").replace("-", "").toDouble()
                    var totalWigo = service.importe - total
                    if (totalWigo<0){
                        totalWigo = 0.0
                    }
                    tvPrice?.text = String.format(activity?.getString(R.string.text_total_price)!!,
                            String.format("%.2f", totalWigo))
                } catch (e: NumberFormatException) {
                    // If the coupon text does not parse, for example when it is empty, the price
                    // falls back to the raw total, or to empty text when that is null.
                    tvPrice?.text = service.total ?: ""
                }
                tvSource?.text = historyDetail?.origen

                // In the total below, extras "$10.10" and importe "$20.20" give "$30.30", with two
                // fixed decimals. A null part counts as 0.0, while unparseable text throws and
                // skips all the fields after it.
                tvExtra?.text = historyDetail?.extras
                // Final total: extras plus fare
                tvFinal?.text = "$${String.format("%.2f", (historyDetail?.extras?.replace("$", "")?.toDouble() ?: 0.0) + (historyDetail?.importe?.replace("$", "")
                    ?.toDouble() ?: 0.0))}"


                tvDestination?.text = historyDetail?.destino
                // Each `!!` here throws on a null value, which leaves the fields and the photo
                // below unset.
                tvNU?.text = historyDetail?.taxi!!.toString()
                tvNoService?.text = historyDetail?.id!!.toString()

                tvTP?.text = historyDetail?.calificacion!!.toString()

                // The photo is loaded only for a non-null, non-empty URL, so otherwise the image
                // from the layout stays in place.
                if (service.imgChofer != null && service.imgChofer != "") {
                    Picasso.with(activity).load(service.imgChofer).into(ivDriver)
                }
            }
        }catch (e:Exception){
            Log.e("HistoryDetailFragment", "Error en successRate: ${e.message}")
        }

    }





}
