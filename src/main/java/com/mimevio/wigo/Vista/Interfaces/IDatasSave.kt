/*
 * Success carries no data, and failure passes an integer message code.
 */
package com.mimevio.wigo.Vista.Interfaces

interface IDatasSave {
    fun successSave()
    fun failSave(message:Int)
}
