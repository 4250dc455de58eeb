package com.obravik

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.provider.MediaStore
import com.android.providers.media.MediaProvider
import com.android.vending.billing.IInAppBillingService
import com.obravik.constance.KEY
import com.obravik.utils.Purchase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication() as CoreApplication

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The class name of the next activity the app started, if any. */
fun started(): String? = shadowOf(app).nextStartedActivity?.component?.className

fun <T : Activity> launch(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { idle() }

/** The part a device has (media store) and the store in its unpaid state. */
fun setUpDevice() {
    Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
    IInAppBillingService.Stub.reset()
}

fun purchase(payload: String, sku: String = KEY.SKU[0]) =
    Purchase("""{"productId":"$sku","developerPayload":"$payload"}""", "")

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
