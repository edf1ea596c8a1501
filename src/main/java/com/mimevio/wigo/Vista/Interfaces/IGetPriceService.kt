package com.mimevio.wigo.Vista.Interfaces

/**
 * Delivers a price text string on success, and priceError carries no data.
 */
interface IGetPriceService {
    fun priceSuccess(text:String)
    fun priceError()
}
