package com.mimevio.wigo.Vista.Interfaces

/**
 * Success passes a payment method and an importe Number, and failure passes a message string.
 */
interface IGetCotizaServicio {
    fun successCotiza(methodPay:String,importe:Number)
    fun failCotiza(message:String)
}
