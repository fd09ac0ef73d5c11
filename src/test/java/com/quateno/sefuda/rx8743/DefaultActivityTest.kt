/*
 * The tests check that the bottom navigation swaps the hosted fragment and the action bar title.
 * They check that back needs two presses to finish the activity. They also check that every tab
 * loads a banner and an interstitial, and that a pause and resume replaces the interstitial. Each
 * test starts a fresh activity through launchController or launch and reads the current fragment
 * through the screen helper.
 */
package com.quateno.sefuda.rx8743

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.quateno.sefuda.R
import com.quateno.sefuda.field
import com.quateno.sefuda.launch
import com.quateno.sefuda.launchController
import com.quateno.sefuda.openTab
import com.quateno.sefuda.rx8743.ui.dashboard.DashboardFragment
import com.quateno.sefuda.rx8743.ui.home.HomeFragment
import com.quateno.sefuda.rx8743.ui.notifications.NotificationsFragment
import com.quateno.sefuda.screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DefaultActivityTest {
    @Test
    fun opensOnHomeAndTheBottomNavigationSwitchesScreenAndTitle() {
        val activity = launch()
        assertTrue(activity.screen is HomeFragment)
        assertEquals("Home", activity.supportActionBar!!.title.toString())

        // openTab selects the item and idles the looper, so navigation has finished before the
        // checks.
        activity.openTab(R.id.navigation_dashboard)
        assertTrue(activity.screen is DashboardFragment)
        assertEquals("Dashboard", activity.supportActionBar!!.title.toString())

        activity.openTab(R.id.navigation_notifications)
        assertTrue(activity.screen is NotificationsFragment)
        assertEquals("Notifications", activity.supportActionBar!!.title.toString())
    }

    @Test
    fun firstBackToastsAndSecondBackCloses() {
        val activity = launch()
        // The first press only shows a toast and leaves the activity running.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.okay), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachScreenLoadsItsBannerAndAnInterstitialThatResumeRenews() {
        val controller = launchController()
        val activity = controller.get()
        // A non-null status shows the ads SDK was initialised during launch.
        assertNotNull(MobileAds.getInitializationStatus())
        for (tab in listOf(R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications)) {
            activity.openTab(tab)
            val screen = activity.screen
            assertTrue(screen.requireView().findViewById<AdView>(R.id.adView).isLoading)
            // Each fragment's interstitial is read from its private mInterstitialAd field.
            val interstitial = screen.field<InterstitialAd>("mInterstitialAd")
            assertEquals(activity.getString(R.string.interstitial_id), interstitial.adUnitId)
            assertTrue(interstitial.isLoading)
            assertFalse(interstitial.isLoaded) // no ad server answers here, so none is ever shown

            // Pausing and resuming the activity also resumes the current fragment, which must
            // build a new interstitial.
            controller.pause().resume()
            val renewed = screen.field<InterstitialAd>("mInterstitialAd")
            // assertNotSame compares references, so reusing the old object would fail here.
            assertNotSame(interstitial, renewed)
            assertEquals(activity.getString(R.string.interstitial_id), renewed.adUnitId)
            assertTrue(renewed.isLoading)
        }
    }
}
