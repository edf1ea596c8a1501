/*
 * Callback pair that delivers a list of MovesModel on success and no data on failure.
 */
package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Negocio.Modelos.MovesModel

interface IDataMoves {
    fun successMoves(moves:List<MovesModel>)
    fun failMoves()
}
