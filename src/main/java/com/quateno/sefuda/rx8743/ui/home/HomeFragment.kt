/*
 * Lists sound tracks from a local database in a RecyclerView and handles each row's buttons: play
 * or pause, favorite toggle, share, and set as ringtone, alarm or notification tone. Row taps
 * arrive through MusicAdapter.OnItemClicked. Playback state is held in mp, playing and
 * currentView. Background polling threads pass the player position to handler, which moves the
 * seek bar of the current row. Share and tone actions first copy a raw resource to external
 * storage, then hand the file to a share chooser or to MediaStore and RingtoneManager. Banner and
 * interstitial ads load in onCreateView and onResume, and the interstitial may be shown before a
 * row action when isLucky() returns true.
 */
package com.quateno.sefuda.rx8743.ui.home

import android.Manifest
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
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
import com.quateno.sefuda.changable.list
import com.quateno.sefuda.mm9308.Music
import com.quateno.sefuda.root.DbManager
import com.quateno.sefuda.xx8437.MusicAdapter
import com.quateno.sefuda.xx8437.isLucky
import java.io.File
import java.io.FileOutputStream

// This is main fragment

class HomeFragment : Fragment(),MusicAdapter.OnItemClicked {

    private lateinit var homeViewModel: HomeViewModel
    private lateinit var recyclerView: RecyclerView
    /**
     * Rows given to the adapter; showData clears and refills this list from the cursor on every
     * call.
     */
    private val dbList= ArrayList<Music>()
    /**
     * Authority passed to FileProvider.getUriForFile when sharing; it has to match the authority
     * the provider is declared under.
     */
    val provider = "${Pack.IDENTITY}.fileprovider"
    /**
     * Current player, or null when nothing is playing; the polling threads started in
     * controlSeekBar loop only while this is non-null.
     */
    private var mp: MediaPlayer? = null
    /**
     * Duration in milliseconds of the track last created in onPlayBtnClicked; it becomes the seek
     * bar maximum, so progress and player position use the same unit.
     */
    private var totalTime = 0

    // seekBar handler
    private var handler = object : Handler() {
        // The position in milliseconds arrives in msg.what and is applied to the seek bar of
        // currentView, the row tapped last, on the looper of the thread that built this Handler.
        override fun handleMessage(msg: Message) {
            val currentPosition = msg.what
            currentView.findViewById<AppCompatSeekBar>(R.id.seekBar).progress=currentPosition
        }
    }

    /**
     * Set on the first play tap; onPlayBtnClicked tests playing==1 before comparing against this,
     * so it is not read while still unset.
     */
    private lateinit var currentView: View

    private lateinit var mAdView : AdView
    /**
     * Replaced in onResume when not loaded; prepareInt shows it only once loading has finished.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_home, container, false)

        /*
        * init music recyclerView
        * */
        recyclerView=root.findViewById(R.id.recyclerView)
        // If building the list fails, the error is logged and the view is still returned, without
        // rows.
        try {
            recyclerView.layoutManager= LinearLayoutManager(activity!!)
            showData()
        }catch (e:Exception){
            Log.v("recyclerView",e.message.toString())
        }

        /*
        * cunfigure admob
        * */
        mAdView = root.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Built with the activity as context; a load is requested once here, and onResume tries
        // again if nothing has loaded.
        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd.adUnitId = getString(R.string.interstitial_id)
        if (!mInterstitialAd.isLoaded) {
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        }

