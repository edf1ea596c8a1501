/*
 * Handles a payment method the user picks for CaminoFragment's service request. changeCards acts
 * only while the fragment's changeMethodPay flag is set, and clears it first, so each armed change
 * runs once. It compares the method in use, held in the Ref, with the new choice and calls the
 * matching presenter step: re-tokenize the card, switch to cash, or prepare a card charge. The
 * card paths first collect an Openpay device session id. It then stores the choice as the
 * preferred card, re-quotes the service for vouchers, and otherwise writes a short card label onto
 * btnMethod.
 */
package com.mimevio.wigo.Vista.Fragments

import androidx.appcompat.app.AppCompatActivity
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Servicios.Modelos.CardsModelResponse
import com.mimevio.wigo.Vista.Interfaces.IChangeMethod
import com.mimevio.wigo.Vista.Interfaces.IExecuteCards
import com.mimevio.wigo.Vista.Interfaces.IGetCotizaServicio
import kotlin.jvm.internal.Ref
import mx.openpay.android.Openpay

// Applies the payment method chosen in CaminoFragment and updates its button label
class CardChangeListener(
    private val fragment: CaminoFragment,
    private val currentMethod: Ref.ObjectRef<CardsModelResponse>,
    private val activity: AppCompatActivity
) : IExecuteCards {


    /**
     * methodPay holds either a card number or the literal "efectivo" or "vale"; isCard and isCash
     * describe the new choice.
     */
    override fun changeCards(methodPay: String, tokenMethod: String, isCard: Boolean, isCash: Boolean) {
        if (fragment.changeMethodPay) {
            fragment.changeMethodPay = false
            // Card to card. currentMethod.element must be non-null with isCard set, or the !!
            // throws.
            if (currentMethod.element?.isCard!! && isCard) {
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
            } else if (currentMethod.element?.isCard!! && isCash) {
                // Card to cash needs no device id, only the fragment as callback.
                fragment.presenter?.cambiaFormaPagoEfectivo(fragment)
            } else if (currentMethod.element?.isCash!! && isCard) {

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
                if (methodPay.toLowerCase() == "vale") {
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
                        if (numero?.toLowerCase() == "efectivo" || numero?.toLowerCase() == "vale") {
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
                            // Shorter numbers are labelled AMEX with characters 11 to 15, which
                            // are the last five of a 15-digit number; fewer than 15 characters
                            // makes substring throw.
                            fragment.btnMethod?.text =
                                "AMEX ${numero!!.substring(
                                    10,
                                    15
                                )}"
                        }
                    } else {
                        // A stored preferred card exists, so the label comes from methodPay using
                        // the same VISA, MC and AMEX rules.
                        if (methodPay.toLowerCase() == "efectivo" || methodPay.toLowerCase() == "vale"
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
                                "AMEX ${methodPay.substring(
                                    10,
                                    15
                                )}"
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
}
