/*
 * Drives the main map screen through its destination-picking flows against the HTTP back-end stub,
 * checking the screen against what the stub's store says it should show. TripMapScreens opens
 * MainActivity for a freshly stored logged-in user whose GPS is on, and gives the tests finders
 * and actions to chain: tap the map, wait for the reverse-geocoded label in the home field, then
 * open the Price screen. Each test calls freshApp first, so presenter singletons left by earlier
 * tests are dropped, and each uses its own phone number so its records in the shared store stay
 * apart. Most expected values are computed from the store (label, place, tariff, minutes), so they
 * follow the stub's data.
 */
package com.mimevio.wigo

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.here.sdk.core.GeoCoordinates
import com.here.sdk.core.Point2D
import com.here.sdk.mapview.MapView
import com.mimevio.wigo.Negocio.Presentadores.AddrPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.DialogFragments.RequirementsDialogFragment
import com.mimevio.wigo.Vista.DialogFragments.StreetDialogFragment
import com.mimevio.wigo.Vista.Fragments.FragmentSearch
import com.mimevio.wigo.Vista.Fragments.HomeFragment
import com.mimevio.wigo.Vista.Fragments.PriceFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.backend.Store

/** The main screen opened as the launcher opens it for a logged-in user whose device reports a position. */
internal object TripMapScreens {
    /**
     * The default device position; job14 also expects it as the route's start and as the label in
     * the Price screen's origin field.
     */
    const val LAT = 19.0438
    const val LNG = -98.1982   // Café La Alameda, Avenida Reforma 312

    /**
     * The user is stored and location granted before setup, so the activity finds both at once;
     * the wait ends only after the position fix and the reverse-geocode round trip have both
     * reached the home field. Unlike startApp, this builds MainActivity directly, with no splash.
     */
    fun openMain(server: BackendServer, phone: String, lat: Double = LAT, lng: Double = LNG): MainActivity {
        loggedInUser(server, phone)
        grantLocation(lat, lng)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { homeField(activity).text.toString() == label(server, lat, lng) }
        return activity
    }

    /**
     * Only feeds a new fix; the provider must already be on and the permissions granted, as
     * openMain leaves them.
     */
    fun moveDevice(lat: Double, lng: Double) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    fun map(activity: MainActivity): MapView = activity.findViewById(R.id.mapPrincipal)
    fun home(activity: MainActivity) = activity.supportFragmentManager.findFragmentByTag(HomeFragment.TAG) as HomeFragment
    fun homeField(activity: MainActivity): EditText = home(activity).requireView().findViewById(R.id.et_addr_map_home)
    /**
     * Cast to a nullable type so waits can poll before the fragment exists; home, by contrast,
     * fails at once if its fragment is missing.
     */
    fun price(activity: MainActivity) = activity.supportFragmentManager.findFragmentByTag(PriceFragment.TAG) as PriceFragment?
    fun <T : View> priceView(activity: MainActivity, id: Int): T = price(activity)!!.requireView().findViewById(id)

    /** The address the back end's reverse geocoder gives for a point: its nearest place. */
    fun label(server: BackendServer, lat: Double, lng: Double): String = synchronized(server.store) {
        // Any point nearer to a place than to every other place gets that place's label, which
        // lets job10 tap slightly off a place and still expect its label.
        val p = server.store.nearestPlace(lat, lng)
        "${p.street} ${p.houseNumber}, ${p.district}, ${p.postalCode} ${p.city}, ${p.state}, ${p.country}"
    }

    /**
     * Throws if no place has this title.
     */
    fun place(server: BackendServer, title: String): Store.Place = synchronized(server.store) { server.store.places.first { it.title == title } }

    /** Taps the map after centring it on the point, as a user who drags the map there and taps. */
    fun tapAt(activity: MainActivity, lat: Double, lng: Double) {
        // Job10 expects the destination to be the centred point rather than the screen point, so
        // the fixed (5, 5) tap only sets off the listener.
        map(activity).camera.lookAt(GeoCoordinates(lat, lng))
        map(activity).gestures.tapListener.onTap(Point2D(5.0, 5.0))
    }

    /** Home -> pick a destination on the map -> "request" -> the Price screen with its route, tariffs and cars. */
    fun openPrice(server: BackendServer, activity: MainActivity, dest: Store.Place): PriceFragment {
        tapAt(activity, dest.lat, dest.lng)
        // Waiting for the label first means the geocode answer has arrived before "request" is
        // pressed.
        waitUntil { homeField(activity).text.toString() == label(server, dest.lat, dest.lng) }
        home(activity).requireView().findViewById<View>(R.id.btn_solicitar_viaje).performClick()
        // Requiring a polyline as well as the fragment's view means the route answer has also been
        // drawn.
        waitUntil { price(activity)?.view != null && map(activity).mapScene.mapPolylines.isNotEmpty() }
        return price(activity)!!
    }

    /**
     * Measuring and laying out in a 1000 by 4000 box makes the RecyclerView create its row views;
     * without a layout, childCount stays 0. Rows past that height are not created.
     */
    fun rowTexts(rv: RecyclerView): List<String> {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        return (0 until rv.childCount).flatMap { visibleTexts(rv.getChildAt(it)) }
    }

