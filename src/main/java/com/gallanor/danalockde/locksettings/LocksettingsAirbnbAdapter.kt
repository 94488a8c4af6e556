/*
 * Binds a list of ab_appartment entries to row_airbnb rows, loading each thumbnail with Glide and
 * showing either a link or an unlink button. A row whose id equals the listing_id held by
 * LocksettingsAirbnb.misassociated gets a status text with the selected key's alias and the unlink
 * button; every other row gets the link button. Button taps are not handled here but sent as local
 * broadcasts carrying the row id, so the owning screen must register for both actions.
 */
package com.gallanor.danalockde.locksettings

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.ab_appartment
import java.util.Locale

class LocksettingsAirbnbAdapter(val locklogarray: MutableList<ab_appartment>)
    : RecyclerView.Adapter<LocksettingsAirbnbAdapter.notificationsHolder>() {
    /**
     * Looks up the row's views once per holder, so rebinding a recycled row needs no findViewById
     * calls.
     */
    class notificationsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellname: TextView = itemView.findViewById(R.id.row_airbnb_name)
        val cellstatus: TextView = itemView.findViewById(R.id.row_airbnb_status)
        val cellbtnlink: ImageView = itemView.findViewById(R.id.row_airbnb_btn_link)
        val cellbtnunlink: ImageView = itemView.findViewById(R.id.row_airbnb_btn_unlink)
        val cellimage: ImageView = itemView.findViewById(R.id.row_airbnb_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): notificationsHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.row_airbnb, parent, false)
        return notificationsHolder(view)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }

    override fun onBindViewHolder(holder: notificationsHolder, position: Int) {
        holder.cellname.text = locklogarray[position].name
        var thumbnail_url = locklogarray[position].picture_url
        // Every occurrence of "large" in the URL is replaced, so "pics/large/1.jpg" becomes
        // "pics/small/1.jpg".
        thumbnail_url = thumbnail_url.replace("large", "small")
        // Uses the app-wide context from SoularCustomClass2 rather than the view's, and throws if
        // it is null.
        Glide.with(SoularCustomClass2.mContext!!).load(thumbnail_url).into(holder.cellimage)

        // deciding whitch button is activated
        var airbnb_activated_foranotherlock = false
        if (LocksettingsAirbnb.misassociated?.airbnb?.listing_id == locklogarray[position].id) {
            airbnb_activated_foranotherlock = true
            // get alias of lock
            var alias = ""
            // The selected entry of rVkeys is the device id whose key alias is shown in the
            // status.
            val targetDeviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            var dlkey_found: DLKey? = null
            // Compares case-insensitively via uppercase and keeps the last matching key, since the
            // loop does not break. With no match the alias stays empty.
            for (dlkey in MainActivity.mKeys) { if (dlkey.deviceId.uppercase(Locale.getDefault()) == targetDeviceId.uppercase(Locale.getDefault())) { dlkey_found = dlkey } }
            if (dlkey_found != null) { alias = dlkey_found.alias }
            holder.cellstatus.text = SoularCustomClass2.mContext!!.getString(R.string.airbnbislinked1) + " " + alias + SoularCustomClass2.mContext!!.getString(R.string.airbnbislinked2)
        }
        // Only one button shows at a time: alpha 0 hides the other, and its lower elevation draws
        // it beneath the visible one.
        if (airbnb_activated_foranotherlock) {
            holder.cellbtnunlink.alpha = 1f
            holder.cellbtnlink.alpha = 0f
            holder.cellbtnlink.elevation = 0f
            holder.cellbtnunlink.elevation = 1f
            holder.cellbtnunlink.setOnClickListener {
                // Receivers read the row id from the "value" extra.
                val intent = Intent("LOCKSETTINGSAIRBNB_RESPONSE_UNLINK")
                intent.putExtra("value", locklogarray[position].id)
                LocalBroadcastManager.getInstance(holder.cellname.context).sendBroadcast(intent)
            }
        } else {
            // The status is cleared explicitly because a recycled holder may still show a previous
            // row's linked text.
            holder.cellstatus.text = ""
            holder.cellbtnunlink.alpha = 0f
            holder.cellbtnlink.alpha = 1f
            holder.cellbtnlink.elevation = 1f
            holder.cellbtnunlink.elevation = 0f
            holder.cellbtnlink.setOnClickListener {
                val intent = Intent("LOCKSETTINGSAIRBNB_RESPONSE_LINK")
                intent.putExtra("value", locklogarray[position].id)
                LocalBroadcastManager.getInstance(holder.cellname.context).sendBroadcast(intent)
            }
        }

    }
}
