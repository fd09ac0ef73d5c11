/*
 * Shows the favourite rows from a local database as a list and acts on the buttons of each row.
 * Play taps run one MediaPlayer for a raw resource, and a background thread reports its position
 * to a main-thread Handler that moves the seek bar of the current row. Favourite taps flip a flag
 * in the database and reload the list. Share taps copy the resource to external storage and offer
 * it through a FileProvider URI. Tone taps copy it and register it as the default ringtone, alarm
 * or notification sound. The shared state is mp, playing and currentView, and currentView must be
 * set before any polling thread starts.
 */
package com.quateno.sefuda.rx8743.ui.dashboard

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Toast
import android.app.Dialog

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.quateno.sefuda.R
import com.quateno.sefuda.changable.Pack
import com.quateno.sefuda.mm9308.Music
import com.quateno.sefuda.root.DbManager
import com.quateno.sefuda.rx8743.ui.home.HomeViewModel
import com.quateno.sefuda.xx8437.MusicAdapter
import com.quateno.sefuda.xx8437.isLucky

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Implements MusicAdapter.OnItemClicked and passes itself to each adapter built in showData, so
 * row buttons land in the on…Clicked methods below.
 */
class DashboardFragment : Fragment(), MusicAdapter.OnItemClicked {

    /**
     * Duration in milliseconds of the player most recently created, read once at start and used as
     * the seek bar maximum.
     */
    private var totalTime: Int = 0
    /**
     * The only player; null whenever nothing is playing, and every polling thread loops just while
     * this is non-null.
     */
    private var mp: MediaPlayer? = null
    private lateinit var recyclerView: RecyclerView

    /**
     * 1 while a track plays, 0 otherwise; no other value is assigned.
     */
    var playing: Int = 0
    private val dbList = ArrayList<Music>()
    /**
     * Row view of the last tapped play button; assigned in onPlayBtnClicked before controlSeekBar
     * starts a thread, so the handler never reads it uninitialised.
     */
    private lateinit var currentView: View
    private lateinit var dashboardViewModel: DashboardViewModel
    private lateinit var homeViewModel: HomeViewModel

    /**
     * Authority passed to FileProvider.getUriForFile when sharing.
     */
    val provider = "${Pack.IDENTITY}.fileprovider"

    private lateinit var mAdView : AdView
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. It moves the seek bar of whichever row is current, not of the row the sending
     * thread was started for.
     */
    private var handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val seekBar: AppCompatSeekBar = currentView.findViewById(R.id.seekBar)
            // The position in milliseconds arrives in Message.what, which matches the units of
            // seekBar.max.
            seekBar.progress = msg.what
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dashboardViewModel = ViewModelProviders.of(this).get(DashboardViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_dashboard, container, false)

        recyclerView = root.findViewById(R.id.recycler_view)

        // Any failure while setting up or filling the list is only logged, leaving the list empty
        // while the rest of the view still loads.
        try{
            recyclerView.layoutManager = LinearLayoutManager(activity!!)
            showData()
        }catch (e: Exception){
            Log.v("recyclerView", e.message.toString())
        }

        // A banner ad is requested again each time the view is created.
        mAdView = root.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        //init interstitialAd
        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd.adUnitId = getString(R.string.interstitial_id)
        if (!mInterstitialAd.isLoaded)
            mInterstitialAd.loadAd(AdRequest.Builder().build())

