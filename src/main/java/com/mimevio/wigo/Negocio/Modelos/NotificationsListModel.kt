/*
 * BaseModel subtype whose nullable data field Gson fills with a list of NotificationsModel
 * entries.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

class NotificationsListModel: BaseModel() { //Model to store and deserialize response from a list of notifications
    @SerializedName("data")
    val data : List<NotificationsModel>? = null
}
