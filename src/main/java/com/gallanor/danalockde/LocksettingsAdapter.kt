/*
 * Binds a list of encoded lock-setting strings to RecyclerView rows. Each string is split on ";"
 * into a divider flag, a setting key and an optional value. The key picks a localized label and a
 * value format, and the key also decides whether the arrow, the value and the secondary label are
 * shown. Localized text is read through SoularCustomClass2.mContext. Tapping a row sends the row's
 * setting key as a local broadcast, which leaves the reaction to whatever receiver is registered
 * for "LOCKSETTINGS_BR".
 */
package com.gallanor.danalockde

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter only reads locksettingsarray, by index and size. After changing its contents, the
 * owner must notify the adapter so the rows are rebound.
 */
class LocksettingsAdapter(val locksettingsarray: ArrayList<String>) : RecyclerView.Adapter<LocksettingsAdapter.LocksettingsHolder>(){

    /**
     * Looks up each row view once when the holder is created, so binding does not search the
     * layout again. The firmware-upgrade TextView also serves as the secondary label for the
     * timezone row.
     */
    class LocksettingsHolder(v: View) : RecyclerView.ViewHolder(v){
        val cellname: TextView
        val cellvalue: TextView
        val cellarrow: ImageView
        val celllinebreak: ImageView
        val cellfrimwareupgrade: TextView

