package com.mimevio.wigo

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
