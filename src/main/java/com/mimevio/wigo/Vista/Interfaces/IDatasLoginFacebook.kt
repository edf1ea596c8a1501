/*
 * Delivers a ModelUser through successLoginFacebook, and failLogin carries no data.
 */
package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Negocio.Modelos.ModelUser

interface IDatasLoginFacebook {
    fun successLoginFacebook(user: ModelUser)
    fun failLogin()
}
