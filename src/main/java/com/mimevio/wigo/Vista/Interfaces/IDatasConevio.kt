/*
 * Success passes typs, a convenio id and its VerifyModel (null for type 3, no record), while
 * failure carries no data.
 */
package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Negocio.Modelos.VerifyModel

interface IDatasConevio {
    fun successConvenio(typs:Int,convenioId:Int,convenioModel: VerifyModel?)
    fun failConvenio()
}
