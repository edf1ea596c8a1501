/*
 * One ride with an integer ID_Reserva, plus FechaAbordo, ColoniaOrigen and ColoniaDestino kept as
 * raw JSON strings. Every property is a val, so it is read-only after parsing.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class FutureTravelsModel(//Model to store attributes for a single Ride.
    @SerializedName("ID_Reserva")
    val ID_Reserva: Int,
    @SerializedName("FechaAbordo")
    val FechaAbordo: String,
    @SerializedName("ColoniaOrigen")
    val ColoniaOrigen: String,
    @SerializedName("ColoniaDestino")
    val ColoniaDestino: String
)
