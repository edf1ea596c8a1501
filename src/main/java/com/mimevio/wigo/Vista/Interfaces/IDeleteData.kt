package com.mimevio.wigo.Vista.Interfaces

/**
 * Both outcomes of a delete pass an integer message code to the implementer.
 */
interface IDeleteData {
    fun successDelete(message:Int)
    fun faildelete(message: Int)
}
