/*
 * Binds a list of Music entries to RecyclerView rows, each showing a name, a favourite icon and
 * four buttons. Each holder remembers the entry it was last bound to. Its click listeners are
 * attached once, when the holder is created, and they forward that entry's fields to the
 * OnItemClicked callback. The owner of the callback carries out the actions.
 */
package com.quateno.sefuda.xx8437

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.quateno.sefuda.R
import com.quateno.sefuda.mm9308.Music

class MusicAdapter(
    val context: FragmentActivity?,
    private val arrayMusic: ArrayList<Music>,
    private val onItemClicked: OnItemClicked

) : RecyclerView.Adapter<MusicAdapter.MyViewHolder>() {


     inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Reassigned on every bind, so the listeners of a recycled holder act on the row it
         * currently shows.
         */
        private var currentMusic: Music?= null
        private var currentPosition: Int = 0

        /**
         * The listeners are set once per holder, not once per bind, and they read currentMusic
         * when clicked instead of capturing an item.
         */
        init {
            itemView.findViewById<ImageButton>(R.id.button).setOnClickListener {
                // Only the play callback also receives the row view.
                onItemClicked.onPlayBtnClicked(currentMusic?.musicId!!,itemView)
            }
           itemView.findViewById<ImageButton>(R.id.item_fav).setOnClickListener {
                // Sends the favourite flag as it was bound. The icon changes only when the item is
                // bound again with a new favourite value.
                onItemClicked.onFavBtnClicked(currentMusic!!.id,currentMusic!!.favorite)
           }
           itemView.findViewById<ImageButton>(R.id.item_share).setOnClickListener {
               onItemClicked.onShareBtnClicked(currentMusic?.musicId!!, currentMusic?.musicName!!)
           }
           itemView.findViewById<ImageButton>(R.id.item_tone).setOnClickListener {
               onItemClicked.onToneBtnClicked(currentMusic?.musicId!!, currentMusic?.musicName!!)
           }
        }

        fun setData(music: Music?, position: Int) {
            // A null item leaves the previous name and icon shown, but currentMusic is still set
            // to null.
            music?.let {
                itemView.findViewById<TextView>(R.id.item_musicName).text = music.musicName

                // Only the value 1 counts as a favourite, and any other value shows the outline
                // icon. Both branches set the background, so a recycled row never keeps the
                // previous item's icon.
                if (music.favorite == 1) {
                    itemView.findViewById<ImageButton>(R.id.item_fav).setBackgroundResource(R.drawable.ic_favorite_red)
                } else {
                    itemView.findViewById<ImageButton>(R.id.item_fav).setBackgroundResource(R.drawable.ic_favorite_border)
                }
            }

            this.currentMusic = music
            this.currentPosition = position
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so that the row gets its layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayMusic.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val music = arrayMusic[position]
        holder.setData(music, position)
    }

    /**
     * For play, share and tone, resId receives musicId. For favourite, id receives the row id.
     */
    interface OnItemClicked {
        fun onPlayBtnClicked(resId: Int, itemView: View)
        fun onShareBtnClicked(resId: Int, name: String)
        fun onToneBtnClicked(resId: Int, name: String)
        fun onFavBtnClicked(id: Int, fav:Int)
    }
}
