/*
 * Delivers a code string on success, or an integer message code on failure.
 */
package com.mimevio.wigo.Vista.Interfaces

interface IDatasCode {
    fun successCode(codigo:String)
    fun failCode(message:Int)

}
