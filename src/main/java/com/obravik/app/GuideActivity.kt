/*
 * Shows the user guide in a WebView with JavaScript on, picking the HTML asset by the
 * language_mode string. It then records the GUIDE screen, and either empties both ad containers or
 * fills the native one through the base class.
 */
package com.obravik.app

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.widget.RelativeLayout
import com.obravik.CoreApplication
import com.obravik.utils.AnalyticsUtils
import java.io.IOException

class GuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.user_guide_title)
        }
        val webSettings = findViewById<WebView>(R.id.webView)!!.settings
        webSettings.javaScriptEnabled = true
        // Only "ENGLISH", in any letter case, loads guide.html directly. Any other mode looks for
        // guide_vn.html among the top-level assets and falls back to guide.html when it is absent.
        if (getString(R.string.language_mode).equals("ENGLISH", ignoreCase = true)) {
            findViewById<WebView>(R.id.webView)!!.loadUrl("file:///android_asset/guide.html")
        } else {
            // If listing the assets returns null or throws IOException, no page is loaded and the
            // WebView stays blank.
            try {
                val assetManager = resources.assets
                val files = assetManager.list("")
                if (files != null) {
                    if (files.contains("guide_vn.html"))
                        findViewById<WebView>(R.id.webView)!!.loadUrl("file:///android_asset/guide_vn.html")
                    else
                        findViewById<WebView>(R.id.webView)!!.loadUrl("file:///android_asset/guide.html")
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        AnalyticsUtils.trackScreen(this, "GUIDE")
        // In god mode no ad is requested, and both containers are cleared of any children.
        if (CoreApplication.instance.isGodMode()) {
            findViewById<RelativeLayout>(R.id.adNativeContainer)!!.removeAllViews()
            findViewById<RelativeLayout>(R.id.adBannerContainer)!!.removeAllViews()
        } else
            loadADS()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate behaves exactly like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    private fun loadADS() {
        loadNativeADMOB(findViewById<RelativeLayout>(R.id.adNativeContainer), "NATIVE_GUIDE_ADMOB")
    }

}
