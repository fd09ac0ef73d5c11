/*
 * Hosts a bottom-navigation screen whose three top-level destinations share the action bar through
 * the Navigation component, and starts the Mobile Ads SDK on creation. Exiting takes two back
 * presses: the first shows a toast and sets a flag, and the second closes the task.
 */
package com.quateno.sefuda.rx8743

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quateno.sefuda.R

class DefaultActivity : AppCompatActivity() {

    /**
     * Set by the first back press. Nothing here clears it, so every later press exits.
     */
    private var backPressedOnce: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default)
        MobileAds.initialize(this)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        val navController = findNavController(R.id.nav_host_fragment)

        // Because these three destinations are top-level, none of them shows an Up arrow.
        val appBarConfiguration = AppBarConfiguration.Builder(
                setOf(R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications)
        )
            .setDrawerLayout(null)
                .setFallbackOnNavigateUpListener {
                    // Returning false reports that Up was not handled when the controller cannot
                    // navigate up itself.
                    false
                }
                .build()
        setupActionBarWithNavController(navController,appBarConfiguration)
        navView.setupWithNavController(navController)
    }

    override fun onBackPressed() {
        if (!backPressedOnce) {
            backPressedOnce = true
            Toast.makeText(this, getString(R.string.okay), Toast.LENGTH_SHORT).show()
        } else {
            // This finishes the current activity and the activities below it in the task that
            // share its affinity.
            finishAffinity()
            finish()
        }
    }
}
