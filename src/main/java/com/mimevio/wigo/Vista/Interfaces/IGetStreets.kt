package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Servicios.Modelos.StreetModelResponse

/**
 * Receives a list of StreetModelResponse to show, or a no-argument noStreetsAlert call.
 */
interface IGetStreets {
    fun showStreetsDialog(streets:List<StreetModelResponse>)
    fun noStreetsAlert()
}
