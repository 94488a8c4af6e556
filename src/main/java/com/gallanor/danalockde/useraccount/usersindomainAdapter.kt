/*
 * Binds each mc_userindomain to a row with a name, a role icon and a delete button. The name shown
 * is the user field, or an alias stored in preferences when one matches. Pressing delete sends the
 * USERSINDOMAIN_DELETE_USER local broadcast with the user name, and the usersindomain activity
 * receives it. The row of the signed-in user has its delete button hidden and its listener
 * removed. Preferences are read through SoularCustomClass2.mContext, which must be set before any
 * row binds.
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
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain
import java.util.Locale

class usersindomainAdapter(val locklogarray: List<mc_userindomain>) : RecyclerView.Adapter<usersindomainAdapter.usersindomainHolder>(){


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): usersindomainAdapter.usersindomainHolder {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.row_usersindomainwithdelete,parent,false)
        return usersindomainHolder(cellForRow)
    }

    override fun getItemCount(): Int {
         return locklogarray.size
    }


    override fun onBindViewHolder(holder: usersindomainAdapter.usersindomainHolder, position: Int) {

        // Rows are recycled, so text, alpha and listeners are all reset on every bind.
        holder.cellusername.alpha = 1f
        holder.cellusername.text = locklogarray[position].user

        //=====Determining if User have Alias name===========
        val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // Scans every preference whose key contains UserAlias_ and strips the full prefix from the
        // key. The rest of the key is compared with the user name after dots are encoded as %2E
        // and the name is uppercased. For example, user a.b matches the key
        // com.gallanor.danalockde.UserAlias_A%2EB, and that key's value is shown instead. If
        // several keys match, the last one iterated wins.
        val allEntries = sharedPref.all
        var lookforid = ""
        for (entry in allEntries.entries) {
            if (entry.key.contains("UserAlias_")){      //Catching the Alias
                lookforid = entry.key.toString().replace("com.gallanor.danalockde.UserAlias_","")
                var ismyuser = locklogarray[position].user
                ismyuser = ismyuser.replace(".","%2E")
                ismyuser = ismyuser.uppercase(Locale.getDefault())
                if (ismyuser == lookforid){
                            //=====Assign the name as Alias if user added Alias ===========
                            holder.cellusername.text = "${entry.value.toString()}"
                }
            }
        }

        //=====Determining if User is Guest of AL role===========
        if (locklogarray[position].role == "AL"){
            // Only the exact role AL shows the admin icon; every other role shows the guest icon.
            holder.typeicon.setImageResource(R.drawable.iconaccesslevel_admin)
        }
        else{
            holder.typeicon.setImageResource(R.drawable.iconaccesslevel_guest)
        }

        //=====Finding own user =============
        var yourusername = ""
        val sharedPref1 = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref1.getString("com.gallanor.danalockde.userusername", "")
        yourusername = username ?: ""

        // Both names are uppercased with the default locale, so the own-user check ignores case.
        val uppercaseusertobecomparedto = locklogarray[position].user.uppercase(Locale.getDefault())
        val uppercaseyourownusername = yourusername.uppercase(Locale.getDefault())

        if (uppercaseusertobecomparedto == uppercaseyourownusername){
            //=====delete button hidden for own user===========
            holder.celldelete.alpha = 0f
            // Alpha 0 only hides the button, so its listener is also cleared to keep taps from
            // sending a delete.
            holder.celldelete.setOnClickListener(null)
        }
        else{
            //=====delete button should be active===========
            holder.celldelete.alpha = 1f
            holder.celldelete.setOnClickListener{
                val intent = Intent("USERSINDOMAIN_DELETE_USER")
                intent.putExtra("value", locklogarray[position].user)
                // The broadcast reaches the activity only while its receiver is registered, which
                // is between onCreate and onDestroy.
                LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
            }
        }
    }

    /**
     * Finds the three row views once, when the row is inflated, so that each bind reuses them.
     */
    class usersindomainHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val cellusername = itemView.findViewById(R.id.row_usersindomainwithdelete_name) as TextView
        val typeicon = itemView.findViewById(R.id.row_usersindomainwithdelete_typeicon) as ImageView
        val celldelete: ImageView = itemView.findViewById(R.id.row_usersindomainwithdelete_btn_delete) as ImageButton
    }

}
