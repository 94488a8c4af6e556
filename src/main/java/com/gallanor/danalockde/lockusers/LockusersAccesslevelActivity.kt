/*
 * Lets the user choose one of five access levels and keeps the choice in the "myprefs"
 * SharedPreferences under accessleveltemp. Each option marks itself by raising the alpha of its
 * own selection image. The guest-with-account option is stored as the key being absent, not as a
 * value. Every selection, even re-picking the current one, also deletes nametoinvitetemp.
 */
package com.gallanor.danalockde.lockusers

import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.gallanor.danalockde.R

class LockusersAccesslevelActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersaccesslevel)

        // The two literals always differ, so this condition always holds and the header font is
        // always set.
        if ("pelratro" != "gerdalock"){
            val typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.lockusers_accesslevel_header).typeface = typeface
        }

        // Runs once at start so the marker shows whatever level a previous visit stored.
        loadGeofenceAndUpdateUI()

        findViewById<ImageButton>(R.id.btn_back_lockusers_accesslevel).setOnClickListener {
            finish()
        }

        val prefs = getSharedPreferences("myprefs", MODE_PRIVATE)

        // Removing the key selects this option, because loadGeofenceAndUpdateUI reads a missing
        // key as the default "", which maps to this marker.
        findViewById<TextView>(R.id.btn_accesslevel_GUESTWITHACCOUNT).setOnClickListener {
            val editor = prefs.edit()
            editor.remove("com.gallanor.danalockde.accessleveltemp")
            // The edit is committed before the redraw, so loadGeofenceAndUpdateUI reads the new
            // value rather than the old one.
            editor.commit()
            loadGeofenceAndUpdateUI()
            // The pending invite name is discarded on every level change, including picking the
            // level already selected.
            val editor2 = prefs.edit()
            editor2.remove("com.gallanor.danalockde.nametoinvitetemp")
            editor2.commit()
        }

        findViewById<TextView>(R.id.btn_accesslevel_GUESTWITHOUTACCOUNT).setOnClickListener {
            val editor = prefs.edit()
            editor.putString("com.gallanor.danalockde.accessleveltemp", "GUESTWITHOUTACCOUNT")
            editor.commit()
            loadGeofenceAndUpdateUI()
            val editor2 = prefs.edit()
            editor2.remove("com.gallanor.danalockde.nametoinvitetemp")
            editor2.commit()
        }

        findViewById<TextView>(R.id.btn_accesslevel_KNOWNADMIN).setOnClickListener {
            val editor = prefs.edit()
            editor.putString("com.gallanor.danalockde.accessleveltemp", "KNOWNADMIN")
            editor.commit()
            loadGeofenceAndUpdateUI()
            val editor2 = prefs.edit()
            editor2.remove("com.gallanor.danalockde.nametoinvitetemp")
            editor2.commit()
        }

        findViewById<TextView>(R.id.btn_accesslevel_NEWADMIN).setOnClickListener {
            val editor = prefs.edit()
            editor.putString("com.gallanor.danalockde.accessleveltemp", "NEWADMIN")
            editor.commit()
            loadGeofenceAndUpdateUI()
            val editor2 = prefs.edit()
            editor2.remove("com.gallanor.danalockde.nametoinvitetemp")
            editor2.commit()
        }
        findViewById<TextView>(R.id.btn_accesslevel_GROUP).setOnClickListener {
            val editor = prefs.edit()
            editor.putString("com.gallanor.danalockde.accessleveltemp", "GROUP")
            editor.commit()
            loadGeofenceAndUpdateUI()

            //DELETE TEMPNAME on access change
            val editor2 = prefs.edit()
            editor2.remove("com.gallanor.danalockde.nametoinvitetemp")
            editor2.commit()
        }

    }

    /**
     * Hides all five markers first and then shows at most one, so exactly one is visible only when
     * the stored value matches a known level.
     */
    fun loadGeofenceAndUpdateUI(){

        //reset ui
        findViewById<ImageView>(R.id.btn_accesslevel_GUESTWITHACCOUNT_selected).alpha = 0.0F
        findViewById<ImageView>(R.id.btn_accesslevel_GUESTWITHOUTACCOUNT_selected).alpha = 0.0F
        findViewById<ImageView>(R.id.btn_accesslevel_KNOWNADMIN_selected).alpha = 0.0F
        findViewById<ImageView>(R.id.btn_accesslevel_NEWADMIN_selected).alpha = 0.0F
        findViewById<ImageView>(R.id.btn_accesslevel_GROUP_selected).alpha = 0.0F

        //show selected
        val prefs = getSharedPreferences("myprefs", MODE_PRIVATE)
        // For example, a stored "KNOWNADMIN" shows only that marker; any unrecognised stored
        // string hits else and leaves every marker hidden.
        when (prefs.getString("com.gallanor.danalockde.accessleveltemp", "")){
            "GUESTWITHOUTACCOUNT"   -> findViewById<ImageView>(R.id.btn_accesslevel_GUESTWITHOUTACCOUNT_selected).alpha = 1.0F
            "KNOWNADMIN"            -> findViewById<ImageView>(R.id.btn_accesslevel_KNOWNADMIN_selected).alpha = 1.0F
            "NEWADMIN"              -> findViewById<ImageView>(R.id.btn_accesslevel_NEWADMIN_selected).alpha = 1.0F
            "GROUP"                 -> findViewById<ImageView>(R.id.btn_accesslevel_GROUP_selected).alpha = 1.0F
            ""                      -> findViewById<ImageView>(R.id.btn_accesslevel_GUESTWITHACCOUNT_selected).alpha = 1.0F
            else -> {
            }
        }
    }
}
