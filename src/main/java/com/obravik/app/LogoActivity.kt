/*
 * Runs the splash screen: it counts launches, then walks a chain of asynchronous steps that ends
 * in starting the next activity. onCreate calls initPurchase, whose onDone starts the remote
 * config fetch. That fetch, or a 3000 ms timeout, leads to checkGDPR, whose consent lookup, or a
 * 5000 ms timeout, leads to loadADS, sometimes by way of the consent form. Each race between a
 * callback and its timeout is settled by the shared isActive flag, which the winner sets, and by
 * clearing every pending message on mHandler.
 */
package com.obravik.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.constance.KEY
import com.obravik.utils.InitPurchaseListener
import com.obravik.utils.LogUtil
import com.obravik.utils.PermissionUtils
import java.net.MalformedURLException
import java.net.URL

class LogoActivity : BaseActivity() {
    /**
     * Assigned before load() so the loaded callback can show the form.
     */
    var mFormGDPR: ConsentForm? = null
    private var mHandler: Handler? = null
    /**
     * Set by whichever of a callback or its timeout runs first, so the next step starts only once;
     * checkGDPR clears it to open a new race.
     */
    internal var isActive = false
    /**
     * Launch count kept in tinyDB under COUNTER and read by loadADS.
     */
    private var mCount: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logo)
        val spLogo = findViewById<SplashView>(R.id.spLogo)
        spLogo.runAnimation()

        mHandler = Handler()

        // Each creation adds one to the stored count, e.g. a stored 4 becomes 5 and is written
        // back at once.
        mCount = CoreApplication.instance.tinyDB.getLong("COUNTER")
        mCount = mCount + 1
        CoreApplication.instance.tinyDB.putLong("COUNTER", mCount)
        LogUtil.i("Ads Version")
        initPurchaseThenRemoteConfig()
    }

    private fun loadRemoteConfig() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(this, object : OnCompleteListener<Boolean> {
            override fun onComplete(task: Task<Boolean>) {
                // This clears the 3000 ms fallback still queued on mHandler. The 1000 ms delay
                // below is queued on mHandler after it, so onDestroy can cancel it.
                mHandler!!.removeCallbacksAndMessages(null)
                if (task.isSuccessful) {
                    LogUtil.d("Fetch Succeeded")

                } else {
                    LogUtil.e("Fetch failed")
                }
                if (!isActive) {
                    isActive = true
                    // Only the first of this callback and the fallback below may go on; here the
                    // GDPR check waits another 1000 ms.
                    mHandler!!.postDelayed(Runnable { checkGDPR() }, 1000)
                }
            }
        })
        // Fallback if the remote config fetch does not complete in time
        mHandler!!.postDelayed(object : Runnable {
            override fun run() {
                if (!isActive) {
                    isActive = true
                    checkGDPR()
                }
            }
        }, 3000)
    }

    override fun onPostResume() {
        super.onPostResume()
    }

    override fun onDestroy() {
        // Timeouts still queued would otherwise open the next screen after the splash has gone.
        mHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun openMainScreen() {
        val intent: Intent?
        val tinyDB = CoreApplication.instance.tinyDB
        // Until INTRO is set the intro screen opens. After that, on API 23 and up, an empty result
        // from checkPermissions for KEY.PERMISSIONS goes to MainActivity and anything else to
        // CheckPermissionActivity; older versions, which grant permissions at install, go straight
        // to MainActivity.
        val introDone = tinyDB.getBoolean("INTRO")
        if (introDone) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionUtils.checkPermissions(KEY.PERMISSIONS).size == 0) {
                    intent = Intent(this, MainActivity::class.java)
                } else {
                    intent = Intent(this, CheckPermissionActivity::class.java)
                }
            } else {
                intent = Intent(this, MainActivity::class.java)
            }
        } else {
            intent = Intent(this, IntroActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    internal fun checkGDPR() {
        val app = CoreApplication.instance
        // God mode skips consent and ads and opens the next screen at once.
        if (app != null && app.isGodMode()) {
            LogUtil.d( "Run in god mode")
            openMainScreen()
            return
        }
        // Cleared because the remote config step left it set; the consent callbacks and the 5000
        // ms timeout below then race for it afresh.
        isActive = false
        val mOnLoadDelayedTask = object : Runnable {
            override fun run() {
                if (!isActive) {
                    isActive = true
                    loadADS()
                }
            }
        }
        // If no consent callback arrives within 5000 ms, loadADS runs anyway.
        mHandler!!.postDelayed(mOnLoadDelayedTask, 5000)
        val publisherIds = arrayOf(getString(R.string.publisher_id))
        val consentInformation = ConsentInformation.getInstance(this)
        consentInformation.requestConsentInfoUpdate(publisherIds,
            object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    if (!isActive) {
                        isActive = true
                        // Drops the pending 5000 ms timeout so it cannot call loadADS a second
                        // time.
                        mHandler!!.removeCallbacksAndMessages(null)
                        val consentInformation = ConsentInformation
                            .getInstance(this@LogoActivity)
                        // Inside the EEA or when location is unknown, an UNKNOWN status asks the
                        // user through the form, while a stored choice sets NON_PERSONALIZED and
                        // loads ads; elsewhere ads load with no form.
                        if (consentInformation.isRequestLocationInEeaOrUnknown) {
                            when (consentStatus) {
                                ConsentStatus.UNKNOWN -> showGDPRDialog()
                                ConsentStatus.PERSONALIZED -> {
                                    CoreApplication.instance.NON_PERSONALIZED = false
                                    loadADS()
                                }
                                ConsentStatus.NON_PERSONALIZED -> {
                                    CoreApplication.instance.NON_PERSONALIZED = true
                                    loadADS()
                                }
                                else -> {
                                }
                            }
                        } else {
                            loadADS()
                        }
                    }
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    if (!isActive) {
                        isActive = true
                        mHandler!!.removeCallbacksAndMessages(null)
                        loadADS()
                    }
                }
            })
    }

    private fun showGDPRDialog() {
        var privacyUrl: URL? = null
        try {
            // The policy address comes from the remote config key POLICY_URL; if it is not a valid
            // URL the error is printed and privacyUrl stays null.
            privacyUrl = URL(FirebaseRemoteConfig.getInstance().getString(
                "POLICY_URL"))
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        val form = ConsentForm.Builder(this, privacyUrl).withListener(
            object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    mFormGDPR!!.show()
                }

                override fun onConsentFormOpened() {
                }

                // Every close status, like a form error, ends in loadADS; only PERSONALIZED and
                // NON_PERSONALIZED update the NON_PERSONALIZED setting first.
                override fun onConsentFormClosed(status: ConsentStatus, userPrefersAdFree: Boolean) {
                    when (status) {
                        ConsentStatus.PERSONALIZED -> {
                            CoreApplication.instance.NON_PERSONALIZED = false
                            loadADS()
                        }
                        ConsentStatus.NON_PERSONALIZED -> {
                            CoreApplication.instance.NON_PERSONALIZED = true
                            loadADS()
                        }
                        else -> loadADS()
                    }
                }

                override fun onConsentFormError(errorDescription: String) {
                    loadADS()
                }
            }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build()
        mFormGDPR = form
        mFormGDPR?.load()
    }

    private fun loadADS() {
        if (CoreApplication.instance.isGodMode()) {
            LogUtil.d("Run in god mode")
            openMainScreen()
        } else {
            // LOGO_ADS from remote config is compared with the launch count, and every branch here
            // opens the main screen.
            val showAdsCount = FirebaseRemoteConfig.getInstance()
                .getLong("LOGO_ADS")
            if (showAdsCount != 0L) {
                if (mCount >= showAdsCount) {
                    openMainScreen()
                } else {
                    openMainScreen()
                }
            } else {
                openMainScreen()
            }
        }
    }

    private fun initPurchaseThenRemoteConfig(){
        // Remote config is fetched only after initPurchase reports done, so the splash timers
        // start from that point.
        this.initPurchase(object : InitPurchaseListener{
            override fun onDone() {
                loadRemoteConfig()
            }

        })
    }
}
