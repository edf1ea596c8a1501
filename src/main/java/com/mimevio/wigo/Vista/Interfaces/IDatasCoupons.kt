/*
 * Delivers a CouponsListModel on success, or an integer message code through failCode.
 */
package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Negocio.Modelos.CouponsListModel

interface IDatasCoupons {
    fun succesCoupons(coupons: CouponsListModel)
    fun failCode(message: Int)
}
