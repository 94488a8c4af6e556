/*
 * Binds each device ID string in rVKeys to a row that shows a lock icon and a name, taking names
 * and lock states from shared maps on MainActivity. onCreateViewHolder inflates row_rvkeys at a
 * width derived from MainActivity.deviceswidth. onBindViewHolder resets the recycled row to the
 * unknown look, then finds the matching key, replaces the ID with its alias and chooses open,
 * closed or unknown. State comes from mAllDevices_lockstate when the device has a last-seen entry,
 * and otherwise from a recent bridgeLockState entry.
 */
package com.gallanor.danalockde

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.Calendar

/**
 *  Provides a binder pattern of UI elements and data. Since we show the lock in the MainActivity views, we need to update them with the each "new lock scan", so
 *  we call this adapter, which manipulates the UI.
 */
class rVkeysAdapter(val rVKeys: ArrayList<String>) :
    RecyclerView.Adapter<rVkeysAdapter.rVKeysHolder>() {

    override fun onBindViewHolder(holder: rVKeysHolder, position: Int) {

        // A recycled holder keeps the icon, text color and rotation of its previous row, so all
        // three are reset first. The zero-length animator sets the rotation back to 0.
        holder.lockstatus.setImageResource(R.drawable.lockstatus_unknown)
        val animunknown = ObjectAnimator.ofFloat(holder.lockstatus, View.ROTATION, 0f, 0f).setDuration(0)
        animunknown.start()
        holder.lockname.setTextColor(Color.rgb(224,225,225))

        var itemTitle = rVKeys.get(position)

        // IDs match case-insensitively, and every key is checked, so if two keys match, the last
        // one sets the alias and state. With no match, the raw ID stays as the title and the state
        // stays unknown.
        MainActivity.mKeys.forEach { key ->
            if (itemTitle.toUpperCase().equals(key.deviceId.toUpperCase())) {


                itemTitle = key.alias

                // if device lockstate is known by dana lock api/native app. has priority.
                if (MainActivity.mAllDevices_lastseen[key.deviceId.toUpperCase()] != null) {

                    if (MainActivity.mAllDevices_lockstate[key.deviceId.toUpperCase()] != null) {

                        if (MainActivity.mAllDevices_lockstate[key.deviceId.toUpperCase()] == 0) {

                            holder.lockstatus.setImageResource(R.drawable.lockstatus_open)
                            holder.lockname.setTextColor(Color.rgb(180,206,75))

                        } else if (MainActivity.mAllDevices_lockstate[key.deviceId.toUpperCase()] == 1) {

                            holder.lockstatus.setImageResource(R.drawable.lockstatus_close)
                            holder.lockname.setTextColor(Color.rgb(234,86,53))

                        } else {
                            holder.lockstatus.setImageResource(R.drawable.lockstatus_unknown)
                            holder.lockname.setTextColor(Color.rgb(224,225,225))

                        }
                    } else {
                        holder.lockstatus.setImageResource(R.drawable.lockstatus_unknown)
                        holder.lockname.setTextColor(Color.rgb(224,225,225))

                    }
                }

                // use the bridge lock state, when device lockstate is not available at dana lock api/native app
                else {


                    // bridgeLockState is looked up by the ID exactly as stored in the key, without
                    // uppercasing.
                    val lockstate= MainActivity.bridgeLockState[key.deviceId]?.state
                    val statetime= MainActivity.bridgeLockState[key.deviceId]?.time

                    val nowtime = Calendar.getInstance().getTimeInMillis();

                    if ( lockstate == null || statetime == null) {
                        holder.lockstatus.setImageResource(R.drawable.lockstatus_unknown)
                        holder.lockname.setTextColor(Color.rgb(224,225,225))
                    }
                    else if ( (nowtime - statetime) < 120000) {

                        if (lockstate.toUpperCase() == "LOCKED") {
                            holder.lockstatus.setImageResource(R.drawable.lockstatus_close)
                            holder.lockname.setTextColor(Color.rgb(234,86,53))
                        } else if (lockstate.toUpperCase() == "UNLOCKED") {
                            holder.lockstatus.setImageResource(R.drawable.lockstatus_open)
                            holder.lockname.setTextColor(Color.rgb(180,206,75))
                        }
                        else  {
                            holder.lockstatus.setImageResource(R.drawable.lockstatus_unknown)
                            holder.lockname.setTextColor(Color.rgb(224,225,225))
                        }
                    }
                    else  {
                        holder.lockstatus.setImageResource(R.drawable.lockstatus_unknown)
                        holder.lockname.setTextColor(Color.rgb(224,225,225))
                    }
                }
            }
        }

        holder.lockname.setText(itemTitle)

        // clicking the lock icon broadcasts an unlock request for this device without the spring
        holder.lockstatus.setOnClickListener {

                        val gerdalockmsgname = "UNLOCK_WITHOUTSPRING"
                        val intent = Intent(gerdalockmsgname)
                        // position is captured at bind time, so the extra holds the ID that was in
                        // this slot when the row was last bound.
                        intent.putExtra("value", rVKeys.get(position))
                        var lbm = LocalBroadcastManager.getInstance(holder.lockname.context)
                        lbm.sendBroadcast(intent)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): rVkeysAdapter.rVKeysHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_rvkeys, parent, false)

        // The integer division runs first: a width of 1080 gives 1080/100 = 10, and 10*70 = 700
        // instead of 756.
        val width: Int = MainActivity.deviceswidth /100*70

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.width = width
        view.setLayoutParams(params)

        return rVKeysHolder(view)
    }

    override fun getItemCount(): Int {
        return rVKeys.size
    }


    class rVKeysHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val lockname = itemView.findViewById(R.id.lockname) as TextView
        val lockstatus = itemView.findViewById(R.id.lockstatus) as ImageView
    }

}
