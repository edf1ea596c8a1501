/*
 * Shows a followed trip on a shared map. It fills a toolbar and driver card from a
 * CurrentServiceModelResponse passed in the fragment arguments, then asks a routing engine for a
 * car route from origin through an optional intermediate point to the destination, draws that
 * route as a polyline with markers and hands it to a VisualNavigator. All map work goes through
 * the ServicePresenter singleton's googleMap, so every marker and polyline added here has to be
 * removed again in onDestroyView. setRoute(true) runs initMap only while route is null. initMap
 * starts a self-rescheduling timer that redraws the driver marker and, when a trip code exists,
 * requests fresh trip data, which comes back through successFollow or failFollow.
 */
package com.mimevio.wigo.Vista.Fragments

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.here.sdk.core.Color
import com.here.sdk.core.GeoBox
import com.here.sdk.core.GeoCoordinates
import com.here.sdk.core.GeoOrientationUpdate
import com.here.sdk.core.GeoPolyline
import com.here.sdk.core.errors.InstantiationErrorException
import com.here.sdk.mapview.MapImageFactory
import com.here.sdk.mapview.MapMarker
import com.here.sdk.mapview.MapPolyline
import com.here.sdk.navigation.CameraTrackingMode
import com.here.sdk.navigation.SpeedLimitOffset
import com.here.sdk.navigation.SpeedWarningOptions
import com.here.sdk.navigation.VisualNavigator
import com.here.sdk.routing.CarOptions
import com.here.sdk.routing.OfflineRoutingEngine
import com.here.sdk.routing.Route
import com.here.sdk.routing.RoutingEngine
import com.here.sdk.routing.RoutingInterface
import com.here.sdk.routing.Waypoint
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.CurrentServiceModelResponse
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Interfaces.IDatasFollow
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * Implements IDatasFollow so the presenter can deliver follow results back to this fragment.
 */
