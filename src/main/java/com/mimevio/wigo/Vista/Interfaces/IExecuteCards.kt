package com.mimevio.wigo.Vista.Interfaces

interface IExecuteCards {
    /**
     * Single callback that passes a payment method, its token, and card and cash flags.
     */
    fun changeCards(methodPay:String,tokenMethosPay:String,isCard:Boolean,isCash:Boolean)
}
