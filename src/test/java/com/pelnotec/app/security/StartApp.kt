package com.pelnotec.app.security

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start command (`mvn -q test -Dtest=StartApp`), not a test: the host's part of starting the
 * app. Starts the stand-in server, MyApp and the manifest's launcher activity, lets the splash
 * delay pass, prints the screen that shows and saves it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        println("Stand-in server: " + TestServer.start())
        val app = RuntimeEnvironment.getApplication()
        // The `!!` fails when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))

        println("Screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        // The takeIf check stops a dialog that was already dismissed from being printed or drawn.
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        if (dialog != null) {
            println("Dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        save(activity.window.decorView, dialog?.window?.decorView, File("target/start-screen.png"))
    }

    /** The texts of the visible TextViews (buttons included), each cut to a few lines. */
    private fun texts(view: View): List<String> = when {
        // A view that is not shown hides its whole subtree.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> {
            val lines = view.text.toString().trim().lines().filter { it.isNotBlank() }
            // For example, a text with five non-blank lines prints its first three, each trimmed
            // and cut to 80 characters, joined by a newline and two spaces, then " …".
            listOf((lines.take(3).joinToString("\n  ") { it.trim().take(80) }) + if (lines.size > 3) " …" else "")
        }
        else -> emptyList()
    }

    private fun save(screen: View, dialog: View?, file: File) {
        // Relies on the layout done by setup(); a width or height of 0 would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        if (dialog != null) {
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            // Centres the dialog: with a screen 720 px wide and a dialog 600 px wide, the x offset
            // is 60 px.
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        // For this relative path the parent is `target`, which is created if it is missing.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
