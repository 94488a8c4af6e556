/*
 * Lists the user groups of a domain by name in a RecyclerView, each row having delete and edit
 * buttons. onCreateViewHolder inflates row_usergroups and onBindViewHolder sets the group name.
 * The adapter changes no data itself: each button sends a local broadcast that carries the group
 * name under the extra "value". The action is "USERGROUPS_DELETE_GROUP" or
 * "USERGROUPS_EDIT_GROUP", and whatever is registered for that action acts on it.
 */
package com.gallanor.danalockde.useraccount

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
import com.gallanor.danalockde.serverresponsehelperclasses.ug_groupsindomain

class usergroupsAdapter(val locklogarray: List<ug_groupsindomain>) : RecyclerView.Adapter<usergroupsAdapter.usergroupsHolder>() {

    class usergroupsHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val cellusername: TextView=itemView.findViewById(R.id.row_usergroups_name)
        val celldelete: ImageView=itemView.findViewById<ImageButton>(R.id.row_usergroups_btn_delete)
        val celledit: ImageView=itemView.findViewById<ImageButton>(R.id.row_usergroups_btn_edit)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): usergroupsHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.row_usergroups, parent, false)
        return usergroupsHolder(v)
    }

    override fun getItemCount(): Int {
        return locklogarray.size
    }


    override fun onBindViewHolder(holder: usergroupsHolder, position: Int) {
        val currentItem= locklogarray[position]


        holder.cellusername.alpha=1.0f
        holder.cellusername.text=currentItem.name

        // The listener reads the name at the position captured when this row was bound, not the
        // holder's current adapter position.
        holder.celldelete.setOnClickListener {
            val intent=Intent("USERGROUPS_DELETE_GROUP")
            intent.putExtra("value",locklogarray[position].name)
            LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
        }
        // This has the same extra and lookup as delete, and only the action string differs. A
        // receiver tells the two buttons apart by action.
        holder.celledit.setOnClickListener {
            val intent=Intent("USERGROUPS_EDIT_GROUP")
            intent.putExtra("value",locklogarray[position].name)
            LocalBroadcastManager.getInstance(holder.cellusername.context).sendBroadcast(intent)
        }





    }


}
