/*
 * Runs the app's launch path from a plain main method. main hands AppStartRun to JUnit and turns
 * its result into the process exit code. AppStartRun starts the back end and launches
 * SplashActivity with a launcher intent. It then builds whichever activity the splash starts and
 * prints and draws what that screen shows.
 */
package com.mimevio.wigo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.mimevio.wigo.Vista.Activities.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start command: starts the back-end stand-in, launches SplashActivity under
 * Robolectric as the launcher would, lets the app run to the first screen it opens, prints that
 * screen's class and visible texts and saves a screenshot as target/start-screen.png.
 */
object AppStart {
    @JvmStatic
    fun main(args: Array<String>) {
        // Each failure's trace is printed; the exit code is 0 only when the run passed.
        val result = JUnitCore.runClasses(AppStartRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStartRun {
    @Test
    fun start() {
        val server = freshApp()
        println("back end: ${server.url()}")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        // Any started activity ends the wait. Its class is loaded by name, so the screen is built
        // whatever the splash picked.
        waitUntil(30_000) { next = app.nextStartedActivity; next != null }
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(next!!.component!!.className) as Class<out Activity>
        val screen = Robolectric.buildActivity(screenClass, next).setup().get()
        waitUntil { true }
        val root = screen.window.decorView
        println("screen: ${screen.javaClass.name}")
        visibleTexts(root).forEach { println("  $it") }
        // The bitmap takes the decor view's laid-out size, and the view draws itself into it.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/start-screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        server.stop()
    }
}
