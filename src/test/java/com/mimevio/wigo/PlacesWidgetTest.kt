/*
 * Robolectric tests of the trip widget, run against the stub back end that `freshApp()` returns.
 * In the first test, a logged-in user with one saved favourite configures a new widget instance,
 * and the widget then shows that favourite's name. Tapping the widget starts `SplashActivity`, and
 * the app opened from that intent files a trip whose destination is the favourite's coordinates.
 * The second test checks that a user with no favourites gets the empty-list messages and a
 * cancelled configuration result.
 */
package com.mimevio.wigo

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.Fragments.CaminoFragment
import com.mimevio.wigo.Vista.Fragments.WaitFragment
import com.mimevio.wigo.Vista.Widgets.WidgetViajes
import org.robolectric.shadows.ShadowToast
import com.mimevio.wigo.Vista.Widgets.WidgetViajesConfigureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlacesWidgetTest {

    @Test
    fun widgetConfiguredWithFavouriteRequestsTripWhenTapped() {
        val server = freshApp()
        val phone = "5552800001"
        loggedInUser(server, phone)
        favourite(server, phone, "Hospital", 19.0302, -98.2327)
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // `createWidget` returns the id of a new `WidgetViajes` instance, and that same id goes
        // into the configure intent so the activity configures this instance.
        val widgetId = widgets.createWidget(WidgetViajes::class.java, R.layout.widget_viajes)
        val config = Robolectric.buildActivity(WidgetViajesConfigureActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()
        val rows = config.findViewById<RecyclerView>(R.id.rv_recycler_datos_widget)
        // The list is filled asynchronously, so the test waits until the adapter holds exactly the
        // one favourite before reading its first row.
        waitUntil { rows.adapter?.itemCount == 1 }
        assertEquals("Hospital", rows.rowTexts()[0][0])
        rows.getChildAt(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        // The widget shows the picked address as soon as its configuration screen closes.
        assertEquals("Hospital", widgets.getViewFor(widgetId).findViewById<TextView>(R.id.app_widget_data).text.toString())

        val widget = widgets.getViewFor(widgetId)
        widget.performClick()
        var launch: Intent? = null
        // The widget tap does not start the activity directly, so the test polls the shadow
        // application's queue of started activities until one appears.
        waitUntil { launch = shadowOf(app).nextStartedActivity; launch != null }
        assertEquals(SplashActivity::class.java.name, launch!!.component!!.className)
        assertEquals("Hospital", widgets.getViewFor(widgetId).findViewById<TextView>(R.id.app_widget_data).text.toString())

        // The app opens from the launcher intent the widget started.
        grantLocation()
        val activity = startApp(launch!!)
        // The trip is filed on the stub's side, so every read of its store locks on it; this step
        // may take up to 30 seconds.
        waitUntil(30_000) { synchronized(server.store) { server.store.trips.any { it.phone == phone } } }
        // Either the wait screen or the ride screen counts here, since the test only checks that
        // the app has entered the trip flow.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(WaitFragment.TAG) != null ||
            activity.supportFragmentManager.findFragmentByTag(CaminoFragment.TAG) != null }
        synchronized(server.store) {
            // `single` fails on zero or on several trips for the phone, so exactly one request was
            // made.
            val trip = server.store.trips.single { it.phone == phone }
            assertEquals(19.0302, trip.lat2, 1e-6)
            assertEquals(-98.2327, trip.lng2, 1e-6)
        }
    }

    @Test
    fun widgetConfigurationWithoutFavouritesShowsItsMessage() {
        val server = freshApp()
        loggedInUser(server, "5552800002")
        val app = RuntimeEnvironment.getApplication()
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetViajes::class.java, R.layout.widget_viajes)
        val config = Robolectric.buildActivity(WidgetViajesConfigureActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()
        // The empty state is only checked once `ll_content_widget` has become visible.
        waitUntil { config.findViewById<View>(R.id.ll_content_widget).visibility == View.VISIBLE }
        // The toast's text has no final period, while the text on screen has one; both forms are
        // checked.
        assertEquals("No tienes direcciones guardadas", ShadowToast.getTextOfLatestToast())
        assertTrue(visibleTexts(config.window.decorView).contains("No tienes direcciones guardadas."))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).resultCode)
    }
}
