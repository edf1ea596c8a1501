/*
 * Tests favourite addresses under Robolectric and holds the shared helpers the other test classes
 * use to start MainActivity, open drawer screens, wait for fragments and dialogs, and read list
 * rows. A test seeds the BackendServer's store, opens the favourites list from the drawer, and
 * reaches the add or edit screen from the list's add button or from a row. pickFirstHit then
 * searches and picks the first hit, which fills the form. Checks read dialog messages and, under
 * the store's lock, the store after save, edit or delete requests. Two tests control location: one
 * starts before any fix, the other takes the permission back and grants it on the add screen's
 * request.
 */
package com.mimevio.wigo

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.here.sdk.mapview.MapView
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.Vista.Activities.MainActivity
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.Fragments.AddFavsFragment
import com.mimevio.wigo.Vista.Fragments.FavsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import stubs.backend.Store

/** MainActivity for a logged-in user at a point in Puebla, with location granted, once it is online. */
internal fun openMain(server: BackendServer, phone: String, lat: Double = 19.0438, lng: Double = -98.1982): MainActivity {
    // The user and location are set up before startApp, so the activity starts with both in place.
    loggedInUser(server, phone)
    grantLocation(lat, lng)
    return startApp()
}

/** Picks a drawer item the way the NavigationView hands it to MainActivity, and waits for the screen it opens. */
internal fun openDrawerItem(activity: MainActivity, itemId: Int, tag: String): Fragment {
    // The item is found in the NavigationView's own menu and passed straight to
    // onNavigationItemSelected, without opening the drawer.
    val menu = activity.findViewById<NavigationView>(R.id.navview).menu
    activity.onNavigationItemSelected(menu.findItem(itemId))
    return shownFragment(activity, tag)
}

/**
 * Waits until a fragment with this tag exists and has its view created, then returns it, so
 * callers may call requireView right away. A tag that never appears keeps the wait going.
 */
internal fun shownFragment(activity: MainActivity, tag: String): Fragment {
    waitUntil { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
    return activity.supportFragmentManager.findFragmentByTag(tag)!!
}

/** The message of the newest dialog, once one shows that differs from [previous]. */
internal fun nextDialog(previous: Dialog? = null): AlertDialog {
    // A dialog counts only when it is showing and is not the same object as previous. Passing the
    // last handled dialog therefore forces a new one, even when the messages match.
    waitUntil { ShadowDialog.getLatestDialog().let { it != null && it !== previous && it.isShowing } }
    // The latest dialog must be an AlertDialog, or the cast fails.
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/**
 * Messages of all recorded AlertDialogs still showing. Used where more than one message can be up
 * at once, unlike nextDialog, which looks only at the newest.
 */
internal fun shownMessages(): List<String> =
    ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }.map { it.message() }

/**
 * Reads the framework's message TextView; the !! fails for a dialog that has no message view.
 */
internal fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

/**
 * RecyclerView creates child rows only when laid out, so the list is first measured and laid out
 * at exactly 1080 by 4000 pixels. Only rows that fit that height are returned, one list of visible
 * texts per row in child order. Callers also use it just for the layout, before getChildAt.
 */
internal fun RecyclerView.rowTexts(): List<List<String>> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return (0 until childCount).map { visibleTexts(getChildAt(it)) }
}

internal fun favourite(server: BackendServer, phone: String, name: String, lat: Double, lng: Double,
                       into: MutableList<Store.Address> = server.store.favourites): Int = synchronized(server.store) {
    // Built and added under the store's lock: the id is the counter's current value, and the
    // counter moves on by one.
    val a = Store.Address().apply {
        id = server.store.nextAddressId++; this.phone = phone; this.name = name; type = "Casa"; this.lat = lat; this.lng = lng
        // The tests rely on these fixed fields: the list row shows street, extNumber and district,
        // and the edit test expects the description kept after saving.
        description = "Portón verde"; street = "Avenida Reforma"; district = "Centro"; extNumber = "312"; intNumber = "2"
    }
    // into defaults to the store's favourites, but any list of addresses can receive the new one.
    into.add(a)
    a.id
}

@RunWith(RobolectricTestRunner::class)
class PlacesJobsTest {

