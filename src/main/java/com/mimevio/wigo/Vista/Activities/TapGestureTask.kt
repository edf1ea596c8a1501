/*
 * Timer job that moves the activity's Wigo location to the captured map centre, sets executeTask
 * and update to true and cancels itself. Unlike the pan task, it logs nothing.
 */
package com.mimevio.wigo.Vista.Activities

import com.here.sdk.core.GeoCoordinates
import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere

import java.util.TimerTask

class TapGestureTask(
    private val activity: MainActivity,
    private val centerOfMap: GeoCoordinates?
) : TimerTask() {

    override fun run() {
        val coordinates =
            GeoCoordinatehere(centerOfMap?.latitude!!, centerOfMap?.longitude!!)
        activity.changeDirectionWigo(coordinates)
        activity.executeTask = true
        activity.update = true
        this.cancel()
    }
}
