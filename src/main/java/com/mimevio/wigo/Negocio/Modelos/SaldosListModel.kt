/*
 * Wraps one SaldosModel read from the JSON data key, on top of BaseModel.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

class SaldosListModel(
        @SerializedName("data")var data: SaldosModel):BaseModel()
