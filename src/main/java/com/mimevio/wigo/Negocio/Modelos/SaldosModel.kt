/*
 * Holds the integer Gson reads from the JSON key Saldo.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class SaldosModel(
        @SerializedName("Saldo") var Saldo: Int
)
