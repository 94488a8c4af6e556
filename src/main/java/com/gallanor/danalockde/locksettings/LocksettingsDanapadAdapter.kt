/*
 * Shows a list of DLV3Key Danapads as rows with alias, Bluetooth availability and link state
 * relative to the lock selected in MainActivity, and turns button taps into local broadcasts that
 * carry the pad's deviceId. Availability and links come from static maps on
 * LockSettingsDanapadPairingActivity, keyed by upper-cased deviceId, where DanaPad_Lock_Dict maps
 * a pad to the id of the lock it is bound to. Each row takes one of three states: unbound, bound
 * to the selected lock, or bound to another lock. The state is read only at bind time.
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
     * Keeps the caller's list by reference, so rows reflect changes to it only after the adapter
     * is notified.
     */
    class LocksettingsDanapadAdapter(val rVLocks: ArrayList<DLV3Key>):
        RecyclerView.Adapter<LocksettingsDanapadAdapter.DanapadHolder>()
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
            val currentko = rVLocks [position]
            holder.cellalias.text = currentko.alias
            holder.cellalias.alpha = (1.0).toFloat()

            // The Bluetooth icon is active only when the upper-cased deviceId is a key in
            // mAllInstallableDanaPads; the mapped value is not read.
            if (LockSettingsDanapadPairingActivity.mAllInstallableDanaPads [currentko.deviceId.toUpperCase()] != null)
            {
                holder.cellbluetoothicon.setImageResource (R.drawable.bluetoothicon_active)
            }else
            {
                holder.cellbluetoothicon.setImageResource (R.drawable.bluetoothicon)
            }

            // No entry means this pad is bound to no lock: the link icon is inactive and any link
            // listener left by an earlier bind of this recycled holder is cleared.
            if (LockSettingsDanapadPairingActivity.DanaPad_Lock_Dict [currentko.deviceId.toUpperCase()] == null)
            {
                holder.celllinkunlink.setImageResource(R.drawable.icon_link_inactive)
                holder.celllinkunlink.setOnClickListener(null)
                holder.cellstatus.text = ""
                holder.cellstatus.setTextColor(SoularCustomClass2.mContext!!.resources.getColor(R.color.dana_darkgreylight))
            } else
            {
                // Only the selected id is upper-cased, and the dict value is compared as stored.
                // With DanaPad_Lock_Dict["AB12"] = "CD34" and a selected entry "cd34", "CD34"
                // equals "CD34", so the unlink state is shown. A stored value of "cd34" would fall
                // to the link branch instead.
                if (LockSettingsDanapadPairingActivity.DanaPad_Lock_Dict [currentko.deviceId.toUpperCase()] == MainActivity.rVkeys[MainActivity.rVkeys_selected].toUpperCase())
                {
                    holder.celllinkunlink.setImageResource (R.drawable.icon_unlink)
                    holder.cellstatus.setTextColor(SoularCustomClass2.mContext!!.resources.getColor(R.color.colorAccent))

                    // Unlinking is offered only when the pad is bound to the selected lock, and
                    // DANAPAD_UNPAIR carries the pad's deviceId as stored.
                    holder.celllinkunlink.setOnClickListener {

                        val intent = Intent("DANAPAD_UNPAIR")
                        intent.putExtra("value", currentko.deviceId)
                        LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(intent)
                    }

                    val selectkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]

                    // rVkeys holds only ids, so the alias comes from scanning mKeys for a matching
                    // deviceId; when several keys match, the last match's alias is used.
                    for (key in MainActivity.mKeys)
                    {
                        if (key.deviceId.toUpperCase() == selectkey.toUpperCase())
                        {
                            holder.cellstatus.text = SoularCustomClass2.mContext!!.resources.getString(R.string.airbnbislinked1)+ " "+ key.alias + " " +  SoularCustomClass2.mContext!!.resources.getString(R.string.airbnbislinked2)
                        }
                    }

                }else
                {
                    // This branch is a pad bound to a different lock: the link icon is active, and
                    // a tap sends DANAPAD_PAIR for this pad.
                    holder.celllinkunlink.setImageResource (R.drawable.icon_link)
                    holder.cellstatus.text = ""

                    holder.celllinkunlink.setOnClickListener {

                        val intent = Intent("DANAPAD_PAIR")
                        intent.putExtra("value", currentko.deviceId)
                        LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(intent)

                    }

                }


            }

            // The get-info and settings listeners are set on every bind whatever the link state;
            // the settings broadcast also carries the alias under "alias".
            holder.cellgetinfo.setOnClickListener {

                val intent = Intent("DANAPAD_GETINFO")
                intent.putExtra("value", currentko.deviceId)
                LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(intent)

            }

            holder.cellsettings.setOnClickListener {

                val intent = Intent("DANAPAD_SETTINGS")
                intent.putExtra("value", currentko.deviceId)
                intent.putExtra("alias", currentko.alias)
                LocalBroadcastManager.getInstance(holder.cellalias.context).sendBroadcast(intent)

            }

        }

        /**
         * Looks up the row views once for each inflated row, using the same row_danapad layout and
         * ids as the bridge adapter's holder.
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
