/*
 * Drives the end-of-service rating screen. On first creation it builds and caches the view, wires
 * the star images, tip cards and buttons, and asks ServicePresenter for end-of-service data, by
 * reservation id when one came in the arguments. The data then arrives in initViews, which fills
 * price, driver name and photo and decides whether the card tip row is shown. Star taps store a
 * score in rate. The rate button calls rateService, which sends that score plus any typed tip;
 * rateSuccess tells the IRateService listener and leaves the screen. Skipping clears the
 * presenter's current service and navigates back the same way.
 */
package com.mimevio.wigo.Vista.Fragments

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.ServiceEndModelResponse
import com.mimevio.wigo.Vista.Interfaces.IRateService
import com.squareup.picasso.Picasso

/**
 * Calificacion de servicio
 */
class RateFragment : Fragment(), View.OnClickListener {

    /**
     * Star images, found once in onCreateView and repainted by onClick so that stars up to the
     * chosen one are gold and the rest bordered.
     */
    internal var ivStart1: ImageView? = null
    internal var ivStart2: ImageView? = null
    internal var ivStart3: ImageView? = null
    internal var ivStart4: ImageView? = null
    internal var ivStart5: ImageView? = null
    internal var btnCalificar: Button? = null
    internal var etObs: EditText? = null
    internal var btnLater: Button? = null
    /**
     * Chosen score from 1 to 5; 0 means no star was tapped, and rateService then leaves without
     * sending a rating.
     */
    internal var rate: Int = 0
    /**
     * Set only by initViews once data arrived and the view exists; its idd is the id the rating is
     * sent for, and while it is null rateService takes the leave path.
     */
    internal var serviceRate: ServiceEndModelResponse? = null
    internal var tvPrice: TextView? = null
    internal var tvName: TextView? = null
    internal var pbLoading: ProgressBar? = null
    internal var ivDriver: ImageView? = null
    /**
     * Tip cards that send fixed tips of 5.0, 10.0 and 20.0 in that order (cvFive, cvTen, cvTwo).
     */
    var cvFive: CardView? = null
    var cvTen: CardView? = null
    var cvTwo: CardView? = null
    /**
     * Tip rows: the first is shown for a card payment, the second for cash; tapping a tip card
     * hides only the first.
     */
    var llContentTip: LinearLayout? = null
    var llContentTipCash: LinearLayout? = null
    /**
     * Free tip amount typed by the user, parsed as a Double when the rating is sent.
     */
    internal var etExtra: EditText? = null
    /**
     * Reservation id from the arguments; 0 means none was given and selects the other
     * getDataEndService overload.
     */
    internal var idReserva: Int = 0
    internal var presenter: ServicePresenter? = null
    /**
     * Cached root view, so later onCreateView calls return it without inflating or wiring again.
     */
    internal var vista: View? = null
    internal var toolbar: Toolbar? = null
    /**
     * Listener told the chosen rate in rateSuccess; it stays null unless ratingService was called
     * first.
     */
    internal var rateService: IRateService? = null
    /**
     * Same view id as ivDriver; initViews loads the driver photo into this field.
     */
    internal var ivChofer: ImageView? = null
    internal var tvTP: TextView? = null

    /**
     * Registers the listener; it must be set before the rating succeeds or no one is told the
     * score.
     */
    fun ratingService(rateService: IRateService) {
        this.rateService = rateService;
    }

