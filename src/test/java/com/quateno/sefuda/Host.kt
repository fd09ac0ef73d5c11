package com.quateno.sefuda

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quateno.sefuda.rx8743.DefaultActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

/** Starts the main screen as Android does; every clip plays for [CLIP_MS]. */
fun launchController(): ActivityController<DefaultActivity> {
    // Android gives each run a new process; FileProvider's static cache would still hold the last test's storage.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(CLIP_MS, 0) }
    return Robolectric.buildActivity(DefaultActivity::class.java).setup()
}

fun launch(): DefaultActivity = launchController().get()

const val CLIP_MS = 4000

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun DefaultActivity.openTab(id: Int) {
    findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
    idle()
}

val DefaultActivity.screen: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment!!

fun DefaultActivity.row(listId: Int, position: Int): View {
    val list = findViewById<RecyclerView>(listId)
    list.scrollToPosition(position)
    idle()
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/**
 * The device's MediaStore as Android kept it before scoped storage, which this app is written for:
 * a row names its file in _data. (Robolectric's own fake refuses _data.)
 */
class LegacyMediaStore : ContentProvider() {
    val rows = LinkedHashMap<Long, ContentValues>()
    private var lastId = 0L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows[++lastId] = ContentValues(values)
        return ContentUris.withAppendedId(uri, lastId)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val gone = rows.filterValues { it.getAsString(MediaStore.MediaColumns.DATA) == args!![0] }.keys
        gone.forEach { rows.remove(it) }
        return gone.size
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null

    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
