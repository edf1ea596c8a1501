package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Negocio.Modelos.ProblematicasModel

/**
 * Delivers a list of ProblematicasModel on success, and failure carries no data.
 */
interface IProblematicas {
    fun successProblematicas(problematicas:List<ProblematicasModel>)
    fun failProblematicas()
}