    companion object {
        var TAG = "RateFragment"
        /**
         * Argument key under which callers pass the reservation id as an Int.
         */
        var EXTRA_SERVICE = "EXTRA_SERVICE"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Everything below runs only on the first call, because vista is kept for the fragment's
        // life.
        if (vista == null) {
            vista = inflater.inflate(R.layout.fragment_rate, container, false)
            try {
                Firebase.analytics.logEvent("Calificar") {}
                // Records a flag through GeneralPresenter as soon as this screen is built.
                GeneralPresenter.getInstance().setRateApp(activity, true)
                presenter = ServicePresenter.getInstance()
                ivDriver = vista?.findViewById(R.id.et_pic_driver)
                btnLater = vista?.findViewById(R.id.btn_btn_later)
                toolbar = vista?.findViewById(R.id.toolbar_general)
                etExtra = vista?.findViewById(R.id.et_extra)
                // The host must be an AppCompatActivity; otherwise the cast throws, the outer
                // catch logs it, and the view is returned with the rest of the setup skipped.
                val compatActivity = activity as AppCompatActivity
                compatActivity.setSupportActionBar(toolbar)
                if (arguments != null) {
                    // getInt yields 0 when the key is absent, which keeps the no-id path below.
                    idReserva = arguments?.getInt(EXTRA_SERVICE)!!
                }
                // The non-null assertion depends on setSupportActionBar having just been given
                // this toolbar.
                compatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                compatActivity.supportActionBar!!.setTitle(R.string.title_rate)
                btnCalificar = vista?.findViewById(R.id.btn_btn_finalizar)
                tvPrice = vista?.findViewById(R.id.tv_price_total)
                ivStart1 = vista?.findViewById(R.id.iv_star_first)
                ivStart2 = vista?.findViewById(R.id.iv_star_second)
                ivStart3 = vista?.findViewById(R.id.iv_star_tird)
                ivStart4 = vista?.findViewById(R.id.iv_star_fourth)
                ivStart5 = vista?.findViewById(R.id.iv_star_fifth)
                llContentTip = vista?.findViewById(R.id.ll_content_tips)
                llContentTipCash = vista?.findViewById(R.id.ll_content_tips_cash)
                cvFive = vista?.findViewById(R.id.cv_card_five)
                cvTen = vista?.findViewById(R.id.cv_card_ten)
                cvTwo = vista?.findViewById(R.id.cv_card_two)
                // Each payment flag is read separately, so both tip rows can end up visible at
                // once.
                val isCredit =
                    GeneralPresenter.getInstance().getPreferredCard(compatActivity).isCard
                if (isCredit)
                    llContentTip?.visibility = View.VISIBLE


                val isCash =
                    GeneralPresenter.getInstance().getPreferredCard(compatActivity).isCash
                if (isCash)
                    llContentTipCash?.visibility = View.VISIBLE

                // A tip tap hides the card tip row, thanks the user and sends the tip for a
                // reservation id taken from the presenter's current service or, if there is none,
                // from the stored despacho preference parsed as an Int; a missing or non-numeric
                // value is logged and the tip goes out with id "0". Example: a stored "123" gives
                // generaPropina("123", 5.0).
                cvFive?.setOnClickListener {
                    llContentTip?.visibility = View.GONE
                    Toast.makeText(
                        compatActivity,
                        R.string.thank_for_tip,
                        Toast.LENGTH_LONG
                    ).show()
                    var idReserva: Int = 0
                    if (presenter?.getCurrentService() != null)
                        idReserva = presenter?.getCurrentService()?.idd!!
                    else {
                        try {
                            idReserva =
                                presenter?.getDespachoPreferences(context)?.toInt()!!
                        } catch (ex: Exception) {
                            Log.e("RateFragment", "Error en initViews: ${ex.message}")
                        }
                    }
                    presenter?.generaPropina(idReserva.toString(), 5.0)
                }

                // Same flow as the 5.0 card, sending a 10.0 tip.
                cvTen?.setOnClickListener {
                    llContentTip?.visibility = View.GONE
                    Toast.makeText(
                        compatActivity,
                        R.string.thank_for_tip,
                        Toast.LENGTH_LONG
                    ).show()
                    Toast.makeText(
                        compatActivity,
                        R.string.thank_for_tip,
                        Toast.LENGTH_LONG
                    ).show()
                    var idReserva: Int = 0
                    if (presenter?.getCurrentService() != null)
                        idReserva = presenter?.getCurrentService()?.idd!!
                    else {
                        try {
                            idReserva =
                                presenter?.getDespachoPreferences(context)?.toInt()!!
                        } catch (ex: Exception) {
                            Log.e("RateFragment", "Error en initViews: ${ex.message}")
                        }
                    }
                    presenter?.generaPropina(idReserva.toString(), 10.0)
                }
                // Same flow again, sending a 20.0 tip.
                cvTwo?.setOnClickListener {
                    llContentTip?.visibility = View.GONE
                    Toast.makeText(
                        compatActivity,
                        R.string.thank_for_tip,
                        Toast.LENGTH_LONG
                    ).show()
                    Toast.makeText(
                        compatActivity,
                        R.string.thank_for_tip,
                        Toast.LENGTH_LONG
                    ).show()
                    var idReserva: Int = 0
                    if (presenter?.getCurrentService() != null)
                        idReserva = presenter?.getCurrentService()?.idd!!
                    else {
                        try {
                            idReserva =
                                presenter?.getDespachoPreferences(context)?.toInt()!!
                        } catch (ex: Exception) {
                            Log.e("RateFragment", "Error en initViews: ${ex.message}")
                        }
                    }
                    presenter?.generaPropina(idReserva.toString(), 20.0)
                }
                tvName = vista?.findViewById(R.id.tv_name_driver_rate)
                pbLoading = vista?.findViewById(R.id.pb_progress_rate)
                etObs = vista?.findViewById(R.id.et_text_observaciones)
                ivChofer = vista?.findViewById(R.id.et_pic_driver)
                // All five stars share this fragment's onClick, which tells them apart by view id.
                ivStart1?.setOnClickListener(this)
                ivStart2?.setOnClickListener(this)
                ivStart3?.setOnClickListener(this)
                ivStart4?.setOnClickListener(this)
                ivStart5?.setOnClickListener(this)
                tvTP = vista?.findViewById(R.id.tv_pt_ratingz)
                // Skip: clears the current service and stored service values with empty strings,
                // then pops one back-stack entry when a fragment tagged HistoryDetailFragment.TAG
                // is found, so the user returns to it; otherwise it calls popAll on the
                // presenter's activity.
                btnLater?.setOnClickListener {
                    presenter?.setCurrentService(null)
                    presenter?.setServicePreferences("", "",activity)
                    val historyDetail = presenter?.getActivity()?.supportFragmentManager?.findFragmentByTag(
                        HistoryDetailFragment.TAG
                    )
                    if (historyDetail == null)
                        presenter?.getActivity()?.popAll()
                    else
                        presenter?.getActivity()?.supportFragmentManager?.popBackStack()

                }

                btnCalificar?.setOnClickListener {
                    rateService()
                }
                // With no reservation id the presenter is asked with the activity; with one, by
                // that id; either way this fragment is passed so data can reach initViews.
                if (idReserva == 0)
                    presenter?.getDataEndService(activity, this)
                else
                    presenter?.getDataEndService(this, idReserva)
            } catch (ex: Exception) {
                // Any setup failure is only logged; the view, possibly partly wired, is still
                // returned below.
                Log.e("RateFragment", "Error en onCreateView: ${ex.message}")
            }
        }

        return vista
    }