        return root
    }



    /*
    * recyclerview data
    * */

    private fun showData() {
        try {


            // Cleared first so that a refill after loadDatabase or a favorite toggle does not
            // duplicate rows.
            dbList.clear()

            // Columns are read by index: 0 id, 1 name, 2 resId, 3 fav. The query's column order
            // must match.
            val cursor: Cursor = DbManager(activity!!).getShowData()

            // An empty result sends control to loadDatabase, which runs list() and calls showData
            // again so that the rows are read in a nested call; this outer cursor is closed only
            // after that call returns.
            if(cursor.count==0){
                loadDatabase()
            }else{
                Log.v("step","showdata")
                while (cursor.moveToNext()){
                    val id=cursor.getInt(0)
                    val name=cursor.getString(1)
                    val resId=cursor.getInt(2)
                    val fav=cursor.getInt(3)

                    dbList.add(Music(id,name,resId,fav))
                }
            }
            cursor.close()

            // A new adapter is built on every refresh, with this fragment as its click listener.
            val adapter = MusicAdapter(activity!!,dbList, this)
            recyclerView.adapter=adapter

        }catch (e:Exception){
            Log.v("showData",e.message.toString())
        }
    }

    /*
* db data load
* */

    private fun loadDatabase() {
        try {

            // Reached only from showData when the query returned no rows; after list() runs,
            // showData reads the table again.
            list(activity!!)
            showData()

        }catch (e:Exception){
            Log.v("loadDatabase",e.message.toString())
        }

    }




    /*
    * music play pause functions
    * */
    var playing= 0
    /**
     * Toggle: playing 1 means a track is running, 0 means paused or none. A tap at 0 builds a new
     * player from the start of resId rather than resuming the paused one. A tap on another row
     * while one plays stops that row and starts the tapped one.
     */
    override fun onPlayBtnClicked(resId: Int,itemView:View) {
        // The interstitial may appear before any row action, depending on isLucky().
        if(isLucky()) prepareInt()
        // Switching rows: the old row gets its play icon back and playing drops to 0, so the else
        // branch below releases the old player and starts the new track. For example, with A
        // playing, a tap on B stops A and starts B.
        if(playing==1 && itemView!=currentView){
            playing=0
            currentView.findViewById<ImageButton>(R.id.button).setBackgroundResource(R.drawable.ic_play)
        }
        currentView=itemView
        try{
            if(playing==1){
                playing=0
                mp?.pause()
                // The paused player is never resumed, so it is released, and the null ends its
                // polling threads.
                mp?.release()
                mp=null
                itemView.findViewById<ImageButton>(R.id.button).setBackgroundResource(R.drawable.ic_play)

            }
            else if(playing==0){
                // After a pause mp is already null, so this release only matters when a row switch
                // left a player running.
                mp?.release()
                mp= MediaPlayer.create(activity!!,resId)
                // Milliseconds, read right after create; controlSeekBar then uses it as the seek
                // bar maximum.
                totalTime = mp!!.duration
                mp!!.start()
                playing=1
                itemView.findViewById<ImageButton>(R.id.button).setBackgroundResource(R.drawable.ic_pause)

            }
        }catch (e:Exception){

        }
        // Runs after both branches. After a pause mp is null, so the thread started there exits at
        // once; the seek bar listener is bound to this row either way.
        controlSeekBar(itemView)
    }




    /**
     * Points the tapped row's seek bar at the current player: its range becomes totalTime, user
     * drags seek the player, and a polling thread keeps the bar in step.
     */
    private fun controlSeekBar(itemView: View){

        // set seekBar

        itemView.findViewById<AppCompatSeekBar>(R.id.seekBar).max = totalTime

        itemView.findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is false for updates made by the handler, so polled positions are not
                // seeked back into the player.
                if (fromUser)mp?.seekTo(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        // Polls the player every 500 ms while mp is not null and hands the position, in
        // milliseconds, to the handler on the main thread. Each call of controlSeekBar starts one
        // more such thread; a pause, or the end of the fragment, nulls mp and ends them all.
        Thread(Runnable {
            while (mp!=null){
                try {
                    val msg=Message()
                    // The position is carried in msg.what, which handleMessage reads back as the
                    // progress.
                    msg.what=mp!!.currentPosition
                    handler.sendMessage(msg)
                    Thread.sleep(500)
                }catch (e:Exception){
                    // Errors are logged and the loop goes on; for example, mp!! throws if mp
                    // becomes null between the loop check and this read, and the next check then
                    // ends the loop.
                    Log.v("Thread",e.message.toString())

                }
            }
        }).start()

    }

    /*
     * add item to favorite list function
     * */

    override fun onFavBtnClicked(id: Int, fav: Int) {
        if(isLucky()) prepareInt()
        val dbManager = DbManager(activity!!)
        val selectionArg=arrayOf(id.toString())
        // Flips the stored flag: fav 0 writes 1, and any other value writes 0, so a row at fav 1
        // becomes 0.
        if(fav==0){
            val count = dbManager.update(
                "id=?",
                selectionArg,
                1)
            // The list is rebuilt only when the update reports at least one changed row.
            if(count>0){
                showData()
            }
        }else{
            val count = dbManager.update(
                "id=?",
                selectionArg,
                0)
            if(count>0){
                showData()
            }
        }
    }

    override fun onShareBtnClicked(resId: Int, name: String) {
        if(isLucky()) prepareInt()
        // When the permission is missing, permissionGranted starts the request and returns false,
        // so this tap only prompts and the user must tap share again.
        if (permissionGranted()) {
            try {
                saveMusicToLocal(resId, name)
            }catch (e:Exception){
                Log.v("share",e.message.toString())
            }
        }
    }




    /*
    * set ringtone, alarm or notification sound
    * */
    override fun onToneBtnClicked(resId: Int, name: String) {
        if(isLucky()) prepareInt()
        // From Android M on, this depends on the user's WRITE_SETTINGS grant; without it, the else
        // branch offers to open that settings screen for this package.
        if(settingsCanWrite()) {
            val dialogView=layoutInflater.inflate(R.layout.option_dialog,null)

            val dialog=Dialog(activity!!)
            dialog.setContentView(dialogView)

            // type: 1 ringtone, 2 alarm, 3 notification
            dialogView.findViewById<Button>(R.id.btnRingtone).setOnClickListener {
                // The file on disk is named after the row with .mp3 appended, and setRingtone
                // later removes the suffix for the title.
                saveRingtone("$name.mp3", resId, 1)
                dialog.dismiss()
            }
            dialogView.findViewById<Button>(R.id.btnAlarm).setOnClickListener {
                saveRingtone("$name.mp3", resId, 2)
                dialog.dismiss()
            }
            dialogView.findViewById<Button>(R.id.btnNotification).setOnClickListener {
                saveRingtone("$name.mp3", resId, 3)
                dialog.dismiss()
            }
            dialog.show()
        }else{
            val alert = AlertDialog.Builder(activity!!)
            alert.setMessage("You must allow the app to read and write settings")
            alert.setPositiveButton("Ok") { dialog, which ->
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                // A package: URI opens the write-settings screen for this app only.
                intent.data = Uri.parse("package:" + Pack.IDENTITY)
                startActivity(intent)
            }
            alert.setNegativeButton("Cancel") { dialog, which ->

            }

            alert.show()
        }
    }

    /**
     * Copies the raw resource to the app_name folder in external storage, then registers it
     * through setRingtone. Without storage permission it returns after starting the permission
     * request.
     */
    private fun saveRingtone(
        name:String,
        resId: Int,
        type:Int)
    {
        try {
            // Save the ringtone to My Files
            if (!permissionGranted()) return

            val path= File(Environment.getExternalStorageDirectory(),getString(R.string.app_name))

            if (!path.exists()) {
                // mkdir makes only this one folder under the storage root.
                path.mkdir()
            }
            val file = File(path, name)
            // A file of the same name is overwritten.
            val out = FileOutputStream(file)
            val inputStream = resources.openRawResource(resId)
            val buff = ByteArray(1024)

            try {
                var read: Int
                // Copies in 1024-byte chunks until read returns -1; a 2500-byte resource is
                // written as 1024, 1024 and 452 bytes.
                while (true) {
                    read = inputStream.read(buff)
                    if (read <= 0) {
                        break
                    }
                    out.write(buff, 0, read)
                }

            } catch (e: Exception) {
                // A copy error is logged, and the incomplete file is not set as a tone.
                Log.v("save_ringtone", e.message.toString())
                return

            } finally {
                // Both streams close on success, on error and on the early return.
                inputStream.close()
                out.close()
            }

            // Reached only after the whole resource has been copied.
            setRingtone(name, file, type)

        }catch (e:Exception){
            Log.v("ready_file",e.message.toString())

        }
    }

    /**
     * Registers the copied file in MediaStore as audio flagged for one use, then makes it the
     * system default for that use.
     */
    private fun setRingtone(name: String, file: File, type: Int){

        Log.v("step","setRingtone")
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        // The title is the name without .mp3, so "Bell.mp3" becomes "Bell".
        values.put(MediaStore.MediaColumns.TITLE,  name.removeSuffix(".mp3"))
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
        values.put(MediaStore.MediaColumns.SIZE,file.length())

        // type: 1 ringtone, 2 alarm, 3 notification
        when(type){
            1->{
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
                values.put(MediaStore.Audio.Media.IS_ALARM, false)
                values.put(MediaStore.Audio.Media.IS_MUSIC, false)
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
            }
            3->{
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false)
                values.put(MediaStore.Audio.Media.IS_ALARM, false)
                values.put(MediaStore.Audio.Media.IS_MUSIC, false)
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
            }
            2->{
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false)
                values.put(MediaStore.Audio.Media.IS_ALARM, true)
                values.put(MediaStore.Audio.Media.IS_MUSIC, false)
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
            }

        }


        val resolver = activity!!.contentResolver

        val collection= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // Removes any earlier MediaStore row for the same path before inserting, so setting the
        // same track again does not add a second entry.
        resolver.delete(
            collection,
            MediaStore.Audio.Media.DATA + "=?",
            arrayOf(file.absolutePath)
        )
        // The new row's content URI is passed unchanged to RingtoneManager for the chosen type.
        val newUri = resolver.insert(collection, values)

        // Same type codes as above; each branch sets a different default and shows its own
        // confirmation message.
        when(type){
            1->{
                RingtoneManager.setActualDefaultRingtoneUri(
                    activity!!,
                    RingtoneManager.TYPE_RINGTONE,
                    newUri
                )
                Toast.makeText(context,
                    getString(R.string.hb33),Toast.LENGTH_SHORT).show()
            }
            3->{
                RingtoneManager.setActualDefaultRingtoneUri(
                    activity!!,
                    RingtoneManager.TYPE_NOTIFICATION,
                    newUri
                )

                Toast.makeText(context,getString(
                    R.string.kk344),Toast.LENGTH_SHORT).show()
            }
            2->{
                RingtoneManager.setActualDefaultRingtoneUri(
                    activity!!,
                    RingtoneManager.TYPE_ALARM,
                    newUri
                )
                Toast.makeText(context,getString(
                    R.string.ff67),Toast.LENGTH_SHORT).show()
            }

        }
    }


    private fun settingsCanWrite(): Boolean {

        // From Android M on, the system-settings grant decides; below M, a manifest permission
        // named in a string resource is checked instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.System.canWrite(context)
        } else {
            val permission = ContextCompat.checkSelfPermission(activity!!,
                getString(R.string.pp8932)
            )
            permission == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Copies the track to the storage root as name.mp3 and offers it to other apps through the
     * share chooser.
     */
    private fun saveMusicToLocal(resId: Int,name: String){
        // Copy the music to external storage before sharing it


        val out = FileOutputStream(File(Environment.getExternalStorageDirectory(), "$name.mp3"))
        val inputStream = resources.openRawResource(resId)
        val buff = ByteArray(1024)


        // No catch here, so copy errors reach onShareBtnClicked, which logs them and shares
        // nothing.
        try {
            var read: Int
            while (true) {
                read = inputStream.read(buff)

                if (read <= 0) {
                    break
                }
                out.write(buff, 0, read)
            }

        } finally {
            inputStream.close()
            out.close()
        }

        try {
            // The same path written above, so the shared URI points at the file just copied.
            val path= File(Environment.getExternalStorageDirectory(),"$name.mp3")
            // Turns the file into a content URI under the provider authority; if the path is
            // outside the provider's configured paths this throws, and the catch below logs it.
            val contentUri= FileProvider.getUriForFile(context!!,provider,path)
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            // Lets the receiving app read the content URI without having storage permission
            // itself.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.type = "audio/mp3"
            startActivity(Intent.createChooser(shareIntent, "Share..."))
        }catch (e:Exception){
            Log.v("share",e.message.toString())

        }

    }

    /**
     * Returns whether storage write permission is held; if it is not, the request starts with
     * request code 1, and the method still returns false because the request is asynchronous.
     */
    private fun permissionGranted():Boolean{
        var granted=true
        if(ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED){
            val perArray= arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

            ActivityCompat.requestPermissions(activity!!,perArray,1)
            granted=false
        }
        return granted
    }

    override fun onResume() {
        // A fresh interstitial is built only when the current one has not loaded, so a loaded ad
        // is kept for prepareInt.
        if (!mInterstitialAd.isLoaded) {
            mInterstitialAd = InterstitialAd(activity)
            mInterstitialAd.adUnitId = getString(R.string.interstitial_id)
            if (!mInterstitialAd.isLoaded) {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }

        super.onResume()
    }

    override fun onDestroy() {
        // Playback is not tied to the view; it stops here, when the fragment itself is destroyed.
        mp?.release()
        mp=null
        super.onDestroy()
    }

    /**
     * Shows the interstitial only if it has loaded; otherwise it does nothing and requests no new
     * ad.
     */
    private fun prepareInt() {
        Log.v("inter","try")
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }
}
