/*
 * One move in which fecha, Descripcion and monto stay raw strings, while Gson parses saldo as a
 * Double.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class MovesModel(//Model to store attributes for a single move.
    @SerializedName("Fecha")
    var fecha: String,
    @SerializedName("Descripcion")
    var Descripcion: String,
    @SerializedName("Monto")
    var monto: String,
    @SerializedName("Saldo")
    var saldo: Double)
