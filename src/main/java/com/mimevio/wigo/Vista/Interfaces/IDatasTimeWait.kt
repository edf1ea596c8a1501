package com.mimevio.wigo.Vista.Interfaces

/**
 * Four callbacks: two no-argument outcomes, a price string, or a price failure.
 */
interface IDatasTimeWait {
    fun failSolicitar()
    fun solicitarAuto()
    fun showMessagePrice(price:String)
    fun showMessageFailPrice()
}
