/*
 * Keeps the coupon chosen on the confirmation screen in the fragment and shows it in both of the
 * fragment's coupon views.
 */
package com.mimevio.wigo.Vista.Fragments

import com.mimevio.wigo.Vista.Interfaces.IExecuteActionCoupon

class CouponChangeListener (
    private val fragment: ServiceConfirmateFragment
) : IExecuteActionCoupon {

    override fun changeCoupon(coupon: String) {
        // The fragment field is set even when the views are null, so the value is kept without
        // being shown.
        fragment.coupon = coupon
        // Only tvCoupon is checked, but both views are updated when it is present.
        if ( fragment.tvCoupon != null ) {
            fragment.tvCoupon?.setText(
                coupon
            )
            fragment.tvDiscountCodeData?.setText(
                coupon
            )
        }
    }
}
