/*
 * Robolectric tests that drive the app's screens and helpers as a user would: the intro slides,
 * the permission screen, the guide and about pages, the loading dialog, the store link view, the
 * purchase listener, and the file, clipboard, notification and request utilities on the
 * application. Each test launches an activity with launch, which idles the main looper so posted
 * work and fragment commits have run. It then clicks views or calls callbacks directly. started
 * pops the next started activity off the application shadow, so each hand-over is checked once,
 * and null means nothing was started.
 */
package com.obravik

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.volley.toolbox.StringRequest
import com.obravik.app.AboutActivity
import com.obravik.app.AppView
import com.obravik.app.CheckPermissionActivity
import com.obravik.app.GuideActivity
import com.obravik.app.IntroActivity
import com.obravik.app.LoadingDialog
import com.obravik.app.LogoActivity
import com.obravik.app.MainActivity
import com.obravik.app.PurchaseFinishedListener
import com.obravik.app.R
import com.obravik.constance.KEY
import com.obravik.model.AppModel
import com.obravik.utils.IabResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * setUpDevice empties the billing service's static product and ownership lists, so a purchase
     * added in one test cannot make another start paid.
     */
    @Before
    fun setUp() = setUpDevice()

    /**
     * Depth-first search for the first Button whose label equals text exactly, giving null if none
     * matches. It reads labels as they are now, so the intro's second button is found as Done only
     * once the last slide shows.
     */
    private fun button(root: View, text: String): View? = if (root is Button && root.text == text) root
        else (root as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { button(group.getChildAt(it), text) } }

    @Test
    fun introNextThenDoneStoresItAndAsksForThePermission() {
        val intro = launch(IntroActivity::class.java)
        assertTrue(texts(intro.window.decorView).contains(app.getString(R.string.title_intro_1)))
        button(intro.window.decorView, "Next")!!.performClick()
        idle()
        // One Next is expected to reach the final slide, since the Done lookup below needs the
        // label to have changed.
        assertTrue(texts(intro.window.decorView).contains(app.getString(R.string.title_intro_3)))
        // No permission was granted in this test, so Done is expected to lead to the permission
        // screen rather than the compass.
        button(intro.window.decorView, "Done")!!.performClick()
        assertTrue(app.tinyDB.getBoolean("INTRO"))
        assertEquals(CheckPermissionActivity::class.java.name, started())
        assertTrue(intro.isFinishing)
    }

    @Test
    fun introSkipWithThePermissionGrantedOpensTheCompass() {
        shadowOf(app).grantPermissions(*KEY.PERMISSIONS)
        val intro = launch(IntroActivity::class.java)
        button(intro.window.decorView, "Skip")!!.performClick()
        assertTrue(app.tinyDB.getBoolean("INTRO"))
        assertEquals(MainActivity::class.java.name, started())
    }

    @Test
    fun permissionScreenAsksAgainAfterARefusalAndOpensTheCompassOnceGranted() {
        val screen = launch(CheckPermissionActivity::class.java)
        val asked = shadowOf(screen).lastRequestedPermission
        assertArrayEquals(KEY.PERMISSIONS, asked.requestedPermissions)
        // A refusal must leave the screen open and start nothing; started returning null confirms
        // that no activity was queued.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(screen.isFinishing)
        assertNull(started())
        screen.findViewById<View>(R.id.btnAllow).performClick()
        val again = shadowOf(screen).lastRequestedPermission
        assertNotSame(asked, again)
        // The grant is made on the application shadow before the result is delivered, so the
        // recorded permission state and the result array agree.
        shadowOf(app).grantPermissions(*KEY.PERMISSIONS)
        screen.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(MainActivity::class.java.name, started())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun guideShowsTheUserGuideAsksForTheNativeAdAndGoesUp() {
        val guide = launch(GuideActivity::class.java)
        assertEquals("file:///android_asset/guide.html", shadowOf(guide.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // lastLoadedUrl only records the string, so the asset list is checked to show the page
        // really exists.
        assertTrue(guide.assets.list("")!!.contains("guide.html"))
        // An unpaid user gets a native ad loader; once a purchase with the right payload is
        // stored, a freshly launched guide is expected to create none.
        assertNotNull(ReflectionHelpers.getField(guide, "mAdLoaderNative"))
        shadowOf(guide).clickMenuItem(android.R.id.home)
        assertTrue(guide.isFinishing)
        app.premiumPurchase = purchase(app.getString(R.string.PAYLOAD))
        assertNull(ReflectionHelpers.getField(launch(GuideActivity::class.java), "mAdLoaderNative"))
    }

    @Test
    fun aboutShowsNameVersionAndDescriptionAndGoesUp() {
        val about = launch(AboutActivity::class.java)
        val shown = texts(about.window.decorView)
        for (text in listOf(app.getString(R.string.app_name), "Version 1.0", app.getString(R.string.app_description))) {
            assertTrue(text, shown.contains(text))
        }
        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }

    @Test
    fun appUtilitiesKeepFilesClipboardNotificationVersionAndRequests() {
        // Values are written and read back whole, so equality shows the list and map survive the
        // round trip; a name never saved reads back as null.
        app.saveFileToInternal("in.bin", arrayListOf("a", 1))
        assertEquals(arrayListOf("a", 1), app.getFileFromInternal("in.bin"))
        app.saveFileToExternal("ex.bin", hashMapOf("k" to 2L))
        assertEquals(hashMapOf("k" to 2L), app.getFileFromExternal("ex.bin"))
        assertNull(app.getFileFromInternal("missing.bin"))
        app.copyText("90° E")
        assertEquals("90° E", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("1.0", app.getVersionName())
        assertEquals(1, app.getVersionCode())
        assertTrue(app.getAppDir()!!.isDirectory)
        app.showSimpleNotification("Title", "Text", false, true)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE))
        val request = StringRequest("http://localhost/", {}, {})
        // Queued with a null tag, the request is expected to get the default tag CoreApplication
        // and the shared retry policy, which assertSame checks by identity.
        app.addToRequestQueue(request, null)
        app.cancelPendingRequests("CoreApplication")
        assertEquals("CoreApplication", request.tag)
        assertSame(CoreApplication.policy, request.retryPolicy)
    }

    @Test
    fun loadingDialogShowsAndHides() {
        val loading = LoadingDialog(launch(AboutActivity::class.java))
        loading.show()
        assertTrue(loading.isShowing())
        loading.hide()
        assertFalse(loading.isShowing())
    }

    @Test
    fun inAppReviewFailsWithoutTheStoreAndSaysSo() {
        // showRateDialog is private, so it is called by reflection; idling one second lets the
        // review request's failure callback run and log under the tag Compass.
        ReflectionHelpers.callInstanceMethod<Unit>(launch(AboutActivity::class.java), "showRateDialog")
        idle(1000)
        assertTrue(ShadowLog.getLogsForTag("Compass").any { it.msg == "Rate dialog failed" })
    }

    @Test
    fun appViewShowsAnAppAndOpensItsStorePage() {
        val view = AppView(launch(AboutActivity::class.java))
        view.setData(AppModel(null, "Maps", "com.example.maps"))
        // A null model must not clear the view, so the name from the earlier call stays.
        view.setData(null)
        assertEquals("Maps", view.findViewById<TextView>(R.id.tvName).text.toString())
        view.performClick()
        assertEquals("market://details?id=com.example.maps", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun purchaseOutcomesFollowThePayloadAndTheProduct() {
        val payload = app.getString(R.string.PAYLOAD)
        // Only a purchase whose developer payload equals the PAYLOAD string verifies; another
        // payload or null does not.
        assertTrue(app.verifyDeveloperPayload(purchase(payload)))
        assertFalse(app.verifyDeveloperPayload(purchase("other")))
        assertFalse(app.verifyDeveloperPayload(null))
        val activity = launch(MainActivity::class.java)
        val listener = PurchaseFinishedListener(activity, KEY.SKU[0])
        // Response 1 is treated as a failed purchase, so no dialog appears.
        listener.onIabPurchaseFinished(IabResult(1, "cancelled"), null)
        assertNull(latestDialog())
        listener.onIabPurchaseFinished(IabResult(0, "ok"), purchase("other"))
        assertTrue(texts(latestDialog()!!.window!!.decorView).contains(app.getString(R.string.purchase_unsuccess)))
        // latestDialog ignores dialogs that are not showing, so this one is dismissed to keep it
        // out of the next null check.
        latestDialog()!!.dismiss()
        // Right payload but the second SKU, which this listener was not built for, so nothing is
        // shown.
        listener.onIabPurchaseFinished(IabResult(0, "ok"), purchase(payload, KEY.SKU[1]))
        assertNull(latestDialog())
        listener.onIabPurchaseFinished(IabResult(0, "ok"), purchase(payload))
        val success = latestDialog() as AlertDialog
        assertTrue(texts(success.window!!.decorView).contains(app.getString(R.string.purchase_success)))
        // Confirming success is expected to restart at the splash and close the compass once
        // idling lets the click's work run.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LogoActivity::class.java.name, started())
        assertTrue(activity.isFinishing)
    }
}
