/*
 * Shows the members of one user group in a RecyclerView, one row per ug_members entry, with a
 * display name, a role icon and a delete button. onCreateViewHolder inflates
 * row_usersindomainwithdelete, and onBindViewHolder fills it from the list. The user name is
 * replaced by any alias stored in the "myprefs" SharedPreferences. Deleting is not done here: a
 * tap sends a local broadcast with action "EDITUSERGROUP_DELETE_USER", and whatever is registered
 * for that action does the removal.
 */
package com.gallanor.danalockde.useraccount

import android.content.Context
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
import com.gallanor.danalockde.serverresponsehelperclasses.ug_members
import java.util.Locale

class editusergroupAdapter(val locklogarray: List<ug_members>) : RecyclerView.Adapter<editusergroupAdapter.usersindomainHolder>() {

    class usersindomainHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val cellusername: TextView=itemView.findViewById(R.id.row_usersindomainwithdelete_name)
        val typeicon: ImageView=itemView.findViewById(R.id.row_usersindomainwithdelete_typeicon)
        val celldelete: ImageView=itemView.findViewById<ImageButton>(R.id.row_usersindomainwithdelete_btn_delete)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): usersindomainHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.row_usersindomainwithdelete, parent, false)
        return usersindomainHolder(v)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }


    override fun onBindViewHolder(holder: usersindomainHolder, position: Int) {
        val currentItem= locklogarray[position]


        holder.cellusername.alpha=1.0f
        holder.cellusername.text=currentItem.user

        //really messy way to set the Name if set for this user
        val sp = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val allEntries: Map<String, *> = sp.all
        for ((key, value) in allEntries.entries) {
            if (key!!.contains("UserAlias_")) {
                // The alias key is the user with dots encoded and upper-cased, e.g. user "a.b"
                // becomes "A%2EB" and matches key "com.gallanor.danalockde.UserAlias_A%2EB". If
                // several keys match, the last one iterated wins.
                val key1: String = key.replace("com.gallanor.danalockde.UserAlias_", "")
                val uppercaser=currentItem.user.replace(".","%2E").uppercase(Locale.getDefault())

                if (uppercaser==key1) {
                    holder.cellusername.text=value.toString()
                }
            }
        }



        // Only the role "AL" gets the admin icon. Any other role, including an empty one, gets the
        // guest icon.
        if(currentItem.role=="AL") {
            holder.typeicon.setImageResource(R.drawable.iconaccesslevel_admin)
        } else {
            holder.typeicon.setImageResource(R.drawable.iconaccesslevel_guest)
        }

        holder.celldelete.setOnClickListener {
            val intent=Intent("EDITUSERGROUP_DELETE_USER")
            // The raw user name is sent, not the alias shown in the row, under the extra "value".
            intent.putExtra("value",locklogarray[position].user)
            LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
        }




    }


}