    /**
     * Procedimiento que muestra la informacion al Fragmento
     * @param serviceRate Datos para mostrar
     */
    fun initViews(serviceRate: ServiceEndModelResponse?) {
        try {
            // The spinner is hidden even when no data came back.
            pbLoading?.visibility = View.GONE
            if (serviceRate != null) {
                // A null tvPrice means the view was never wired, so the data is dropped without
                // being stored, and rateService will later take the leave path.
                if (tvPrice == null) return
                this.serviceRate = serviceRate
                if (serviceRate.imgChofer != null && serviceRate.imgChofer != "") {
                    Picasso.with(activity)
                        .load(serviceRate.imgChofer)
                        .into(ivChofer)
                }
                // Card payment sets the card total label and shows the card tip row; any other
                // payment hides it, overriding what onCreateView set. The cash row is left as it
                // was.
                val isCredit =
                    GeneralPresenter.getInstance().getPreferredCard(activity as Activity).isCard
                if (isCredit) {
                    tvTP?.text = activity?.getString(R.string.text_label_total_pay_card)
                    llContentTip?.visibility = View.VISIBLE
                } else {
                    tvTP?.text = activity?.getString(R.string.text_label_total_pay)
                    llContentTip?.visibility = View.GONE
                }
                // Total and driver name are shown as given by the response, with no formatting
                // here.
                tvPrice?.text = serviceRate.total
                tvName?.text = serviceRate.chofer
                tvName?.text = serviceRate.chofer
                if (serviceRate.imgChofer != null && serviceRate.imgChofer != "") {
                    Picasso.with(activity)
                        .load(serviceRate.imgChofer)
                        .into(ivChofer)
                }
            }
        } catch (ex: Exception) {
            Log.e("RateFragment", "Error en initViews: ${ex.message}")
        }
    }

