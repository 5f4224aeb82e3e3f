/*
 * Shows the first-run screen. Its button records onboarding as completed in UserSession, then
 * starts SplashActivity and finishes itself so Back does not return here. The flag is stored
 * before the splash starts.
 */
package it.fenvivo.generic.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import it.fenvivo.tep.R
import unnamed.UserSession

/**
 * The first-run screen; its button completes onboarding and goes back through the splash.
 */
class OnboardingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        findViewById<View>(R.id.btn_onboarding_done).setOnClickListener {
            UserSession.getInstance().setOnboardingCompleted(true)
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }
}
