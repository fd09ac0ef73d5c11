/*
 * The tests read the app's SQLite music_table directly through DbManager and compare it with what
 * the Home list shows. They also run the shared row checks against Home's list and its first
 * clips. stored returns one column as strings in id order, so its indices line up with list
 * positions.
 */
package com.quateno.sefuda.rx8743.ui.home

import android.content.Context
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
import com.quateno.sefuda.launch
import com.quateno.sefuda.launchController
import com.quateno.sefuda.root.DbManager
import com.quateno.sefuda.row
import com.quateno.sefuda.title
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val list = R.id.recyclerView

    /**
     * Every value is read with getString, so numeric columns such as res_id and favorite come back
     * as text, for example "0" or "1".
     */
    private fun stored(context: Context, column: String) =
        DbManager(context).readableDatabase.rawQuery("SELECT $column FROM music_table ORDER BY id", null).use {
            // Yields one value per cursor row until moveToNext returns false.
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }

    @Test
    fun firstStartSeedsTheThirtyClipsOnceAndListsThemInOrder() {
        val activity = launch()
        val adapter = activity.findViewById<RecyclerView>(list).adapter!!
        assertEquals(30, adapter.itemCount)
        val titles = stored(activity, "title")
        // Thirty distinct titles show the seed inserted each clip once.
        assertEquals(30, titles.toSet().size)
        assertEquals("আগুন নিয়ে খেলবিনা", titles.first())
        assertEquals("ঘুম ভাঙানিয়া পাঁখি", titles.last())
        // res_id holds the raw resource id itself, so the first row's text equals
        // R.raw.agon_niye_khelbina written as a number.
        assertEquals(R.raw.agon_niye_khelbina.toString(), stored(activity, "res_id").first())
        // Each list position shows the title stored at the same index.
        titles.forEachIndexed { i, title -> assertEquals(title, activity.row(list, i).title()) }

        // A second launch in the same test reuses the database, so reseeding would show up as 60
        // rows or changed titles.
        val again = launch()
        assertEquals(30, again.findViewById<RecyclerView>(list).adapter!!.itemCount)
        assertEquals(titles, stored(again, "title"))
    }

    @Test
    fun heartTogglesTheRowsFavouriteFlag() {
        val activity = launch()
        // Row 2 is the third row, so only the third favorite value turns to 1.
        activity.row(list, 2).findViewById<View>(R.id.item_fav).performClick()
        idle()
        assertEquals(listOf("0", "0", "1", "0"), stored(activity, "favorite").take(4))
        assertEquals(R.drawable.ic_favorite_red, activity.row(list, 2).art(R.id.item_fav))

        activity.row(list, 2).findViewById<View>(R.id.item_fav).performClick()
        idle()
        // A second tap clears the flag again, leaving all thirty rows at 0.
        assertEquals(List(30) { "0" }, stored(activity, "favorite"))
        assertEquals(R.drawable.ic_favorite_border, activity.row(list, 2).art(R.id.item_fav))
    }

    @Test
    fun playPausesTheClipAndDrivesTheSeekBar() =
        checkPlayPause(launchController(), list, R.raw.agon_niye_khelbina, R.raw.ai_sele_tor_girlfriend_nei)

    @Test
    fun shareCopiesTheClipAndOffersItThroughTheFileProvider() = checkShare(launch(), list, R.raw.agon_niye_khelbina)

    @Test
    fun shareWithoutStoragePermissionAsksForIt() = checkShareAsksForStorage(launch(), list)

    @Test
    fun toneSetsTheClipAsRingtoneAlarmAndNotificationSound() =
        checkTones(launch(), list, R.raw.agon_niye_khelbina, listOf(R.string.hb33, R.string.ff67, R.string.kk344))

    @Test
    fun toneWithoutSettingsAccessSendsTheUserToGrantIt() = checkToneAsksForSettingsAccess(launch(), list)
}
