/*
 * Binds each mc_userindomain to a row that shows its name, or a stored alias for it, and an icon
 * for its role. A row's add button sends a local ADDUSERTOGROUP_ADD_USER broadcast that carries
 * the user's name. The activity's receiver turns that broadcast into a PUT request, and the
 * adapter does no network work itself.
 */
package com.gallanor.danalockde.useraccount

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain

class addusertogroupAdapter(val locklogarray:List<mc_userindomain>) : RecyclerView.Adapter<addusertogroupAdapter.usersindomainHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): usersindomainHolder {

        val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow = layoutInflater.inflate(R.layout.row_addusertogroup,parent,false)
        return usersindomainHolder(cellForRow)
    }

    override fun getItemCount(): Int {

        return locklogarray.count()
    }

    override fun onBindViewHolder(holder: usersindomainHolder, position: Int) {
        // Alpha is reset on every bind because recycled holders may carry an earlier value.
        holder.cellusername.alpha = 1f
        holder.cellusername.text = locklogarray[position].user





        // Depends on SoularCustomClass2.mContext being set, and scans every preference entry on
        // each bind.
        val prefs = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val allEntries: Map<String, *> = prefs.all

        for ((key, value) in allEntries.entries){

            // The part of the key after the alias prefix is compared with the user name in which
            // each "." is replaced by "%2E" and all letters are uppercased, so "a.b" becomes
            // "A%2EB". If several keys match, the last one read wins; with no match the plain name
            // stays.
            if (key.contains("UserAlias_")){

                val key2 = key.replace("com.gallanor.danalockde.UserAlias_", "")

                val newkey = (locklogarray[position].user).replace(".", "%2E").toUpperCase()

                if (newkey == key2){
                    holder.cellusername.text = value.toString()
                }
            }

        }



        // "AL" gets the admin icon; any other role, null included, gets the guest icon.
        if (locklogarray[position].role == "AL"){
            holder.typeicon.setImageResource(R.drawable.iconaccesslevel_admin)
        } else{
            holder.typeicon.setImageResource(R.drawable.iconaccesslevel_guest)
        }




        holder.celladd.setOnClickListener {
            // The action and the "value" extra must match what the activity's receiver registers
            // for and reads.
            val intent = Intent("ADDUSERTOGROUP_ADD_USER")
            intent.putExtra("value", locklogarray[position].user)

            LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
        }

    }

    /**
     * Looks up the three row views once, so binds reuse them.
     */
    class usersindomainHolder(view : View) : RecyclerView.ViewHolder(view){

        val cellusername = view.findViewById<TextView>(R.id.row_usersindomainwithdelete_name)
        val typeicon = view.findViewById<ImageView>(R.id.row_usersindomainwithdelete_typeicon)
        val celladd = view.findViewById<Button>(R.id.btn_addthisuser)

    }




}
