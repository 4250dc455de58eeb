/*
 * Base screen for the app that bundles AdMob banner, interstitial and native ads, in-app billing
 * through IabHelper, a loading dialog, the Play in-app review prompt and a donation bottom sheet.
 * Ad unit ids and pacing values come from Firebase Remote Config, looked up by the key strings
 * subclasses pass in. Subclasses call the ad load methods; onResume starts a Timer whose task
 * reloads whichever native loader was built last, and onPause cancels it. initPurchase sets up the
 * helper asynchronously, records an owned SKU on CoreApplication and caches prices that
 * showBottomSheet turns into buttons calling buyPremium.
 */
package com.obravik.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.constance.KEY
import com.obravik.model.Product
import com.obravik.utils.AdmobUtils
import com.obravik.utils.Alert
import com.obravik.utils.IabHelper
import com.obravik.utils.IabResult
import com.obravik.utils.InitPurchaseListener
import com.obravik.utils.LogUtil
import java.util.Timer
import java.util.TimerTask

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Public so PurchaseFinishedListener can log under the same tag.
     */
    val TAG = BaseActivity::class.java.simpleName
    /**
     * Request code passed to launchPurchaseFlow; onActivityResult forwards results to the helper
     * only when this code matches.
     */
    val RC_PURCHASE_REQUEST = 10001

    /**
     * Only one native loader is kept, so calling loadNativeADMOB after loadNativeADMOBSmall, or
     * the reverse, replaces the loader the timer reloads.
     */
    private var mAdLoaderNative: AdLoader? = null
    /**
     * Kept so the lifecycle methods can pause, resume and destroy the current banner; each
     * loadBannerADMOB call overwrites it.
     */
    private var adView: AdView? = null
    /**
     * Count of screen changes since the last interstitial. Starting at Int.MAX_VALUE makes the
     * first showInterstitial call meet any spacing, so an interstitial shows on the first call if
     * one is loaded.
     */
    private var mCurrentAds: Long = Int.MAX_VALUE.toLong()
    /**
     * Replaced by runTimerNativeADS on every onResume, because a cancelled java.util.Timer cannot
     * be scheduled again.
     */
    private var mTimer: Timer? = Timer()
    private var mLoadingDialog: LoadingDialog? = null
    private var mInterstitialAdmob: InterstitialAd? = null
    private var mListener: OnAdCloseListener? = null

    /**
     * Public and set to null on a failed setup or in onDestroy; the setup callback and
     * PurchaseFinishedListener both treat null as the helper being gone and stop.
     */
    var mHelper: IabHelper? = null
    /**
     * Filled by getPrices once setup succeeds and null until then, in which case showBottomSheet
     * shows no donate buttons.
     */
    private var mProductList: ArrayList<Product>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here so showLoading and hideLoading can use it for the activity's whole life.
        mLoadingDialog = LoadingDialog(this)
        mLoadingDialog?.setColor(resources.getColor(R.color.accent))
    }

    /**
     * The listener receives gotoNextScreen both after an interstitial closes and when one is
     * skipped, so callers move on only through it.
     */
    protected fun setAdListener(listener: OnAdCloseListener?) {
        mListener = listener
    }

    /**
     * Shows an interstitial once mCurrentAds reaches the remote "INTERSTITIAL" spacing. Example
     * with spacing 3: the first call shows the ad and resets the count to 1; the next two calls
     * raise it to 2 and 3 and navigate directly; the fourth call shows again. After a shown ad,
     * navigation happens in onAdClosed.
     */
    protected fun showInterstitial() {
        val interstitialSpacing = FirebaseRemoteConfig.getInstance().getLong("INTERSTITIAL")
        if (mCurrentAds >= interstitialSpacing) {
            // If the ad is not loaded yet, the count is not reset, so the next call tries the
            // interstitial again before falling back to navigation.
            if (mInterstitialAdmob?.isLoaded() == true) {
                mCurrentAds = 1
                mInterstitialAdmob?.show()
            } else if (mListener != null) {
                mListener?.gotoNextScreen()
            }
        } else if (mListener != null) {
            // The count only advances when a listener is set, because both statements sit under
            // the same null check.
            mCurrentAds++
            mListener?.gotoNextScreen()
        }
    }

    protected fun showLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog?.show()
        }
    }

    protected fun hideLoading() {
        if (mLoadingDialog != null) {
            // hide keeps the dialog instance, so a later showLoading reuses it.
            mLoadingDialog?.hide()
        }
    }

    /**
     * admob_uid is a Remote Config key, not the ad unit id itself; a null or empty key loads
     * nothing here.
     */
    protected fun loadInterstitial(admob_uid: String?) {
        if (!TextUtils.isEmpty(admob_uid)) {
            mInterstitialAdmob = InterstitialAd(this)
            mInterstitialAdmob?.setAdUnitId(FirebaseRemoteConfig.getInstance().getString(admob_uid!!)!!)
            val adRequest = AdmobUtils.createAdRequest()
            mInterstitialAdmob?.setAdListener(object : AdListener() {
                // Reloads with the same request before navigating, so the next showInterstitial
                // call can find a loaded ad.
                override fun onAdClosed() {
                    super.onAdClosed()
                    // Load the next interstitial.
                    mInterstitialAdmob?.loadAd(adRequest)
                    if (mListener != null) {
                        mListener!!.gotoNextScreen()
                    }
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                }
            })
            // The first load starts here; isLoaded stays false until it completes, so early
            // showInterstitial calls navigate without an ad.
            mInterstitialAdmob?.loadAd(adRequest)
        }
    }

    /**
     * Replaces whatever is in the container with a new adaptive banner sized to the screen width;
     * admob_uid is a Remote Config key and must not be null.
     */
    protected fun loadBannerADMOB(adViewContainer: RelativeLayout?, admob_uid: String?) {
        if (adViewContainer == null) return

        adViewContainer.removeAllViews()

        adView = AdView(this)
        adView!!.setAdSize(getAdSize())
        adView!!.setAdUnitId(FirebaseRemoteConfig.getInstance().getString(admob_uid!!)!!)

        adViewContainer.addView(adView)

        adView!!.setAdListener(object : AdListener() {
            // On failure the banner is destroyed and removed, leaving the container empty rather
            // than holding a blank view.
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                adView?.destroy();
                adViewContainer.removeAllViews()
            }
        })
        adView!!.loadAd(AdmobUtils.createAdRequest())
    }

    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels
        val density = outMetrics.density
        // Converts pixels to density-independent width, the unit the adaptive size expects; for
        // example 1080 px at density 3.0 gives 360.
        val adWidth = (widthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    // GOOGLE NATIVE ADS
    protected fun loadNativeADMOBSmall(adNativeContainer: RelativeLayout?, admob_uid: String?) {
        if (adNativeContainer == null) return

        adNativeContainer.removeAllViews()

        // Builds the loader but requests no ad; loading starts only when UpdateNativeTask runs
        // from the timer started in onResume.
        val builder = AdLoader.Builder(this, FirebaseRemoteConfig.getInstance().getString(admob_uid!!)!!)

        // Runs for each loaded ad, including each timer refresh. The small layout binds only
        // media, headline, body and call to action, so the other asset views stay null and
        // populateNativeAdView skips them.
        builder.forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener { unifiedNativeAd ->
            val adView = layoutInflater
                .inflate(R.layout.ad_unified_small, null) as UnifiedNativeAdView
            adView.mediaView = adView.findViewById<MediaView>(R.id.ad_media)
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

            populateNativeAdView(unifiedNativeAd, adView)
            // Cleared again because the container may still hold the previous refresh's ad.
            adNativeContainer.removeAllViews()
            adNativeContainer.addView(adView)
        })

        builder
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    // A failed load empties the container, so an ad shown earlier disappears until
                    // a later refresh succeeds.
                    adNativeContainer.removeAllViews()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
        mAdLoaderNative = builder.build()
    }

    // GOOGLE NATIVE ADS
    protected fun loadNativeADMOB(adNativeContainer: RelativeLayout?, admob_uid: String?) {
        if (adNativeContainer == null) return

        adNativeContainer.removeAllViews()

        // Same flow as loadNativeADMOBSmall with the full layout, which also binds icon, price,
        // rating, store and advertiser views; it too only builds the loader for the timer to use.
        val builder = AdLoader.Builder(this, FirebaseRemoteConfig.getInstance().getString(admob_uid!!)!!)

        builder.forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener { unifiedNativeAd ->
            val adView = layoutInflater
                    .inflate(R.layout.ad_unified, null) as UnifiedNativeAdView
            adView.mediaView = adView.findViewById<MediaView>(R.id.ad_media)
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            adView.iconView = adView.findViewById(R.id.ad_icon)
            adView.priceView = adView.findViewById(R.id.ad_price)
            adView.starRatingView = adView.findViewById(R.id.ad_stars)
            adView.storeView = adView.findViewById(R.id.ad_store)
            adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

            populateNativeAdView(unifiedNativeAd, adView)
            adNativeContainer.removeAllViews()
            adNativeContainer.addView(adView)
        })

        builder
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        super.onAdFailedToLoad(errorCode)
                        adNativeContainer.removeAllViews()
                    }
                })
                .withNativeAdOptions(NativeAdOptions.Builder().build())
        mAdLoaderNative = builder.build()
    }

    /**
     * Cancels any running timer and starts a new one that reloads native ads at once and then
     * every "NATIVE_RATE" milliseconds; the value must be positive, since scheduleAtFixedRate
     * rejects a period of zero or less.
     */
    protected fun runTimerNativeADS() {
        if (mTimer != null) {
            mTimer?.cancel()
        }
        mTimer = Timer()

        val interval = FirebaseRemoteConfig.getInstance().getLong("NATIVE_RATE")
        mTimer?.scheduleAtFixedRate(UpdateNativeTask(), 0, interval)
    }

    /**
     * Headline, body and call-to-action views are cast without checks, so every layout passed in
     * must bind them; the other assets are optional and null-checked. INVISIBLE rather than GONE
     * keeps the layout size fixed when an asset is missing.
     */
    private fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // Set other ad assets.
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        val icon = nativeAd.icon

        if (icon == null) {
            if (adView.iconView != null) {
                adView.iconView.visibility = View.INVISIBLE
            }
        } else {
            if (adView.iconView != null) {
                (adView.iconView as ImageView).setImageDrawable(icon.getDrawable())
                adView.iconView.visibility = View.VISIBLE
            }
        }

        if (nativeAd.getPrice() == null) {
            if (adView.priceView != null) {
                adView.priceView.visibility = View.INVISIBLE
            }
        } else {
            if (adView.priceView != null) {
                adView.priceView.visibility = View.VISIBLE
                (adView.priceView as TextView).text = nativeAd.getPrice()
            }
        }

        if (nativeAd.getStore() == null) {
            if (adView.storeView != null) {
                adView.storeView.visibility = View.INVISIBLE
            }
        } else {
            if (adView.storeView != null) {
                adView.storeView.visibility = View.VISIBLE
                (adView.storeView as TextView).text = nativeAd.getStore()
            }
        }

        if (nativeAd.getStarRating() == null) {
            if (adView.starRatingView != null) {
                adView.starRatingView.visibility = View.INVISIBLE
            }
        } else {
            if (adView.starRatingView != null) {
                (adView.starRatingView as RatingBar).rating = nativeAd.getStarRating().toFloat()
                adView.starRatingView.visibility = View.VISIBLE
            }
        }

        if (nativeAd.getAdvertiser() == null) {
            if (adView.advertiserView != null) {
                adView.advertiserView.visibility = View.INVISIBLE
            }
        } else {
            if (adView.advertiserView != null) {
                (adView.advertiserView as TextView).text = nativeAd.getAdvertiser()
                adView.advertiserView.visibility = View.VISIBLE
            }
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)
    }

    /**
     * Completion is reported through listener.onDone either after a failed setup or after the
     * inventory query finishes, whether that query succeeded or not. Setup and query are
     * asynchronous, so callers must wait for onDone before relying on CoreApplication's premium
     * state.
     */
    protected fun initPurchase(listener: InitPurchaseListener?) {
        /**
         * Inventory
         */
        // Listener that's called when we finish querying the items and subscriptions we own
        val gotInventoryListener = IabHelper.QueryInventoryFinishedListener { result, inventory ->

            Log.d(TAG, "Query inventory finished.")

            // Is it a failure?
            if (result!!.isFailure) {
                Log.d(TAG, "Query inventory was failed.")
            } else {
                // Check purchases.
                for (sku in KEY.SKU) {
                    // SKUs are checked in KEY.SKU order and the first owned one becomes
                    // premiumPurchase; later owned SKUs are ignored.
                    if (inventory!!.hasPurchase(sku)) {
                        CoreApplication.instance.premiumPurchase = (
                            inventory.getPurchase(sku)
                        )
                        break
                    }
                }
                Log.d(
                    TAG,
                    "User is ${if (CoreApplication.instance.isPremium()) "PREMIUM" else "NOT PREMIUM"}"
                )
            }

            if (listener != null) {
                // Complete.
                listener.onDone()
            }
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.")
        mHelper = IabHelper(this, getString(R.string.PURCHASE_KEY))

        // enable debug logging (for a production application, you should set this to false).
        mHelper?.enableDebugLogging(false)

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.")
        mHelper?.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult?) {
                Log.d(TAG, "Setup finished.")

                // Clearing mHelper on failure lets the following null check serve both a failed
                // setup and a helper already disposed by onDestroy.
                if (!result!!.isSuccess) {
                    // Oh noes, there was a problem.
                    mHelper = null
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    if (listener != null) {
                        // Complete.
                        listener.onDone()
                    }
                    return
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.")
                try {
                    // Prices are requested right after the inventory query starts; an exception
                    // from either is only printed, leaving mProductList null.
                    mHelper?.queryInventoryAsync(gotInventoryListener)
                    // Get product 's list
                    mProductList = mHelper?.getPrices(KEY.SKU.toCollection(ArrayList()))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })
    }

    /**
     * Starts the purchase flow for sku; the result returns through onActivityResult and then the
     * PurchaseFinishedListener created here for that sku.
     */
    fun buyPremium(sku: String) {
        var mPurchaseFinishedListener: IabHelper.OnIabPurchaseFinishedListener =
            PurchaseFinishedListener(
                this, sku
            )

        if (mHelper == null) return

        try {
            // flagEndAsync is called first; if the helper still reports an operation in progress,
            // the user gets a toast instead of a purchase screen.
            mHelper?.flagEndAsync()
            mHelper?.launchPurchaseFlow(
                this, sku, RC_PURCHASE_REQUEST,
                mPurchaseFinishedListener, getString(R.string.PAYLOAD)
            )
        } catch (e: IabHelper.IabAsyncInProgressException) {
            Alert.toast(this, getString(R.string.purchase_load_failed))
        }
    }

    /**
     * Only results for RC_PURCHASE_REQUEST are examined; the helper gets the first chance, and
     * super receives the result only when the helper does not handle it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_PURCHASE_REQUEST) {
            if (mHelper == null) return

            // Pass on the activity result to the helper for handling
            if (!mHelper?.handleActivityResult(requestCode, resultCode, data)!!) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data)
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.")
            }
        }
    }

    override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        // onResume starts a fresh timer, so the native ads stop loading while the screen is away.
        mTimer?.cancel()
        super.onPause()
    }

    /**
     * Runs on every resume, so each return to the screen restarts native refreshes with an
     * immediate load.
     */
    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }

        // run UPDATE THREAD NATIVE ADS
        runTimerNativeADS()
    }

    override fun onDestroy() {
        if (adView != null) {
            adView!!.destroy()
        }

        // very important:
        Log.d(TAG, "Destroying helper.")
        // Disposing and nulling the helper makes PurchaseFinishedListener and the setup callback
        // return early if they fire after the activity is gone.
        if (mHelper != null) {
            mHelper!!.disposeWhenFinished()
            mHelper = null
        }
        super.onDestroy()
    }

    /**
     * Every startActivity(Intent) call through this activity gets the slide transition, including
     * the relaunch in PurchaseFinishedListener.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(
            R.anim.slide_in_activity,
            R.anim.slide_out_activity
        )
    }

    /**
     * On API 16 and later finishAffinity closes this activity and those below it with the same
     * affinity; older versions finish only this one and then end the process.
     */
    protected fun exit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity()
        } else {
            finish()
            System.exit(0)
        }
    }

    /**
     * Success or failure of the review flow is only logged; nothing is returned to the caller.
     */
    protected fun showRateDialog() {
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener { _ ->
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    LogUtil.d("Rate dialog complete")
                }
            } else {
                // There was some problem, log or handle the error code.
                LogUtil.d("Rate dialog failed")
            }
        }
    }

    /**
     * The first three entries of KEY.SKU map in order to buttons 1 to 3, and a button appears only
     * when a cached product with that id exists, labelled with its price. Products with other ids
     * are ignored, and a null or empty list shows a sheet with no buttons.
     */
    protected fun showBottomSheet() {
        val view = layoutInflater.inflate(R.layout.bottom_sheet, null)
        val btnDonate1 = view.findViewById<AppCompatButton>(R.id.btnDonate1)
        val btnDonate2 = view.findViewById<AppCompatButton>(R.id.btnDonate2)
        val btnDonate3 = view.findViewById<AppCompatButton>(R.id.btnDonate3)

        // HIDE ALL
        btnDonate1.visibility = View.GONE
        btnDonate2.visibility = View.GONE
        btnDonate3.visibility = View.GONE

        mProductList?.forEach {
            if (it.productId.contentEquals(KEY.SKU[0])) {
                btnDonate1.text = "Donate " + it.price
                btnDonate1.visibility = View.VISIBLE
            } else if (it.productId.contentEquals(KEY.SKU[1])) {
                btnDonate2.text = "Donate " + it.price
                btnDonate2.visibility = View.VISIBLE
            } else if (it.productId.contentEquals(KEY.SKU[2])) {
                btnDonate3.text = "Donate " + it.price
                btnDonate3.visibility = View.VISIBLE
            }
        }

        val dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        dialog.show()

        // Each button closes the sheet before buyPremium opens the purchase screen for its SKU.
        btnDonate1.setOnClickListener {
            dialog.dismiss()
            buyPremium(KEY.SKU[0])
        }

        btnDonate2.setOnClickListener {
            dialog.dismiss()
            buyPremium(KEY.SKU[1])
        }

        btnDonate3.setOnClickListener {
            dialog.dismiss()
            buyPremium(KEY.SKU[2])
        }
    }


    /**
     * Called when the next screen should open, whether an interstitial was shown and closed or
     * skipped.
     */
    interface OnAdCloseListener {
        fun gotoNextScreen();
    }

    /**
     * Runs on the Timer's background thread and reloads whichever loader mAdLoaderNative holds at
     * that moment; before any native load method has run it does nothing.
     */
    private inner class UpdateNativeTask : TimerTask() {
        override fun run() {
            if (mAdLoaderNative != null) {
                mAdLoaderNative?.loadAd(AdmobUtils.createAdRequest())
            }
        }
    }
}