class FollowFragment : Fragment(), IDatasFollow {
    var vista: View? = null
    /**
     * Holds the route from the last successful calculation. Null means nothing is drawn, which is
     * what lets setRoute(true) run initMap again.
     */
    internal var route: Route? = null
    internal var marker: MapMarker? = null
    /**
     * Set in initMap: markerDestino sits at the destination coordinates with the flag icon, and
     * markerOrigen sits at the origin with the green icon.
     */
    internal var markerDestino: MapMarker? = null
    internal var markerOrigen: MapMarker? = null
    /**
     * Intermediate-point marker, created only when estatus is 11 and both of its coordinates are
     * nonzero.
     */
    internal var markerPre: MapMarker? = null
    internal var ivImagenConductor: ImageView? = null
    internal var tvSerialData: TextView? = null
    internal var tvCarService: TextView? = null
    internal var tvUsuario: TextView? = null
    internal var tvEstatus: TextView? = null
    internal var tvNameServices: TextView? = null
    internal var toolbar: Toolbar? = null
    internal var presenter: ServicePresenter? = null
    var servicio: CurrentServiceModelResponse? = null
    /**
     * Polylines added by showRouteOnMap; retiraRutaMapa walks this list to take each one off the
     * map scene.
     */
    private var mapPolylines: List<MapPolyline> = ArrayList()
    /**
     * Set on each initMap call to either the online or the offline engine, depending on
     * connectivity.
     */
    private var routingEngine: RoutingInterface? = null
    private var onlineRoutingEngine: RoutingEngine? = null
    private var offlineRoutingEngine: OfflineRoutingEngine? = null
    private var navigationManager: VisualNavigator? = null
    private var geoBoundingBox: GeoBox? = null
    /**
     * Runs the driver-marker cycle; built with the view and cancelled in onDestroyView.
     */
    private var timer: Timer? = null
    /**
     * Each engine is built in its own try block, so a failed instantiation shows an alert and
     * leaves only that field null while the view is still inflated and returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        try {
            onlineRoutingEngine = RoutingEngine()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity, R.string.error_general, e.error.name.toString(), R.string.text_accept)
        }
        try {
            offlineRoutingEngine = OfflineRoutingEngine()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity, R.string.error_general, e.error.name.toString(), R.string.text_accept)
        }
        try {
            navigationManager = VisualNavigator()
        } catch (e: InstantiationErrorException) {
            Utils.showAlertOnlyOk(activity, R.string.error_general, e.error.name.toString(), R.string.text_accept)
        }

        //Obtenemos la vista que se genero
        vista = inflater.inflate(R.layout.fragment_follow, container, false)
        presenter = ServicePresenter.getInstance()
        // Flags the shared presenter as serving this screen; onDestroyView sets the flag back to
        // false.
        if (presenter != null) presenter!!.setService(true)
        // The bundle key is the companion's Serializable constant. Without arguments, servicio
        // stays null.
        servicio = if (arguments != null) arguments!!.getSerializable(Serializable) as CurrentServiceModelResponse? else null
        toolbar = vista!!.findViewById(R.id.toolbar)
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        if (activity.supportActionBar != null) activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (activity.supportActionBar != null) activity.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        tvEstatus = vista!!.findViewById(R.id.tv_estatus_service)
        tvNameServices = vista!!.findViewById(R.id.tv_name_service)
        if (tvNameServices != null) tvNameServices!!.setText(servicio?.chofer)
        ivImagenConductor = vista!!.findViewById(R.id.iv_imave_driver)
        tvCarService = vista!!.findViewById(R.id.tv_car_service)
        if (tvCarService != null) tvCarService!!.setText(servicio?.modelo)
        tvSerialData = vista!!.findViewById(R.id.tv_driver_service)
        if (tvSerialData != null) tvSerialData!!.setText(servicio?.placas)
        // Picasso loads the driver image URL asynchronously into ivImagenConductor.
        Picasso.with(activity).load(servicio?.imgChofer).into(ivImagenConductor)
        tvUsuario = vista!!.findViewById(R.id.tv_serial_service)
        if (tvUsuario != null) tvUsuario!!.setText(if (servicio != null) servicio!!.usuario else null)
        timer = Timer()
        //Una vez generada la vista la regresamos
        setRoute(true)
        return vista
    }

    /**
     * The map belongs to the shared presenter, so anything this fragment added would stay on
     * screen unless it is removed here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the driver-marker cycle; a task already running finds the timer cancelled.
        timer?.cancel()
        if (presenter != null) presenter!!.setService(false)
        if (presenter?.googleMap != null) {
            if (markerOrigen != null) {
                if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.mapScene != null) presenter!!.googleMap!!.mapScene.removeMapMarker(markerOrigen!!)
            }
            if (markerDestino != null) {
                if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.mapScene != null) presenter!!.googleMap!!.mapScene.removeMapMarker(markerDestino!!)
            }
            if (markerPre != null) {
                if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.mapScene != null) presenter!!.googleMap!!.mapScene.removeMapMarker(markerPre!!)
            }
            // retiraRutaMapa removes the route polylines and also resets route to null.
            if (route != null) retiraRutaMapa()
            if (marker != null) {
                if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.mapScene != null) presenter!!.googleMap!!.mapScene.removeMapMarker(marker!!)
            }
        }
    }

    /**
     * Only the first element of the list is used; an empty list is treated like a failed follow.
     * setRoute(true) redraws nothing while route is still set.
     */
    override fun successFollow(servicio: List<CurrentServiceModelResponse>) {
        if (servicio.size > 0) {
            this.servicio = servicio[0]
            setRoute(true)
        } else failFollow()
    }

    /**
     * Pops the presenter activity's stack, shows the trip-finished alert, and clears codigoViaje
     * so later initMap calls stop requesting follow updates.
     */
    override fun failFollow() {
        if (presenter != null && presenter!!.activity != null) presenter!!.activity!!.popAll()
        Utils.showAlertOnlyOk(activity, R.string.alert_succes, R.string.follow_finish, R.string.text_accept)
        GeneralPresenter.getInstance().codigoViaje = null
    }

