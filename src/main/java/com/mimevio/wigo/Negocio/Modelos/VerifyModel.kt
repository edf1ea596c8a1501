/*
 * Gson fills six integer fields from the identically named keys of one JSON object.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

/**
 * AceptaHora, AceptaDia, esAdmin and tienePeticion stay Int, so callers compare numbers, not
 * booleans.
 */
data class VerifyModel(
        @SerializedName("idConvenio") var idConvenio: Int,
        @SerializedName("idUsuario") var idUsuario: Int,
        @SerializedName("AceptaHora") var AceptaHora: Int,
        @SerializedName("AceptaDia") var AceptaDia: Int,
        @SerializedName("esAdmin") var esAdmin: Int,
        @SerializedName("tienePeticion") var tienePeticion: Int)
