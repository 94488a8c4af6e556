/*
 * Lets the user pick how long relay 2 stays active, reading and writing the value in the settings
 * map held statically by LocksettingsActivity. onCreate reads RELAY_2_TIME_ACTIVE, converts it to
 * seconds for umV3 locks, places it on a 20-position seek bar and shows it in a label, and the
 * bar's listener turns each position back into seconds in progrees. onPause then writes progrees
 * back into the same map, converting to milliseconds for umV3, so the value is written only when
 * the screen is paused. If the map or the setting is absent, progrees stays null and nothing is
 * shown or written.
 */
package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.prirevel.devices.models.settings.LockSetting.RELAY_2_TIME_ACTIVE
import com.gallanor.danalockde.R

class LocksettingsRelaisTime2 : AppCompatActivity() {

    /**
     * Current relay time in seconds, where 0 means permanent. It is shared by onCreate, the bar
     * listener and onPause, and while it is null onPause writes nothing.
     */
    var progrees : Int? = null
    var seekbarcontrol: SeekBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsrelaistime2)

        // The two literals differ, so the header font is always applied.
        if ("pelratro" != "gerdalock") {
            val typeFace =
                Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.locksettings_relaistime2_header).typeface = typeFace
        }

        val backBtn = findViewById<ImageButton>(R.id.btn_back_locksettings_relaistime2)
        backBtn.setOnClickListener {
            finish()
        }

        seekbarcontrol = findViewById(R.id.locksettings_relaistime2_seekBar)


        // Settings map owned by LocksettingsActivity; when it is null the bar gets no range,
        // position or listener and progrees stays null.
        val msettings = LocksettingsActivity.msettings

        if (msettings != null){

            if(LocksettingsActivity.mlocktype == "umV3"){
                // umV3 stores the time in milliseconds while the seekbar works in seconds; e.g.
                // 5000 becomes 5. A missing setting stays null and skips the whole setup below.
                // A time below one second shows as 1 second rather than as permanent.
                progrees = msettings[RELAY_2_TIME_ACTIVE]?.let { (it / 1000).let { s -> if (s == 0 && it > 0) 1 else s } }
                // 2147483 is Int.MAX_VALUE divided by 1000, which is what onPause stores for
                // permanent, so it maps back to 0.
                if(progrees == 2147483){
                    progrees = 0
                }
            } else {
                // Other lock types store the time in seconds already.
                progrees = msettings[RELAY_2_TIME_ACTIVE]
            }

            if(progrees != null){

                // Positions 0..19: 0 is permanent, 1..10 are single seconds, and 11..19 stand for
                // 20, 30, 40, 50, 60, 90, 120, 150 and 180 seconds.
                seekbarcontrol?.max = 19

                // A stored value between steps snaps to the step at or above it, e.g. 25 goes to
                // position 12 (30 seconds). Values outside 0..180 leave the bar position
                // untouched.
                if(progrees!! in 0..10){
                    seekbarcontrol?.progress = progrees!!
                } else if (progrees!! in 11..20) {
                    seekbarcontrol?.progress = 11
                } else if (progrees!! in 21..30) {
                    seekbarcontrol?.progress = 12
                } else if (progrees!! in 31..40) {
                    seekbarcontrol?.progress = 13
                } else if (progrees!! in 41..50) {
                    seekbarcontrol?.progress = 14
                } else if (progrees!! in 51..60) {
                    seekbarcontrol?.progress = 15
                } else if (progrees!! in 61..90) {
                    seekbarcontrol?.progress = 16
                } else if (progrees!! in 91..120) {
                    seekbarcontrol?.progress = 17
                } else if (progrees!! in 121..150) {
                    seekbarcontrol?.progress = 18
                } else if (progrees!! in 151..180) {
                    seekbarcontrol?.progress = 19
                }

                // The label shows the stored value itself, not the snapped step, so 25 reads "25
                // seconds" while the bar sits at position 12.
                val label = findViewById<TextView>(R.id.locksettings_relaistime2_value)

                if(progrees == 0){
                    label.text = resources.getString(R.string.permanent)
                } else if (progrees == 1) {
                    label.text = progrees.toString() + " " + resources.getString(R.string.second)
                } else {
                    label.text = progrees.toString() + " " + resources.getString(R.string.seconds)
                }


                // The listener is attached only after the initial position is set, so that setup
                // does not fire it and progrees keeps the stored value until the user moves the
                // bar. Each move then overwrites progrees with that position's seconds, e.g.
                // position 16 gives 90.
                seekbarcontrol?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                    override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {

                        when (prog) {
                            0 -> {
                                label.text = resources.getString(R.string.permanent)
                                progrees = prog
                            }
                            1 -> {
                                label.text = prog.toString() + " " + resources.getString(R.string.second)
                                progrees = prog
                            }
                            in 2..10 -> {
                                label.text = prog.toString() + " " + resources.getString(R.string.seconds)
                                progrees = prog
                            }
                            11 -> {
                                label.text = "20 " + resources.getString(R.string.seconds)
                                progrees = 20
                            }
                            12 -> {
                                label.text = "30 " + resources.getString(R.string.seconds)
                                progrees = 30
                            }
                            13 -> {
                                label.text = "40 " + resources.getString(R.string.seconds)
                                progrees = 40
                            }
                            14 -> {
                                label.text = "50 " + resources.getString(R.string.seconds)
                                progrees = 50
                            }
                            15 -> {
                                label.text = "60 " + resources.getString(R.string.seconds)
                                progrees = 60
                            }
                            16 -> {
                                label.text = "90 " + resources.getString(R.string.seconds)
                                progrees = 90
                            }
                            17 -> {
                                label.text = "120 " + resources.getString(R.string.seconds)
                                progrees = 120
                            }
                            18 -> {
                                label.text = "150 " + resources.getString(R.string.seconds)
                                progrees = 150
                            }
                            19 -> {
                                label.text = "180 " + resources.getString(R.string.seconds)
                                progrees = 180
                            }
                            else -> {
                                label.text = prog.toString() + " " + resources.getString(R.string.seconds)
                            }
                        }

                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {

                    }

                })

            }

        }



    }

    /**
     * The value is written here rather than on each bar move, so the shared map changes only when
     * this screen is left or covered.
     */
    override fun onPause() {
        super.onPause()

        if(progrees != null) {

            var timetosend : Int? = null

            if(LocksettingsActivity.mlocktype == "umV3"){

                // Seconds go back to milliseconds, e.g. 30 becomes 30000, mirroring the division
                // in onCreate.
                timetosend = progrees!! * 1000

                // umV3 locks store "permanent" as Int.MAX_VALUE
                if(timetosend == 0){
                    timetosend = Int.MAX_VALUE
                }

                LocksettingsActivity.msettings?.put(RELAY_2_TIME_ACTIVE, timetosend)

            } else {

                // Other lock types get the seconds unchanged, including a stored value that was
                // never snapped to a step.
                LocksettingsActivity.msettings?.put(RELAY_2_TIME_ACTIVE, progrees!!)

            }
        }

    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
