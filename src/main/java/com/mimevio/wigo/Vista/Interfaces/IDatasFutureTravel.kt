/*
 * Delivers a FutureListModel on success, or an integer message code when the call fails.
 */
package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Negocio.Modelos.FutureListModel

interface IDatasFutureTravel {
    fun successFutureTravel(futureTravels: FutureListModel)
    fun failFuture(message:Int)
}
