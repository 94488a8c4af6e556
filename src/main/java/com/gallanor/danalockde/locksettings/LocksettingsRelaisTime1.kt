/*
 * Lets the user choose how long relay 1 stays active, with a SeekBar of 20 steps and a text label.
 * It reads the current value from the shared LocksettingsActivity.msettings map in onCreate and
 * writes the chosen value back into the same map in onPause. When LocksettingsActivity.mlocktype
 * is "umV3" the stored time is in milliseconds, otherwise in seconds. Internally the time is kept
 * in seconds, and 0 means permanent. Step 0 is permanent, steps 1 to 10 are 1 to 10 seconds, and
 * steps 11 to 19 are 20 to 180 seconds.
 */
package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.prirevel.devices.models.settings.LockSetting
import com.gallanor.danalockde.R

class LocksettingsRelaisTime1 : AppCompatActivity() {

    var seekbarcontrol: SeekBar? = null
    /**
     * Selected time in seconds, where 0 means permanent. It stays null when no value could be
     * read, and onPause then writes nothing.
     */
    var progrees: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsrelaistime1)

        if("pelratro" != "gerdalock") {
            // erstellen einer Typeface zur Verwendung einer andreren Fonts außerhalb der default-Fonds
            val typeface = Typeface.createFromAsset(
                applicationContext.assets,
                "fonts/Maven-Pro-Light-200-Regular.ttf")
            // Header
            val textViewFirstLoginHeader: TextView =
                findViewById<TextView>(R.id.locksettings_relaistime1_header)
            textViewFirstLoginHeader.setTypeface(typeface)
        }

        // back Button
        val btn_back = findViewById<ImageButton>(R.id.btn_back_locksettings_relaistime1)
        btn_back.setOnClickListener(){
            // finish activity to trigger onPause and update LockSettings on Back Button pressed
            finish()
        }

        seekbarcontrol = findViewById(R.id.locksettings_relaistime1_seekBar)
        // Without the shared settings map, no value is read and no SeekBar listener is attached.
        if (LocksettingsActivity.msettings == null) {
            return
        }
        // umV3 milliseconds are cut down to whole seconds. A nonzero value under one second
        // becomes 1, so it is not read as permanent: 500 ms gives 0, which becomes 1.
        if(LocksettingsActivity.mlocktype == "umV3") {
            // stored in milliseconds; Int.MAX_VALUE means permanent
            progrees =
                LocksettingsActivity.msettings!![LockSetting.RELAY_1_TIME_ACTIVE]?.let { (it / 1000).toInt().let { s -> if (s == 0 && it > 0) 1 else s } }
            // Int.MAX_VALUE / 1000 is 2147483, so the stored permanent marker maps back to 0.
            if(progrees == 2147483) progrees = 0
        } else {
            // Other lock types store seconds directly.
            progrees = LocksettingsActivity.msettings!![LockSetting.RELAY_1_TIME_ACTIVE]?.toInt()
        }
        // A missing key returns here, before the SeekBar range, label and listener are set up.
        if(progrees == null) {
            return
        } else {
            println("DEBUG " + progrees)
        }
        // Values between two steps go to the next higher step: 25 lands on step 12 (30 s). Values
        // above 180 leave the progress unchanged. progrees itself keeps its raw value until the
        // bar moves, so an untouched 25 is saved back as 25.
        seekbarcontrol?.max = 19
        // Falltunterscheidung fuer korrekten SeekBar Progress Stop
        if(progrees!! in 0..10) seekbarcontrol?.progress = progrees!!
        else if(progrees!! in 11..20) seekbarcontrol?.progress = 11
        else if(progrees!! in 21..30) seekbarcontrol?.progress = 12
        else if(progrees!! in 31..40) seekbarcontrol?.progress = 13
        else if(progrees!! in 41..50) seekbarcontrol?.progress = 14
        else if(progrees!! in 51..60) seekbarcontrol?.progress = 15
        else if(progrees!! in 61..90) seekbarcontrol?.progress = 16
        else if(progrees!! in 91..120) seekbarcontrol?.progress = 17
        else if(progrees!! in 121..150) seekbarcontrol?.progress = 18
        else if(progrees!! in 151..180) seekbarcontrol?.progress = 19

        // The label shows the raw read value, not the step's value: 25 reads "25 seconds" while
        // the bar shows the 30-second step.
        val label: TextView = findViewById(R.id.locksettings_relaistime1_value)
        // Falltunterscheidung fuer korrekte TextView Beschreibung
        if(progrees != null && progrees == 0) {
            label.setText(resources.getString(R.string.permanent))
        } else if (progrees != null && progrees == 1) {
            label.setText(progrees.toString() + " " +
                    resources.getString(R.string.second))
        } else {
            label.setText(progrees.toString() + " " +
                    resources.getString(R.string.seconds))
        }
        seekbarcontrol?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Turns a step into seconds and stores it in progrees, which onPause later saves. Step
            // 16 gives 90 seconds. The final else only updates the label and leaves progrees
            // unchanged.
            override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                // Falltunterscheidung fuer korrekte TextView Beschreibung
                if(prog == 0) {
                    label.setText(resources.getString(R.string.permanent))
                    progrees = prog
                } else if (prog == 1) {
                    label.setText(prog.toString() + " " +
                            resources.getString(R.string.second))
                    progrees = prog
                } else if (prog in (2..10)) {
                    label.setText(prog.toString() + " " +
                            resources.getString(R.string.seconds))
                    progrees = prog
                } else if (prog == 11) {
                    label.setText("20 " + resources.getString(R.string.seconds))
                    progrees = 20
                } else if (prog == 12) {
                    label.setText("30 " + resources.getString(R.string.seconds))
                    progrees = 30
                } else if (prog == 13) {
                    label.setText("40 " + resources.getString(R.string.seconds))
                    progrees = 40
                } else if (prog == 14) {
                    label.setText("50 " + resources.getString(R.string.seconds))
                    progrees = 50
                } else if (prog == 15) {
                    label.setText("60 " + resources.getString(R.string.seconds))
                    progrees = 60
                } else if (prog == 16) {
                    label.setText("90 " + resources.getString(R.string.seconds))
                    progrees = 90
                } else if (prog == 17) {
                    label.setText("120 " + resources.getString(R.string.seconds))
                    progrees = 120
                } else if (prog == 18) {
                    label.setText("150 " + resources.getString(R.string.seconds))
                    progrees = 150
                } else if (prog == 19) {
                    label.setText("180 " + resources.getString(R.string.seconds))
                    progrees = 180
                } else {
                    label.setText(prog.toString() + " " +
                            resources.getString(R.string.seconds))
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    /**
     * Saves here because both finish() and leaving the screen pass through onPause.
     */
    override fun onPause() {
        super.onPause()
        if (progrees == null) {
        } else if (LocksettingsActivity.mlocktype == "umV3") {
            // For umV3, seconds go back to milliseconds: 90 gives 90000. 0 becomes Int.MAX_VALUE,
            // the permanent marker that onCreate decodes.
            var querytime = (progrees!! * 1000)
            if(querytime == 0) querytime = Int.MAX_VALUE
            // set Port 1 Time Active
            LocksettingsActivity.msettings?.put(
                LockSetting.RELAY_1_TIME_ACTIVE, querytime
            )
        } else {
            // set Port 1 Time Active
            LocksettingsActivity.msettings?.put(
                LockSetting.RELAY_1_TIME_ACTIVE, progrees!!
            )
        }
    }

    /**
     * Only calls the superclass, and nothing is saved here.
     */
    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
