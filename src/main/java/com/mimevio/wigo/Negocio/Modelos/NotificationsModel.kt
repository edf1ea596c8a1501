/*
 * One notification read by Gson. The JSON keys mix lowercase fecha and titulo with capitalized
 * Notificacion, so SerializedName pins each exact key whatever the property is called.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class NotificationsModel(//Model to store attributes for a single Notification.
    @SerializedName("id")
    var id: Int,
    @SerializedName("fecha")
    var Fecha: String,
    @SerializedName("Notificacion")
    var Notificacion: String,
    @SerializedName("titulo")
    var titulo: String,
    @SerializedName("isImportant")
    var isImportant: Boolean
)
