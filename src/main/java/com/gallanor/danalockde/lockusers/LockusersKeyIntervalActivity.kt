/*
 * Lets the user pick a key validity interval from seven fixed options and saves the choice under
 * one key in the private preferences file "myprefs". Each option's click handler writes its value,
 * or removes the key for 24 hours, then commits and calls loadGeofenceAndUpdateUI. That method
 * hides every checkmark image and shows the one that matches the stored value. The same refresh
 * also runs once in onCreate, so the screen opens with the saved choice marked.
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.gallanor.danalockde.R

class LockusersKeyIntervalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockuserskeyinterval)
        if ("pelratro" != "gerdalock") {
            // Loads the font from the app's assets and applies it to the header text only.
            val font = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/Maven-Pro-Light-200-Regular.ttf")
            val editheader = findViewById<TextView>(R.id.lockusers_keyinterval_header)
            editheader.setTypeface(font)
        }

        // Must come after setContentView because it looks up the checkmark views, and it marks the
        // saved interval before any tap.
        loadGeofenceAndUpdateUI()

        findViewById<ImageButton>(R.id.btn_back_lockusers_keyinterval).setOnClickListener {
            finish()
        }

        // Uses the same file name and mode that loadGeofenceAndUpdateUI reads, so a write here is
        // what the checkmark reflects.
        val sharedPreferences: SharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        findViewById<TextView>(R.id.btn_interval_15min).setOnClickListener {
            val editor = sharedPreferences.edit()
            // Values are whole seconds stored as strings, e.g. 900 = 15 × 60. The refresh matches
            // these exact strings, so any new value written here needs a matching branch there.
            val keyinterval = "900"
            editor.putString("com.gallanor.danalockde.keyintervaltemp",keyinterval)
            // commit writes synchronously before returning, and the refresh right after re-reads
            // the key and moves the checkmark.
            editor.commit()
            loadGeofenceAndUpdateUI()
        }
        findViewById<TextView>(R.id.btn_interval_1hour).setOnClickListener {
            val editor = sharedPreferences.edit()
            val keyinterval = "3600"
            editor.putString("com.gallanor.danalockde.keyintervaltemp",keyinterval)
            editor.commit()
            loadGeofenceAndUpdateUI()
        }
        // 24 hours is the default, stored as an absent key
        findViewById<TextView>(R.id.btn_interval_24hours).setOnClickListener {
            val editor = sharedPreferences.edit()
            // With the key gone, getString returns its "" default, which the refresh maps to the
            // 24-hour mark.
            editor.remove("com.gallanor.danalockde.keyintervaltemp")
            editor.commit()
            loadGeofenceAndUpdateUI()
        }
        findViewById<TextView>(R.id.btn_interval_1week).setOnClickListener {
            val editor = sharedPreferences.edit()
            val keyinterval = "604800"
            editor.putString("com.gallanor.danalockde.keyintervaltemp",keyinterval)
            editor.commit()
            loadGeofenceAndUpdateUI()
        }
        findViewById<TextView>(R.id.btn_interval_1month).setOnClickListener {
            val editor = sharedPreferences.edit()
            // 2678400 = 31 × 86400, a fixed 31-day month.
            val keyinterval = "2678400"
            editor.putString("com.gallanor.danalockde.keyintervaltemp",keyinterval)
            editor.commit()
            loadGeofenceAndUpdateUI()
        }
        findViewById<TextView>(R.id.btn_interval_6month).setOnClickListener {
            val editor = sharedPreferences.edit()
            // 16070400 = 186 × 86400, six 31-day months.
            val keyinterval = "16070400"
            editor.putString("com.gallanor.danalockde.keyintervaltemp",keyinterval)
            editor.commit()
            loadGeofenceAndUpdateUI()
        }
        findViewById<TextView>(R.id.btn_interval_1year).setOnClickListener {
            val editor = sharedPreferences.edit()
            val keyinterval = "31536000"
            editor.putString("com.gallanor.danalockde.keyintervaltemp",keyinterval)
            editor.commit()
            loadGeofenceAndUpdateUI()
        }

    }

    /**
     * Clears all seven checkmarks first, so at most one is visible after each call. A stored value
     * that matches no branch leaves none shown.
     */
    fun loadGeofenceAndUpdateUI(){

            findViewById<ImageView>(R.id.btn_interval_15min_selected).alpha = 0.0f
            findViewById<ImageView>(R.id.btn_interval_1hour_selected).alpha = 0.0f
            findViewById<ImageView>(R.id.btn_interval_24hours_selected).alpha = 0.0f
            findViewById<ImageView>(R.id.btn_interval_1week_selected).alpha = 0.0f
            findViewById<ImageView>(R.id.btn_interval_1month_selected).alpha = 0.0f
            findViewById<ImageView>(R.id.btn_interval_6month_selected).alpha = 0.0f
            findViewById<ImageView>(R.id.btn_interval_1year_selected).alpha = 0.0f
            val sharedPreferences: SharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val currentkeyint: String? = sharedPreferences.getString("com.gallanor.danalockde.keyintervaltemp", "");
        when(currentkeyint){
            "900" -> {
                findViewById<ImageView>(R.id.btn_interval_15min_selected).alpha = 1.0f
            }
            "3600" -> {
                findViewById<ImageView>(R.id.btn_interval_1hour_selected).alpha = 1.0f
            }
            "" -> {
                findViewById<ImageView>(R.id.btn_interval_24hours_selected).alpha = 1.0f
            }
            "86400" -> {
                // This screen never writes 86400 (24 × 3600), but if the key holds it, the 24-hour
                // mark shows just as in the absent case.
                findViewById<ImageView>(R.id.btn_interval_24hours_selected).alpha = 1.0f
            }
            "604800" -> {
                findViewById<ImageView>(R.id.btn_interval_1week_selected).alpha = 1.0f
            }
            "2678400" -> {
                findViewById<ImageView>(R.id.btn_interval_1month_selected).alpha = 1.0f
            }
            "16070400" -> {
                findViewById<ImageView>(R.id.btn_interval_6month_selected).alpha = 1.0f
            }
            "31536000" -> {
                findViewById<ImageView>(R.id.btn_interval_1year_selected).alpha = 1.0f
            }
        }

    }

}