    @Test
    fun favouritesListAndAddWithMapSearch() {
        val server = freshApp()
        val phone = "5552700001"
        val activity = openMain(server, phone)
        favourite(server, phone, "Casa de Ana", 19.0438, -98.1982)
        val favs = openDrawerItem(activity, R.id.menu_favoritos, FavsFragment.TAG)
        val list = favs.requireView().findViewById<RecyclerView>(R.id.rv_recycle_favs)
        waitUntil { list.adapter!!.itemCount == 1 }
        // A row reads the name, then street, exterior number and district joined by spaces.
        assertEquals(listOf("Casa de Ana", "Avenida Reforma 312 Centro"), list.rowTexts()[0])

        val v = addScreenWithPick(activity, favs, "Hospital San")
        // Picking a hit fills the name with the place's full name; saving then stores its street,
        // district and exterior number.
        assertEquals("Hospital San Ángel", v.findViewById<EditText>(R.id.et_name_add_addr).text.toString())
        v.findViewById<Button>(R.id.btn_add_addr).performClick()
        assertEquals("Dirección guardada.", nextDialog().message())
        synchronized(server.store) {
            val saved = server.store.favourites.single { it.phone == phone && it.name == "Hospital San Ángel" }
            assertEquals("Boulevard Atlixcáyotl", saved.street)
            assertEquals("Reserva Territorial", saved.district)
            assertEquals("1101", saved.extNumber)
        }
    }

    /** The add screen from the list's button, with the first search hit for [query] picked. */
    private fun addScreenWithPick(activity: MainActivity, favs: Fragment, query: String): View {
        favs.requireView().findViewById<View>(R.id.fab_add_favs).performClick()
        return pickFirstHit(shownFragment(activity, AddFavsFragment.TAG).requireView(), query)
    }

    /** The first search hit for [query] picked on the add or edit screen [v]. */
    private fun pickFirstHit(v: View, query: String): View {
        // et_text_data_fake is clicked before the query goes into et_text_data. The picked hit
        // fills the screen's form, and the same view is returned.
        v.findViewById<View>(R.id.et_text_data_fake).performClick()
        v.findViewById<EditText>(R.id.et_text_data).setText(query)
        val results = v.findViewById<RecyclerView>(R.id.rv_recycler_data)
        waitUntil { results.adapter!!.itemCount > 0 }
        // Laid out so the first hit exists as a child view.
        results.rowTexts()
        results.getChildAt(0).performClick()
        return v
    }

    @Test
    fun favouriteDuplicateAndMissingFieldsAreRefused() {
        val server = freshApp()
        val phone = "5552700002"
        val activity = openMain(server, phone)
        favourite(server, phone, "Casa de Ana", 19.0438, -98.1982)
        // The same point under another name: the back end answers code 3.
        val v = addScreenWithPick(activity, openDrawerItem(activity, R.id.menu_favoritos, FavsFragment.TAG), "Café La Alameda")
        v.findViewById<Button>(R.id.btn_add_addr).performClick()
        val duplicate = nextDialog()
        assertEquals("Esa dirección ya está guardada.", duplicate.message())
        // Name, street, exterior number and district are each required; none is sent without it.
        var last: Dialog = duplicate
        // Each required field is blanked on its own and restored afterwards, so every other field
        // is filled when the refusal comes. Each refusal must be a new dialog.
        for (field in listOf(R.id.et_name_add_addr, R.id.et_street_add_addr, R.id.et_no_ext_add_addr, R.id.et_hood_add_addr)) {
            val input = v.findViewById<EditText>(field)
            val kept = input.text.toString()
            input.setText("")
            v.findViewById<Button>(R.id.btn_add_addr).performClick()
            last = nextDialog(last)
            assertEquals("Completa todos los datos.", last.message())
            input.setText(kept)
        }
        // Only the seeded favourite is stored after the duplicate and all four refusals.
        synchronized(server.store) { assertEquals(listOf("Casa de Ana"), server.store.favourites.filter { it.phone == phone }.map { it.name }) }
    }