    /**
     * Called once the rating is accepted: hides the spinner, hands rate to the listener, clears
     * the current service and navigates back the same way as the skip button.
     */
    fun rateSuccess() {
        try {
            pbLoading?.visibility = View.GONE
            rateService?.rateService(rate)
            presenter?.setCurrentService(null)
            presenter?.setServicePreferences("", "",activity)
            val historyDetail = presenter?.getActivity()?.supportFragmentManager?.findFragmentByTag(
                HistoryDetailFragment.TAG
            )
            if (historyDetail == null)
                presenter?.getActivity()?.popAll()
            else
                presenter?.getActivity()?.supportFragmentManager?.popBackStack()
        } catch (ex: Exception) {
            Log.e("RateFragment", "Error en rateSuccess: ${ex.message}")
        }

    }

    /**
     * Prepara los datos para calificar el servicio
     */
    fun rateService() {
        try {
            // The spinner stays visible until initViews or rateSuccess hides it.
            pbLoading?.visibility = View.VISIBLE
            // A rating is sent only with both loaded data and a chosen star. Example: rate 4 with
            // serviceRate.idd 57 calls setRateService(obs, 4, 57, this); rate 0 goes to the else
            // branch and nothing is sent.
            if (serviceRate != null && rate != 0) {
                val obs = etObs?.text.toString()
                presenter?.setRateService(obs, rate, serviceRate?.idd!!, this)
                // The tip id is resolved on its own, from the current service or the stored
                // preference, not from serviceRate.
                var idReserva: Int = 0
                if (presenter?.getCurrentService() != null)
                    idReserva = presenter?.getCurrentService()?.idd!!
                else {
                    try {
                        idReserva =
                            presenter?.getDespachoPreferences(context)?.toInt()!!
                    } catch (ex: Exception) {
                        Log.e("RateFragment", "Error en initViews: ${ex.message}")
                    }
                }
                // An extra tip is sent only when text was typed; a non-numeric entry throws when
                // parsed, is logged by the outer catch, and by then the rating request has already
                // been made.
                if (etExtra?.text.toString().isNotEmpty()) {
                    Toast.makeText(
                        activity as Activity,
                        R.string.thank_for_tip,
                        Toast.LENGTH_LONG
                    ).show()
                    presenter?.generaPropina(idReserva.toString(), etExtra?.text.toString().toDouble())
                }


            } else {
                // Without data or a chosen star the screen is left like the skip button: service
                // cleared, then one pop or popAll.
                presenter?.setCurrentService(null)
                presenter?.setServicePreferences("", "",activity)
                val historyDetail = presenter?.getActivity()?.supportFragmentManager?.findFragmentByTag(
                    HistoryDetailFragment.TAG
                )
                if (historyDetail == null)
                    presenter?.getActivity()?.popAll()
                else
                    presenter?.getActivity()?.supportFragmentManager?.popBackStack()
            }
        } catch (ex: Exception) {
            // Failures are logged only; the spinner shown above stays visible.
            Log.e("RateFragment", "Error en rateService: ${ex.message}")
        }

    }

