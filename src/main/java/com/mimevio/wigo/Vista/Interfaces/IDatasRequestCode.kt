/*
 * Two no-argument callbacks that report success or failure of a request.
 */
package com.mimevio.wigo.Vista.Interfaces

interface IDatasRequestCode {
    fun successRequest()
    fun failRequest()
}
