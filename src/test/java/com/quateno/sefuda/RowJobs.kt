/*
 * Each check takes a launched activity, finds row 0 (and row 1 for playback) through the row
 * helper, taps the row's buttons and reads the outcome through Robolectric shadows. It inspects
 * the screen's private mp player, started intents, permission requests, dialogs, toasts, files on
 * external storage and the LegacyMediaStore rows. The small helpers grant storage permission, set
 * the write-settings app op and read a raw clip's bytes, so that copied files can be compared byte
 * for byte.
 */
package com.quateno.sefuda

import android.Manifest
import android.app.AppOpsManager
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.quateno.sefuda.rx8743.DefaultActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

// The checks that a Home row and a Dashboard row must both pass; each screen has its own code for them.

fun View.art(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId

/**
 * Reads the row's title label; the share and tone checks build the expected file name from it.
 */
fun View.title() = findViewById<TextView>(R.id.item_musicName).text.toString()

/**
 * Reads the whole raw resource into memory so a copied file can be compared with the clip it came
 * from.
 */
fun clip(activity: DefaultActivity, resId: Int) = activity.resources.openRawResource(resId).use { it.readBytes() }

/**
 * With this grant the share and tone taps go straight to copying instead of requesting permission.
 */
fun grantStorage(activity: DefaultActivity) =
    shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * MODE_ALLOWED lets checkTones change the default sounds; MODE_ERRORED makes a tone tap ask for
 * access instead.
 */
fun settingsAccess(activity: DefaultActivity, mode: Int) = shadowOf(activity.getSystemService(AppOpsManager::class.java))
    .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, mode)

/** The screen's seek-bar polling threads that are still alive, a second after the last tap. */
fun pollers(screen: String): Set<Thread> {
    // Waits past at least one 500 ms polling tick, so a thread told to stop has time to end before
    // threads are listed.
    Thread.sleep(1000)
    // A poller is any live thread with a stack frame whose class, cut at the first $, is the
    // screen class; for example HomeFragment$run$1 matches HomeFragment.
    return Thread.getAllStackTraces()
        .filterValues { trace -> trace.any { it.className.substringBefore('$') == screen } }.keys
}

/** Plays and pauses row 0 ([resId]), with a tap on row 1 ([nextResId]) between, then destroys the screen. */
fun checkPlayPause(controller: ActivityController<DefaultActivity>, listId: Int, resId: Int, nextResId: Int) {
    val activity = controller.get()
    // The fragment's class name is taken here, before any taps, because pollers matches thread
    // frames against it.
    val screen = activity.screen.javaClass.name
    val row = activity.row(listId, 0)
    val bar = row.findViewById<SeekBar>(R.id.seekBar)
    // A tap on a stopped row puts a new player in the screen's mp field, so the field is read only
    // after the click.
    row.findViewById<View>(R.id.button).performClick()
    val player = activity.screen.field<MediaPlayer>("mp")
    assertEquals(resId, shadowOf(player).sourceResId)
    assertTrue(player.isPlaying)
    assertEquals(R.drawable.ic_pause, row.art(R.id.button))
    // The bar's max is the clip length, which launchController fixes at CLIP_MS for every clip.
    assertEquals(CLIP_MS, bar.max)

    // Advances the main looper's fake clock by 1500 ms, so the shadow player reports at least that
    // position.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    Thread.sleep(1100) // the app polls the player every 500 ms on a thread of its own
    // Drains the main looper before the bar is read, in case the poller's update reached it as a
    // posted task.
    idle()
    assertTrue(bar.progress >= 1500)

    // A touch at 90% of the width seeks to about 0.9 × 4000 = 3600 ms, hence the check for more
    // than 3000.
    val x = bar.width * 0.9f
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        // Down then up at the same point is a tap; the bar takes its progress from x.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
    }
    idle()
    assertTrue(bar.progress > 3000)
    // The player's position equals the bar's progress, so the touch was passed on to the player as
    // a seek.
    assertEquals(bar.progress, player.currentPosition)

    // Another row's tap stops this row and plays that row's clip.
    val next = activity.row(listId, 1)
    next.findViewById<View>(R.id.button).performClick()
    // END means the previous player was released, not only paused.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    assertEquals(R.drawable.ic_play, row.art(R.id.button))
    // Row 1's tap put a new player in mp, while the local player still points at the released one.
    val nextPlayer = activity.screen.field<MediaPlayer>("mp")
    assertEquals(nextResId, shadowOf(nextPlayer).sourceResId)
    assertTrue(nextPlayer.isPlaying)
    assertEquals(R.drawable.ic_pause, next.art(R.id.button))

    // Tapping the playing row again releases its player rather than pausing it, and resets its
    // button.
    next.findViewById<View>(R.id.button).performClick()
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(nextPlayer).state)
    assertEquals(R.drawable.ic_play, next.art(R.id.button))
    // With nothing playing, no polling thread for this screen may be left running.
    assertEquals(emptySet<Thread>(), pollers(screen))

    // Starts row 0 again so that destroying the activity has a live player and poller to clean up.
    row.findViewById<View>(R.id.button).performClick()
    val last = activity.screen.field<MediaPlayer>("mp")
    // Drives the activity to destroyed; the screen must release its player and end its poller on
    // the way.
    controller.pause().stop().destroy()
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).state)
    assertEquals(emptySet<Thread>(), pollers(screen))
}

