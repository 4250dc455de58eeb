/*
 * Shows the app's name, its version name taken from CoreApplication and a description, with an up
 * arrow in the action bar that leaves the screen like back does.
 */
package com.obravik.app

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import com.obravik.CoreApplication

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.tvAppName).setText(R.string.app_name)
        // The version name fills the format argument of the version string resource.
        findViewById<TextView>(R.id.tvVersion).text =
                getString(R.string.version, CoreApplication.instance.getVersionName())
        findViewById<TextView>(R.id.tvDescription).setText(R.string.app_description)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow acts the same as the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
