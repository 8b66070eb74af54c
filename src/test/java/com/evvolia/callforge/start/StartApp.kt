package com.evvolia.callforge.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.CallForgeApp
import com.evvolia.callforge.R
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.ui.MainActivity
import com.google.mlkit.common.MlKit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts CallForge the way its host does, for a person to look at: the stub backend, then the
 * manifest's CallForgeApp and the launcher MainActivity, signed in to the stub through the base-URL
 * setting (the seeded device). Prints the texts on the first screen and saves
 * target/start-screen.png.
 *
 * Left out of the normal test run; start it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.HostApp::class, qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * CallForgeApp as a device starts it: there the manifest's androidx.startup provider initialises
     * WorkManager (and MlKitInitProvider ML Kit) before Application.onCreate; Robolectric creates no
     * providers first, so this does.
     */
    class HostApp : CallForgeApp() {
        override fun onCreate() {
            AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
            MlKit.initialize(this)
            super.onCreate()
        }
    }

    @get:Rule val backend = TestBackend()

    @Test
    fun start() {
        backend.signIn(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Home loads over the network on the IO dispatcher: run the main looper until its latest
        // calls are in (at most 10 s).
        val recent = activity.findViewById<RecyclerView>(R.id.recentList)
        val until = System.currentTimeMillis() + 10_000
        while ((recent == null || recent.childCount == 0) && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()

        val decor = activity.window.decorView
        println("CallForge first screen (${activity.javaClass.simpleName}, backend ${backend.baseUrl}):")
        texts(decor).forEach { println("  $it") }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        dialog?.window?.decorView?.let { d -> texts(d).forEach { println("  [dialog] $it") } }

        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // A dialog on top (the update offer) is drawn centred over the screen, as it shows.
        dialog?.window?.decorView?.takeIf { it.width > 0 }?.let { d ->
            canvas.translate((decor.width - d.width) / 2f, (decor.height - d.height) / 2f)
            d.draw(canvas)
        }
        val png = File("target/start-screen.png").absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }

    /** The texts of the shown TextViews (buttons included) under [root], in layout order. */
    private fun texts(root: View): List<String> = buildList {
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) add(v.text.toString().replace('\n', ' '))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }
}
