/*
 * Reacts to a payment-method choice on the service confirmation screen by passing it to
 * GeneralPresenter, flagging the presenter, and showing a short label for the method. A "vale"
 * choice goes straight to a new quote from ServicePresenter. Any other choice is labelled from the
 * preferred card that GeneralPresenter returns, or from the presenter's cardCurrent when none with
 * a number comes back. Both label views, tvMethodPay and tvPayMethodData, always receive the same
 * text.
 */
package com.mimevio.wigo.Vista.Fragments

import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Vista.Interfaces.IExecuteCards

/**
 * Holds the fragment it belongs to and writes into that fragment's views and presenter.
 */
class CardChangeListener(private val fragment: ServiceConfirmateFragment) : IExecuteCards {

    /**
     * The label is built from the methodPay text itself, not from tokenMethod, which only goes on
     * to preferredCard.
     */
    override fun changeCards(
        methodPay : String,
        tokenMethod : String,
        isCard : Boolean,
        isCash : Boolean
    ) {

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
            fragment.presenter?.cardSelected = true
            // The comparison ignores case, so "Vale" or "VALE" also request a quote here. This
            // path skips the label code below.
            if (methodPay.toLowerCase() == "vale") {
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
                    when (methodPay.toLowerCase()) {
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
                                // "AMEX 12345", taken from characters 10 to 14.
                                fragment.tvMethodPay?.setText("AMEX ${methodPay.substring(10, 15)}")
                                fragment.tvPayMethodData?.setText(
                                    "AMEX ${
                                    methodPay.substring(
                                        10,
                                        15
                                    )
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
                    when (numero?.toLowerCase()) {
                        "efectivo", "vale" -> {
                            fragment.tvMethodPay?.setText(numero)
                            fragment.tvPayMethodData?.setText(numero)
                        }
                        else -> {
                            // Uses the same length rules as the methodPay labels above: more than
                            // 15 characters gives VISA or MC with characters 12 to 15, otherwise
                            // AMEX with characters 10 to 14.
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
                                    numero!!.substring(
                                        10,
                                        15
                                    )
                                    }"
                                )
                                fragment.tvPayMethodData?.setText(
                                    "AMEX ${
                                    numero!!.substring(
                                        10,
                                        15
                                    )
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
