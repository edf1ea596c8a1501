/*
 * Payment methods screen. On view creation it asks ServicePresenter.getCreditCards for the list
 * (cash, the voucher for agreement members, then the user's cards) and shows it through
 * AdapterRecyclerCards. Tapping a row hands the method to listener and closes the screen; the
 * adapter's cancel control deletes a card and the list is loaded again. The add button first
 * shows the card form; pressed again it checks the card, registers the user as a billing client,
 * gets a card token from Openpay and registers the card with the device session id.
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

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Enumerados.EnumTypeCards
import com.mimevio.wigo.Negocio.Modelos.CardModel
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.CardsModelResponse
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerCards
import com.mimevio.wigo.Vista.Interfaces.IExecuteCards

import mx.openpay.android.OperationCallBack
import mx.openpay.android.OperationResult
import mx.openpay.android.Openpay
import mx.openpay.android.exceptions.OpenpayServiceException
import mx.openpay.android.model.Token

class MethodPayFragment : Fragment(), View.OnClickListener {

    internal var vista: View? = null
    internal var toolbar: Toolbar? = null
    internal var rvCards: RecyclerView? = null
    internal var adapter: AdapterRecyclerCards? = null
    internal var pbLoading: ProgressBar? = null
    internal var llNewCard: LinearLayout? = null
    internal var etHolder: EditText? = null
    internal var etNumber: EditText? = null
    internal var etMonth: EditText? = null
    internal var etYear: EditText? = null
    internal var etCvv: EditText? = null
    internal var btnAddCard: Button? = null
    /**
     * Receives the chosen method; callers set it right after creating the fragment.
     */
    internal var listener: IExecuteCards? = null
    /**
     * The card being added, kept while the billing client is registered.
     */
    internal var newCard: CardModel? = null

    companion object {
        var TAG = "MethodPayFragment"
    }

    fun changeCard(listener: IExecuteCards?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        vista = inflater.inflate(R.layout.fragment_method_pay, container, false)
        try {
            Firebase.analytics.logEvent("MetodosPago", ParametersBuilder().bundle)
        } catch (e: Exception) {
            Log.e(TAG, "Error en logEvent: " + e.message)
        }
        toolbar = vista?.findViewById(R.id.toolbar_general)
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolbar)
        appCompatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        appCompatActivity.supportActionBar!!.setTitle(R.string.mp_title_method_pay)

        rvCards = vista?.findViewById(R.id.rv_recycler_cards)
        pbLoading = vista?.findViewById(R.id.pb_loading)
        llNewCard = vista?.findViewById(R.id.ll_content_new_card)
        etHolder = vista?.findViewById(R.id.et_card_holder)
        etNumber = vista?.findViewById(R.id.et_card_number)
        etMonth = vista?.findViewById(R.id.et_card_month)
        etYear = vista?.findViewById(R.id.et_card_year)
        etCvv = vista?.findViewById(R.id.et_card_cvv)
        btnAddCard = vista?.findViewById(R.id.btn_add_card)
        btnAddCard?.setOnClickListener(this)

        adapter = AdapterRecyclerCards(ArrayList(), appCompatActivity, this)
        rvCards?.layoutManager = LinearLayoutManager(appCompatActivity)
        rvCards?.adapter = adapter
        loadCards()
        return vista
    }

    private fun loadCards() {
        val activity = activity ?: return
        showPBLoading(true)
        ServicePresenter.getInstance().getCreditCards(LoginPresenter.getInstance().getUser(activity)?.telefono, this)
    }

    fun showPBLoading(show: Boolean) {
        pbLoading?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun initCards(cards: List<CardsModelResponse>) {
        showPBLoading(false)
        adapter?.setItems(cards)
        adapter?.notifyDataSetChanged()
    }

    /**
     * A row was tapped: the method becomes the presenter's current card, the listener gets it and
     * the screen closes.
     */
    fun selectedMethodPay(card: CardsModelResponse) {
        ServicePresenter.getInstance().setCardCurrent(card)
        listener?.changeCards(card.numero ?: "", card.idTokenTarjeta ?: "", card.isCard, card.isCash)
        activity?.supportFragmentManager?.popBackStack()
    }

    /**
     * The add button: the first press shows the form, the next ones try to add the typed card.
     */
    override fun onClick(view: View?) {
        if (llNewCard?.visibility != View.VISIBLE) {
            llNewCard?.visibility = View.VISIBLE
            return
        }
        val card = CardModel()
        card.holderName = etHolder?.text.toString().trim()
        card.cardNumber = etNumber?.text.toString().replace(" ", "")
        card.expirationMonth = etMonth?.text.toString().trim()
        card.expirationYear = etYear?.text.toString().trim()
        card.cvv2 = etCvv?.text.toString().trim()
        card.typeCards = typeOf(card.cardNumber)
        if (card.holderName == "" || !ServicePresenter.getInstance().validateNewCard(card)) {
            Utils.showAlertOnlyOk(activity, R.string.title_alert_fail, R.string.mp_error_card_data, R.string.text_accept)
            return
        }
        newCard = card
        showPBLoading(true)
        val user = LoginPresenter.getInstance().getUser(activity)
        ServicePresenter.getInstance().registerClientOpenPay(user?.nombre, user?.email, user?.telefono, this)
    }

    /**
     * The brand comes from the first digits: 34 or 37 AMEX, 5 MasterCard, 4 VISA.
     */
    private fun typeOf(number: String): EnumTypeCards? {
        return when {
            number.startsWith("34") || number.startsWith("37") -> EnumTypeCards.AMEX
            number.startsWith("5") -> EnumTypeCards.MASTER_CARD
            number.startsWith("4") -> EnumTypeCards.VISA
            else -> null
        }
    }

    /**
     * The user is a billing client: the card is tokenized and the token registered with the
     * device session id.
     */
    fun successRegisterClientOpenpay() {
        val card = newCard ?: return
        val openpay = Openpay("OPENPAY_MERCHANT_ID", "OPENPAY_PUBLIC_KEY", true)
        openpay.createToken(card, object : OperationCallBack<Token> {
            override fun onError(error: OpenpayServiceException) {
                Log.e(TAG, "Error en createToken: " + error.message)
                showPBLoading(false)
                Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.mp_error_card_declined, R.string.text_accept)
            }

            override fun onSuccess(result: OperationResult<Token>) {
                val activity = activity ?: return
                var deviceSessionId = openpay.deviceCollectorDefaultImpl.setup(activity)
                if (deviceSessionId.contains("and-")) {
                    deviceSessionId = deviceSessionId.replace("and-", "")
                }
                ServicePresenter.getInstance().registerCard(LoginPresenter.getInstance().getUser(activity)?.telefono,
                    result.result.id, deviceSessionId, this@MethodPayFragment)
            }
        })
    }

    fun failRegisterClientOpenPay(message: String?) {
        showPBLoading(false)
        if (message != null && message != "") {
            Utils.showAlertOnlyOk(activity, R.string.error_general, Utils.changeCharts(message), R.string.text_accept)
        } else {
            Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.mp_error_register_client, R.string.text_accept)
        }
    }

    fun successRegisterCard() {
        newCard = null
        etHolder?.setText("")
        etNumber?.setText("")
        etMonth?.setText("")
        etYear?.setText("")
        etCvv?.setText("")
        llNewCard?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity, R.string.title_success_general, R.string.mp_text_card_added, R.string.text_accept)
        loadCards()
    }

    /**
     * error is the back end's code, or 0 when the request failed.
     */
    fun failRegisterCard(error: Int) {
        Log.e(TAG, "Error en registerCard: $error")
        showPBLoading(false)
        Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.mp_error_register_card, R.string.text_accept)
    }

    fun successDeleteCard() {
        loadCards()
    }

    fun failDeleteCard(message: String?) {
        showPBLoading(false)
        if (message != null && message != "") {
            Utils.showAlertOnlyOk(activity, R.string.error_general, Utils.changeCharts(message), R.string.text_accept)
        } else {
            Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.mp_error_delete_card, R.string.text_accept)
        }
    }
}
