package com.mimevio.wigo

import org.junit.Assert.assertEquals
import com.mimevio.wigo.Vista.Activities.SplashActivity
import com.mimevio.wigo.Vista.Activities.MainActivity
import android.location.LocationManager
import android.location.Location
import android.content.Intent
import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mimevio.wigo.Negocio.Presentadores.*
import com.mimevio.wigo.Negocio.Modelos.ModelUser
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.Utilerias.Utils
import org.robolectric.RuntimeEnvironment
import stubs.backend.Store
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.time.Duration

/** The back-end stand-in, started once per JVM; the app's clients reach it through backend.url. */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer.start(0).also { System.setProperty("backend.url", it.url()) }
    }
}

/** Each test starts like a fresh install: the app's singletons hold the previous test's context. */
fun freshApp(): BackendServer {
    val server = TestBackend.server
    // Answers still on their way to the previous test land, and are dropped, before the reset.
    repeat(10) {
        try { shadowOf(Looper.getMainLooper()).idle() } catch (leftover: Throwable) { }
        Thread.sleep(30)
    }
    GeneralPresenter.singleton = null; LoginPresenter.singleton = null; SigninPresenter.singleton = null
    ServicePresenter.singleton = null; AddrPresenter.singleton = null; HistoryPresenter.singleton = null
    BussinessPresenter.singleton = null; SharePresenter.singleton = null; ReportPresenter.singleton = null
    TutorialPresenter.singleton = null; PreferencesManager.singleton = null
    System.setProperty("backend.url", server.url())
    // Robolectric does not start the manifest's providers as the system does: start them here.
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.mimevio.wigo.firebaseinitprovider")
    Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.mimevio.wigo.FacebookInitProvider")
    return server
}

/** Runs the main looper (and its clock) until the condition holds: answers come over HTTP. */
fun waitUntil(timeoutMs: Long = 10_000, step: Duration = Duration.ofMillis(50), condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(10)
    }
}

/** The texts a person sees on the screen, in layout order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

/** An active account in the back end, logged in on this device the way the login screen stores it. */
fun loggedInUser(server: BackendServer, phone: String, password: String = "secreto1"): ModelUser {
    val hash = Utils.convertHashPassword(password)
    synchronized(server.store) {
        server.store.users[phone] = Store.User().apply {
            id = server.store.nextUserId++; this.phone = phone; name = "Ana Prueba"; email = "ana$phone@example.com"
            this.password = hash; active = true
        }
    }
    val user = ModelUser().apply { telefono = phone; nombre = "Ana Prueba"; email = "ana$phone@example.com"; this.password = hash; logged = true }
    LoginPresenter.getInstance().setUser(user, RuntimeEnvironment.getApplication())
    return user
}

/** The permissions MainActivity asks for, as the user grants them. */
internal fun grantAppPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_STATE)
}

/** Permissions granted and the device's GPS on, standing at the given point. */
internal fun grantLocation(lat: Double = 19.0438, lng: Double = -98.1982) {
    grantAppPermissions()
    val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    })
}

/** The app from its launcher: SplashActivity, then the MainActivity it opens for the stored user. */
internal fun startApp(launch: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
    var main: Intent? = null
    waitUntil { main = shadowOf(app).nextStartedActivity; main != null }
    assertEquals(MainActivity::class.java.name, main!!.component!!.className)
    val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
    waitUntil { GeneralPresenter.getInstance().isConnected }
    return activity
}