    /**
     * Throws if no laid-out row shows the text.
     */
    fun clickRow(rv: RecyclerView, text: String) {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in visibleTexts(it) }.performClick()
    }
}

@RunWith(RobolectricTestRunner::class)
class TripMapJobsTest {
    private val s = TripMapScreens

    @Test
    fun job10_tapOnMapFillsDestinationFromRevgeocode() {
        val server = freshApp()
        val activity = s.openMain(server, "5552100010")
        val capu = s.place(server, "Central de Autobuses Capu")
        // Tapping 0.0004 degrees north of the bus station still resolves to the station, being its
        // nearest place.
        s.tapAt(activity, capu.lat + 0.0004, capu.lng)
        waitUntil { s.homeField(activity).text.toString() == s.label(server, capu.lat, capu.lng) }
        // Pins the label's format literally, not only its agreement with the store.
        assertEquals("Boulevard Norte 4222, Las Cuartillas, 72050 Puebla, Puebla, México", s.homeField(activity).text.toString())
        // The destination keeps the tapped point, not the place's own coordinates.
        assertEquals(capu.lat + 0.0004, ServicePresenter.getInstance().latLngDestination.latitud, 1e-9)
    }

    @Test
    fun job11_locateMeOnHomeUsesTheDevicePosition() {
        val server = freshApp()
        val activity = s.openMain(server, "5552100011")
        // Moving the destination away first makes the later locate-me step visibly change it.
        s.tapAt(activity, 19.0745, -98.2029)
        waitUntil { s.homeField(activity).text.toString() == s.label(server, 19.0745, -98.2029) }
        val bakery = s.place(server, "Panadería Santa Clara")
        s.moveDevice(bakery.lat, bakery.lng)
        // Without this wait the click could act on the previous fix.
        waitUntil { ServicePresenter.getInstance().locationEngine.lastKnownLocation.coordinates.latitude == bakery.lat }
        s.home(activity).requireView().findViewById<View>(R.id.iv_goto_location).performClick()
        waitUntil { s.homeField(activity).text.toString() == s.label(server, bakery.lat, bakery.lng) }
        // Both the camera and the destination move to the device's position.
        assertEquals(bakery.lat, s.map(activity).camera.state.targetCoordinates.latitude, 1e-9)
        assertEquals(bakery.lng, ServicePresenter.getInstance().latLngDestination.logintud, 1e-9)
    }

