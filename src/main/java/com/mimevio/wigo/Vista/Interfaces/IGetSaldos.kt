package com.mimevio.wigo.Vista.Interfaces

/**
 * Delivers a saldo as an Int to the implementer, or tells it that no saldo could be read.
 */
interface IGetSaldos {
    fun successSaldos(saldo:Int)
    fun failSaldos()
}
