/*
 * Gson maps the Cliente, Nombre, esPeticion and Fecha keys onto these mutable fields.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

/**
 * Fecha stays the raw JSON string and esPeticion a plain Int.
 */
data class UserPartnerModel(
        @SerializedName("Cliente")var cliente:String,
        @SerializedName("Nombre")var nombre: String,
        @SerializedName("esPeticion")var esPeticion: Int,
        @SerializedName("Fecha")var Fecha:String
)
