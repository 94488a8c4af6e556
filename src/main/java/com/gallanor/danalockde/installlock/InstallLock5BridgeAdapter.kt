/*
 * Shows one row per DLKey lock, each with its alias, a status line and a link or unlink button.
 * Whether a lock counts as paired is read from InstallLock5BridgeActivity.pairedLocks each time a
 * row is bound. Tapping the button sends a local broadcast, DANABRIDGE_PAIR or DANABRIDGE_UNPAIR,
 * with the lock's deviceId, and whichever receiver registered for it does the work. A row only
 * reflects pairedLocks as of its last bind.
 */
package com.gallanor.danalockde.installlock

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

class InstallLock5BridgeAdapter(val rVLocks: ArrayList<DLKey>) : RecyclerView.Adapter<InstallLock5BridgeAdapter.DanapadHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstallLock5BridgeAdapter.DanapadHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        return DanapadHolder(layoutInflater.inflate(R.layout.row_danapad,parent,false))
    }

    override fun getItemCount(): Int {
        return rVLocks.size
    }

    override fun onBindViewHolder(holder: DanapadHolder, position: Int) {

        val lock = rVLocks[position]

        holder.cellalias.text = lock.alias
        holder.cellalias.alpha = 1f
        // Locks already paired with the bridge offer unlinking, the others linking
        if (InstallLock5BridgeActivity.pairedLocks.contains((lock.deviceId).toUpperCase())) {
            holder.celllinkunlink.setImageResource(R.drawable.icon_unlink)
            holder.cellstatus.text = SoularCustomClass2.mContext?.resources?.getString(R.string.islinkedtobridge)
            // The !! throws if mContext is null, while the line above would just set null text.
            holder.cellstatus.setTextColor(SoularCustomClass2.mContext!!.resources.getColor(R.color.colorAccent))
            holder.celllinkunlink.setOnClickListener {
                val intent = Intent("DANABRIDGE_UNPAIR")
                // The broadcast carries deviceId as stored, not upper-cased.
                intent.putExtra("value", lock.deviceId)
                LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(intent)
            }
        }
        else {
            holder.celllinkunlink.setImageResource(R.drawable.icon_link)
            // Clearing the text keeps a recycled row from showing the previous lock's linked
            // status.
            holder.cellstatus.text = ""
            // Setting a new listener on every bind replaces the one from the row's previous lock.
            holder.celllinkunlink.setOnClickListener {
                val intent = Intent("DANABRIDGE_PAIR")
                intent.putExtra("value", lock.deviceId)
                LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(intent)
            }
        }
    }


    /**
     * Looks up the three views once per inflated row, so binding does no findViewById calls.
     */
    class DanapadHolder (itemView : View) : RecyclerView.ViewHolder(itemView) {
        val cellalias : TextView = itemView.findViewById(R.id.row_danapad_alias)
        val cellstatus : TextView = itemView.findViewById(R.id.row_danapad_detail)
        val celllinkunlink : ImageView = itemView.findViewById(R.id.row_danapad_btn_link_unlink)
    }
}
