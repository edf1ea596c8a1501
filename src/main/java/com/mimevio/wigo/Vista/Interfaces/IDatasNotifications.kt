/*
 * Delivers a NotificationsListModel on success, or an integer message code when the call fails.
 */
package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Negocio.Modelos.NotificationsListModel

interface IDatasNotifications {
    fun successNotifications(notifications: NotificationsListModel)
    fun failNotification(message:Int)
}
