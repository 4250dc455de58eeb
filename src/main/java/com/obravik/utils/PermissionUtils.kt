package com.obravik.utils

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.obravik.CoreApplication

object PermissionUtils {
    /** The permissions of perms not yet granted to the app. */
    fun checkPermissions(perms: Array<String>): List<String> = perms.filter {
        ContextCompat.checkSelfPermission(CoreApplication.instance, it) != PackageManager.PERMISSION_GRANTED
    }
}
