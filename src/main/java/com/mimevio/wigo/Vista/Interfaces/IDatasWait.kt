package com.mimevio.wigo.Vista.Interfaces

/**
 * Receives a wait time as a string, or a no-argument error call.
 */
interface IDatasWait {
    fun changeTimeWait(time:String)
    fun timeErrorWait()
}
