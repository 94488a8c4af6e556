/*
 * Shows a list of DLV3Key bridges as rows with alias, availability icon and pairing state, and
 * turns taps on the row buttons into local broadcasts that carry the bridge's deviceId. Each bind
 * reads static state from LocksettingsDanabridgeActivity (mAllInstallableDanaBridges,
 * pairedBridges) and from MainActivity (mKeys, rVkeys_selected), keyed by upper-cased deviceId.
 * The rows show changes to that state only after they are bound again.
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

import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.prirevel.keys.DLV3Key

/**
 * Keeps the caller's list by reference, so changes to that list appear only after the adapter is
 * notified.
 */
class LocksettingsDanabridgeAdapter(val rVLocks: ArrayList<DLV3Key>):
    RecyclerView.Adapter<LocksettingsDanabridgeAdapter.DanapadHolder>()
    {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DanapadHolder
    {
        val inflater = LayoutInflater.from(parent.context)
        val cellform = inflater.inflate(R.layout.row_danapad, parent, false)
        return DanapadHolder(cellform)
    }

    override fun getItemCount(): Int
    {
        return rVLocks.size
    }

    override fun onBindViewHolder(holder: DanapadHolder, position: Int)
    {
        // The get-info button is made fully transparent in bridge rows, and no click listener is
        // set on it here.
        holder.cellgetinfo.alpha = (0.0).toFloat()

        val currentKey = rVLocks [position]
        holder.cellalias.text = currentKey.alias
        holder.cellalias.alpha = (1.0).toFloat()

        // The lookup uses the upper-cased deviceId, so a bridge with id "ab12" matches only the
        // map key "AB12".
        if (LocksettingsDanabridgeActivity.mAllInstallableDanaBridges [currentKey.deviceId.toUpperCase()] != null)
        {
            holder.cellbluetoothicon.setImageResource (R.drawable.bluetoothicon_active)
        }else
        {
            holder.cellbluetoothicon.setImageResource (R.drawable.bluetoothicon)
        }

        // Indexes mKeys with rVkeys_selected on every bind, so that index must be in range
        // whenever a row binds; the alias goes into the linked status text.
        val selectkey = MainActivity.mKeys[MainActivity.rVkeys_selected]

        if ((LocksettingsDanabridgeActivity.pairedBridges.contains(currentKey.deviceId.toUpperCase())))
        {
            holder.celllinkunlink.setImageResource(R.drawable.icon_unlink)
            holder.cellstatus.text = SoularCustomClass2.mContext!!.resources.getString(R.string.airbnbislinked1) + " " + selectkey.alias + " " + SoularCustomClass2.mContext!!.resources.getString(R.string.airbnbislinked2)
            holder.cellstatus.setTextColor (SoularCustomClass2.mContext!!.resources.getColor(R.color.colorAccent))

            // Each bind replaces the listener, so a recycled holder never keeps an action from an
            // earlier row; the intent carries the deviceId as stored, not upper-cased.
            holder.celllinkunlink.setOnClickListener {

                val intent = Intent("PELRATRO_UNPAIRBRIDGE")
                intent.putExtra("value", currentKey.deviceId)
                LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(intent)

            }

        } else {
            holder.celllinkunlink.setImageResource(R.drawable.icon_link)
            holder.cellstatus.text = ""

            holder.celllinkunlink.setOnClickListener {

                val intent = Intent("PELRATRO_PAIRBRIDGE")
                intent.putExtra("value", currentKey.deviceId)
                LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(intent)
            }

        }

        // The settings broadcast carries both the deviceId under "value" and the alias under
        // "alias".
        holder.cellsettings.setOnClickListener {

            val intent = Intent("DANABRIDGE_SETTINGS")
            intent.putExtra("value", currentKey.deviceId)
            intent.putExtra("alias", currentKey.alias)
            LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(intent)

        }

    }

    /**
     * Looks up the row views once for each inflated row, and every later bind reuses them.
     */
    class DanapadHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellalias: TextView = itemView.findViewById(R.id.row_danapad_alias)
        val cellstatus: TextView = itemView.findViewById(R.id.row_danapad_detail)
        val cellbluetoothicon: ImageView = itemView.findViewById(R.id.row_danapad_bluetoothicon)
        val cellgetinfo: ImageView = itemView.findViewById(R.id.row_danapad_btn_getinfo)
        val celllinkunlink: ImageView = itemView.findViewById(R.id.row_danapad_btn_link_unlink)
        val cellsettings: ImageView = itemView.findViewById(R.id.row_danapad_btn_settings)
    }
}
