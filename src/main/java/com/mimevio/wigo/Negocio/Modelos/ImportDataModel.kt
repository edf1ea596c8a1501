/*
 * BaseModel subtype whose non-null data field, read from the JSON key data, holds one
 * ImporteModel.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class ImportDataModel(//Model to store and deserialize response for import Data
    @SerializedName("data")
    var data: ImporteModel
): BaseModel()
