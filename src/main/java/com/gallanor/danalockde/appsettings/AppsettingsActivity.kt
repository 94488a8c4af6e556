/*
 * Displays the app settings screen: a back button and one switch backed by the boolean key
 * com.gallanor.danalockde.debugOn in the private preferences file "myprefs". onCreate wires the
 * switch so that each toggle writes the preference at once. onStart runs after onCreate and again
 * on every return to the screen, and it sets the switch from the stored value.
 */
package com.gallanor.danalockde.appsettings

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.R

/**
 *  Shows/Changes the preferences/settings of the developer.
 */
class AppsettingsActivity :  AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_appsettings)

        // Builds other than the gerdalock flavor load the header font from assets. That flavor
        // keeps the layout's default typeface.
        if (BuildConfig.FLAVOR != "gerdalock" ) {
            // font for header

            val font =
                    Typeface.createFromAsset(
                        applicationContext.assets,
                        "fonts/Maven-Pro-Light-200-Regular.ttf"
                    )
            val preheadertxt = findViewById<TextView>(R.id.appsettings_header)
            preheadertxt.typeface = font
        }

                findViewById<ImageButton>(R.id.btn_back_appsettings).setOnClickListener {
                    finish()
                }

        //*****************************************************************/
        //************************** debug mode switch *******************//
        //****************************************************************//
        val sharedPrefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        val debugOnSwitch = findViewById<Switch>(R.id.debugOn_active_switch)
        // Turning the switch on stores true, while turning it off deletes the key instead of
        // storing false. Readers that default to false, as onStart does, therefore see the same
        // result either way. commit() writes synchronously before it returns.
        debugOnSwitch.setOnCheckedChangeListener { buttonView, isChecked ->

            if (isChecked) {
                with(sharedPrefs.edit()) {
                    putBoolean("com.gallanor.danalockde.debugOn", true)
                    commit()
                }

            } else {
                with(sharedPrefs.edit()) {
                    remove("com.gallanor.danalockde.debugOn")
                    commit()
                }
            }

        }

    }

    override fun onStart() {
        super.onStart()
        val sharedPrefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val debugOnPref = sharedPrefs.getBoolean("com.gallanor.danalockde.debugOn", false)
        if (debugOnPref) {

            // Setting isChecked fires the listener from onCreate only when the value changes, and
            // the listener then writes back the value just read.
            findViewById<Switch>(R.id.debugOn_active_switch).isChecked = true

        }

        else {
            findViewById<Switch>(R.id.debugOn_active_switch).isChecked = false

        }


    }
}
