package com.mimevio.wigo.Vista.Interfaces

interface IExecuteActionCoupon {
    /**
     * Single callback that receives a coupon as a string through changeCoupon.
     */
    fun changeCoupon(coupon:String)
}
