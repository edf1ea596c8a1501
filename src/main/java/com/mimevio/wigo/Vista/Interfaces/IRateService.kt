package com.mimevio.wigo.Vista.Interfaces

/**
 * Single callback that passes an integer calification to the implementer.
 */
interface IRateService {
    fun rateService(calification:Int)
}
