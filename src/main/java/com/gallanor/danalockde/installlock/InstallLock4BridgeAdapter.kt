/*
 * Lists a bridge's Wi-Fi access points, one row per entry, showing each SSID and its signal
 * strength. A tapped row announces its SSID by local broadcast.
 */
package com.gallanor.danalockde.installlock

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.welviro.dmi.Dmi_AfiClient_Bridge
import com.gallanor.danalockde.R

/**
 * The Wi-Fi access points a bridge found, one row each. A tapped row sends the local broadcast
 * CONNECTBRIDGE_TO_WIFI with the SSID in "value"; the bridge Wi-Fi screens receive it.
 */
class InstallLock4BridgeAdapter(val rVAccessPoints: ArrayList<Dmi_AfiClient_Bridge.AccessPoint>) : RecyclerView.Adapter<InstallLock4BridgeAdapter.AccessPointHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessPointHolder {
        return AccessPointHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_danabridgeaccesspoints, parent, false))
    }

    override fun getItemCount(): Int {
        return rVAccessPoints.size
    }

    override fun onBindViewHolder(holder: AccessPointHolder, position: Int) {
        val accessPoint = rVAccessPoints[position]
        holder.cellssid.text = accessPoint.ssid
        // rssi is shown as given, followed by dBm, for example "-60 dBm".
        holder.cellrssi.text = "" + accessPoint.rssi + " dBm"
        // The listener is set on every bind, so a recycled row sends the SSID of the entry it now
        // shows, captured from the list at bind time.
        holder.itemView.setOnClickListener {
            val intent = Intent("CONNECTBRIDGE_TO_WIFI")
            intent.putExtra("value", accessPoint.ssid)
            LocalBroadcastManager.getInstance(holder.itemView.context).sendBroadcast(intent)
        }
    }

    class AccessPointHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cellssid: TextView = itemView.findViewById(R.id.row_danabridgeaccesspoints_ssid)
        val cellrssi: TextView = itemView.findViewById(R.id.row_danabridgeaccesspoints_rssi)
    }
}
