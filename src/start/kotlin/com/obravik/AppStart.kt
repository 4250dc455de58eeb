package com.obravik

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.providers.media.MediaProvider
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The start: plays the host's part under Robolectric. It launches the app from its launcher intent, lets the main
 * looper run, starts each activity the app starts in the same way, and prints every screen it reaches; it stops
 * when the app waits for the user. Run by the README's start command, left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent?.component != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            var next: Intent? = null
            // The splash waits up to a few seconds; 10 s of looper time without a new screen means the app waits.
            for (step in 1..100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                next = shadowOf(app).nextStartedActivity
                if (next != null || ShadowDialog.getLatestDialog()?.isShowing == true) break
            }
            println("== ${type.simpleName}: ${texts(activity.window.decorView).joinToString(" | ")}")
            val dialog: Dialog? = ShadowDialog.getLatestDialog()
            if (dialog?.isShowing == true) println("   dialog: ${texts(dialog.window!!.decorView).joinToString(" | ")}")
            if (next == null) println("   (waits for the user)")
            intent = next
        }
    }
}

/** The texts shown in a view tree. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
    else -> emptyList()
}
