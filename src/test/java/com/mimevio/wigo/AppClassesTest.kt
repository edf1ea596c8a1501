/*
 * Checks helper classes under Robolectric: Utils' distance and accent stripping, and ServiceBase's
 * Retrofit clients following the backend.url system property. It also checks that
 * ServiceCheckEstatus reports trip states through a Messenger. The last two tests start an
 * in-process back end with freshApp and undo their setting changes in finally blocks.
 */
package com.mimevio.wigo

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import com.mimevio.wigo.BroadcastAndServices.ServiceCheckEstatus
import com.mimevio.wigo.Servicios.Constants
import com.mimevio.wigo.Servicios.ServiceBase
import com.mimevio.wigo.Utilerias.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The rules the app's own added classes carry: Utils, ServiceBase and ServiceCheckEstatus. */
@RunWith(RobolectricTestRunner::class)
class AppClassesTest {

    @Test
    fun distanceIsInMetresAndAccentsAreStripped() {
        // 0.01 degrees of latitude is about 1112 m
        assertEquals(1112.0, Utils.distance(19.04, -98.20, 19.05, -98.20), 2.0)
        // Accents are removed letter by letter while case and spaces stay; null gives an empty
        // string.
        assertEquals("Alvaro Obregon Pena", Utils.stripAccents("Álvaro Obregón Peña"))
        assertEquals("", Utils.stripAccents(null))
    }

    @Test
    fun clientsFollowTheBackendSetting() {
        val server = freshApp()
        // Each client adds its own path to the same back-end URL, so all three share server.url()
        // as prefix.
        assertEquals(server.url() + "app/api/", ServiceBase.getClientWigo().baseUrl().toString())
        assertEquals(server.url() + "core/lib/", ServiceBase.getClientTaxitel().baseUrl().toString())
        assertEquals(server.url() + "v1/", ServiceBase.getClientGoogle().baseUrl().toString())
        // With the property cleared, the client falls back to Constants.BASE_URL_WIGO; finally
        // restores the property so later tests keep the local server.
        System.clearProperty("backend.url")
        try {
            assertEquals(Constants.BASE_URL_WIGO, ServiceBase.getClientWigo().baseUrl().toString())
        } finally {
            System.setProperty("backend.url", server.url())
        }
    }

    @Test
    fun statusServiceSendsTheCodeOfEachTripState() {
        val server = freshApp()
        val phone = "5550000301"
        loggedInUser(server, phone)
        synchronized(server.store) { server.store.searchPolls = 2 }
        try {
            // A trip is created for this phone through the same HTTP API before the service
            // starts, so the service has something to poll.
            post(server.url() + "app/api/wigo.php?action=set_servicio_gps",
                "telefono=$phone&req=19&idConvenio=0&lat=19.043&lng=-98.198&lat2=19.05&lng2=-98.21")
            val codes = mutableListOf<Int>()
            // The handler records each message's arg1 on the main looper and returns true to mark
            // it handled.
            val messenger = Messenger(Handler(Looper.getMainLooper()) { codes.add(it.arg1); true })
            val intent = Intent().putExtra(ServiceCheckEstatus.TAG, messenger).putExtra(ServiceCheckEstatus.TELEFONO, phone)
            // create() then onStartCommand with flags 0 and start id 1.
            Robolectric.buildService(ServiceCheckEstatus::class.java, intent).create().startCommand(0, 1)
            waitUntil(20_000, Duration.ofSeconds(1)) { codes.lastOrNull() == 2 }
            // searching (3), then a driver on the way and the ride (1), then finished: rate it (2)
            assertEquals(listOf(3, 1, 2), codes.distinct())
            synchronized(server.store) { assertTrue(server.store.trips.last().status == 0) }
        } finally {
            synchronized(server.store) { server.store.searchPolls = 1 }
        }
    }

    /**
     * Sends a form-encoded POST and fails unless the answer is 200; the response stream is closed
     * without being read.
     */
    private fun post(url: String, form: String) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(form.toByteArray()) }
        assertEquals(200, c.responseCode)
        c.inputStream.close()
    }
}
