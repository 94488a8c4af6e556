/*
 * Lists a domain's users in a RecyclerView and lets one be picked for an invite. The choice is
 * kept in the "myprefs" shared preferences rather than in adapter state. Each bind reads those
 * preferences to show a stored alias and a tick on the selected row. A click writes the chosen
 * user and rebinds every row. The placeholder user DUMMY.USER swaps its label for an edit field,
 * and its text is saved under a separate key as the user types.
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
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

class LockusersGuestsindomainAdapter(val locklogarray:List<mc_userindomain>):RecyclerView.Adapter<LockusersGuestsindomainAdapter.usersindomainHolder>() {

    /**
     * Holds one row's views and the watcher last attached to its edit field, so that a later bind
     * can detach that watcher before reusing the field.
     */
    class usersindomainHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val cellusername = itemView.findViewById<TextView>(R.id.row_usersindomain_name)
        val cellselected = itemView.findViewById<ImageView>(R.id.row_usersindomain_selected)
        val cellusername_new: TextView = itemView.findViewById<EditText>(R.id.row_usersindomain_name_new)
        var namewatcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): usersindomainHolder {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.row_usersindomain, parent, false)
        return usersindomainHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return locklogarray.count()
    }

    override fun onBindViewHolder(holder: usersindomainHolder, position: Int) {
        holder.apply {

            // A recycled holder may still show the previous row's tick, edit field or watcher, so
            // each bind first resets the row to the plain label state.
            cellselected.alpha = 0f
            namewatcher?.let { cellusername_new.removeTextChangedListener(it) }

            cellusername_new.isEnabled = false

            cellusername_new.alpha = 0f
            // Width 1 together with alpha 0 hides the field; the DUMMY.USER branch shows it again
            // with width 500.
            cellusername_new.layoutParams.width = 1
            cellusername.alpha = 1f

            cellusername.text = locklogarray[position].user

            // The placeholder user gets an editable name field instead of the label
            if(locklogarray[position].user.equals("DUMMY.USER")) {
                // Restores the text last typed for the placeholder from its own key, or an empty
                // field if nothing is stored.
                val prefs: SharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                val nametoinvite = prefs.getString("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER", "")

                cellusername_new.alpha = 1f
                cellusername.alpha = 0f
                cellusername_new.isEnabled = true
                cellusername_new.layoutParams.width = 500
                // No watcher is attached at this point, because the old one was removed above and
                // the new one is added at the end, so restoring the text does not write back to
                // preferences.
                cellusername_new.setText(nametoinvite)

            }


            val prefs: SharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

            // Show a stored alias instead of the user name if one exists
            prefs.all.forEach {
                // After the prefix com.gallanor.danalockde.UserAlias_ is stripped, a key matches
                // only if it equals the user name uppercased with dots written as %2E. For
                // example, user john.doe matches the key
                // com.gallanor.danalockde.UserAlias_JOHN%2EDOE.
                if(it.key.contains("UserAlias_")) {
                    val mactoname = it.key.replace("com.gallanor.danalockde.UserAlias_","", false)
                    val lockusernameuppercase = locklogarray[position].user.replace(".","%2E",false).toUpperCase()
                    if(lockusernameuppercase.equals(mactoname)) {
                        cellusername.text = it?.value.toString()
                    }
                }
            }

            val prefs2: SharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val nametoinvite = prefs2.getString("com.gallanor.danalockde.nametoinvitetemp", "")
            // Only the row whose user equals the stored selection gets the tick.
            if(nametoinvite.equals(locklogarray[position].user)) {
                cellselected.alpha = 1f
            }

            // position is captured at bind time, so the click stores the user this row was last
            // bound to.
            holder.itemView.setOnClickListener {
                val prefs: SharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                val prefsEditor = prefs.edit()
                prefsEditor.putString("com.gallanor.danalockde.nametoinvitetemp", locklogarray[position].user)


                if(locklogarray[position].user.equals("DUMMY.USER")) {
                    prefsEditor.putString("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER", cellusername_new.text.toString())
                }
                // commit writes synchronously, so the rebind that follows already reads the new
                // selection.
                prefsEditor.commit()


                // Rebinding every row moves the tick: the old row loses it in the reset above and
                // the new row gains it.
                notifyDataSetChanged()
            }


            // The edit field has its own listener, so tapping the field also selects the
            // placeholder row and saves its text.
            holder.cellusername_new.setOnClickListener {
                val prefs: SharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                val prefsEditor = prefs.edit()
                prefsEditor.putString("com.gallanor.danalockde.nametoinvitetemp", locklogarray[position].user)

                if(locklogarray[position].user.equals("DUMMY.USER")) {
                    prefsEditor.putString("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER", cellusername_new.text.toString())
                }

                prefsEditor.commit()


                notifyDataSetChanged()
            }

            // Each bind replaces the previous watcher, so a recycled field keeps only the one
            // written for its current position.
            val watcher = object : TextWatcher {
                // Saves the placeholder's text on every edit, so the value survives rebinds and is
                // what the click handlers and the next bind read.
                override fun afterTextChanged(s: Editable?) {

                    val prefs: SharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                    val prefsEditor = prefs.edit()

                    if(locklogarray[position].user.equals("DUMMY.USER")) {
                        prefsEditor.putString("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER", cellusername_new.text.toString())
                    }
                    prefsEditor.commit()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            }
            namewatcher = watcher
            cellusername_new.addTextChangedListener(watcher)


        }

    }

}
