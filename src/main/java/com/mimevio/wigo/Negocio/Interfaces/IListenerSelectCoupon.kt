/*
 * Callbacks that report a coupon either as a plain code string or as a full CouponsModel.
 */
package com.mimevio.wigo.Negocio.Interfaces

import com.mimevio.wigo.Negocio.Modelos.CouponsModel

interface IListenerSelectCoupon {

    fun changeCoupon(coupon: String)
    fun couponSelected(coupon: CouponsModel)
}
