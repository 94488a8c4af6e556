/*
 * Shows a list of adv_advertisment entries as rows, each with body text and optional ok and cancel
 * buttons. onBindViewHolder fills the body and hides both buttons. It then shows and wires a
 * button only if the entry's controls list contains a control with that id. A tap sends a local
 * broadcast, NOTIFICATION_RESPONSE_OK or NOTIFICATION_RESPONSE_CANCEL, with the entry's token in
 * the "value" extra.
 */
package com.gallanor.danalockde.notifications

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.adv_advertisment

class notificationsAdapter(val locklogarray: List<adv_advertisment>): RecyclerView.Adapter<notificationsAdapter.notificationsHolder>() {




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): notificationsHolder {
    return notificationsAdapter.notificationsHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_notifications, parent, false))
}

    override fun getItemCount(): Int {
    return locklogarray.size
}

    override fun onBindViewHolder(holder: notificationsAdapter.notificationsHolder, position: Int) {
    if (locklogarray[position].template == "inviteshadow")
    {
        // For invite entries a doubled possessive is collapsed, e.g. "Name'ss" → "Name's", and the
        // acceptinvite string is added after a space.
        holder.cellbody.text = locklogarray[position].body.replace("'ss", "'s") + " " + SoularCustomClass2.mContext?.getResources()
            ?.getString(R.string.acceptinvite)

    }else{
        holder.cellbody.text = locklogarray[position].body

    }
        // Rows are recycled, so both buttons are hidden and unwired first. Otherwise a row without
        // controls would keep the previous entry's visible button and its token.
        holder.cellbtnok.alpha = 0.0f
        holder.cellbtnok.setOnClickListener(null)
        holder.cellbtncancel.alpha = 0.0f
        holder.cellbtncancel.setOnClickListener(null)
        for (item in locklogarray.get(position).controls){
            if (item.id == "ok")
            {
                holder.cellbtnok.alpha = 1.0f
                holder.cellbtnok.setOnClickListener {
                    val intent = Intent("NOTIFICATION_RESPONSE_OK")
                    // position is captured at bind time, and the token is read from the list only
                    // when the button is tapped.
                    intent.putExtra("value", locklogarray[position].token )
                    LocalBroadcastManager.getInstance(holder.cellbody.context).sendBroadcast(intent)
                }

            }
            if (item.id == "cancel")
            {
                holder.cellbtncancel.alpha = 1.0f
                holder.cellbtncancel.setOnClickListener {
                    val intent = Intent("NOTIFICATION_RESPONSE_CANCEL")
                    intent.putExtra("value", locklogarray[position].token )
                    LocalBroadcastManager.getInstance(holder.cellbody.context).sendBroadcast(intent)
                }

            }
        }
}

    /**
     * Looks up the three row views once, when the holder is created, so each bind reuses them.
     */
    class notificationsHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val cellbody = itemView.findViewById<TextView>(R.id.row_notifications_body)
        val cellbtnok = itemView.findViewById<ImageView>(R.id.row_notifications_btn_ok)
        val cellbtncancel = itemView.findViewById<ImageView>(R.id.row_notifications_btn_cancel)
    }
}
