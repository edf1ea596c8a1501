package com.mimevio.wigo.Vista.Interfaces

/**
 * Single no-argument callback, enableCars, that implementers act on when it is invoked.
 */
interface IEnabledCars {
    fun enableCars()
}
