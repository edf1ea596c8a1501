package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Servicios.Modelos.TarifaModelResponse

/**
 * Delivers a list of TarifaModelResponse on success, or a no-argument failure call.
 */
interface IGetTarifas {
    fun setTarifas(tarifas: List<TarifaModelResponse>)
    fun failGetTarifas()
}
