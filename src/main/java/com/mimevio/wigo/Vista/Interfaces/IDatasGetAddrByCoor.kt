/*
 * Receives an AddrMainHereResponseModel through changeDirection, or a no-argument errorStreet call
 * on failure.
 */
package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Servicios.Modelos.AddrMainHereResponseModel

interface IDatasGetAddrByCoor {
    fun changeDirection(addr: AddrMainHereResponseModel)
    fun errorStreet()
}
