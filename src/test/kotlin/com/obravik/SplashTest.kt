/*
 * Robolectric tests of the splash start-up. LogoActivity is built and the main looper is run for
 * five seconds, so billing, consent and other posted or delayed work have finished before the
 * checks. The tests cover the consent form on a first launch and the npa extra it adds to ad
 * requests. They also cover routing to the intro, permission screen or compass, the launch counter
 * in tinyDB, and a stored purchase whose signature fails.
 */
package com.obravik

import android.content.DialogInterface
import com.android.vending.billing.IInAppBillingService
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.obravik.app.CheckPermissionActivity
import com.obravik.app.IntroActivity
import com.obravik.app.LogoActivity
import com.obravik.app.MainActivity
import com.obravik.app.R
import com.obravik.constance.KEY
import com.obravik.utils.AdmobUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Before
    fun setUp() = setUpDevice()

    /** The splash, left to run through billing, remote settings and consent. */
    private fun splash() = Robolectric.buildActivity(LogoActivity::class.java).setup().get().also { idle(5000) }

    /**
     * Reads the npa network extra from a fresh ad request: 1 after a non-personalized choice, null
     * when there is no extras bundle or key.
     */
    private fun npa() = AdmobUtils.createAdRequest().getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa")

    @Test
    fun firstLaunchAsksForConsentStoresTheChoiceAndOpensTheIntro() {
        val splash = splash()
        (latestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(app.NON_PERSONALIZED)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        assertEquals("1", npa())
        assertEquals(IntroActivity::class.java.name, started())
        assertTrue(splash.isFinishing)
        assertEquals(1L, app.tinyDB.getLong("COUNTER"))
    }

    @Test
    fun laterLaunchesUseTheStoredConsentAndRouteByIntroAndPermission() {
        // With a status already stored, the consent form is never shown, so no dialog appears.
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.PERSONALIZED
        app.tinyDB.putBoolean("INTRO", true)
        splash()
        assertNull(latestDialog())
        assertFalse(app.NON_PERSONALIZED)
        assertNull(npa())
        assertEquals(CheckPermissionActivity::class.java.name, started())
        shadowOf(app).grantPermissions(*KEY.PERMISSIONS)
        splash()
        assertEquals(MainActivity::class.java.name, started())
        // Two splash launches in this test leave the counter at 2, one per launch.
        assertEquals(2L, app.tinyDB.getLong("COUNTER"))
    }

    @Test
    fun anOwnedPurchaseWhoseSignatureDoesNotVerifyLeavesTheAppUnpaid() {
        // The purchase has the right payload but a signature the app cannot verify, so it must be
        // dropped.
        IInAppBillingService.Stub.addOwned(purchase(app.getString(R.string.PAYLOAD)).originalJson, "c2lnbmF0dXJl")
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.PERSONALIZED
        splash()
        assertNull(app.premiumPurchase)
        assertFalse(app.isGodMode())
        assertEquals(IntroActivity::class.java.name, started())
    }
}
