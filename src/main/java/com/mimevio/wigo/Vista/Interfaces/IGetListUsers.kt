package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Negocio.Modelos.UserPartnerModel

/**
 * Delivers a list of UserPartnerModel on success, or an integer message code on failure.
 */
interface IGetListUsers {
    fun successUsers(usersPartners:List<UserPartnerModel>)
    fun failUsers(message: Int)
}
