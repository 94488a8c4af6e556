/*
 * Shows a list of PinCode entries as rows that display each PIN's text. Taps on a row's delete or
 * edit button become local broadcasts carrying that row's position, so the screen that registered
 * a receiver makes the actual change to the list.
 */
package com.gallanor.danalockde.locksettings

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.welviro.dmi.models.PinCode
import com.gallanor.danalockde.R

import java.util.ArrayList

/**
 * Item count and binding read this list directly each time, so whoever changes it must notify the
 * adapter before the rows show the new contents.
 */
class LocksettingsDanapadPINSAdapter(val rVLocks: ArrayList<PinCode>):
    RecyclerView.Adapter<LocksettingsDanapadPINSAdapter.DanapadPINSHolder>() {

    class DanapadPINSHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellpin: TextView = itemView.findViewById(R.id.row_danapadpins_pin)
        /**
         * Both buttons are looked up as ImageButton but stored as ImageView, since only their
         * click listeners are used.
         */
        val celldelete: ImageView = itemView.findViewById<ImageButton>(R.id.row_danapadpins_btn_delete)
        val celledit: ImageView = itemView.findViewById<ImageButton>(R.id.row_danapadpins_btn_edit)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DanapadPINSHolder {
        return DanapadPINSHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_danapadpins, parent, false))
    }

    override fun getItemCount(): Int {
        return rVLocks.size
    }

    override fun onBindViewHolder(holder: DanapadPINSHolder, position: Int) {
        val item = rVLocks[position]

        holder.cellpin.text = item.pinCodeString
        holder.cellpin.alpha = 1.0f

        // The click listener is attached on every bind, so a recycled holder replaces the listener
        // left by its previous row.
        holder.celldelete.setOnClickListener {
            val intent = Intent("DANAPAD_DELETEPIN")
            // The extra is the position captured when the row was bound. For example, tapping
            // delete on the third row sends 2, and the receiver indexes its own list with it.
            intent.putExtra("value", position)
            LocalBroadcastManager.getInstance(holder.cellpin.context).sendBroadcast(intent)
        }

        holder.celledit.setOnClickListener {
            val intent = Intent("DANAPAD_EDITPIN")
            intent.putExtra("value", position)
            LocalBroadcastManager.getInstance(holder.cellpin.context).sendBroadcast(intent)
        }

    }
}