/**
 * Shares row 0 with storage granted, expecting a copy named after the row and a chooser, then
 * shares again with storage that can't be written.
 */
fun checkShare(activity: DefaultActivity, listId: Int, resId: Int) {
    grantStorage(activity)
    val row = activity.row(listId, 0)
    row.findViewById<View>(R.id.item_share).performClick()
    // The share copy sits at the top of external storage, named after the row's title plus .mp3.
    val file = File(Environment.getExternalStorageDirectory(), row.title() + ".mp3")
    assertArrayEquals(clip(activity, resId), file.readBytes())

    // nextStartedActivity also removes the intent from the queue, so the null check at the end
    // sees only the second tap.
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("audio/mp3", send.type)
    // The receiving app can read the content URI only because of this grant flag.
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // The expected URI is built from the same file through the FileProvider authority, so the
    // shared stream must point at the copy.
    val uri = FileProvider.getUriForFile(activity, "com.example.audioplayer.fileprovider", file)
    assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

    // Storage that can't be written shares nothing, and the app stays up.
    ShadowEnvironment.setExternalStorageDirectory(File(file.parentFile, "unmounted/root").toPath())
    // The storage root now names a directory that was never created, so writing the copy fails and
    // this tap must start nothing.
    row.findViewById<View>(R.id.item_share).performClick()
    assertNull(shadowOf(activity).nextStartedActivity)
}

/**
 * Without the storage grant, a share tap requests WRITE_EXTERNAL_STORAGE and writes no file.
 */
fun checkShareAsksForStorage(activity: DefaultActivity, listId: Int) {
    val row = activity.row(listId, 0)
    row.findViewById<View>(R.id.item_share).performClick()
    val request = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
    assertFalse(File(Environment.getExternalStorageDirectory(), row.title() + ".mp3").exists())
}

/** Sets the row's clip as ringtone, alarm and notification sound in turn; [toasts] in that order. */
fun checkTones(activity: DefaultActivity, listId: Int, resId: Int, toasts: List<Int>) {
    // Both grants are given up front, so no permission request or settings prompt gets in the way.
    grantStorage(activity)
    settingsAccess(activity, AppOpsManager.MODE_ALLOWED)
    // Registers LegacyMediaStore under the media authority, so the app's inserts keep the _data
    // path and flags that this check reads back.
    val media = Robolectric.setupContentProvider(LegacyMediaStore::class.java, "media")
    val row = activity.row(listId, 0)
    // Tone copies go to a folder named after the app, unlike share copies at the storage root.
    val file = File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/" + row.title() + ".mp3")
    // flags[i] and kinds[i] line up with the i-th button in the list below.
    val flags = listOf(MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION)
    val kinds = listOf(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION)
    listOf(R.id.btnRingtone, R.id.btnAlarm, R.id.btnNotification).forEachIndexed { i, button ->
        row.findViewById<View>(R.id.item_tone).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(button).performClick()
        idle()
        // The dialog closes itself once a kind is chosen.
        assertFalse(dialog.isShowing)
        assertArrayEquals(clip(activity, resId), file.readBytes())

        // single() requires exactly one row after every choice; since update changes nothing in
        // this provider, the row for the path must be deleted and inserted again.
        val (id, entry) = media.rows.entries.single()
        assertEquals(file.absolutePath, entry.getAsString(MediaStore.MediaColumns.DATA))
        // Only the current choice's flag is true; on the alarm pass (i = 1), IS_ALARM is true and
        // IS_RINGTONE and IS_NOTIFICATION are false.
        flags.forEachIndexed { j, flag -> assertEquals(flag, i == j, entry.getAsBoolean(flag)) }
        // The expected default is the row's id appended to the external audio content URI.
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, kinds[i]))
        assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast())
    }
}

/**
 * The first pass answers the explanation dialog with the negative button, which starts nothing;
 * the second answers positive, which opens this app's write-settings page.
 */
fun checkToneAsksForSettingsAccess(activity: DefaultActivity, listId: Int) {
    settingsAccess(activity, AppOpsManager.MODE_ERRORED)
    val row = activity.row(listId, 0)
    for (answer in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
        // Runs before each tap, so on the second pass it confirms that the negative answer started
        // no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        row.findViewById<View>(R.id.item_tone).performClick()
        idle()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.rx_33), alert.findViewById<TextView>(android.R.id.message)!!.text)
        alert.getButton(answer).performClick()
        idle()
    }
    // Only the positive answer of the second pass has started an activity.
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
    assertEquals(Uri.parse("package:com.example.audioplayer"), intent.data)
}
