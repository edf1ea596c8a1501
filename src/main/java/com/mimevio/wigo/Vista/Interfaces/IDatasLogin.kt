/*
 * Delivers the ModelUser on a successful login, and failLogin carries no data.
 */
package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Negocio.Modelos.ModelUser

interface IDatasLogin {
    fun successLogin(user: ModelUser)
    fun failLogin()
}
