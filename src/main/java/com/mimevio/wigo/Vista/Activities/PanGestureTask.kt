/*
 * Timer job that moves the activity's Wigo location to the map centre captured at creation. It
 * logs that centre, sets executeTask and update to true, and cancels itself so it runs once.
 */
package com.mimevio.wigo.Vista.Activities

import android.util.Log

import com.here.sdk.core.GeoCoordinates
import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere

import java.util.TimerTask

class PanGestureTask(
    private val activity: MainActivity,
    private val centerOfMap: GeoCoordinates?
) : TimerTask() {
    override fun run() {
        // centerOfMap must be non-null; the !! assertions throw otherwise.
        val coordinates = GeoCoordinatehere(
            centerOfMap?.latitude!!,
            centerOfMap?.longitude!!
        )
        activity.changeDirectionWigo(coordinates)
        Log.i(
            MainActivity::class.java.simpleName + ": onPan",
            "LatitudeCenter: " + centerOfMap?.latitude + ", LongitudeCenter: " + centerOfMap?.longitude
        )
        activity.executeTask = true
        activity.update = true
        this.cancel()
    }
}
