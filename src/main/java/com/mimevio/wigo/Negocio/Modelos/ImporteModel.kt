/*
 * Holds Importe as a Number, so both integer and decimal JSON values fit.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class ImporteModel(//Model to store and deserialize response from Import number
    @SerializedName("Importe")
    var importe: Number)
