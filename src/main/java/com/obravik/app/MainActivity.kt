/*
 * Shows a live compass and lets the user save a picture of it. Compass readings arrive in
 * onNewAzimuth, which hands them to the UI thread, where adjustArrow rotates the arrow image and
 * rewrites the degree text. The About and Guide menu items store their target in mScreen and call
 * showInterstitial, and gotoNextScreen later opens the activity that mScreen names. The floating
 * button captures the rlCapture layout, saves it to the media store and offers to open it. Back
 * presses either ask for a rating or need a second press within two seconds to exit.
 */
package com.obravik.app

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaActionSound
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.Compass
import com.obravik.CoreApplication
import com.obravik.SOTWFormatter
import com.obravik.utils.Alert
import com.obravik.utils.AnalyticsUtils
import com.obravik.utils.GooglePlay
import com.obravik.utils.LogUtil

class MainActivity : BaseActivity(), View.OnClickListener, BaseActivity.OnAdCloseListener, Compass.CompassListener {
    /**
     * Stays null until About or Guide is chosen from the menu, and while it is null gotoNextScreen
     * opens nothing.
     */
    private var mScreen: SCREEN? = null
    /**
     * Key in tinyDB; once it is stored as true, onBackPressed stops offering the rating dialog.
     */
    private val IS_RATE = "click_rate"

    override fun gotoNextScreen() {
        if (mScreen == SCREEN.ABOUT) {
            startActivity(Intent(this, AboutActivity::class.java))
        } else if (mScreen == SCREEN.GUIDE) {
            startActivity(Intent(this, GuideActivity::class.java))
        }
    }

    enum class SCREEN {
        ABOUT,
        GUIDE
    }

    /**
     * Time in milliseconds of the back press that last showed the toast; 0 means there has been
     * none yet.
     */
    private var backPressed: Long = 0
    private lateinit var mCompass: Compass
    /**
     * The last azimuth drawn, used as the starting angle of the next rotation so the arrow turns
     * on from where it stopped.
     */
    private var currentAzimuth = 0f
    private val shutterSound = MediaActionSound()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (supportActionBar != null) {
            supportActionBar!!.setTitle(getString(R.string.app_name))
        }
        initPurchase(null)
        setAdListener(this)

        // The listener is set here, before onResume starts the compass, so the first reading
        // already has somewhere to go.
        mCompass = Compass(this)
        mCompass.setListener(this)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { view -> saveImageToGallery() }

        val degreeView = findViewById<TextView>(R.id.degreeView)
        degreeView.setOnClickListener(View.OnClickListener { view ->
            CoreApplication.instance.copyText(findViewById<TextView>(R.id.degreeView)?.text.toString())
            Alert.toast(this@MainActivity, "Copied")
        })