        return root
    }

    // ======================== Fetch && show data in rv =============================
    private fun showData() {

        try {
            // Cleared first so that reloads after a favourite change don't append the same rows
            // twice.
            dbList.clear()
            val cursor = DbManager(activity!!).getShowFavorites()

            // An empty result hides the list, shows a toast and returns early, so no new adapter
            // is attached.
            if (cursor.count == 0) {
                recyclerView.visibility = View.GONE

                val toast = Toast.makeText(context, "No data", Toast.LENGTH_SHORT)
                toast.show()
                cursor.close()
                return
            } else {    //if has data
                recyclerView.visibility = View.VISIBLE

                Log.v("step", "showdata")
                while (cursor.moveToNext()) {
                    // Columns are read by position: int, string, int, int, passed in that order to
                    // the Music constructor.
                    dbList.add(
                    Music(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getInt(3)
                    ))
                }
                cursor.close()
                // A new adapter is made on every reload, with this fragment as its click listener.
                val musicAdapter = MusicAdapter(activity!!, dbList, this)
                recyclerView.adapter = musicAdapter
            }

        } catch (e: Exception) {
            Log.v("showData", e.message.toString())
        }


    }

    // ======================== On play button is clicked =============================
    override fun onPlayBtnClicked(resId: Int, itemView: View) {
        // A tap on another row while one plays stops that row and starts the tapped one.
        if (playing == 1 && itemView != currentView) {
            // Example: row A plays and row B is tapped. Here A's icon resets and playing drops to
            // 0, so the branch below releases A's player and starts B.
            playing = 0
            currentView.findViewById<ImageButton>(R.id.button).setBackgroundResource(R.drawable.ic_play)
        }
        // Set before the branches so the handler and the next tap refer to the tapped row.
        currentView = itemView

        try {
            if (playing == 1) {
                playing = 0
                mp?.pause()
                // The paused player is never resumed, so it is released, and the null ends its
                // polling threads.
                mp?.release()
                mp = null
                itemView.findViewById<ImageButton>(R.id.button).setBackgroundResource(R.drawable.ic_play)
            } else if (playing == 0) {
                // Releases any leftover player before it is replaced.
                mp?.release()
                mp = MediaPlayer.create(activity!!, resId)
                // MediaPlayer.create returns null if the resource can't be prepared; the resulting
                // exception is swallowed below, leaving playing at 0.
                totalTime = mp!!.duration
                mp?.start()
                playing = 1

                itemView.findViewById<ImageButton>(R.id.button).setBackgroundResource(R.drawable.ic_pause)
            }
        } catch (e: Exception) {
        }

        //control seekbar
        controlSeekBar(itemView)
    }

    // ======================== Control SeekBar =============================
    private fun controlSeekBar(itemView: View) {

        val seekBar = itemView.findViewById<AppCompatSeekBar>(R.id.seekBar)
        // Example: a 30000 ms track gives max 30000, and polling sets progress to about 500, 1000,
        // 1500 and so on.
        seekBar.max = totalTime

        itemView.findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek; the handler's own progress updates also fire this
                // listener and must not seek the player.
                if (fromUser) {
                    mp?.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // Polls every 500 ms for as long as mp is non-null and posts the position in milliseconds
        // to the handler. Exceptions are logged and the loop keeps going. Every call to
        // controlSeekBar starts one more such thread; a pause, or the end of the fragment, nulls
        // mp and ends them all.
        Thread(Runnable {
            while (mp != null) {
                try {
                    val message = Message()
                    message.what = mp!!.currentPosition
                    handler.sendMessage(message)
                    Thread.sleep(500)
                } catch (e: Exception) {
                    Log.v("Thread", e.message.toString())
                }
            }
        }).start()
    }

    // ======================== On Fav button clicked =============================
    override fun onFavBtnClicked(id: Int, fav: Int) {

        // When isLucky() returns true an interstitial is shown, but only if one is already loaded.
        if (isLucky()){
            prepareInt()
        }

        // A new DbManager is opened for each tap.
        val manager = DbManager(activity!!)

        // A fav of 0 sets the flag to 1; any other value sets it to 0. The list reloads only when
        // a row changed.
        when(fav) {
            0 -> {
                // mark as favourite in local db
                val result: Int = manager.update("id=?", arrayOf(id.toString()), 1)
                if (result > 0) {
                    showData()
                }
            }
            else -> {
                val result: Int = manager.update("id=?", arrayOf(id.toString()), 0)
                if (result > 0) {
                    showData()
                }
            }
        }
    }

    // ======================== On Share button is clicked =============================
    override fun onShareBtnClicked(resId: Int, name: String) {
        // Without the storage permission a request is made and the tap is dropped, so the user
        // must tap again after granting it.
        if (permissionGranted()) {
            if (isLucky()){
                prepareInt()
            }
            try {
                saveMusicToLocal(resId, name)
            } catch (e: Exception) {
                Log.v("share", e.message.toString())
            }
        }
    }

    // ======================== On Ringtone button is clicked =============================
    override fun onToneBtnClicked(resId: Int, name: String) {

        // The ad check runs before the write-settings check here, unlike sharing, where it follows
        // the permission check.
        if (isLucky()){
            prepareInt()
        }

        if (settingsCanWrite()) {
            // Each of the three dialog buttons passes "name.mp3" and a type code to saveRingtone:
            // 1 ringtone, 2 alarm, 3 notification.
            val mDialogView = layoutInflater.inflate(R.layout.option_dialog, null)

            val dialog = Dialog(activity!!)
            dialog.setContentView(mDialogView)

            mDialogView.findViewById<Button>(R.id.btnRingtone).setOnClickListener {
                saveRingtone("$name.mp3", resId, 1)
                dialog.dismiss()
            }
            mDialogView.findViewById<Button>(R.id.btnAlarm).setOnClickListener {
                saveRingtone("$name.mp3", resId, 2)
                dialog.dismiss()
            }
            mDialogView.findViewById<Button>(R.id.btnNotification).setOnClickListener {
                saveRingtone("$name.mp3", resId, 3)
                dialog.dismiss()
            }
            dialog.show()

        } else {
            // Without write-settings access nothing is saved; Ok opens the system screen for this
            // package, and the user must tap the tone button again afterwards.
            val builder = AlertDialog.Builder(activity!!)
            builder.setMessage(getString(R.string.rx_33))
            builder.setPositiveButton(
                "Ok"
            ) { dialog, which ->
                val intent =
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:" + Pack.IDENTITY)
                startActivity(intent)
            }
            builder.setNegativeButton("Cancel") { dialog, which ->

            }
            builder.show()
        }
    }

    // ======================== Set Selected music as ringtone/alarm/notification =============================
    private fun saveRingtone(name: String, music: Int, type: Int) {

        //copy the raw resource into a file with the given .mp3 name
        var outputFile: File? = null
        try {
            if (permissionGranted()) {
                // Files go into a folder named after the app_name string at the external storage
                // root.
                val pathSdCard =
                    File(Environment.getExternalStorageDirectory(), getString(R.string.app_name))

                if (!pathSdCard.exists()) {
                    // mkdir creates only this one level, which is enough because the storage root
                    // already exists.
                    pathSdCard.mkdir()
                }

                outputFile = File(pathSdCard, name)

                val out = FileOutputStream(outputFile)
                val inputStream: InputStream = resources.openRawResource(music)
                val buff = ByteArray(1024)
                var read: Int
                try {
                    // Kotlin assignments are not expressions, so also() stores the count in read
                    // before the test. The loop stops once read() gives -1 at end of stream,
                    // copying at most 1024 bytes per pass.
                    while (inputStream.read(buff).also { read = it } > 0) {
                        out.write(buff, 0, read)
                    }
                } catch (e: Exception) {
                    // The incomplete file is not set as a tone.
                    Log.v("save_ringtone", e.message.toString())
                    return
                } finally {

                    inputStream.close()
                    out.close()
                }
            }else{
                // permissionGranted has already requested the permission; nothing is written or
                // set on this tap.
                return
            }

            // outputFile is non-null here, because it is set in the only branch that reaches this
            // line.
            setRingtone(name, outputFile!!, type)

        } catch (e: Exception) {
            Log.v("ready_file", e.message.toString())
        }


    }

    private fun setRingtone(name: String, outputFile: File, type: Int) {
        Log.v("step", "setRingtone")

        val content = ContentValues()
        // The file is described to MediaStore by its absolute path, with the title taken from the
        // file name without ".mp3", so "Song.mp3" becomes "Song".
        content.put(MediaStore.MediaColumns.DATA, outputFile.absolutePath)
        content.put(MediaStore.MediaColumns.TITLE, name.removeSuffix(".mp3"))
        content.put(MediaStore.MediaColumns.MIME_TYPE, getString(R.string.rx_11))
        content.put(MediaStore.MediaColumns.SIZE, outputFile.length())


        // Exactly one of the four flags is true for types 1 to 3; any other type adds no flags,
        // and no default is changed further down.
        when (type) {
            1 -> {
                //for ringtone
                content.put(MediaStore.Audio.Media.IS_RINGTONE, true)
                content.put(MediaStore.Audio.Media.IS_ALARM, false)
                content.put(MediaStore.Audio.Media.IS_MUSIC, false)
                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
            }
            2 -> {
                //for alarm
                content.put(MediaStore.Audio.Media.IS_RINGTONE, false)
                content.put(MediaStore.Audio.Media.IS_ALARM, true)
                content.put(MediaStore.Audio.Media.IS_MUSIC, false)
                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
            }
            3 -> {
                //for notification
                content.put(MediaStore.Audio.Media.IS_RINGTONE, false)
                content.put(MediaStore.Audio.Media.IS_ALARM, false)
                content.put(MediaStore.Audio.Media.IS_MUSIC, false)
                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
            }
        }


        val cr = activity!!.contentResolver
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // Any existing MediaStore row for the same path is deleted first, so saving the same name
        // again leaves one row, not duplicates.
        cr.delete(uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(outputFile.absolutePath))
        // The returned URI is passed as is to setActualDefaultRingtoneUri below.
        val newUri = cr.insert(uri, content)
        
        // Maps type codes 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE, TYPE_ALARM and
        // TYPE_NOTIFICATION, each followed by its own toast.
        when (type) {
            1 -> {
                RingtoneManager.setActualDefaultRingtoneUri(
                    activity!!,
                    RingtoneManager.TYPE_RINGTONE,
                    newUri
                )

                val toast = Toast.makeText(context, getString(R.string.rx_22), Toast.LENGTH_SHORT)
                toast.show()

            }
            2 -> {
                RingtoneManager.setActualDefaultRingtoneUri(
                    activity!!,
                    RingtoneManager.TYPE_ALARM,
                    newUri
                )

                val toast = Toast.makeText(context, getString(R.string.rx_77), Toast.LENGTH_SHORT)
                toast.show()

            }
            3 -> {
                RingtoneManager.setActualDefaultRingtoneUri(
                    activity!!,
                    RingtoneManager.TYPE_NOTIFICATION,
                    newUri
                )

                val toast = Toast.makeText(context, getString(R.string.up_99), Toast.LENGTH_SHORT)
                toast.show()
            }
        }


    }

    //check settings can write
    @SuppressLint("ObsoleteSdkInt")
    private fun settingsCanWrite(): Boolean {
        // From API 23 on, write access is the per-app system setting; below that it is a normal
        // permission whose name is read from the pp55 string.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.System.canWrite(context)
        } else {
            (ContextCompat.checkSelfPermission(
                activity!!,
                getString(R.string.pp55)
            ) == PackageManager.PERMISSION_GRANTED)
        }
    }

    // ======================== Save Selected music to local & share to other app =============================
    private fun saveMusicToLocal(music: Int, title: String) {
        // Writes title.mp3 at the external storage root and replaces any file of that name.
        // Exceptions from this copy are not caught here and reach the caller, which shares nothing.
        val out = FileOutputStream(File(Environment.getExternalStorageDirectory(), "$title.mp3"))
        val inputStream: InputStream = resources.openRawResource(music)
        val buff = ByteArray(1024)
        var read: Int
        try {
            while (inputStream.read(buff).also { read = it } > 0) {
                out.write(buff, 0, read)
            }
        } finally {
            inputStream.close()
            out.close()
        }

        //call share dialog
        try {
            // Same path the copy above was written to.
            val file = File(Environment.getExternalStorageDirectory(), "$title.mp3")
            // A content URI lets the receiving app read the file, and
            // FLAG_GRANT_READ_URI_PERMISSION grants that read for this intent only.
            val contentUri = FileProvider.getUriForFile(context!!, provider, file)

            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The MIME type comes from the kk_66 string; the chooser lets the user pick the target
            // app.
            intent.type = getString(R.string.kk_66)
            startActivity(Intent.createChooser(intent, "Share..."))
        } catch (e: Exception) {
            Log.v("share", e.message.toString())
        }
    }

    // ======================== Permission Granted =============================
    private fun permissionGranted(): Boolean {
        // Returns true only if the permission is already held; otherwise it requests it with
        // request code 1 and returns false at once, before the user has answered.
        return if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            ActivityCompat.requestPermissions(
                activity!!,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
            false
        }
    }

    private fun prepareInt(){
        // Does nothing when no interstitial has finished loading.
        if (mInterstitialAd.isLoaded){
            mInterstitialAd.show()
        }
    }

    override fun onResume() {
        // When the current interstitial isn't loaded, a fresh one is built and loaded, so a later
        // prepareInt may find one ready.
        if (!mInterstitialAd.isLoaded) {
            mInterstitialAd = InterstitialAd(activity)
            mInterstitialAd.adUnitId = getString(R.string.interstitial_id)
            if (!mInterstitialAd.isLoaded)
                mInterstitialAd.loadAd(AdRequest.Builder().build())
        }
        super.onResume()
    }

    override fun onDestroy() {
        // Releasing and nulling mp stops playback and makes every polling thread leave its loop.
        mp?.release()
        mp = null
        super.onDestroy()
    }
}
