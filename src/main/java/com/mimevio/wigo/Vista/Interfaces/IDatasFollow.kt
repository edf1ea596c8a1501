/*
 * Delivers a list of CurrentServiceModelResponse on success, and failure carries no data at all.
 */
package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Servicios.Modelos.CurrentServiceModelResponse

interface IDatasFollow {
    fun successFollow(servicio:List<CurrentServiceModelResponse>)
    fun failFollow()
}