        // Ads are loaded only when god mode is off.
        if(CoreApplication.instance.isGodMode()) {
            LogUtil.d("Run in god mode")
        } else {
            loadADS()
        }
    }

    public override fun onResume() {
        super.onResume()
        // Readings come in only while the activity is in the foreground, because start here is
        // paired with stop in onPause.
        mCompass.start()
    }

    public override fun onPause() {
        super.onPause()
        mCompass.stop()
    }

    override fun onDestroy() {
        shutterSound.release()
        super.onDestroy()
    }

    private fun loadADS() {
        loadInterstitial("INTERSTITIAL_ADMOB")
        loadBannerADMOB(findViewById(R.id.adViewContainer), "BANNER_ADMOB")
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val purchase = menu.findItem(R.id.action_purchase)
        val guide = menu.findItem(R.id.action_guide)
        val pro = menu.findItem(R.id.action_pro)

        // The purchase item is hidden in god mode.
        if (null != purchase) purchase.isVisible = !CoreApplication.instance.isGodMode()
        if (null != guide) {
            guide.isVisible = true
        }

        if (null != pro && null != guide) {
            // A non-empty MENU_PRO string shows the pro item and moves guide into the overflow
            // menu; the same string is the package that onOptionsItemSelected opens.
            if (!TextUtils.isEmpty(FirebaseRemoteConfig.getInstance().getString("MENU_PRO"))) {
                guide.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                pro.isVisible = true
            } else {
                pro.isVisible = false
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_about) {
            // About and Guide do not start their screens here; they record the target and ask for
            // an interstitial first.
            mScreen = SCREEN.ABOUT
            showInterstitial()
            return true
        }
        if (id == R.id.action_purchase) {
            showBottomSheet()
            return true
        }
        if (id == R.id.action_guide) {
            mScreen = SCREEN.GUIDE
            showInterstitial()
            return true
        }
        if (id == R.id.action_pro) {
            val pack: String = FirebaseRemoteConfig.getInstance().getString("MENU_PRO")
            GooglePlay.open(this, pack)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The dialog appears only while IS_RATE is unset and the remote RATE flag is true. Both
        // buttons store IS_RATE before exiting, so the dialog is not shown again, but cancelling
        // it leaves the flag unset.
        if (!CoreApplication.instance.tinyDB.getBoolean(IS_RATE) && FirebaseRemoteConfig.getInstance().getBoolean("RATE")) {
            AlertDialog.Builder(this).setMessage(getString(R.string.do_you_like))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.rate) + " 4* 5*") { dialog, id ->
                        AnalyticsUtils.rateEvent(false)
                        CoreApplication.instance.tinyDB.putBoolean(IS_RATE, true)
                        val packageName = applicationContext.packageName
                        GooglePlay.open(this@MainActivity, packageName)
                        exit()
                    }
                    .setPositiveButton(R.string.exit) { dialog, id ->
                        CoreApplication.instance.tinyDB.putBoolean(IS_RATE, true)
                        exit()
                    }
                    .create().show()
        } else if (backPressed + 2000 > System.currentTimeMillis()) {
            exit()
        } else {
            Toast.makeText(baseContext, R.string.msg_press_one_again, Toast.LENGTH_SHORT).show()
            // For example, a press at 10000 ms stores 10000, so a press at 11500 exits because
            // 12000 is later than 11500, while a press at 12500 shows the toast again and restarts
            // the window.
            backPressed = System.currentTimeMillis()
        }
    }

    override fun onNewAzimuth(azimuth: Float) {
        runOnUiThread { adjustArrow(azimuth) }// chay o thread khong phai ui thread --> khong the thay doi ui dc
    }

    private fun adjustArrow(azimuth: Float) {
        // Both angles are negated so the image turns against the heading, about its own centre.
        // Going from 10 to 30 degrees animates from -10 to -30.
        val rotation = RotateAnimation(-currentAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f)
        currentAzimuth = azimuth

        rotation.duration = 500
        rotation.repeatCount = 0
        // fillAfter keeps the arrow at the end angle once the 500 ms animation finishes; without
        // it the arrow would snap back to its unrotated position.
        rotation.fillAfter = true

        val arrow = findViewById<ImageView>(R.id.ivArrow)
        arrow!!.startAnimation(rotation)
        val degreeView = findViewById<TextView>(R.id.degreeView)
        degreeView.text = mSOTWFormatter.format(currentAzimuth)
    }

    override fun onClick(view: View) {
        when (view.id) {
            else -> {
            }
        }
    }

    /**
     * Built lazily, on first use in adjustArrow.
     */
    private val mSOTWFormatter: SOTWFormatter by lazy {
        SOTWFormatter(this)
    }

    private fun getScreenShot(): Bitmap? {
        // The drawing cache is switched on only for this capture and switched off again right
        // after the bitmap is made from it.
        findViewById<RelativeLayout>(R.id.rlCapture)!!.isDrawingCacheEnabled = true
        val bitmap = Bitmap.createBitmap(findViewById<RelativeLayout>(R.id.rlCapture)!!.drawingCache)
        findViewById<RelativeLayout>(R.id.rlCapture)!!.isDrawingCacheEnabled = false

        return bitmap
    }

    private fun saveImageToGallery() {
        val bitmap = getScreenShot()

        if (bitmap == null) {
            LogUtil.d("can not get screen shot")
            Alert.show(this, "", "Can not take screen shot")
        } else {
            // The shutter sound plays before the image is written, whether or not the save
            // succeeds.
            shutterSound.play(MediaActionSound.SHUTTER_CLICK)
            val imgPath: String? = MediaStore.Images.Media.insertImage(contentResolver, bitmap,
                    "Compass capture", "Image of compass")

            // The bitmap is recycled as soon as it is inserted; only the returned path string is
            // used after this.
            bitmap.recycle()
            // A null path means the media store insert failed, so no snackbar is shown.
            if (imgPath == null) {
                Alert.show(this, "", "Can not save screen shot")
                return
            }

            val snackbar: Snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.rlCapture), "Compass was saved to gallery", Snackbar.LENGTH_LONG)
            snackbar.setAction("Open") {
                val intent = Intent().apply {
                    action = Intent.ACTION_VIEW
                    // imgPath is the URI string that insertImage returned, so the viewer opens the
                    // newly saved image.
                    setDataAndType(Uri.parse(imgPath), "image/*")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
            }
            snackbar.show()
        }
    }
}
