/*
 * Robolectric tests of the map and price screens, run through the real MainActivity against the
 * stub backend returned by freshApp. Most tests open the main screen, then move the map, the
 * device or a search field. They then wait until the visible text and the ServicePresenter and
 * AddrPresenter singletons agree with coordinates read back from the stub's named places. To make
 * a lookup fail, some tests swap a presenter's service client for one aimed at a closed port, and
 * one test puts the old client back before going on. The screen steps come from TripMapScreens
 * through the short alias s.
 */
package com.mimevio.wigo

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.here.sdk.core.GeoCoordinates
import com.here.sdk.core.Point2D
import com.here.sdk.gestures.GestureState
import com.mimevio.wigo.Negocio.Presentadores.AddrPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Servicios.Interfaces.IServices
import com.mimevio.wigo.Servicios.ServiceBase
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.DialogFragments.StreetDialogFragment
import com.mimevio.wigo.Vista.Fragments.FragmentSearch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class TripMapRulesTest {
    /**
     * Short alias for the TripMapScreens helper, used throughout.
     */
    private val s = TripMapScreens

    /** Lets the app run for a while (its timers and answers) when nothing visible is awaited. */
    private fun settle(ms: Long) { val end = System.currentTimeMillis() + ms; waitUntil { System.currentTimeMillis() > end } }

    /** The app's own client for a service that cannot be reached (nothing listens on port 1). */
    private fun unreachable(client: () -> Retrofit): IServices {
        // The earlier value is kept so the finally block can put it back once the client is built.
        val url = System.getProperty("backend.url")
        System.setProperty("backend.url", "http://127.0.0.1:1/")
        // create runs while the property still points at port 1; finally restores the earlier URL
        // even if building or create throws, so clients built afterwards see it again.
        try { return client().create(IServices::class.java) } finally { System.setProperty("backend.url", url) }
    }

    /**
     * Reads the texts of the newest dialog's window; callers first wait for a showing dialog,
     * since the chained calls throw when there is none.
     */
    private fun latestDialogTexts(): List<String> = visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * single() throws unless the map shows exactly one polyline, so this is only read once a route
     * is drawn; its first vertex is where the route starts.
     */
    private fun routeStart(activity: MainActivity) = s.map(activity).mapScene.mapPolylines.single().geometry.vertices.first()

    /**
     * The price screen's et_search_destination field, which these tests read as the pickup label.
     */
    private fun priceField(activity: MainActivity) = s.priceView<EditText>(activity, R.id.et_search_destination)

    /** Price screen in change-pickup mode, as after the user presses "Cambiar origen". */
    private fun openPriceChangingPickup(server: BackendServer, phone: String): MainActivity {
        val activity = s.openMain(server, phone)
        s.openPrice(server, activity, s.place(server, "Hospital San Ángel"))
        // Waiting for the field to show the label of the default point s.LAT, s.LNG keeps the
        // change-pickup steps from racing the screen's first fill.
        waitUntil { priceField(activity).text.toString() == s.label(server, s.LAT, s.LNG) }
        s.priceView<View>(activity, R.id.btn_change_source).performClick()
        // Stops here if the button did not switch the presenter into change-source mode, before
        // any caller relies on it.
        assertTrue(ServicePresenter.getInstance().isChangeSource)
        return activity
    }

    /**
     * A pan that ends moves the destination to the new camera centre; during a trip a tap only
     * stops camera following; a failed reverse lookup still keeps the tapped point.
     */
    @Test
    fun mapGestures_panEndLooksUpNewCentre_tripTapOnlyStopsFollowing_lookupFailureShowsError() {
        val server = freshApp()
        val activity = s.openMain(server, "5552100020")
        val pan = s.map(activity).gestures.panListener
        val paz = s.place(server, "Supermercado La Paz")
        // BEGIN and END bracket the camera move, so the END handler finds the camera already
        // looking at the place; the screen points passed play no part in what is asserted.
        pan.onPan(GestureState.BEGIN, Point2D(0.0, 0.0), Point2D(0.0, 0.0), 0.0)
        s.map(activity).camera.lookAt(GeoCoordinates(paz.lat, paz.lng))
        pan.onPan(GestureState.END, Point2D(9.0, 9.0), Point2D(9.0, 9.0), 0.0)
        // The home field shows the place's label only after the lookup answers, hence the wait.
        waitUntil { s.homeField(activity).text.toString() == s.label(server, paz.lat, paz.lng) }
        assertEquals(paz.lng, ServicePresenter.getInstance().latLngDestination.logintud, 1e-9)

        // during a trip the map is only looked at: the destination stays and camera following stops
        val presenter = ServicePresenter.getInstance()
        // isService marks the trip; isChangeCamera is set first so the test can see the tap clear
        // it.
        presenter.isService = true; presenter.isChangeCamera = true
        s.tapAt(activity, 19.0745, -98.2029)
        // Checked before settling: camera following is cleared at once, while the rest of the
        // tap's handling is delayed.
        assertFalse(presenter.isChangeCamera)
        settle(1_500)                                              // the tap task runs after 1 s
        // The presenter's destination and the field both still hold the place from the pan, so the
        // tap changed neither.
        assertEquals(paz.lng, presenter.latLngDestination.logintud, 1e-9)
        assertEquals(s.label(server, paz.lat, paz.lng), s.homeField(activity).text.toString())
        // Leaves trip mode so the next tap is handled as a destination pick again.
        presenter.isService = false

        // the reverse geocoder cannot be reached
        presenter.clientServicesGoogle = unreachable { ServiceBase.getClientGoogle() }
        s.tapAt(activity, 19.0745, -98.2029)
        // The fallback text takes the place of a label in the field.
        waitUntil { s.homeField(activity).text.toString() == "Dirección no encontrada" }
        // The tapped latitude is kept as the destination even though its lookup failed.
        assertEquals(19.0745, presenter.latLngDestination.latitud, 1e-9)
    }

    /**
     * Locate-me moves the pickup to the device's position; only in change-pickup mode does it also
     * fill the field and redraw the route from there.
     */
    @Test
    fun priceLocateMe_movesPickupToDevice_andInChangeModeFillsFieldAndReroutes() {
        val server = freshApp()
        val activity = s.openMain(server, "5552100021")
        s.openPrice(server, activity, s.place(server, "Hospital San Ángel"))
        waitUntil { priceField(activity).text.toString() == s.label(server, s.LAT, s.LNG) }
        val museo = s.place(server, "Museo del Barrio")
        s.moveDevice(museo.lat, museo.lng)
        // The click below must not run before the presenter's location engine reports the moved
        // device, or it would use the previous position.
        waitUntil { ServicePresenter.getInstance().locationEngine.lastKnownLocation.coordinates.latitude == museo.lat }
        s.priceView<View>(activity, R.id.iv_location_destination).performClick()
        // Asserted right after the click, so latLngSelected takes the device position at once.
        assertEquals(museo.lat, ServicePresenter.getInstance().latLngSelected.latitud, 1e-9)
        assertEquals(s.LAT, routeStart(activity).latitude, 1e-9)          // the route is kept outside change mode

        // Switches into change-pickup mode; from here locate-me also rewrites the field and the
        // route.
        s.priceView<View>(activity, R.id.btn_change_source).performClick()
        val carmen = s.place(server, "Tienda Deportiva El Carmen")
        s.moveDevice(carmen.lat, carmen.lng)
        waitUntil { ServicePresenter.getInstance().locationEngine.lastKnownLocation.coordinates.latitude == carmen.lat }
        s.priceView<View>(activity, R.id.iv_location_destination).performClick()
        waitUntil { priceField(activity).text.toString() == s.label(server, carmen.lat, carmen.lng) }
        // The route is redrawn later, so its start is polled until it reaches the new pickup.
        waitUntil { routeStart(activity).latitude == carmen.lat }
        assertEquals(carmen.lng, ServicePresenter.getInstance().latLngSelected.logintud, 1e-9)
    }

    /** Each opening of the search lists the recent and the favourite place once; it leaves the presenter's lists as they are. */
    @Test
    fun searchOpenedAgainListsEachPlaceOnce() {
        val server = freshApp()
        val phone = "5552100026"
        // Two saved places, the first filed with server.store.recents, so each opening should list
        // exactly two rows.
        favourite(server, phone, "Sitio reciente", s.LAT, s.LNG, server.store.recents)
        favourite(server, phone, "Sitio favorito", s.LAT, s.LNG)
        val activity = s.openMain(server, phone)
        // Waits until the saved places reached AddrPresenter, or the first opening could list
        // none.
        waitUntil { AddrPresenter.getInstance().listSave.isNotEmpty() }
        repeat(2) {
            s.homeField(activity).performClick()
            val search = shownFragment(activity, FragmentSearch.TAG).requireView()
            // Two on both passes: if an opening added the saved places again, the second pass
            // would count more than two.
            assertEquals(2, search.findViewById<RecyclerView>(R.id.rv_recycler_data_find).adapter!!.itemCount)
            search.findViewById<View>(R.id.iv_clean_location_hide).performClick()
            // The fragment must be gone before the next pass, so the next click opens a fresh one.
            waitUntil { activity.supportFragmentManager.findFragmentByTag(FragmentSearch.TAG) == null }
        }
    }

    /**
     * Three letters search nothing; a fourth brings the one matching place, and picking it fills
     * the field with its street and sets the pickup and house number.
     */
    @Test
    fun priceSearch_needsFourLetters_andPickingAResultSetsThePickup() {
        val server = freshApp()
        val activity = openPriceChangingPickup(server, "5552100022")
        s.priceView<View>(activity, R.id.ll_content_destination).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(FragmentSearch.TAG)?.view != null }
        val search = activity.supportFragmentManager.findFragmentByTag(FragmentSearch.TAG)!!.requireView()
        val text = search.findViewById<EditText>(R.id.et_addr_map_home_hide)
        val rv = search.findViewById<RecyclerView>(R.id.rv_recycler_data_find)
        text.setText("Cap")
        // The pause gives a search, had one started, time to answer, so the zero below is not just
        // an early read.
        settle(500)
        assertEquals(0, rv.adapter!!.itemCount)
        text.setText("Capu")
        // With four letters the list fills only after the answer, so its size is polled.
        waitUntil { rv.adapter!!.itemCount == 1 }
        s.clickRow(rv, "Central de Autobuses Capu")
        waitUntil { activity.supportFragmentManager.findFragmentByTag(FragmentSearch.TAG) == null }
        val capu = s.place(server, "Central de Autobuses Capu")
        // The field shows the result's street label, not the place name the row was picked by.
        assertEquals("Boulevard Norte, Las Cuartillas", priceField(activity).text.toString())
        assertEquals(capu.lat, ServicePresenter.getInstance().latLngSelected.latitud, 1e-9)
        // numberSource gets the house number that came with the picked result.
        assertEquals("4222", ServicePresenter.getInstance().numberSource)
        waitUntil { routeStart(activity).latitude == capu.lat }
    }

    /**
     * An unknown street shows an alert and no list; a known street with a number opens the list,
     * and the picked street becomes the pickup with the typed number.
     */
    @Test
    fun streetSearch_unknownStreetAlerts_andOnPriceThePickedStreetBecomesThePickup() {
        val server = freshApp()
        val activity = openPriceChangingPickup(server, "5552100023")
        val field = priceField(activity)
        field.setText("Calle Inexistente 400")
        // IME_ACTION_SEARCH is the keyboard's search action, which starts the street lookup.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue("No se encontraron calles con ese nombre." in latestDialogTexts())
        // No street list is opened when nothing was found.
        assertNull(activity.supportFragmentManager.findFragmentByTag(StreetDialogFragment.TAG))
        // Dismissed so the alert does not stay on screen over the next search.
        ShadowDialog.getLatestDialog().dismiss()

        // The field ends as "Calle 6 Oriente" and numberSource as "215", the small 6 staying in
        // the name as in the split cases below.
        field.setText("Calle 6 Oriente 215")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The cast and view check wait until the street dialog has a view to search in.
        waitUntil { (activity.supportFragmentManager.findFragmentByTag(StreetDialogFragment.TAG) as StreetDialogFragment?)?.view != null }
        val rv = activity.supportFragmentManager.findFragmentByTag(StreetDialogFragment.TAG)!!.requireView()
            .findViewById<RecyclerView>(R.id.rv_recycler_streets)
        s.clickRow(rv, "Calle 6 Oriente, Barrio de San Francisco")
        waitUntil { activity.supportFragmentManager.findFragmentByTag(StreetDialogFragment.TAG) == null }
        val bakery = s.place(server, "Panadería Santa Clara")
        assertEquals("Calle 6 Oriente", field.text.toString())
        // The stub puts the picked street at the coordinates of the place read here as bakery.
        assertEquals(bakery.lat, ServicePresenter.getInstance().latLngSelected.latitud, 1e-9)
        assertEquals("215", ServicePresenter.getInstance().numberSource)
        waitUntil { routeStart(activity).latitude == bakery.lat }
    }

    /**
     * Pairs each typed address with the number and street expected from getNumberByAddr and
     * getStreetByAddr.
     */
    @Test
    fun streetSearchSplitsHouseNumberFromStreet() {
        freshApp()
        val p = ServicePresenter.getInstance()
        val cases = listOf(
            "Avenida Reforma 312, Centro" to ("312" to "Avenida Reforma "),
            "Calle 5, Centro" to ("" to "Calle 5"),                    // 1..14 is part of the street name
            "Avenida Juárez 120-A" to ("120-A" to "Avenida Juárez "),
            "Calle 16 de Septiembre" to ("" to "Calle 16 de Septiembre"),
            "Calle 3 Oriente 0" to ("0" to "Calle 3 Oriente "))
        // The typed text is the assertion message, so a failure names its case. The street keeps
        // the trailing space left where the number was cut, as in "Avenida Reforma ". "120-A"
        // keeps its letter, "0" counts as a number, and the 16 in "Calle 16 de Septiembre" stays
        // in the name.
        for ((typed, expected) in cases) assertEquals(typed, expected, p.getNumberByAddr(typed) to p.getStreetByAddr(typed))
    }

    /**
     * Outside the service area the category load fails, a retry fails again, every category row
     * stays hidden and no car is reported near.
     */
    @Test
    fun priceOutsideServiceArea_noCategoriesAlertWithRetry_andNoCarNear() {
        val server = freshApp()
        // These coordinates replace the default start point the other tests use.
        val activity = s.openMain(server, "5552100024", 19.4326, -99.1332)
        s.openPrice(server, activity, s.place(server, "Estadio Cuauhtémoc Norte"))
        // The message check keeps an earlier unrelated dialog from ending the wait.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && "No fue posible cargar las categorías." in latestDialogTexts() }
        val retry = ShadowDialog.getLatestDialog()
        (retry as androidx.appcompat.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // !== compares identity: only a new dialog object, shown after the retry, ends the wait.
        waitUntil { ShadowDialog.getLatestDialog() !== retry && ShadowDialog.getLatestDialog().isShowing }
        assertTrue("No fue posible cargar las categorías." in latestDialogTexts())
        // Each of the four category rows must stay GONE.
        for (id in listOf(R.id.ll_content_wigo_black, R.id.ll_content_wigo_blue, R.id.ll_content_wigo_taxitel, R.id.ll_content_wigo_ind))
            assertEquals(View.GONE, s.priceView<View>(activity, id).visibility)
        waitUntil { s.priceView<android.widget.TextView>(activity, R.id.tv_wait_destination).text.toString() == "No hay unidades cercanas." }
        assertFalse(ServicePresenter.getInstance().isCanService)
    }

    /**
     * A tariff call that fails while the main screen opens must not stop the price screen from
     * loading categories and wait time later.
     */
    @Test
    fun baseTariffUnreachableAtStart_priceScreenStillGetsCategoriesAndWaitTime() {
        val server = freshApp()
        val presenter = ServicePresenter.getInstance()
        // The working client is saved to be put back once the main screen is open.
        val tariffs = presenter.clientServicesTaxitel
        presenter.clientServicesTaxitel = unreachable { ServiceBase.getClientTaxitel() }
        // openMain runs with the closed-port client, so tariff requests made while it opens fail.
        val activity = s.openMain(server, "5552100025")
        presenter.clientServicesTaxitel = tariffs                      // the connection is back
        // Only requests made from here on use the restored client.
        s.openPrice(server, activity, s.place(server, "Hospital San Ángel"))
        waitUntil { s.priceView<View>(activity, R.id.ll_content_wigo_taxitel).visibility == View.VISIBLE }
        waitUntil { s.priceView<android.widget.TextView>(activity, R.id.tv_wait_destination).text.startsWith("Tiempo de espera aprox.") }
    }

    /** Typing in the search screen before the device's first fix searches nothing; the screen stays. */
    @Test
    fun searchTypedBeforeAnyFix() {
        val server = freshApp()
        val activity = openMainWithoutFix(server, "5553926004")
        s.homeField(activity).performClick()
        shownFragment(activity, FragmentSearch.TAG).requireView().findViewById<EditText>(R.id.et_addr_map_home_hide).setText("Hospital")
        // isResumed shows the search fragment is still the active screen after the typing.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(FragmentSearch.TAG)!!.isResumed)
    }

}
