/*
 * Sets up process-wide services when the app process starts and offers shared helpers that other
 * code reaches through the static instance. onCreate stores the instance and then builds, in
 * order, the analytics handle, the TinyDB store, the Volley retry policy, the system services and
 * the Remote Config settings and defaults. Mobile ads are initialized only when isProVersion() is
 * false. Later callers use the lazily built request queue, file save and load helpers that pass
 * absolute paths to TinyDB's binary methods, premium checks on premiumPurchase, and notifications
 * posted on a channel named after the package. lateinit members such as instance and tinyDB are
 * only usable once onCreate has run.
 */
package com.obravik

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.obravik.app.MainActivity
import com.obravik.app.R
import com.obravik.utils.Purchase
import com.obravik.utils.TinyDB
import java.io.File

/**
 * Application subclass listed as the app's entry point; its companion holds state shared by every
 * caller in the process.
 */
class CoreApplication : MultiDexApplication() {
    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: CoreApplication
        /**
         * Set to the package name, so createNotificationChannel and the notification builder use
         * the same channel id.
         */
        private lateinit var CHANNEL_ID: String
        /**
         * Null until onCreate builds it; addToRequestQueue attaches this one policy to every
         * request it enqueues.
         */
        var policy: RetryPolicy? = null
        private val TAG = CoreApplication::class.java.simpleName
    }

    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var tinyDB: TinyDB

    /**
     * Milliseconds, passed to the retry policy as its initial timeout.
     */
    private val socketTimeout = 30000// 30 seconds
    /**
     * Fixed id, so each showSimpleNotification call replaces the previous notification rather than
     * adding another.
     */
    private val NOTIFICATION_ID = 9999
    private var notificationManager: NotificationManager? = null
    lateinit var inflater: LayoutInflater

    private var mRequestQueue: RequestQueue? = null
    var premiumPurchase: Purchase? = null

    var NON_PERSONALIZED = false

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
     * loaded.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        CHANNEL_ID = getPackageName()

        // Set before the other services so anything reaching CoreApplication.instance during setup
        // finds it assigned.
        instance = this

        firebaseAnalytics = FirebaseAnalytics.getInstance(this@CoreApplication)

        tinyDB = TinyDB(this@CoreApplication)

        // Zero retries, so each request gets one attempt that times out after 30000 ms.
        policy = DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Get Firebase Remote Config instance
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        // Fetch at most once an hour, and give up a fetch after 5 seconds
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .setFetchTimeoutInSeconds(5)
                .build()
        // Both calls are asynchronous; neither is awaited before onCreate continues.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)

        // Set default Remote Config values from the xml file
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // Ads SDK setup is skipped entirely for the pro build.
        if (!isProVersion()) {
            // Initialize the Mobile Ads SDK.
            val testDeviceIds = applicationContext?.resources?.getStringArray(R.array.id)!!.toList()
            val configuration: RequestConfiguration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)

            MobileAds.initialize(applicationContext)
        }

        firstLaunch()
    }

    /**
     * Start Up code for first time run of the application.
     */
    private fun firstLaunch() {
        // Writes STARTED once; on later launches the flag already reads true, so nothing changes.
        if (!tinyDB.getBoolean("STARTED")) {
            tinyDB.putBoolean("STARTED", true)
        }
    }

    /**
     * This method will return a directory to be created and used as a central directory
     * for the application.
     *
     * @return - location directory to create and use.
     */
    fun getAppDir(): File? {
        // Builds external root/TheObraVik/package name; mkdirs' result is ignored, so the folder
        // is returned even if creation failed.
        val root = Environment.getExternalStorageDirectory().absolutePath + File.separator + "TheObraVik" + File.separator + applicationContext.packageName
        val folder = File(root)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        Log.d("App Dir", folder.absolutePath)
        return folder
    }

    /**
     * Null data skips the write; otherwise TinyDB stores it under the file's absolute path in the
     * app's external files dir.
     */
    fun saveFileToExternal(fileName: String?, data: Any?) {
        data?.let {
            val file = File(getExternalFilesDir(null), fileName)
            tinyDB.saveBinary(file.absolutePath, data);
        }
    }

    fun saveFileToInternal(fileName: String?, data: Any?) {
        data?.let {
            val file = File(filesDir, fileName)
            tinyDB.saveBinary(file.absolutePath, data);
        }
    }

    /**
     * Returns null when the file does not exist, otherwise whatever TinyDB's loadBinary gives for
     * that path.
     */
    fun getFileFromExternal(fileName: String?): Any? {
        var data: Any? = null
        val file = File(getExternalFilesDir(null), fileName)
        if (file.exists()) {
            data = tinyDB.loadBinary(file.absolutePath);
        }
        return data;
    }

    fun getFileFromInternal(fileName: String?): Any? {
        var data: Any? = null;
        val file = File(filesDir, fileName)
        if (file.exists()) {
            data = tinyDB.loadBinary(file.absolutePath);
        }
        return data;
    }

    /**
     * Created on first access with the application context and then reused, so all requests share
     * one queue.
     */
    val requestQueue: RequestQueue
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue!!
        }

    fun <T> addToRequestQueue(req: Request<T>, tag: String?) {
        // A null or empty tag falls back to TAG, so "" and null end up cancelled together by
        // cancelPendingRequests(TAG).
        req.setTag(if (TextUtils.isEmpty(tag)) TAG else tag)
        req.retryPolicy = policy
        requestQueue.add(req)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.setTag(TAG)
        req.retryPolicy = policy
        requestQueue.add(req)
    }

    /**
     * Does nothing if requestQueue was never accessed, since no queue exists to cancel in.
     */
    fun cancelPendingRequests(tag: Any?) {
        if (mRequestQueue != null) {
            mRequestQueue!!.cancelAll(tag)
        }
    }

    /**
     * Verifies that the developer payload of a Purchase matches the app's payload.
     */
    fun verifyDeveloperPayload(premiumPurchase: Purchase?): Boolean {
        // Compares case-insensitively to the PAYLOAD string resource; a null purchase gives false.
        return premiumPurchase != null && premiumPurchase.developerPayload.equals(getString(R.string.PAYLOAD), ignoreCase = true)
    }

    // Compares the pro flavor name with this build's flavor
    fun isProVersion() = "Pro".equals("Ads", ignoreCase = true)

    /**
     * Depends on premiumPurchase having been set by other code; until then it is false.
     */
    fun isPremium(): Boolean {
        return verifyDeveloperPayload(premiumPurchase)
    }

    /**
     * True when either the purchase check or the pro-build check passes.
     */
    fun isGodMode(): Boolean = isPremium() || isProVersion();

    /**
     * Copies text to system clipboard
     */
    fun copyText(text: String?) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * isLock makes the notification ongoing and isAutoHide dismisses it on tap; tapping opens
     * MainActivity in a fresh task.
     */
    fun showSimpleNotification(title: String?, message: String?, isLock: Boolean, isAutoHide: Boolean) {
        createNotificationChannel()
        // Create an explicit intent for an Activity in your app
        val resultIntent = Intent(this, MainActivity::class.java)
        // Start the activity in a new task, clearing any existing task first
        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Request code 0 and flags 0, so repeated calls resolve to the same PendingIntent.
        val resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setAutoCancel(isAutoHide)
                .setOngoing(isLock)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Called before every notification; on API 26+ registering an existing channel id again does
     * not create a duplicate.
     */
    private fun createNotificationChannel() { // Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.app_name)
            val description = getString(R.string.app_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
// or other notification behaviors after this
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns null if the package lookup throws NameNotFoundException.
     */
    fun getVersionName(): String? = try {
        packageManager.getPackageInfo(packageName, 0).versionName;
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace();
        null;
    }

    /**
     * Returns -1 when the package info cannot be read.
     */
    fun getVersionCode(): Int = try {
        packageManager.getPackageInfo(packageName, 0).versionCode;
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace();
        -1;//specifies that sth is wrong with app
    }

    /**
     * Any exception, or a missing metaData bundle, yields null.
     */
    fun getMetadata(name: String?): String? = try {
        val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        val bundle = app.metaData;
        bundle?.getString(name);
    } catch (e: Exception) {
        null
    }


}