    /** A name typed with no place picked gets the missing-fields refusal; nothing is sent. */
    @Test
    fun favouriteWithoutPickedPlaceIsRefused() {
        val server = freshApp()
        val phone = "5552700006"
        val activity = openMain(server, phone)
        openDrawerItem(activity, R.id.menu_favoritos, FavsFragment.TAG).requireView().findViewById<View>(R.id.fab_add_favs).performClick()
        val v = shownFragment(activity, AddFavsFragment.TAG).requireView()
        v.findViewById<EditText>(R.id.et_name_add_addr).setText("Oficina")
        // No hit was picked, so even with a name the save is refused and the store keeps no
        // address for this phone.
        v.findViewById<Button>(R.id.btn_add_addr).performClick()
        assertEquals("Completa todos los datos.", nextDialog().message())
        synchronized(server.store) { assertEquals(0, server.store.favourites.count { it.phone == phone }) }
    }

    /** The first row of the favourites list, opened for editing. */
    private fun editScreen(activity: MainActivity): View {
        // Expects exactly one favourite for the user. Its row is laid out and clicked, which opens
        // the add screen filled from that favourite.
        val favs = openDrawerItem(activity, R.id.menu_favoritos, FavsFragment.TAG)
        val list = favs.requireView().findViewById<RecyclerView>(R.id.rv_recycle_favs)
        waitUntil { list.adapter!!.itemCount == 1 }
        list.rowTexts()
        list.getChildAt(0).performClick()
        return shownFragment(activity, AddFavsFragment.TAG).requireView()
    }

    @Test
    fun favouriteEdited() {
        val server = freshApp()
        val phone = "5552700003"
        val activity = openMain(server, phone)
        val id = favourite(server, phone, "Casa de Ana", 19.0438, -98.1982)
        val v = editScreen(activity)
        assertEquals("Avenida Reforma", v.findViewById<EditText>(R.id.et_street_add_addr).text.toString())
        v.findViewById<EditText>(R.id.et_name_add_addr).setText("Casa de mamá")
        // Only the name and interior number change; the saved record keeps its id and its
        // description, which this test never touches on the form.
        v.findViewById<EditText>(R.id.et_no_int_add_addr).setText("4B")
        v.findViewById<Button>(R.id.btn_add_addr).performClick()
        assertEquals("Dirección guardada.", nextDialog().message())
        synchronized(server.store) {
            val a = server.store.favourites.single { it.id == id }
            assertEquals("Casa de mamá", a.name)
            assertEquals("4B", a.intNumber)
            assertEquals("Portón verde", a.description)
        }
    }

    @Test
    fun favouriteDeletedAfterConfirmation() {
        val server = freshApp()
        val phone = "5552700004"
        val activity = openMain(server, phone)
        val id = favourite(server, phone, "Casa de Ana", 19.0438, -98.1982)
        val v = editScreen(activity)
        v.findViewById<Button>(R.id.btn_delete_addr).performClick()
        val confirm = nextDialog()
        assertEquals("¿Deseas eliminar esta dirección?", confirm.message())
        // The confirmation dialog alone deletes nothing; the address stays in the store until the
        // positive button is clicked.
        synchronized(server.store) { assertEquals(1, server.store.favourites.count { it.id == id }) }
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The screen confirms and goes back to the list, which now finds no favourites.
        waitUntil { shownMessages().containsAll(listOf("Dirección eliminada.", "No se encontró información.")) }
        val list = shownFragment(activity, FavsFragment.TAG).requireView().findViewById<RecyclerView>(R.id.rv_recycle_favs)
        // The list's adapter stays set, with zero rows.
        assertEquals(0, list.adapter!!.itemCount)
        synchronized(server.store) { assertEquals(0, server.store.favourites.count { it.id == id }) }
    }

