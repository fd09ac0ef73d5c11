/*
 * Each test marks Home rows with the heart, switches to the Dashboard tab and checks the
 * favourites list, or runs the shared row checks against it. The Dashboard lists only favourited
 * Home rows in Home order, so its positions differ from Home's. For example, marking Home rows 1
 * and 3 makes Home row 1 the Dashboard's row 0 and Home row 3 its row 1.
 */
package com.quateno.sefuda.rx8743.ui.dashboard

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quateno.sefuda.R
import com.quateno.sefuda.art
import com.quateno.sefuda.checkPlayPause
import com.quateno.sefuda.checkShare
import com.quateno.sefuda.checkShareAsksForStorage
import com.quateno.sefuda.checkToneAsksForSettingsAccess
import com.quateno.sefuda.checkTones
import com.quateno.sefuda.idle
import com.quateno.sefuda.launchController
import com.quateno.sefuda.openTab
import com.quateno.sefuda.row
import com.quateno.sefuda.rx8743.DefaultActivity
import com.quateno.sefuda.title
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardFragmentTest {
    private val list = R.id.recycler_view

    /** Marks the Home rows at [positions] with the heart, then opens the Dashboard. */
    private fun dashboardWith(
        vararg positions: Int,
        controller: ActivityController<DefaultActivity> = launchController()
    ): DefaultActivity {
        // The controller is a parameter so that checkPlayPause can later drive this same
        // activity's lifecycle.
        val activity = controller.get()
        for (position in positions) {
            // Hearts are set on the Home list, which is the screen shown after launch.
            activity.row(R.id.recyclerView, position).findViewById<View>(R.id.item_fav).performClick()
            // Idles after each tap so the list settles before the next row is scrolled to.
            idle()
        }
        activity.openTab(R.id.navigation_dashboard)
        return activity
    }

    @Test
    fun withNoFavouritesHidesTheListAndToasts() {
        val activity = dashboardWith()
        // An empty favourites list is hidden rather than shown with no rows.
        assertEquals(View.GONE, activity.findViewById<RecyclerView>(list).visibility)
        assertEquals("No data", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listsOnlyTheFavouritesAndUnmarkingOneRemovesIt() {
        val activity = dashboardWith(1, 3)
        val recycler = activity.findViewById<RecyclerView>(list)
        assertEquals(View.VISIBLE, recycler.visibility)
        // Home rows 1 and 3 are the only two entries, in Home order.
        assertEquals(2, recycler.adapter!!.itemCount)
        assertEquals("এই ছেলে তোর গার্লফ্রেইন্ড নেই?", activity.row(list, 0).title())
        assertEquals("আমার মতো হতে চাও?", activity.row(list, 1).title())
        assertEquals(R.drawable.ic_favorite_red, activity.row(list, 0).art(R.id.item_fav))

        // Unmarking from the Dashboard removes the row from this list at once, with no tab switch.
        activity.row(list, 0).findViewById<View>(R.id.item_fav).performClick()
        idle()
        assertEquals(1, recycler.adapter!!.itemCount)
        assertEquals("আমার মতো হতে চাও?", activity.row(list, 0).title())
    }

    @Test
    fun playPausesTheClipAndDrivesTheSeekBar() = launchController().let {
        dashboardWith(1, 3, controller = it)
        // The clip ids are those of Home rows 1 and 3, now Dashboard rows 0 and 1.
        checkPlayPause(it, list, R.raw.ai_sele_tor_girlfriend_nei, R.raw.amar_moto_hote_chaw)
    }

    @Test
    fun shareCopiesTheClipAndOffersItThroughTheFileProvider() =
        checkShare(dashboardWith(1), list, R.raw.ai_sele_tor_girlfriend_nei)

    @Test
    fun shareWithoutStoragePermissionAsksForIt() = checkShareAsksForStorage(dashboardWith(1), list)

    @Test
    fun toneSetsTheClipAsRingtoneAlarmAndNotificationSound() = checkTones(
        dashboardWith(1), list, R.raw.ai_sele_tor_girlfriend_nei, listOf(R.string.rx_22, R.string.rx_77, R.string.up_99)
    )

    @Test
    fun toneWithoutSettingsAccessSendsTheUserToGrantIt() = checkToneAsksForSettingsAccess(dashboardWith(1), list)
}
