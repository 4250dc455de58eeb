/*
 * Robolectric tests of the compass screen, MainActivity, and of the formatter behind its heading
 * text. Each test starts from setUpDevice and builds or launches the activity. It then drives the
 * screen through sensor events, clicks, menu items or activity results, and checks views, the
 * clipboard, the media store, started intents, dialogs and toasts. Private fields such as adView
 * and mTimer are read through ReflectionHelpers. withSensors adds both sensors before the activity
 * starts, and faceEast feeds paired readings through the sensor manager's listeners.
 */
package com.obravik

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.providers.media.MediaProvider
import com.android.vending.billing.IInAppBillingService
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obravik.app.AboutActivity
import com.obravik.app.GuideActivity
import com.obravik.app.MainActivity
import com.obravik.app.R
import com.obravik.constance.KEY
import com.obravik.utils.IabHelper
import com.obravik.utils.IabResult
import com.obravik.utils.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileNotFoundException
import java.util.Timer
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class CompassScreenTest {
    @Before
    fun setUp() = setUpDevice()

    /** The compass screen on a device with an accelerometer and a magnetic field sensor. */
    private fun withSensors() = Robolectric.buildActivity(MainActivity::class.java).create().also {
        // The sensors are added between create and start, so they are present before the activity
        // starts and resumes.
        val sensors = shadowOf(it.get().getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
    }.start().resume().visible()

    /** A flat device facing east (gravity down, the field towards its left), read until the smoothing settles. */
    private fun faceEast(activity: MainActivity) {
        val manager = activity.getSystemService(SensorManager::class.java)
        // Gravity along +z means lying flat face up. The field at -20 on x with no y part makes
        // the rotation matrix [0 1 0; -1 0 0; 0 0 1], whose azimuth atan2(1, 0) is 90°.
        val readings = listOf(Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 0f, 9.81f),
                Sensor.TYPE_MAGNETIC_FIELD to floatArrayOf(-20f, 0f, -40f))
        // Compass's filters start at zero, so ten rounds leave each at about 26% of its reading (1
        // − 0.97^10 ≈ 0.26) but pointing the same way, and the azimuth depends only on those
        // directions.
        repeat(10) {
            for ((type, values) in readings) {
                val event = SensorEventBuilder.newBuilder(manager.getDefaultSensor(type), values).build()
                shadowOf(manager).sendSensorEventToListeners(event)
            }
        }
    }

    @Test
    fun readingsTurnTheNeedleAndShowTheHeadingWhileVisible() {
        val controller = withSensors()
        val activity = controller.get()
        faceEast(activity)
        // 90° falls in E because (90 + 22.5) / 45 = 2.5, which truncates to index 2.
        assertEquals("90° E", activity.findViewById<TextView>(R.id.degreeView).text.toString())
        val turn = activity.findViewById<View>(R.id.ivArrow).animation as RotateAnimation
        // The needle turns opposite to the heading, so facing 90° ends its rotation at -90°;
        // mToDegrees is the animation's private end angle.
        assertEquals(-90f, ReflectionHelpers.getField<Float>(turn, "mToDegrees"), 0.01f)
        controller.pause()
        // Pausing must leave no listener registered with the sensor manager.
        assertTrue(shadowOf(activity.getSystemService(SensorManager::class.java)).listeners.isEmpty())
        val adTimer = ReflectionHelpers.getField<Timer>(activity, "mTimer")
        // A cancelled Timer throws IllegalStateException on schedule, which shows that pause
        // cancelled the timer held in mTimer.
        assertThrows(IllegalStateException::class.java) { adTimer.schedule(object : TimerTask() { override fun run() {} }, 0) }
    }

    @Test
    fun tappingTheHeadingCopiesIt() {
        val activity = withSensors().get()
        faceEast(activity)
        // Clicking the heading must put its exact text on the clipboard and toast Copied.
        activity.findViewById<View>(R.id.degreeView).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("90° E", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun captureSavesTheCompassToTheGallery() {
        val activity = launch(MainActivity::class.java)
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        // The images table must have a first row; columns 0 and 2 are read as its id and a
        // positive long, and the id builds the content URI that the snackbar action must open.
        val saved = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertTrue(it.getLong(2) > 0)
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0))
        }
        assertTrue(texts(activity.window.decorView).contains("Compass was saved to gallery"))
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals("image/*", open.type)
        assertEquals(saved, open.data)
    }

    /** A media store that refuses to have the image written, as when storage is denied. */
    class DeniedMediaStore : MediaProvider() {
        /**
         * Failing openFile with FileNotFoundException makes every image write fail, as denied
         * storage does.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException("denied")
    }

    @Test
    fun aCaptureThatCannotBeSavedSaysSo() {
        // Registered under MediaStore.AUTHORITY before launch, so the screen's save goes to this
        // provider.
        Robolectric.setupContentProvider(DeniedMediaStore::class.java, MediaStore.AUTHORITY)
        val activity = launch(MainActivity::class.java)
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        // Instead of the saved message, a dialog must be showing.
        assertFalse(texts(activity.window.decorView).contains("Compass was saved to gallery"))
        assertNotNull(latestDialog())
    }

    @Test
    fun menuOpensAboutAndGuideThroughTheAdGate() {
        val activity = launch(MainActivity::class.java)
        // Each menu item must start its screen, and About must open again on a second visit.
        for ((item, screen) in listOf(R.id.action_about to AboutActivity::class, R.id.action_guide to GuideActivity::class,
                R.id.action_about to AboutActivity::class)) {
            shadowOf(activity).clickMenuItem(item)
            assertEquals(screen.java.name, started())
        }
    }

    /**
     * Builds the options menu off screen: menu_main is inflated into a PopupMenu's menu, then
     * onPrepareOptionsMenu sets item visibility as the screen would.
     */
    private fun preparedMenu(activity: MainActivity) = PopupMenu(activity, null).menu.also {
        activity.menuInflater.inflate(R.menu.menu_main, it)
        activity.onPrepareOptionsMenu(it)
    }

    @Test
    fun withoutPremiumTheBannerIsAskedForAndPurchaseShows() {
        val activity = launch(MainActivity::class.java)
        // Without premium an adView exists, but nothing has been added to its container yet;
        // Purchase is shown and Pro is hidden.
        assertNotNull(ReflectionHelpers.getField(activity, "adView"))
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.adViewContainer).childCount)
        val menu = preparedMenu(activity)
        assertTrue(menu.findItem(R.id.action_purchase).isVisible)
        assertFalse(menu.findItem(R.id.action_pro).isVisible)
    }

    @Test
    fun godModeAsksForNoAdsAndHidesPurchase() {
        // A premium purchase carrying the PAYLOAD string, set before launch, must leave the screen
        // with no adView and no Purchase item.
        app.premiumPurchase = purchase(app.getString(R.string.PAYLOAD))
        val activity = launch(MainActivity::class.java)
        assertNull(ReflectionHelpers.getField(activity, "adView"))
        assertFalse(preparedMenu(activity).findItem(R.id.action_purchase).isVisible)
    }

    @Test
    fun donateSheetShowsTheListedProductsAndARefusedPurchaseEndsSilently() {
        // The stub store lists only the middle sku, at $2.99, so buttons 1 and 3 are hidden and
        // button 2 shows that price.
        IInAppBillingService.Stub.addProduct(KEY.SKU[1], "$2.99")
        val activity = launch(MainActivity::class.java)
        shadowOf(activity).clickMenuItem(R.id.action_purchase)
        val sheet = latestDialog() as BottomSheetDialog
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.btnDonate1)!!.visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.btnDonate3)!!.visibility)
        val donate = sheet.findViewById<Button>(R.id.btnDonate2)!!
        assertEquals("Donate $2.99", donate.text.toString())
        // After the refused purchase, the sheet must be closed and no dialog may follow.
        donate.performClick()
        idle()
        assertFalse(sheet.isShowing)
        assertNull(latestDialog())
    }

    @Test
    fun aPurchaseResultWithABadSignatureIsAFailure() {
        val activity = launch(MainActivity::class.java)
        var result: IabResult? = null
        val listener = object : IabHelper.OnIabPurchaseFinishedListener {
            override fun onIabPurchaseFinished(result0: IabResult?, purchase: Purchase?) {
                result = result0
            }
        }
        // launchPurchaseFlow stores the request code and the listener; result is reset in case the
        // launch itself reported.
        activity.mHelper!!.launchPurchaseFlow(activity, KEY.SKU[0], activity.RC_PURCHASE_REQUEST, listener, "p")
        result = null
        // RESULT_OK with response 0 and well-formed purchase JSON, but with a signature that does
        // not verify against the app's key.
        val data = android.content.Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", purchase(app.getString(R.string.PAYLOAD)).originalJson)
            .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")
        // onActivityResult is protected, so it is called by reflection. The listener can hear only
        // through the helper, so the screen must pass the result to handleActivityResult, whose
        // signature check yields -1003.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onActivityResult",
            ClassParameter.from(Int::class.java, activity.RC_PURCHASE_REQUEST),
            ClassParameter.from(Int::class.java, android.app.Activity.RESULT_OK),
            ClassParameter.from(android.content.Intent::class.java, data))
        assertEquals(-1003, result!!.response)
    }

    @Test
    fun backAsksForARatingUntilAnsweredThenNeedsTwoPresses() {
        val first = launch(MainActivity::class.java)
        // The first back press shows the rate prompt; cancelling it keeps the screen open, and the
        // next press shows the prompt again.
        first.onBackPressed()
        (latestDialog() as AlertDialog).cancel()
        first.onBackPressed()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button must open the store's market link and finish the screen.
        assertEquals("market://details?id=com.obravik.compass", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(first.isFinishing)

        val second = launch(MainActivity::class.java)
        // Once the prompt has been answered, back takes two presses: the first toasts
        // msg_press_one_again, the second finishes.
        second.onBackPressed()
        assertEquals(app.getString(R.string.msg_press_one_again), ShadowToast.getTextOfLatestToast())
        assertFalse(second.isFinishing)
        second.onBackPressed()
        assertTrue(second.isFinishing)
    }

    @Test
    fun exitAnswersTheRatePromptToo() {
        val activity = launch(MainActivity::class.java)
        activity.onBackPressed()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertTrue(app.tinyDB.getBoolean("click_rate"))
    }

    @Test
    fun formatterSidesAreCentredOnTheirDirections() {
        val formatter = SOTWFormatter(app)
        // Edges of each side: 22.4 gives 44.9 / 45 = 0.99, index 0, N; 22.5 gives exactly 1, NE;
        // 337.5 gives 360 / 45 = 8, and 8 % 8 = 0, N. Degrees are truncated, so 359.9 shows as
        // 359.
        mapOf(0f to "0° N", 22.4f to "22° N", 22.5f to "22° NE", 90f to "90° E", 225f to "225° SW",
                337.4f to "337° NW", 337.5f to "337° N", 359.9f to "359° N").forEach { (azimuth, text) ->
            assertEquals(text, formatter.format(azimuth))
        }
    }
}
