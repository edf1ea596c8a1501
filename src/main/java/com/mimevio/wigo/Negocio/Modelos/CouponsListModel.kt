/*
 * BaseModel subtype whose nullable data field Gson fills with the list of coupons.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

class CouponsListModel: BaseModel() { //Model to store and deserialize response from a coupons list
    @SerializedName("data")
    val data : List<CouponsModel>? = null
}