    /**
     * Toma la calificacion del Usuario de las estrellas
     */
    override fun onClick(v: View) {
        try {
            // Each branch sets rate before touching images, so the score is kept even if a star
            // view is missing. Example: tapping the third star gives rate 3, stars one to three
            // gold, four and five bordered.
            when (v.id) {
                R.id.iv_star_first -> {
                    rate = 1
                    ivStart1?.setImageResource(R.drawable.ic_star_gold)
                    // The lower stars are reset only when all four exist; otherwise the method
                    // returns after painting the first.
                    if (ivStart2 == null || ivStart3 == null
                        || ivStart4 == null || ivStart5 == null
                    ) return
                    ivStart2?.setImageResource(R.drawable.ic_star_border)
                    ivStart3?.setImageResource(R.drawable.ic_star_border)
                    ivStart4?.setImageResource(R.drawable.ic_star_border)
                    ivStart5?.setImageResource(R.drawable.ic_star_border)
                }

                R.id.iv_star_second -> {
                    rate = 2
                    // The first two stars are painted gold, then the upper three reset when all
                    // exist.
                    if (ivStart1 != null && ivStart2 != null) {
                        ivStart1?.setImageResource(R.drawable.ic_star_gold)
                        ivStart2?.setImageResource(R.drawable.ic_star_gold)
                    }

                    if (ivStart3 == null || ivStart4 == null || ivStart5 == null) return
                    ivStart3?.setImageResource(R.drawable.ic_star_border)
                    ivStart4?.setImageResource(R.drawable.ic_star_border)
                    ivStart5?.setImageResource(R.drawable.ic_star_border)
                }

                R.id.iv_star_tird -> {
                    rate = 3
                    // Three gold, then stars four and five reset.
                    if (ivStart1 != null && ivStart2 != null && ivStart3 != null) {
                        ivStart1?.setImageResource(R.drawable.ic_star_gold)
                        ivStart2?.setImageResource(R.drawable.ic_star_gold)
                        ivStart3?.setImageResource(R.drawable.ic_star_gold)
                    }

                    if (ivStart4 == null || ivStart5 == null) return
                    ivStart4?.setImageResource(R.drawable.ic_star_border)
                    ivStart5?.setImageResource(R.drawable.ic_star_border)
                }

                R.id.iv_star_fourth -> {
                    rate = 4
                    // Four gold, then the fifth reset if present.
                    if (ivStart1 != null && ivStart2 != null && ivStart3 != null && ivStart4 != null) {
                        ivStart1?.setImageResource(R.drawable.ic_star_gold)
                        ivStart2?.setImageResource(R.drawable.ic_star_gold)
                        ivStart3?.setImageResource(R.drawable.ic_star_gold)
                        ivStart4?.setImageResource(R.drawable.ic_star_gold)
                    }

                    if (ivStart5 == null) return
                    ivStart5?.setImageResource(R.drawable.ic_star_border)
                }

                R.id.iv_star_fifth -> {
                    rate = 5
                    // For five stars nothing is painted unless every star view exists, though rate
                    // is already 5.
                    if (ivStart1 == null || ivStart2 == null || ivStart3 == null
                        || ivStart4 == null || ivStart5 == null
                    ) return
                    ivStart1?.setImageResource(R.drawable.ic_star_gold)
                    ivStart2?.setImageResource(R.drawable.ic_star_gold)
                    ivStart3?.setImageResource(R.drawable.ic_star_gold)
                    ivStart4?.setImageResource(R.drawable.ic_star_gold)
                    ivStart5?.setImageResource(R.drawable.ic_star_gold)
                }
            }
        } catch (ex: Exception) {
            Log.e("RateFragment", "Error en onClick: ${ex.message}")
        }

    }


}
