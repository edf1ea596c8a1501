/*
 * Two no-argument callbacks that report whether a cancel operation succeeded or failed.
 */
package com.mimevio.wigo.Vista.Interfaces

interface ICancelService {
    fun successCancel()
    fun failCancel()
}
