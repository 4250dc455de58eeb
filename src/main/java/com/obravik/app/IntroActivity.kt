/*
 * Two-slide onboarding built on AppIntro with fade transitions. Skipping and finishing both go
 * through goToNextPage, which marks the intro as seen, picks the next screen by permission state
 * and closes this one.
 */
package com.obravik.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment
import com.obravik.CoreApplication
import com.obravik.constance.KEY
import com.obravik.utils.PermissionUtils

class IntroActivity : AppIntro() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addSlide(AppIntroFragment.newInstance(getString(R.string.title_intro_1), getString(R.string.intro_1), R.drawable.ic_intro_compass, resources.getColor(R.color.md_red_400)))
        addSlide(AppIntroFragment.newInstance(getString(R.string.title_intro_3), "", R.drawable.ic_rocket_start, resources.getColor(R.color.md_green_400)))
        setFadeAnimation()
    }

    override fun onSkipPressed(currentFragment: Fragment) {
        super.onSkipPressed(currentFragment)
        goToNextPage()
    }

    override fun onDonePressed(currentFragment: Fragment) {
        super.onDonePressed(currentFragment)
        goToNextPage()
    }

    override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)
    }

    private fun goToNextPage() {
        // INTRO is stored as true before leaving, so the flag is set whichever screen follows.
        CoreApplication.instance.tinyDB.putBoolean("INTRO", true)
        val intent: Intent
        // From Android 6.0 (M), MainActivity opens only when checkPermissions returns an empty
        // result for KEY.PERMISSIONS; otherwise CheckPermissionActivity opens. Older versions go
        // straight to MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.checkPermissions(KEY.PERMISSIONS).isEmpty()) {
                intent = Intent(this, MainActivity::class.java)
            } else
                intent = Intent(this, CheckPermissionActivity::class.java)
        } else {
            intent = Intent(this, MainActivity::class.java)
        }
        startActivity(intent)
        // Finishing takes the intro off the back stack, so Back from the next screen does not
        // return here.
        finish()
    }
}
