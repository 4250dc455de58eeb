/*
 * Gates MainActivity behind the runtime permissions in KEY.PERMISSIONS. askPermissions runs on
 * creation and on each tap of the allow button. When nothing is missing it goes on at once;
 * otherwise it asks only for the permissions still missing. The result callback rechecks every
 * permission instead of reading grantResults, so the screen moves on as soon as all are held,
 * however they were granted.
 */
package com.obravik.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.obravik.constance.KEY
import com.obravik.utils.PermissionUtils

/**
 * Asks for the missing KEY.PERMISSIONS and opens MainActivity once all are granted; after a
 * refusal it stays, and the allow button asks again.
 */
class CheckPermissionActivity : BaseActivity() {
    private val RC_PERMISSIONS = 20001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_permission)
        findViewById<TextView>(R.id.tvPermission).setText(R.string.permission_message)
        findViewById<Button>(R.id.btnAllow).setOnClickListener { askPermissions() }
        askPermissions()
    }

    private fun askPermissions() {
        val missing = PermissionUtils.checkPermissions(KEY.PERMISSIONS)
        if (missing.isEmpty()) openMain()
        else ActivityCompat.requestPermissions(this, missing.toTypedArray(), RC_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (PermissionUtils.checkPermissions(KEY.PERMISSIONS).isEmpty()) openMain()
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes this screen, so back from MainActivity does not return here.
        finish()
    }
}