    @Test
    fun job12_searchNearbyPlacesAndFavouritesPicksDestination() {
        val server = freshApp()
        val phone = "5552100012"
        // Seeded under the store's lock because the server's threads read the same lists.
        synchronized(server.store) {
            for ((type, name, title) in listOf(Triple("Recurrentes", "Calle 5 de Mayo", "Farmacia San Rafael"),
                    Triple("Trabajo", "Oficina Reforma", "Parque del Arte"))) {
                val p = server.store.places.first { it.title == title }
                // The type picks the list: the "Recurrentes" entry goes to recents, the other to
                // favourites.
                server.store.run { (if (type == "Recurrentes") recents else favourites) }.add(Store.Address().apply {
                    id = server.store.nextAddressId++; this.phone = phone; this.type = type; this.name = name; street = p.street
                    district = p.district; extNumber = p.houseNumber; intNumber = ""; description = ""; lat = p.lat; lng = p.lng
                })
            }
        }
        val activity = s.openMain(server, phone)
        // The saved addresses must be loaded before searching, or the favourite would be absent
        // from the results.
        waitUntil { AddrPresenter.getInstance().listSave.isNotEmpty() }
        s.homeField(activity).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(FragmentSearch.TAG)?.view != null }
        val search = activity.supportFragmentManager.findFragmentByTag(FragmentSearch.TAG)!!.requireView()
        search.findViewById<EditText>(R.id.et_addr_map_home_hide).setText("Reforma")
        val rv = search.findViewById<RecyclerView>(R.id.rv_recycler_data_find)
        // Four rows are expected: three stub places matching "Reforma" plus the favourite whose
        // name contains it; the recent entry is not among them.
        waitUntil { rv.adapter!!.itemCount == 4 }
        // Called for its layout side effect, so the rows below exist as child views.
        s.rowTexts(rv)
        assertEquals(listOf("Café La Alameda", "Hotel Plaza Colonial", "Restaurante Los Azulejos", "Oficina Reforma"),
            (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_text_title).text.toString() })
        s.clickRow(rv, "Hotel Plaza Colonial")
        waitUntil { activity.supportFragmentManager.findFragmentByTag(FragmentSearch.TAG) == null }
        val hotel = s.place(server, "Hotel Plaza Colonial")
        assertEquals("Hotel Plaza Colonial", s.homeField(activity).text.toString())
        assertEquals(hotel.lat, ServicePresenter.getInstance().latLngDestination.latitud, 1e-9)
        assertEquals("517", ServicePresenter.getInstance().numberDestination)
        // Picking a result leaves the favourites as seeded, still one for this phone.
        synchronized(server.store) { assertEquals(1, server.store.favourites.count { it.phone == phone }) }
    }

    @Test
    fun job13_streetSearchFromKeyboardPicksStreet() {
        val server = freshApp()
        val activity = s.openMain(server, "5552100013")
        val field = s.homeField(activity)
        field.setText("Avenida Reforma 312")
        // Stands in for the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { (activity.supportFragmentManager.findFragmentByTag(StreetDialogFragment.TAG) as StreetDialogFragment?)?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag(StreetDialogFragment.TAG) as StreetDialogFragment
        val rv = dialog.requireView().findViewById<RecyclerView>(R.id.rv_recycler_streets)
        // The two rows share a street name and differ only by district.
        assertEquals(listOf("Avenida Reforma, Centro", "Avenida Reforma, Barrio de San Francisco"), s.rowTexts(rv))
        s.clickRow(rv, "Avenida Reforma, Barrio de San Francisco")
        waitUntil { activity.supportFragmentManager.findFragmentByTag(StreetDialogFragment.TAG) == null }
        val azulejos = s.place(server, "Restaurante Los Azulejos")
        // The field shows the street without its number; the typed number goes to
        // numberDestination instead.
        assertEquals("Avenida Reforma", field.text.toString())
        assertEquals(azulejos.lat, ServicePresenter.getInstance().latLngDestination.latitud, 1e-9)
        assertEquals(azulejos.lng, s.map(activity).camera.state.targetCoordinates.longitude, 1e-9)
        assertEquals("312", ServicePresenter.getInstance().numberDestination)
    }

    @Test
    fun job14_priceScreenShowsRouteTariffsCarsAndWaitTime() {
        val server = freshApp()
        val activity = s.openMain(server, "5552100014")
        val dest = s.place(server, "Plaza Comercial Angelópolis Sur")
        s.openPrice(server, activity, dest)
        // The origin field shows the label of the device position.
        waitUntil { s.priceView<EditText>(activity, R.id.et_search_destination).text.toString() == s.label(server, s.LAT, s.LNG) }
        val scene = s.map(activity).mapScene
        val free = synchronized(server.store) { server.store.fleet.filter { it.tripId == null } }
        // The map shows two markers beyond one per unit without a trip.
        waitUntil { scene.mapMarkers.size == 2 + free.size }
        val wait = synchronized(server.store) {
            // The wait is the ceiling of the stub's minutes for the nearest free unit: a unit 2.3
            // minutes away gives 3, and the smallest over all free units is shown.
            free.minOf { Math.ceil(server.store.minutes(Store.km(it.lat, it.lng, s.LAT, s.LNG))).toInt() }
        }
        waitUntil { s.priceView<TextView>(activity, R.id.tv_wait_destination).text.toString() == "Tiempo de espera aprox. $wait min" }
        val rows = mapOf(R.id.ll_content_wigo_black to View.VISIBLE, R.id.ll_content_wigo_blue to View.VISIBLE,
            R.id.ll_content_wigo_taxitel to View.VISIBLE, R.id.ll_content_wigo_ind to View.VISIBLE, R.id.ll_content_wigo_orange to View.GONE)
        // The rows are checked only once the black row is visible, meaning the tariffs have
        // arrived.
        waitUntil { s.priceView<View>(activity, R.id.ll_content_wigo_black).visibility == View.VISIBLE }
        rows.forEach { (id, vis) -> assertEquals(vis, s.priceView<View>(activity, id).visibility) }
        // the route runs from the device position to the destination
        val route = scene.mapPolylines.single().geometry.vertices
        // Only the start's latitude and the end's longitude are compared.
        assertEquals(s.LAT, route.first().latitude, 1e-9); assertEquals(dest.lng, route.last().longitude, 1e-9)

        // Before any choice, the selected requirement is the store's base tariff.
        assertEquals(synchronized(server.store) { server.store.baseTariffId }, ServicePresenter.getInstance().requirement.id)
        s.priceView<View>(activity, R.id.iv_cat_black).performClick()
        // After the black choice, only free units of category 21 keep markers.
        waitUntil { scene.mapMarkers.size == 2 + free.count { it.category == 21 } }
        assertEquals(21, ServicePresenter.getInstance().requirement.id)

        // A long press opens the tariff's details rather than selecting it.
        s.priceView<View>(activity, R.id.iv_cat_blue).performLongClick()
        waitUntil { (activity.supportFragmentManager.findFragmentByTag(RequirementsDialogFragment.TAG) as RequirementsDialogFragment?)?.view != null }
        val details = activity.supportFragmentManager.findFragmentByTag(RequirementsDialogFragment.TAG)!!.requireView()
        val blue = synchronized(server.store) { server.store.tariff(19) }
        // The tariff's type, base, per-minute, per-kilometre and minimum values must appear, in
        // that order, in the dialog's five fields.
        assertEquals(listOf(blue.type, blue.base, blue.perMin, blue.perKm, blue.minimum).map { it.toString() },
            listOf(R.id.tv_type_price, R.id.tv_price_base, R.id.tv_price_minute, R.id.tv_price_km, R.id.tv_price_min)
                .map { details.findViewById<TextView>(it).text.toString() })
    }
}
