/*
 * BaseModel subtype whose nullable data field Gson fills with a list of FutureTravelsModel rides.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

class FutureListModel: BaseModel() { //Model to store and deserialize response from a list of rides
    @SerializedName("data")
    val data : List<FutureTravelsModel>? = null
}
