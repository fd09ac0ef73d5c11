/*
 * The tests tap the tab's buttons that hand off to other apps or close the app. Each tap's result
 * is read from the activity's queue of started intents.
 */
package com.quateno.sefuda.rx8743.ui.notifications

import android.content.Intent
import android.net.Uri
import android.view.View
import com.quateno.sefuda.R
import com.quateno.sefuda.launch
import com.quateno.sefuda.openTab
import com.quateno.sefuda.screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsFragmentTest {
    @Test
    fun rateShareAndPrivacyOpenTheirPages() {
        val activity = launch()
        activity.openTab(R.id.navigation_notifications)
        val view = activity.screen.requireView()
        // started clicks a view and pops the intent it started, so each check sees only its own
        // button's intent.
        val started = { id: Int ->
            view.findViewById<View>(id).performClick()
            shadowOf(activity).nextStartedActivity
        }

        val rate = started(R.id.rateApp)
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(Uri.parse(activity.getString(R.string.app_link)), rate.data)

        val chooser = started(R.id.shareApp)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The shared text is the share message followed by the app link on a new line.
        val message = activity.getString(R.string.share_message) + "\n" + activity.getString(R.string.app_link)
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT))

        val privacy = started(R.id.pp)
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals(Uri.parse(activity.getString(R.string.privacy_url)), privacy.data)
    }

    @Test
    fun exitClosesTheApp() {
        val activity = launch()
        activity.openTab(R.id.navigation_notifications)
        activity.screen.requireView().findViewById<View>(R.id.exitApp).performClick()
        assertTrue(activity.isFinishing)
    }
}