    @Test
    fun favouriteGoneFromBackEndCannotBeEditedOrDeleted() {
        val server = freshApp()
        val phone = "5552700005"
        val activity = openMain(server, phone)
        val id = favourite(server, phone, "Casa de Ana", 19.0438, -98.1982)
        val v = editScreen(activity)
        // The favourite is removed after the edit screen was filled, so both the save and the
        // delete reach the back end with an id it no longer has.
        synchronized(server.store) { server.store.favourites.removeIf { it.id == id } }
        v.findViewById<Button>(R.id.btn_add_addr).performClick()
        val edit = nextDialog()
        assertEquals("No se encontró información.", edit.message())
        v.findViewById<Button>(R.id.btn_delete_addr).performClick()
        val confirm = nextDialog(edit)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The failed delete gets its own message, checked as a dialog newer than the confirmation.
        assertEquals("No fue posible eliminar la dirección.", nextDialog(confirm).message())
        // Unlike a deletion, a refusal keeps the screen open.
        assertTrue(activity.supportFragmentManager.findFragmentByTag(AddFavsFragment.TAG)!!.isResumed)
    }

    /** The add screen opened before the device's first fix: typing searches nothing until a fix comes, then a picked place is saved. */
    @Test
    fun favouriteAddedWhenTheFixComesAfterTheScreenOpened() {
        val server = freshApp()
        val phone = "5553926001"
        // Started with no fix, so no location is known while the query is typed.
        val activity = openMainWithoutFix(server, phone)
        openDrawerItem(activity, R.id.menu_favoritos, FavsFragment.TAG).requireView().findViewById<View>(R.id.fab_add_favs).performClick()
        val v = shownFragment(activity, AddFavsFragment.TAG).requireView()
        v.findViewById<View>(R.id.et_text_data_fake).performClick()
        v.findViewById<EditText>(R.id.et_text_data).setText("Hospital San")
        grantLocation()
        // pickFirstHit clicks the field and sets the same query again, so the search runs once the
        // location engine has a location.
        waitUntil { ServicePresenter.getInstance().locationEngine?.lastKnownLocation != null }
        pickFirstHit(v, "Hospital San").findViewById<Button>(R.id.btn_add_addr).performClick()
        // Checked among all showing dialogs rather than only the newest.
        waitUntil { "Dirección guardada." in shownMessages() }
        synchronized(server.store) { assertEquals(1, server.store.favourites.count { it.phone == phone && it.name == "Hospital San Ángel" }) }
    }

    /** In edit mode a newly picked place is saved into the same favourite. */
    @Test
    fun favouriteEditedWithANewlyPickedPlace() {
        val server = freshApp()
        val phone = "5553926002"
        val activity = openMain(server, phone)
        val id = favourite(server, phone, "Casa de Ana", 19.0438, -98.1982)
        pickFirstHit(editScreen(activity), "Hospital San").findViewById<Button>(R.id.btn_add_addr).performClick()
        assertEquals("Dirección guardada.", nextDialog().message())
        synchronized(server.store) {
            val a = server.store.favourites.single { it.phone == phone }
            // The id stays the seeded one while the name and street come from the picked hit, so
            // the edit updates the favourite rather than adding one.
            assertEquals(listOf(id, "Hospital San Ángel", "Boulevard Atlixcáyotl"), listOf(a.id, a.name, a.street))
        }
    }

    /** Location taken back in the settings, then granted on the add screen's own request: the add screen's map is drawn. */
    @Test
    fun favouriteMapDrawnOnceLocationIsGrantedOnTheAddScreen() {
        val server = freshApp()
        val activity = openMain(server, "5553926003")
        // The permissions are taken back after the main screen started, so the add screen has to
        // ask for them itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        openDrawerItem(activity, R.id.menu_favoritos, FavsFragment.TAG).requireView().findViewById<View>(R.id.fab_add_favs).performClick()
        val map = shownFragment(activity, AddFavsFragment.TAG).requireView().findViewById<MapView>(R.id.mapPrincipalAdd)
        // The add screen's request is read back. After the location is set up again, it is
        // answered through the activity with every requested permission granted.
        val request = shadowOf(activity).lastRequestedPermission
        grantLocation()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The map counts as drawn once it has at least one marker.
        waitUntil { map.mapScene.mapMarkers.isNotEmpty() }
    }
}

/** MainActivity for a logged-in user with location granted and the GPS on, before its first fix. */
internal fun openMainWithoutFix(server: BackendServer, phone: String): MainActivity {
    // Like openMain, but grantAppPermissions and an enabled GPS provider replace grantLocation, so
    // no location is set before the start.
    loggedInUser(server, phone)
    grantAppPermissions()
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    return startApp()
}
