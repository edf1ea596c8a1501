/*
 * Gson target holding one nullable string read from the JSON key codigo.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class CodeDataModel(//Model to store and deserialize response for code Data
    @SerializedName("codigo")
    var codigo: String?
)
