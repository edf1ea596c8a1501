/*
 * Handles a payment method the user picks for CaminoFragment's service request. changeCards acts
 * only while the fragment's changeMethodPay flag is set, and clears it first, so each armed change
 * runs once. It compares the method in use, as passed in, with the new choice and calls the
 * matching presenter step: re-tokenize the card, switch to cash, or prepare a card charge. The
 * card paths first collect an Openpay device session id. It then stores the choice as the
 * preferred card, re-quotes the service for vouchers, and otherwise writes a short card label onto
 * btnMethod.
 *
 * For the service confirmation screen it passes the choice to GeneralPresenter, flags the
 * presenter and shows a short label for the method on tvMethodPay and tvPayMethodData; a "vale"
 * choice goes straight to a new quote from ServicePresenter.
 */
package com.mimevio.wigo.Vista.Fragments

import androidx.appcompat.app.AppCompatActivity
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Servicios.Modelos.CardsModelResponse
import com.mimevio.wigo.Vista.Interfaces.IChangeMethod
import com.mimevio.wigo.Vista.Interfaces.IExecuteCards
import com.mimevio.wigo.Vista.Interfaces.IGetCotizaServicio
import mx.openpay.android.Openpay

// Applies the payment method chosen in CaminoFragment and updates its button label
class CardChangeListener private constructor(
    private val caminoFragment: CaminoFragment?,
    private val currentMethod: CardsModelResponse?,
    private val activity: AppCompatActivity?,
    private val confirmateFragment: ServiceConfirmateFragment?
) : IExecuteCards {

    constructor(fragment: CaminoFragment, currentMethod: CardsModelResponse?, activity: AppCompatActivity) :
            this(fragment, currentMethod, activity, null)

    // Applies the payment method chosen on the service confirmation screen and shows its label
    constructor(fragment: ServiceConfirmateFragment) : this(null, null, null, fragment)


    /**
     * methodPay holds either a card number or the literal "efectivo" or "vale"; isCard and isCash
     * describe the new choice.
     */
    override fun changeCards(methodPay: String, tokenMethod: String, isCard: Boolean, isCash: Boolean) {
        if (confirmateFragment != null) changeCardsConfirm(confirmateFragment, methodPay, tokenMethod, isCard, isCash)
        else changeCardsCamino(caminoFragment!!, currentMethod, activity!!, methodPay, tokenMethod, isCard, isCash)
    }

    private fun changeCardsCamino(fragment: CaminoFragment, currentMethod: CardsModelResponse?, activity: AppCompatActivity, methodPay: String, tokenMethod: String, isCard: Boolean, isCash: Boolean) {
        if (fragment.changeMethodPay) {
            fragment.changeMethodPay = false
            // Card to card. currentMethod must be non-null with isCard set, or the !!
            // throws.
            if (currentMethod?.isCard!! && isCard) {
                val openpay = Openpay(
                    "OPENPAY_MERCHANT_ID",
                    "OPENPAY_PUBLIC_KEY",
                    true
                )
                // setup returns the device session id from Openpay's collector; any "and-" prefix
                // is stripped before the id goes to the presenter.
                var deviceSessionId = openpay.deviceCollectorDefaultImpl
                    .setup(activity)

                if (deviceSessionId!!.contains("and-")) {
                    deviceSessionId = deviceSessionId!!.replace("and-", "")
                }
                fragment.presenter?.cambiaTC(
                    fragment.presenter?.getCardCurrent()?.idTokenTarjeta!!,
                    deviceSessionId!!, fragment
                )
            } else if (currentMethod?.isCard!! && isCash) {
                // Card to cash needs no device id, only the fragment as callback.
                fragment.presenter?.cambiaFormaPagoEfectivo(fragment)
            } else if (currentMethod?.isCash!! && isCard) {

                // Cash to card prepares a new card charge with the current card's token. Any other
                // pair of flags skips the presenter call, but the preference below is still
                // stored.
                val openpay = Openpay(
                    "OPENPAY_MERCHANT_ID",
                    "OPENPAY_PUBLIC_KEY",
                    true
                )
                var deviceSessionId = openpay.deviceCollectorDefaultImpl
                    .setup(activity)

                if (deviceSessionId!!.contains("and-")) {
                    deviceSessionId = deviceSessionId!!.replace("and-", "")
                }
                fragment.presenter?.peparaPagoTarjeta(fragment.presenter?.getCardCurrent()?.idTokenTarjeta!!
                    , deviceSessionId!!, fragment)
            }

            // The preference and label are only updated while the fragment has its method button.
            if (fragment.btnMethod != null) {
                GeneralPresenter.getInstance().preferredCard(
                    fragment.activity,
                    methodPay,
                    tokenMethod,
                    isCard,
                    isCash
                )
                fragment.presenter?.setCardSelected(true)

                // Vouchers are re-quoted with methodPay, and the label is not changed on this
                // path.
                if (methodPay.lowercase() == "vale") {
                    ServicePresenter.getInstance()
                        .cotizaServicio(fragment, methodPay)
                } else {
                    // With no stored preferred card, or one without a number, the label is built
                    // from the presenter's current card instead.
                    if (GeneralPresenter.getInstance().getPreferredCard(activity) == null || GeneralPresenter.getInstance()
                            .getPreferredCard(activity)!!.numero == null || GeneralPresenter.getInstance()
                            .getPreferredCard(activity)!!.numero == ""
                    ) {
                        val numero = fragment.presenter?.getCardCurrent()?.numero
                        if (numero?.lowercase() == "efectivo" || numero?.lowercase() == "vale") {
                            fragment.btnMethod?.text = numero
                        } else if (numero?.length!! > 15) {
                            if (numero?.substring(
                                    0,
                                    1
                                ) == "4"
                            ) {
                                fragment.btnMethod?.text =
                                    "VISA ${numero!!.substring(
                                        12,
                                        16
                                    )}"
                            } else {
                                fragment.btnMethod?.text =
                                    "MC ${numero!!.substring(
                                        12,
                                        16
                                    )}"
                            }
                        } else {
                            // Shorter numbers are labelled AMEX with their last five characters,
                            // or all of them when there are fewer.
                            fragment.btnMethod?.text =
                                "AMEX ${numero!!.takeLast(5)}"
                        }
                    } else {
                        // A stored preferred card exists, so the label comes from methodPay using
                        // the same VISA, MC and AMEX rules.
                        if (methodPay.lowercase() == "efectivo" || methodPay.lowercase() == "vale"
                        ) {
                            fragment.btnMethod?.text = methodPay
                        } else if (methodPay.length > 15
                        ) {
                            if (methodPay.substring(
                                    0,
                                    1
                                ) == "4"
                            ) {
                                fragment.btnMethod?.text = "VISA ${methodPay.substring(12, 16)}"
                            } else {
                                fragment.btnMethod?.text = "MC ${methodPay.substring(12, 16)}"
                            }
                        } else {
                            fragment.btnMethod?.text =
                                "AMEX ${methodPay.takeLast(5)}"
                        }
                        // Keeps the presenter's current card in step with the stored preference so
                        // later changes start from it.
                        fragment.presenter?.setCardCurrent(
                            GeneralPresenter.getInstance().getPreferredCard(
                                activity
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * The label is built from the methodPay text itself, not from tokenMethod, which only goes on
     * to preferredCard.
     */
    private fun changeCardsConfirm(fragment: ServiceConfirmateFragment, methodPay: String, tokenMethod: String, isCard: Boolean, isCash: Boolean) {

        // tvMethodPay serves as the check that the fragment's views exist; when it is null,
        // nothing is stored or shown.
        if ( fragment.tvMethodPay != null ) {

            // Hands the new choice to GeneralPresenter before the branches below read the
            // preferred card back.
            GeneralPresenter.getInstance().preferredCard(
                fragment.activity,
                methodPay,
                tokenMethod,
                isCard,
                isCash
            )
            // Set for every choice, including "vale", before any branching.
            fragment.presenter?.isCardSelected = true
            // The comparison ignores case, so "Vale" or "VALE" also request a quote here. This
            // path skips the label code below.
            if (methodPay.lowercase() == "vale") {
                ServicePresenter.getInstance().cotizaServicio(fragment, methodPay)
            } else {
                // The card is fetched three times; it counts as usable only when it is non-null
                // and its numero is neither null nor empty.
                if (GeneralPresenter.getInstance().getPreferredCard(fragment.activity) != null &&
                    GeneralPresenter.getInstance().getPreferredCard(fragment.activity)!!.numero != null &&
                    GeneralPresenter.getInstance().getPreferredCard(fragment.activity)!!.numero != ""
                ) {

                    // "efectivo" is shown as typed. Any other text is treated as a card number and
                    // split by its length.
                    when (methodPay.lowercase()) {
                        "efectivo", "vale" -> {
                            fragment.tvMethodPay?.setText(methodPay)
                            fragment.tvPayMethodData?.setText(methodPay)
                        }
                        else -> {
                            // Numbers longer than 15 digits are VISA (leading "4") or MC; shorter ones are AMEX
                            if (methodPay.length > 15) {
                                // Example: "4000000000001234" has length 16 and starts with "4",
                                // so both views show "VISA 1234", taken from characters 12 to 15.
                                if (methodPay.substring(0, 1) == "4") {
                                    fragment.tvMethodPay?.setText(
                                        "VISA ${
                                        methodPay.substring(
                                            12, 16
                                        )
                                        }"
                                    )
                                    fragment.tvPayMethodData?.setText(
                                        "VISA ${
                                        methodPay.substring(
                                            12, 16
                                        )
                                        }"
                                    )
                                } else {
                                    // Example: "5000000000005678" has length 16 and does not start
                                    // with "4", so both views show "MC 5678".
                                    fragment.tvMethodPay?.setText("MC ${methodPay.substring(12, 16)}")
                                    fragment.tvPayMethodData?.setText(
                                        "MC ${
                                        methodPay.substring(
                                            12, 16
                                        )
                                        }"
                                    )
                                }
                            } else {
                                // Example: "300000000012345" has length 15, so both views show
                                // "AMEX 12345", its last five characters.
                                fragment.tvMethodPay?.setText("AMEX ${methodPay.takeLast(5)}")
                                fragment.tvPayMethodData?.setText(
                                    "AMEX ${
                                    methodPay.takeLast(5)
                                    }"
                                )
                            }
                        }
                    }
                    // The fetched preferred card becomes the presenter's current card only on this
                    // branch.
                    fragment.presenter?.cardCurrent = GeneralPresenter.getInstance().getPreferredCard(fragment.activity)
                } else {
                    // With no usable preferred card, the label comes from the card the presenter
                    // already holds, and cardCurrent is left unchanged.
                    val numero = fragment.presenter?.cardCurrent?.numero
                    // Uses the same case-insensitive cash and voucher words as the branch above.
                    when (numero?.lowercase()) {
                        "efectivo", "vale" -> {
                            fragment.tvMethodPay?.setText(numero)
                            fragment.tvPayMethodData?.setText(numero)
                        }
                        else -> {
                            // Uses the same length rules as the methodPay labels above: more than
                            // 15 characters gives VISA or MC with characters 12 to 15, otherwise
                            // AMEX with the last five characters.
                            if (numero?.length!! > 15) {
                                if (numero?.substring(0, 1) == "4") {
                                    fragment.tvMethodPay?.setText(
                                        "VISA ${
                                        numero!!.substring(
                                            12,
                                            16
                                        )
                                        }"
                                    )
                                    fragment.tvPayMethodData?.setText(
                                        "VISA ${
                                        numero!!.substring(
                                            12,
                                            16
                                        )
                                        }"
                                    )
                                } else {
                                    fragment.tvMethodPay?.setText(
                                        "MC ${
                                        numero!!.substring(
                                            12,
                                            16
                                        )
                                        }"
                                    )
                                    fragment.tvPayMethodData?.setText(
                                        "MC ${
                                        numero!!.substring(
                                            12,
                                            16
                                        )
                                        }"
                                    )
                                }
                            } else {
                                fragment.tvMethodPay?.setText(
                                    "AMEX ${
                                    numero!!.takeLast(5)
                                    }"
                                )
                                fragment.tvPayMethodData?.setText(
                                    "AMEX ${
                                    numero!!.takeLast(5)
                                    }"
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}
