/*
 * Gson maps the JSON keys id and nombre onto this item.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class ProblematicasModel(
    @SerializedName("id")var id: Int,
    @SerializedName("nombre")var nombre:String
){
    /**
     * String conversion yields nombre alone instead of the generated data-class form.
     */
    override fun toString(): String{
        return nombre.toString()
    }

}
