/*
 * Shows a list of device serial strings as rows for adding locks, with each row's icon and
 * behaviour read from static maps on InstallLock2Activity keyed by the serial. The maps hold key
 * type, design ID, V3 device type, inclusion readiness and enrollment state. Rows for devices that
 * can still be added get an identify button and a tappable serial; both send a local broadcast
 * carrying the serial under "value". Rows for devices already added are dimmed, and tapping them
 * opens a dialog. Drawables and strings come from SoularCustomClass2.mContext, which must be
 * non-null whenever a row with a known key type binds.
 */
package com.gallanor.danalockde.lockusers

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.prirevel.keys.DLKey
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.installlock.InstallLock2Activity

import java.util.ArrayList

/**
 * The adapter only reads rVLocks: the item count is its size, and each position indexes it
 * directly, so the list must be changed and the adapter notified together.
 */
class InstallLock2Adapter(val rVLocks:ArrayList<String>) : RecyclerView.Adapter<InstallLock2Adapter.InstallLock2Holder>(){
    // KLASSE ZUR DARSTELLUNG DER DATEN

    class InstallLock2Holder(itemView : View) : RecyclerView.ViewHolder(itemView){
        val cellserial = itemView.findViewById(R.id.row_installlock_serial) as TextView
        val celltypeicon = itemView.findViewById(R.id.row_installlock_typeicon) as ImageView
        /**
         * The cast needs the layout view to be an ImageButton, or a ClassCastException is thrown
         * when the holder is created; the field is typed as ImageView because binding only sets
         * its drawable and listener.
         */
        val cellidentify: ImageView = itemView.findViewById(R.id.row_installock_identify) as ImageButton
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstallLock2Holder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_installlock,parent,false)
        return InstallLock2Holder(view)
    }

    override fun getItemCount(): Int {
        return rVLocks.size
    }

    /**
     * Each row is reset before binding because holders are recycled. The icons, alpha and
     * click listeners set by an earlier binding are cleared here.
     */
    override fun onBindViewHolder(holder: InstallLock2Holder, position: Int) {
        val thisitem = rVLocks[position]
        //Leeren
        holder.celltypeicon.setImageDrawable(null)
        holder.cellidentify.setImageDrawable(null)
        holder.cellidentify.setOnClickListener(null)
        holder.cellserial.setOnClickListener(null)
        holder.cellserial.text = thisitem
        holder.cellserial.alpha = 1.0F



            // A serial with no key-type entry keeps the reset state from above: text at full
            // alpha, no icons and no click listeners.
            if (InstallLock2Activity.mAllInstallableDevices_keytype[thisitem] != null){
                when (InstallLock2Activity.mAllInstallableDevices_keytype[thisitem]){
                    DLKey.DLKeyType.V2 -> {
                        //DAna
                        when (InstallLock2Activity.mAllInstallableDevices_designID[thisitem]) {
                            // Design IDs 9 and 10 share one icon, and an ID outside 9–12 or a
                            // missing ID leaves the type icon blank.
                            9 -> holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_dav2))
                            10 -> holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_dav2))
                            11 -> holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_umv1))
                            12 -> holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_umv2))
                        }
                        // Only an explicit true enables the row, so a serial absent from the
                        // readiness map (null) is treated as already included and dimmed.
                        if (InstallLock2Activity.mAllInstallableDevices_inclusionReady[thisitem] == true){
                            holder.cellidentify.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.icon_locatelock))
                            holder.cellidentify.setOnClickListener {
                                // The listener captures this row's serial, and the next bind
                                // replaces it, so a recycled holder never sends a stale serial; a
                                // receiver registered for this action reads the serial from
                                // "value".
                                val intent = Intent("INSTALLLOCK_IDENTIFY")
                                intent.putExtra("value",thisitem)
                                LocalBroadcastManager.getInstance(holder.cellserial.context).sendBroadcast(intent)
                            }
                            holder.cellserial.setOnClickListener {
                                val intent = Intent("INSTALLLOCK_ENROLL")
                                intent.putExtra("value",thisitem)
                                LocalBroadcastManager.getInstance(holder.cellserial.context).sendBroadcast(intent)
                            }
                        } else {
                            //Lock is already included
                            holder.cellserial.alpha = 0.5F
                            holder.cellserial.setOnClickListener {
                                // The dialog is built with the row view's context, not mContext;
                                // the OK button has an empty handler, so tapping it only closes
                                // the dialog.
                                val mDialog: AlertDialog = AlertDialog.Builder(holder.cellserial.context,R.style.CustomAlertDialog).create()
                                mDialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
                                mDialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.lockisincluded))
                                mDialog.setButton(AlertDialog.BUTTON_POSITIVE, SoularCustomClass2.mContext!!.resources.getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> })
                                mDialog.show()
                            }
                        }


                    }
                    // The checks run in order, so a type string containing both "universalmodule"
                    // and "danapad" gets the universal-module icon; a null type or no match falls
                    // back to the V3 icon.
                    DLKey.DLKeyType.V3 -> {
                        //Pelratro V3
                        when {
                            (InstallLock2Activity.mAllInstallableDevices_V3deviceType[thisitem]?.contains("universalmodule") == true) -> holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_umv2))
                            (InstallLock2Activity.mAllInstallableDevices_V3deviceType[thisitem]?.contains("danapad") == true) -> holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_pad))
                            (InstallLock2Activity.mAllInstallableDevices_V3deviceType[thisitem]?.contains("danabridge") == true) -> holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_bridge))
                            else -> holder.celltypeicon.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.instlock_dav3))
                        }
                        // This test is the reverse of the V2 case: only an explicit false enables
                        // the row, so a serial missing from the enrollment map counts as enrolled
                        // and is dimmed.
                        if (InstallLock2Activity.mAllInstallableDevices_isEnrolled[thisitem] == false){
                            holder.cellidentify.setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.icon_locatelock))
                            holder.cellidentify.setOnClickListener {
                                val intent = Intent("INSTALLLOCK_IDENTIFY")
                                intent.putExtra("value",thisitem)
                                LocalBroadcastManager.getInstance(holder.cellserial.context).sendBroadcast(intent)
                            }
                            holder.cellserial.setOnClickListener {
                                val intent = Intent("INSTALLLOCK_ENROLL")
                                intent.putExtra("value",thisitem)
                                LocalBroadcastManager.getInstance(holder.cellserial.context).sendBroadcast(intent)
                            }
                        } else {
                            //Lock is already included
                            holder.cellserial.alpha = 0.5F
                            holder.cellserial.setOnClickListener {
                                val mDialog: AlertDialog = AlertDialog.Builder(holder.cellserial.context,R.style.CustomAlertDialog).create()
                                mDialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
                                mDialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.includefailnotreset))
                                mDialog.setButton(AlertDialog.BUTTON_POSITIVE, SoularCustomClass2.mContext!!.resources.getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> })
                                mDialog.show()
                            }
                        }
                    }
                    else -> {
                        // Unsupported key type
                        holder.cellserial.alpha = 0.5F
                    }
                }
            }
    }
}