    /**
     * Rebuilds the whole scene: it clears the old route and markers, places the new markers,
     * requests a route asynchronously, frames the camera, and then starts the driver refresh loop.
     */
    fun initMap() {
        // Clears the previous route and the activity's markers first, so repeated calls do not
        // stack drawings.
        if (route != null) retiraRutaMapa()
        if (presenter != null && presenter!!.activity != null) presenter!!.activity!!.removeMarkers()
        var waypoints: MutableList<Waypoint> = ArrayList()
        // Waypoint order matters to the route: origin first, the optional intermediate point
        // second, the destination last.
        waypoints.add(Waypoint(GeoCoordinates(servicio!!.latOrigen!!, servicio!!.lngOrigen!!)))
        val imageFinal = MapImageFactory.fromResource(context?.resources, R.drawable.ic_flag_marker)
        val imagePre = MapImageFactory.fromResource(context?.resources, R.drawable.ic_location_pre)
        val imageSour = MapImageFactory.fromResource(context?.resources, R.drawable.ic_location_green)
        markerDestino = MapMarker(GeoCoordinates(servicio!!.latDestino!!, servicio!!.lngDestino!!), imageFinal)
        markerOrigen = MapMarker(GeoCoordinates(servicio!!.latOrigen!!, servicio!!.lngOrigen!!), imageSour)
        if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.mapScene != null) presenter!!.googleMap!!.mapScene.addMapMarker(markerDestino!!)
        if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.mapScene != null) presenter!!.googleMap!!.mapScene.addMapMarker(markerOrigen!!)

        //PREDESTINO
        if (servicio != null && servicio!!.estatus == 11 && servicio!!.latDest != 0.0 && servicio!!.lngDest != 0.0) {
            markerPre = MapMarker(GeoCoordinates(servicio!!.latDest!!, servicio!!.lngDest!!), imagePre)
            if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.mapScene != null) presenter!!.googleMap!!.mapScene.addMapMarker(markerPre!!)
            waypoints.add(Waypoint(GeoCoordinates(servicio!!.latDest!!, servicio!!.lngDest!!)))
        }
        waypoints.add(Waypoint(GeoCoordinates(servicio!!.latDestino!!, servicio!!.lngDestino!!)))
        var carOptions = CarOptions()
        carOptions.routeOptions.enableRouteHandle = true
        carOptions.routeOptions.enableTrafficOptimization = true
        // If the selected engine failed to instantiate, no route is requested and only the markers
        // and camera are set.
        routingEngine = if (GeneralPresenter.getInstance().isConnected) onlineRoutingEngine else offlineRoutingEngine
        // The callback arrives later. On success, the first route is stored, drawn and handed to
        // navigation; on failure, the error text is shown in an alert.
        if (routingEngine != null) routingEngine!!.calculateRoute(waypoints, carOptions) { routingError, routes ->
            if (routingError == null) {
                route = routes!![0]
                showRouteOnMap(routes[0])
                startNavigating()
            } else Utils.showAlertOnlyOk(activity, R.string.error_general, routingError.toString(), R.string.text_accept)
        }
        // The camera target is the plain average of the two marker coordinates, e.g. latitudes
        // 19.0 and 19.2 give 19.1.
        var latCalc = (markerDestino!!.coordinates!!.latitude + markerOrigen!!.coordinates!!.latitude) / 2
        var lngCal = (markerDestino!!.coordinates!!.longitude + markerOrigen!!.coordinates!!.longitude) / 2

        //OBTNEMOS EL CENTRO DE LA RUTA
        val center = GeoCoordinates(latCalc, lngCal)
        if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.camera != null) presenter!!.googleMap!!.camera.lookAt(center)
        val distance = Utils.distance(markerDestino!!.coordinates!!.latitude, markerDestino!!.coordinates!!.longitude, markerOrigen!!.coordinates!!.latitude, markerOrigen!!.coordinates!!.longitude)
        // Utils.distance is divided by 1000 and read as kilometres, so its result is taken to be
        // in metres.
        val km = distance / 1000
        var zoom: Double
        // The zoom comes from distance buckets: 2 km gives 14.5, 5 km gives 13.5 and 12 km gives
        // 12.5. The last branch is reached only by values that fail every comparison, such as NaN.
        zoom = if (km < 3) {
            14.5
        } else if (km >= 3 && km < 10) {
            13.5
        } else if (km >= 10) {
            12.5
        } else {
            11.5
        }
        if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.camera != null) presenter!!.googleMap!!.camera.zoomTo(zoom)
        // Starts the driver-marker loop with no delay.
        putMarkerDriver(true)
        // Asks the presenter for updated trip data, which returns through successFollow or
        // failFollow.
        if (GeneralPresenter.getInstance().codigoViaje != null) ServicePresenter.getInstance().getServiceFollow(GeneralPresenter.getInstance().codigoViaje, this)
    }

    /**
     * Posts the update to the UI thread because it is called from timer threads; any exception is
     * only logged.
     */
    fun setEstatus(status: String) {
        try {
            if (activity != null) activity!!.runOnUiThread {
                if (tvEstatus != null) {
                    tvEstatus!!.text = status
                }
            }
        } catch (ex: Exception) {
            Log.e("FollowFragment", "Error en setEstatus: " + ex.message)
        }
    }

    // Dibuja el marcador del conductor y se vuelve a programar en cada intervalo de recarga
    fun putMarkerDriver(isFirst: Boolean) {
        // Each TimerTask runs once: it posts the drawing to the UI thread, schedules the next
        // cycle through putMarkerDriver(false) on the fragment's timer, and cancels itself. The
        // next cycle is scheduled whether or not an activity is attached.
        try {
            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    if (activity != null) {
                        activity!!.runOnUiThread {
                            if (servicio != null) {
                                // Takes the intermediate marker off the map once estatus is no
                                // longer 11.
                                if (servicio != null && (servicio!!.estatus != 11 && markerPre != null)) ServicePresenter.getInstance().googleMap?.mapScene?.removeMapMarker(markerPre!!)
                                setEstatus(servicio!!.estatusDesc!!)
                                if (servicio != null && servicio!!.wigoId != null) {
                                    var bitmapDrawable: BitmapDrawable?
                                    bitmapDrawable = if (servicio?.wigoId == "Taxitel") ResourcesCompat.getDrawable(context!!.resources, R.drawable.ic_taxitel, null) as BitmapDrawable? else if (servicio?.wigoId == "wigoBlack") ResourcesCompat.getDrawable(context!!.resources, R.drawable.ic_wigo_black, null) as BitmapDrawable? else if (servicio?.wigoId == "wigoBlue") ResourcesCompat.getDrawable(context!!.resources, R.drawable.ic_wigo_black, null) as BitmapDrawable? else ResourcesCompat.getDrawable(context!!.resources, R.drawable.ic_wigo_white, null) as BitmapDrawable?
                                    val bitmap = bitmapDrawable!!.bitmap

                                    // Rotamos el icono segun el curso del vehiculo
                                    val matrix = Matrix()
                                    // Matrix.postRotate takes degrees, so a curso of 90 turns the
                                    // icon a quarter turn.
                                    matrix.postRotate(servicio?.curso!!)
                                    // Using the full bitmap bounds with the matrix produces a new
                                    // bitmap sized to fit the rotated icon.
                                    val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false)
                                    val image = MapImageFactory.fromBitmap(rotatedBitmap)
                                    // Removing the previous marker first keeps a single driver
                                    // marker on the map.
                                    if (marker != null) ServicePresenter.getInstance().googleMap?.mapScene?.removeMapMarker(marker!!)
                                    marker = MapMarker(GeoCoordinates(servicio!!.lat!!, servicio!!.lng!!), image)
                                    if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.mapScene != null) presenter!!.googleMap!!.mapScene.addMapMarker(marker!!)
                                    // The camera recentres on the driver only while the
                                    // presenter's isChangeCamera is set.
                                    if (presenter!!.isChangeCamera) if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.camera != null) presenter!!.googleMap!!.camera.lookAt(GeoCoordinates(servicio!!.lat!!, servicio!!.lng!!))
                                }
                            }
                        }
                        // Asks for the followed trip again; the answer updates servicio for the
                        // next cycle, and the trip's end reaches failFollow.
                        if (GeneralPresenter.getInstance().codigoViaje != null) ServicePresenter.getInstance().getServiceFollow(GeneralPresenter.getInstance().codigoViaje, this@FollowFragment)
                    }
                    putMarkerDriver(false)
                    cancel()
                }
            }
            // The first run fires immediately; later runs wait reload seconds, e.g. a reload of 10
            // gives 10000 ms. Once onDestroyView has cancelled the timer, scheduling throws and the
            // cycle ends.
            timer?.schedule(timerTask, if (isFirst) 0 else (GeneralPresenter.getInstance().timeReload.reload * 1000).toLong())
        } catch (ex: Exception) {
            Log.e("FollowFragment", "Errro en putMarkerDriver: " + ex.message)
        }
    }

    /**
     * true draws a route only when none exists. false detaches the route from the navigator,
     * frames geoBoundingBox with zero bearing and tilt when it is set, and removes the drawn
     * route.
     */
    fun setRoute(needToDraw: Boolean) {
        if (needToDraw) {
            if (route == null) initMap()
        } else {
            if (navigationManager != null) navigationManager!!.setRoute(null)
            if (geoBoundingBox != null) {
                val geoOrientationUpdate = GeoOrientationUpdate(0.0, 0.0)
                if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.camera != null) presenter!!.googleMap!!.camera.lookAt(geoBoundingBox, geoOrientationUpdate)
            }
            retiraRutaMapa()
        }
    }

    /**
     * Nothing happens when googleMap is null; in that case route also stays set, and
     * setRoute(true) will not recalculate.
     */
    private fun retiraRutaMapa() {
        if (presenter?.googleMap != null) {
            var count = 1
            for (mapPolyline in mapPolylines) {
                if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.mapScene != null) presenter!!.googleMap!!.mapScene.removeMapPolyline(mapPolyline)
                mapPolylines.drop(count++)
            }
            // Resetting route lets the next setRoute(true) rebuild the map through initMap.
            route = null
        }
    }

    /**
     * Draws the route geometry as a 12-pixel line whose colour is given as red, green, blue and
     * alpha floats.
     */
    fun showRouteOnMap(route: Route) {
        val routeGeoPolyline: GeoPolyline = route.geometry
        val routeMapPolyline = MapPolyline(routeGeoPolyline, 12.0f, Color.valueOf(0f, 0.56f, 0.54f, 0.63f))
        if (presenter != null && presenter!!.googleMap != null && presenter!!.googleMap!!.mapScene != null) presenter!!.googleMap!!.mapScene.addMapPolyline(routeMapPolyline)
        // The list is immutable, so a new list with the added polyline replaces the old one.
        mapPolylines = mapPolylines + routeMapPolyline
    }

    /**
     * Metodo que inicia la navegación
     */
    private fun startNavigating() {
        // Speed warnings are configured before the route is handed to the navigator, and the
        // camera then follows the tracked position.
        if (route != null) {
            setupSpeedWarnings()
            navigationManager!!.setRoute(route)
            navigationManager!!.cameraMode = CameraTrackingMode.ENABLED
        }
    }

    /**
     * Speed limits below the 25 m/s boundary (90 km/h) warn 2 m/s over the limit, and higher
     * limits warn 4 m/s over.
     */
    private fun setupSpeedWarnings() {
        val speedLimitOffset = SpeedLimitOffset()
        speedLimitOffset.lowSpeedOffsetInMetersPerSecond = 2.0
        speedLimitOffset.highSpeedOffsetInMetersPerSecond = 4.0
        speedLimitOffset.highSpeedBoundaryInMetersPerSecond = 25.0
        navigationManager!!.setSpeedWarningOptions(SpeedWarningOptions(speedLimitOffset))
    }

    companion object {
        var TAG = "FollowFragment"
        /**
         * Key under which the caller stores the serialized service in the fragment arguments.
         */
        var Serializable = "SerializeDatas"
    }
}
