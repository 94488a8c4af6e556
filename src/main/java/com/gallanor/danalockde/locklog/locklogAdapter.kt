/*
 * Shows lock log activity records as RecyclerView rows, one row per record. onCreateViewHolder
 * inflates row_locklog, and the holder looks up the row's four views once. onBindViewHolder turns
 * the record's epoch seconds into a time and a "day. month" label, swaps the user name for a
 * stored alias when one matches, and picks an event icon. Month names and aliases are read through
 * the shared mContext. The mContext!! at alias lookup throws if mContext is null when a row is
 * bound.
 */
package com.gallanor.danalockde.locklog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2.Companion.mContext
import com.gallanor.danalockde.serverresponsehelperclasses.ll_activity
import java.text.SimpleDateFormat
import java.util.Date

class locklogAdapter(val locklogarray: List<ll_activity>) : RecyclerView.Adapter<locklogAdapter.locklogHolder>()  {

    /**
     * Holds the row's views, looked up once per inflated row, so binding a recycled row does not
     * search the layout again.
     */
    class locklogHolder(view: View): RecyclerView.ViewHolder(view) {
        val cellusername = view.findViewById<TextView>(R.id.row_locklog_username)
        val celldate = view.findViewById<TextView>(R.id.row_locklog_date)
        val celltime = view.findViewById<TextView>(R.id.row_locklog_time)
        val celleventimg = view.findViewById<ImageView>(R.id.row_locklog_eventimg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): locklogHolder {
        // inflate view
        val inflatedview = LayoutInflater.from(parent?.context).inflate(R.layout.row_locklog, parent,false)

        return locklogHolder(inflatedview)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }

    override fun onBindViewHolder(holder: locklogHolder, position: Int) {
        // convert epoch time to human readable
        val timestamp = (locklogarray[position].timestamp * 1000).toLong()
        val date = Date(timestamp)

        // A SimpleDateFormat built from a pattern alone uses the device's default locale and time
        // zone, so the shown time follows the device's zone.
        val timefmt = SimpleDateFormat("HH:mm")
        val humantime = timefmt.format(date).toString()

        val datefmt = SimpleDateFormat("dd")
        val humandate = datefmt.format(date).toString()


        val monthfmt = SimpleDateFormat("MM")
        val humanmonth = monthfmt.format(date).toString()

        // Maps the two-digit month "01" to "12" onto the app's month name strings. "MM" always
        // gives one of these values, so the null branch is not reached.
        val humanmonthstring = when (humanmonth) {
            "01" -> mContext?.resources?.getString(R.string.jan).toString()
            "02" -> mContext?.resources?.getString(R.string.feb).toString()
            "03" -> mContext?.resources?.getString(R.string.mar).toString()
            "04" -> mContext?.resources?.getString(R.string.apr).toString()
            "05" -> mContext?.resources?.getString(R.string.may).toString()
            "06" -> mContext?.resources?.getString(R.string.jun).toString()
            "07" -> mContext?.resources?.getString(R.string.jul).toString()
            "08" -> mContext?.resources?.getString(R.string.aug).toString()
            "09" -> mContext?.resources?.getString(R.string.sept).toString()
            "10" -> mContext?.resources?.getString(R.string.oct).toString()
            "11" -> mContext?.resources?.getString(R.string.nov).toString()
            "12" -> mContext?.resources?.getString(R.string.dec).toString()
            else -> {null}
        }


        // set views
        holder.cellusername.text = locklogarray[position].user
        // get also the user alias and overwrite the normal name with it
        val preferences = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val allEntries = preferences.getAll()
        // Scans every stored preference. If several alias keys match, the last one iterated sets
        // the name.
        for (item in allEntries) {
            if (item.key.contains("UserAlias_")) {
                // Strips the prefix so only the encoded user part of the key stays.
                val value = item.key.replace("com.gallanor.danalockde.UserAlias_","")
                // Encodes the record's user the same way alias keys are stored. For example, user
                // "a.b" becomes "A%2EB" and matches the key
                // "com.gallanor.danalockde.UserAlias_A%2EB".
                val compareuser = locklogarray[position].user.replace(".","%2E").toUpperCase()
                if (compareuser == value) {
                    holder.cellusername.text = item.value.toString()
                }
            }
        }


        holder.celltime.text = humantime
        // Gives labels such as "07. " followed by the month name. After this, event ids 1, 2 and 3
        // select the lock, unlock and auto-unlock icons. Any other id leaves the image view as it
        // was.
        holder.celldate.text = "$humandate. $humanmonthstring"

        // set image
        if (locklogarray[position].entry.eventid == 1) {holder.celleventimg.setImageResource(R.drawable.logact_lock)
        } else if (locklogarray[position].entry.eventid == 2) {holder.celleventimg.setImageResource(R.drawable.logact_unlock)
        } else if (locklogarray[position].entry.eventid == 3) {holder.celleventimg.setImageResource(R.drawable.logact_autounlock)}

    }
}
