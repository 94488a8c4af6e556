/*
 * Binds a list of mc_userindomain entries into row_usersindomain rows and lets the user mark one
 * as the chosen invitee. The choice lives only in shared preferences under the nametoinvitetemp
 * key. Each bind reads that key to show the mark on rows whose name matches it. A row tap writes
 * that row's name and redraws every row, so only one name is stored.
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain

/**
 * locklogarray is only read here, by position, and its size is the row count.
 */
class LockusersGroupsindomainAdapter(val locklogarray: List<mc_userindomain>):
    RecyclerView.Adapter<LockusersGroupsindomainAdapter.usersindomainHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): usersindomainHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_usersindomain, parent, false)
        return usersindomainHolder(view)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }

    /**
     * Rows are recycled, so every visual property is reset before the saved choice is applied;
     * otherwise a reused row could keep another row's mark.
     */
    override fun onBindViewHolder(holder: usersindomainHolder, position: Int) {
        // the inline name editor stays hidden and collapsed
        holder.cellselected.alpha = 0f
        holder.cellusername_new.isEnabled = false
        holder.cellusername_new.alpha = 0f
        holder.cellusername_new.layoutParams.width = 1
        holder.cellusername.text = locklogarray[position].name

        // SoularCustomClass2.mContext must already be set, or the !! throws.
        val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val nametoinvitetemp = sharedPref.getString("com.gallanor.danalockde.nametoinvitetemp", "")
        if (nametoinvitetemp == locklogarray[position].name){
            holder.cellselected.alpha = 1f
        }

        // commit writes synchronously before notifyDataSetChanged rebinds all rows, so the
        // rebinding already reads the new name; position is the value captured when this row was
        // bound.
        holder.itemView.setOnClickListener {
            val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            with( sharedPref.edit() ) {
                putString("com.gallanor.danalockde.nametoinvitetemp", locklogarray[position].name)
                commit()
            }
            notifyDataSetChanged()
        }

    }

    class usersindomainHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val cellusername: TextView = itemView.findViewById<TextView>(R.id.row_usersindomain_name)
        val cellselected: ImageView = itemView.findViewById<ImageView>(R.id.row_usersindomain_selected)
        val cellusername_new: TextView = itemView.findViewById<EditText>(R.id.row_usersindomain_name_new)
    }

}
