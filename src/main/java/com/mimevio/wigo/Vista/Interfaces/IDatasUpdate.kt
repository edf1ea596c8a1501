package com.mimevio.wigo.Vista.Interfaces

/**
 * Success carries no data, and failure passes an integer message code.
 */
interface IDatasUpdate {
    fun successUpdate()
    fun failUpdate(message:Int)
}
