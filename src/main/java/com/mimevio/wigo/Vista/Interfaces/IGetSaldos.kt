package com.mimevio.wigo.Vista.Interfaces

/**
 * Single callback that delivers a saldo as an Int to the implementer.
 */
interface IGetSaldos {
    fun successSaldos(saldo:Int)
}
