/*
 * Checks the splash activity: it shows the app name in a bare TextView with the action bar hidden,
 * and launches the main activity on its own after a delay.
 */
package com.quateno.sefuda.xx8437

import android.view.ViewGroup
import android.widget.TextView
import com.quateno.sefuda.R
import com.quateno.sefuda.rx8743.DefaultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoAwayTest {
    @Test
    fun showsTheSplashWithoutActionBarThenOpensTheMainScreenAfterTwoSeconds() {
        val activity = Robolectric.buildActivity(GoAway::class.java).setup().get()
        val splash = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals(activity.getString(R.string.app_name), splash.text)
        assertFalse(activity.supportActionBar!!.isShowing)
        // Nothing is started right after setup, so the hand-off is delayed.
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // Sleeps 2.5 s in real time without idling the main looper, so this passes only if the
        // two-second hand-off doesn't wait on that looper.
        Thread.sleep(2500)
        assertEquals(DefaultActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
