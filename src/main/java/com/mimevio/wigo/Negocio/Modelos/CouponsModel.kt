/*
 * Gson target for one coupon, where each property reads the JSON key of the same capitalized name.
 * Because SerializedName fixes the key, renaming a property leaves the mapping intact.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class CouponsModel(//Model to store and deserialize response from a single coupons
    @SerializedName("Clave")
    var Clave: String,
    @SerializedName("Monto")
    var Monto: String,
    @SerializedName("UsoRestantes")
    var UsoRestantes: Int,
    @SerializedName("Vence")
    var Vence: String,
    @SerializedName("Descripcion")
    var Descripcion:String
)