        init{
            cellname = v.findViewById(R.id.row_locksettings_name)
            cellvalue = v.findViewById(R.id.row_locksettings_value)
            cellarrow = v.findViewById(R.id.row_locksettings_arrow)
            celllinebreak = v.findViewById(R.id.row_locksettings_linebreak)
            cellfrimwareupgrade = v.findViewById(R.id.row_locksettings_firmwareupgrade)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocksettingsHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the row's layout params resolve against the list.
        return LocksettingsHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_locksettings, parent, false))
    }

    override fun getItemCount(): Int{
        // There is exactly one row per encoded string, including strings too short to parse.
        return locksettingsarray.size
    }

    /**
     * Holders are recycled, so each bind first restores the shared defaults and then lets the
     * setting key override them. Example: "0;autolock;5" hides the divider, shows the autolock
     * label and sets the value to "5" followed by the plural seconds string.
     */
    override fun onBindViewHolder(holder: LocksettingsHolder, position: Int) {

        val locksettingsname = locksettingsarray[position]

        // The click listener below captures action, so a tap reports the key of the row at bind
        // time.
        var action : String = ""

        var value = ""


        // These resets undo changes a previous binding may have made, such as the red name from
        // deletelock, a hidden arrow or a visible upgrade label.
        holder.celllinebreak.alpha = 1.0f

        holder.cellarrow.alpha = 1.0f

        holder.cellname.setTextColor(Color.parseColor("#595968"))

        holder.cellfrimwareupgrade.alpha = 0.0f


        // Row format: "<linebreak>;<action>[;<value>]"
        val stringsplit = locksettingsname.split(";")
        // A string without a ";" returns here with only the defaults applied. Name, value and
        // click handler are not set, so they keep whatever the recycled view last held.
        if(stringsplit.size < 2){
            return

        }



        //Set Line Break .... If necessary

        if( stringsplit[0] == "0"){

            // Only the exact flag "0" hides the divider. Any other first field, including an empty
            // one, shows it.
            holder.celllinebreak.alpha = 0.0f



        }
        else
        {
            holder.celllinebreak.alpha = 1.0f


        }

        action = stringsplit[1]


        //SETUP LIST ....

        if(stringsplit.size == 3)
        {
            // A value is shown only when there are exactly three fields. With four or more fields,
            // as when the value itself holds ";", value stays empty and the value view is hidden.
            holder.cellvalue.text = stringsplit[2]
            value = stringsplit[2]
            holder.cellvalue.alpha = 1.0f


        }
        else
        {
            // The value view is hidden, but its text is not cleared. Later branches may still
            // write text into it while it stays invisible.
            holder.cellvalue.alpha = 0.0f


        }


        //Automatic Calibrating
        if(action == "calibrate")
        {

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.calibration)

        }

        //Blocked to blocked
        else if(action == "blocked_to_blocked"){

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.blockedToBlocked)

            // Only "0" reads as off. Every other value, including an empty one, reads as on.
            if(value == "0") {
                holder.cellvalue.text =
                    SoularCustomClass2.mContext?.resources?.getString(R.string.off)
            }
            else
            {
                holder.cellvalue.text =
                    SoularCustomClass2.mContext?.resources?.getString(R.string.on)
            }
        }

        //Autolock
        else if(action == "autolock"){

                holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.autolock)

            // "0" means off, and "1" takes the singular unit. Example: "1" gives "1" plus the
            // singular second string, and "30" gives "30" plus the plural seconds string.
            if(value == "0") {

                holder.cellvalue.text = SoularCustomClass2.mContext?.resources?.getString(R.string.off)
            }
            else if(value == "1")
            {

                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.second)}"
            }
            else
            {
                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.seconds)}"
            }
        }
        //Relay
        else if(action == "relay1"){

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.switchtimerelais)


            // For this relay, "0" reads as the permanent label instead of a time. Any other value
            // is shown as a duration with a singular or plural unit.
            if(value == "0") {

                holder.cellvalue.text =
                    SoularCustomClass2.mContext?.resources?.getString(R.string.permanent).toString()
            }
            else if(value == "1")
            {

                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.second)}"
            }
            else
            {
                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.seconds)}"

            }
        }
        //Relay
        else if(action == "relay2"){

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.switchtimerelais2)


            if(value == "0") {

                holder.cellvalue.text =
                    SoularCustomClass2.mContext?.resources?.getString(R.string.permanent).toString()
            }
            else if(value == "1")
            {

                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.second)}"
            }
            else
            {
                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.seconds)}"

            }
        }

        //Delay Relay 2
        else if(action == "relay2_delay"){

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.switchtimerelais2delay)

            // This branch has no off case: "0" is shown as "0" plus the plural seconds string, the
            // same as any value other than "1".
            if(value == "0") {

                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.seconds)}"
            }
            else if(value == "1")
            {

                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.second)}"
            }
            else
            {
                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.seconds)}"

            }
        }

        //Speed
        else if(action == "speed")
        {
            holder.cellname.text = com.gallanor.danalockde.SoularCustomClass2.mContext?.resources?.getString(com.gallanor.danalockde.R.string.speed)
            // The values "1" to "4" map to slowest, slow, normal and fast. Anything else,
            // including "0", "5" or an empty value, shows the fastest label.
            when (value) {
                "1" -> {holder.cellvalue.text = com.gallanor.danalockde.SoularCustomClass2.mContext?.resources?.getString(com.gallanor.danalockde.R.string.speedslowest).toString()
                }
                "2" -> {holder.cellvalue.text = com.gallanor.danalockde.SoularCustomClass2.mContext?.resources?.getString(com.gallanor.danalockde.R.string.speedslow).toString()
                }
                "3" -> {holder.cellvalue.text = com.gallanor.danalockde.SoularCustomClass2.mContext?.resources?.getString(com.gallanor.danalockde.R.string.speednormal).toString()
                }
                "4" -> {holder.cellvalue.text = com.gallanor.danalockde.SoularCustomClass2.mContext?.resources?.getString(com.gallanor.danalockde.R.string.speedfast).toString()
                }
                else -> {holder.cellvalue.text = com.gallanor.danalockde.SoularCustomClass2.mContext?.resources?.getString(com.gallanor.danalockde.R.string.speedfastest).toString()
                }
            }

        }

        //Name der Schloss
        else if(action == "lockname")
        {
            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.name)

        }

        //Auto unlock
        else if(action == "autounlock"){


            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.autounlock)

        }
        //NFC
        else if(action == "nfcunlock"){

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.nfcunlock)

        }
        //Widget
        else if(action == "widget")
        {
            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.widget)
        }
        else if(action == "brake_and_go_back")
        {
            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.spring)


            if(value == "0") {

                holder.cellvalue.text =
                    SoularCustomClass2.mContext?.resources?.getString(R.string.off)
            }
            else if(value == "1")
            {

                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.second)}"
            }
            else
            {
                holder.cellvalue.text = "$value ${SoularCustomClass2.mContext?.resources?.getString(R.string.seconds)}"

            }
        }
        else if(action == "bridge")
        {
            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.bridge)
        }
        else if(action == "danapad")
        {
            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.danapad)
        }
        else if(action == "danabridge")
        {
            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.danabridge)
        }
        else if(action == "airbnb")
        {
            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.airbnb)
        }
        else if(action == "deletelock")
        {
            // deletelock is the only key that changes the name color. It also hides the arrow, so
            // the row reads as an action and not as a setting to open.
            holder.cellarrow.alpha = 0.0f

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.deletelock)
            holder.cellname.setTextColor(Color.parseColor("#EB5635"))


        }
        //Battery
        else if(action == "batterylevel")
        {
            holder.cellarrow.alpha = 0.0f

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.batterylevel)
            // Like timezone and firmware, this reads the third field directly, so these keys need
            // a value after the second ";". Example: "1;batterylevel;87" shows "87%".
            holder.cellvalue.text = stringsplit[2] + "%"


        }
        //Timezone
        else if(action == "timezone")
        {
            holder.cellarrow.alpha = 0.0f

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.timezone)
            holder.cellfrimwareupgrade.text = SoularCustomClass2.mContext?.resources?.getString(R.string.notimezoneshort)

            // With "NOINFO", the value is hidden and the short no-timezone text appears in its
            // place with no arrow. With any other value, the value is shown and the arrow returns.
            if(stringsplit[2] == "NOINFO" )
            {
                holder.cellvalue.alpha = 0.0f
                holder.cellfrimwareupgrade.alpha = 1.0f

            }
            else
            {
                holder.cellvalue.text = stringsplit[2]
                holder.cellarrow.alpha = 1.0f
            }

        }
        //Firmware
        else if(action == "firmware")
        {
            holder.cellarrow.alpha = 0.0f

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.firmware)
            holder.cellfrimwareupgrade.text = SoularCustomClass2.mContext?.resources?.getString(R.string.upgrade)

            // "NOINFO" shows only the arrow. A version for which SDUhelperclass.isAlowerthenB
            // returns true against latestV3FW is hidden in favor of the upgrade label. Any other
            // version is shown as text with the arrow.
            if(stringsplit[2] == "NOINFO" )
            {
                holder.cellvalue.alpha = 0.0f
                holder.cellfrimwareupgrade.alpha = 0.0f
                holder.cellarrow.alpha = 1.0f

            }
            else if(SDUhelperclass.isAlowerthenB(A = stringsplit[2], B = latestV3FW))
            {
                println("checklatestFW firmware is old " + latestV3FW)

                if(stringsplit[2] == "NOINFO" )
                {
                    holder.cellvalue.alpha = 0.0f
                    holder.cellfrimwareupgrade.alpha = 0.0f
                    holder.cellarrow.alpha = 1.0f

                }
                else
                {
                    holder.cellvalue.alpha = 0.0f
                    holder.cellfrimwareupgrade.alpha = 1.0f
                }

            }
            else {
                println("checklatestFW already has latest firmware " + latestV3FW)

                if(stringsplit[2] == "NOINFO" )
                {
                    holder.cellvalue.alpha = 0.0f
                    holder.cellfrimwareupgrade.alpha = 0.0f
                    holder.cellarrow.alpha = 1.0f

                }
                else
                {
                    holder.cellvalue.text = stringsplit[2]
                    holder.cellarrow.alpha = 1.0f
                }
            }

            holder.cellname.text = SoularCustomClass2.mContext?.resources?.getString(R.string.firmware)
        }

        //end if else - Standard is to show key value pair
        else
        {

            // An unrecognized key is shown raw as the row name, and the value view keeps whatever
            // the three-field check above decided.
            holder.cellname.text = action
        }


//        Handle setOnClicklistener in each adapter  ....

        holder.itemView.setOnClickListener {


            // The extra carries the setting key, such as "autolock", not the displayed value. A
            // receiver has to look up the current value itself.
            val localintent = Intent("LOCKSETTINGS_BR")
            localintent.putExtra("value", action)
            LocalBroadcastManager.getInstance(holder.cellname.context).sendBroadcast(localintent)


        }


    }

}
