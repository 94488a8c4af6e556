/*
 * Fills each RecyclerView row from a list of lu_activity entries, treating an entry with a user as
 * a person row and one with only a name as a group row. The row's icon and type label come from
 * role, start and weekdays, checked in a fixed order. Clicks never act here: they send named local
 * broadcasts carrying the user, group name or booking fields, for a receiver registered elsewhere.
 * User names may be swapped for aliases stored in the "myprefs" shared preferences, so
 * SoularCustomClass2.mContext must be set before the first bind, since that lookup dereferences it
 * with !!.
 */
package com.gallanor.danalockde.lockusers

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.lu_activity
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The list is indexed directly by adapter position, so its order is the row order and its size is
 * the item count.
 */
class LockusersAdapter(val lockusersarray: List<lu_activity>): RecyclerView.Adapter<LockusersAdapter.LockusersHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockusersHolder {
        // attachToRoot is false so the parent supplies layout params while RecyclerView adds the
        // view itself.
        return LockusersHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_lockuser, parent, false))
    }

    override fun getItemCount(): Int {
        return lockusersarray.size
    }

    override fun onBindViewHolder(holder: LockusersHolder, position: Int) {

        // Holders are recycled, so a row that once showed an Airbnb booking or an expired token
        // would keep firing its broadcast if these listeners were not cleared first.
        holder.itemView.setOnClickListener(null)
        holder.cellusername.setOnClickListener(null)

        if(lockusersarray[position].user != null) {
            holder.cellusername.alpha = 1.0f
            holder.cellusername.text = lockusersarray[position].user.toString()

            //replace username with alias if found
            val sharedPrefs = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", 0).all
            for ((key, value) in sharedPrefs) {
                if (key.contains("UserAlias_")) {
                    val shortkey = key.replace("com.gallanor.danalockde.UserAlias_","")
                    val guestconvert = lockusersarray[position].user.toString()
                    val guestconvertok = guestconvert.replace(".","%2E").uppercase()
                    if (guestconvertok == shortkey) {
                        holder.cellusername.text = value.toString()
                    }
                }
            }

            // Reset to visible and enabled on each bind, because a recycled holder may carry the
            // hidden state set below.
            holder.celldeleteicon.alpha = 1.0f
            holder.celldeleteicon.isEnabled = true
            holder.cellediticon.alpha = 1.0f
            holder.cellediticon.isEnabled = true

            //disable delete for logged in user
            val sharedPrefs2 = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", 0)
            // An empty stored name means no logged-in user is known, and delete stays enabled for
            // every row.
            val useraccountcheck = sharedPrefs2.getString("com.gallanor.danalockde.userusername", "") ?: ""
            if(useraccountcheck.length>0)
            {
                // Both sides are uppercased, so the comparison ignores letter case.
                val tempusername = lockusersarray[position].user.toString().uppercase()
                val tempuserlogged = useraccountcheck.toString().uppercase()

                if(tempusername == tempuserlogged)
                {
                    holder.celldeleteicon.alpha = 0.0f
                    holder.celldeleteicon.isEnabled = false
                }
            }

            // Booking rows put the formatted date range in the name field and the guest's email,
            // taken from name, in the type field. Edit and delete are hidden and disabled, and a
            // disabled view does not deliver clicks.
            if(lockusersarray[position].role == "AIRBNB")
            {
                holder.celltypeicon.setImageResource(R.drawable.icon_airbnb_guest)

                // This constructor uses the device's default locale and time zone, so the shown
                // day can differ from the UTC day.
                val formatter = SimpleDateFormat("dd.MM.yyyy")
                // start and end are Unix seconds in string form; multiplying by 1000 gives the
                // milliseconds Date expects. For example "86400" shows as 02.01.1970 in UTC. The
                // expired connection's row has none: it reads 0, and its branch below sets the texts.
                val start = formatter.format(Date((lockusersarray[position].start.toLongOrNull() ?: 0)*1000))
                val end = formatter.format(Date((lockusersarray[position].end.toLongOrNull() ?: 0)*1000))

                holder.cellusername.text = start+" - "+end   //email is listed in "name" parameter
                holder.cellusername.alpha = 0.5f
                holder.celltype.text = lockusersarray[position].name.toString()
                holder.celldeleteicon.alpha = 0.0f
                holder.celldeleteicon.isEnabled = false
                holder.cellediticon.alpha = 0.0f
                holder.cellediticon.isEnabled = false

                // A name of expired_token marks the entry as a notice rather than a booking.
                if(lockusersarray[position].name == "expired_token")
                {
                    holder.celltype.text = SoularCustomClass2.mContext?.resources?.getString(R.string.airbnbtokenexpiredlong).toString()
                    holder.cellusername.text = SoularCustomClass2.mContext?.resources?.getString(R.string.airbnbtokenexpired).toString()
                    // Only the name text is clickable for an expired token, while valid bookings
                    // make the whole row clickable. Both listeners are cleared at the start of
                    // each bind.
                    holder.cellusername.setOnClickListener(){

                        val intent = Intent("LOCKUSERS_AIRBNB_EXPIREDTOKEN")
                        LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)

                    }
                } else { //not 'expired_token'
                    holder.itemView.setOnClickListener(){

                        val intent = Intent("LOCKUSERS_AIRBNB_GOINVITE")
                        // The raw start and end strings are sent, not the formatted dates.
                        intent.putExtra("airbnbinvite_email",lockusersarray[position].name)
                        intent.putExtra("airbnbinvite_start",lockusersarray[position].start)
                        intent.putExtra("airbnbinvite_end",lockusersarray[position].end)
                        LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)

                    }
                }

            }
            else if(lockusersarray[position].role == "AL")
            {
                // Role is checked before start, so an admin row is labelled admin whatever its
                // start or weekdays hold.
                holder.celltypeicon.setImageResource(R.drawable.icon_owner)
                holder.celltype.text = SoularCustomClass2.mContext?.resources?.getString(R.string.admin).toString()
            }
            else if(lockusersarray[position].start == "0") //permanent rights
            {
                // A start of "0" means permanent rights. Weekdays are only looked at when start is
                // something else.
                holder.celltypeicon.setImageResource(R.drawable.icon_guest_permanent)
                holder.celltype.text = SoularCustomClass2.mContext?.resources?.getString(R.string.guestpermanent).toString()
            }
            else if(lockusersarray[position].weekdays == "") //no weekdays, but start/end dates = time rights
            {
                // Only an empty string counts as time-limited. Any other weekdays value, null
                // included, falls through to recurring.
                holder.celltypeicon.setImageResource(R.drawable.icon_guest_time)
                holder.celltype.text = SoularCustomClass2.mContext?.resources?.getString(R.string.guesttime).toString()
            }
            else  //has weekdays => recurring rights
            {
                holder.celltypeicon.setImageResource(R.drawable.icon_guest_recurring)
                holder.celltype.text = SoularCustomClass2.mContext?.resources?.getString(R.string.guestrecurring).toString()
            }

            // Set on every user row, Airbnb rows included, where the disabled icon keeps it from
            // firing.
            holder.cellediticon.setOnClickListener(){

                val intent = Intent("LOCKUSERS_EDIT_USER")
                // Edit and delete send the same "value" extra, and the action name is what tells
                // the receiver which to do.
                intent.putExtra("value",lockusersarray[position].user)
                LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)

            }

            holder.celldeleteicon.setOnClickListener(){

                val intent = Intent("LOCKUSERS_DELETE_USER")
                intent.putExtra("value",lockusersarray[position].user)
                LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)

            }
        }

        else //then look for 'name' parameter = group
        {
            // Group rows reset the name alpha and the icon alpha and enabled state, because a
            // recycled holder may have had these changed by the previous row.
            if(lockusersarray[position].name != null) {
                // Group rows set the same alpha and enabled state as user rows, since the holder
                // may come from any earlier row.
                holder.cellusername.text = lockusersarray[position].name.toString()
                holder.cellusername.alpha = 1.0f
                holder.celldeleteicon.alpha = 1.0f
                holder.celldeleteicon.isEnabled = true
                holder.cellediticon.alpha = 1.0f
                holder.cellediticon.isEnabled = true

                // The same start and weekdays order as user rows applies here, but there is no
                // role check.
                if(lockusersarray[position].start == "0") //permanent rights
                {
                    holder.celltypeicon.setImageResource(R.drawable.icon_group_permanent)
                    holder.celltype.text = SoularCustomClass2.mContext?.resources?.getString(R.string.grouppermanent).toString()
                }
                else if(lockusersarray[position].weekdays == "") //no weekdays, but start/end dates = time rights
                {
                    holder.celltypeicon.setImageResource(R.drawable.icon_group_time)
                    holder.celltype.text = SoularCustomClass2.mContext?.resources?.getString(R.string.grouptime).toString()
                }
                else  //has weekdays => recurring rights
                {
                    holder.celltypeicon.setImageResource(R.drawable.icon_group_recurring)
                    holder.celltype.text = SoularCustomClass2.mContext?.resources?.getString(R.string.grouprecurring).toString()
                }

                // Groups are identified to the receiver by name, as they have no user value.
                holder.cellediticon.setOnClickListener() {

                    val intent = Intent("LOCKUSERS_EDIT_GROUP")
                    intent.putExtra("value", lockusersarray[position].name)
                    LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)

                }

                holder.celldeleteicon.setOnClickListener() {

                    val intent = Intent("LOCKUSERS_DELETE_GROUP")
                    intent.putExtra("value", lockusersarray[position].name)
                    LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)

                }
            }
            else
            {
                // Reached when an entry has neither user nor name, and only the name text is set.
                holder.cellusername.text = "unkown.."
            }
        }
    }

    /**
     * Looks up each child view once per inflated row, so binding does not search the view tree
     * again.
     */
    class LockusersHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val cellusername: TextView = itemView.findViewById(R.id.row_lockuser_name)
        val celltype: TextView = itemView.findViewById(R.id.row_lockuser_type)
        val celltypeicon: ImageView = itemView.findViewById(R.id.row_lockuser_typeicon)
        /**
         * The button is found as ImageButton but kept as its supertype ImageView, since binding
         * only changes alpha, enabled state and click listener.
         */
        val cellediticon: ImageView = itemView.findViewById<ImageButton>(R.id.row_lockuser_btn_edit)
        val celldeleteicon: ImageView = itemView.findViewById<ImageButton>(R.id.row_lockuser_btn_delete)
    }
}
