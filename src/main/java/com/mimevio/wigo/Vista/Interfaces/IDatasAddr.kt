/*
 * Delivers a list of AddrAddModel on success, or an integer message code on failure.
 */
package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Negocio.Modelos.AddrAddModel

interface IDatasAddr {
    fun successAddrs(addrs:List<AddrAddModel>)
    fun failAddrs(message:Int)
}
