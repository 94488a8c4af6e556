/*
 * Shows relay 2's time delay in seconds on a 20-position seek bar and edits it. The value is read
 * from and written back to the settings map shared through LocksettingsActivity.msettings.
 * onCreate converts the stored value to seconds, dividing by 1000 when the lock type is "umV3",
 * then snaps it to a bar position and labels it. A listener turns bar positions back into seconds
 * in progrees, and onPause writes progrees into the shared map, so the map changes when the screen
 * pauses, not on each move. If the map or entry is null, the bar stays unconfigured and nothing is
 * written.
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

class LocksettingsRelaisTime2Delay : AppCompatActivity() {

    var seekbarcontrol: SeekBar ?= null
    /**
     * Delay in seconds as chosen on screen; it stays null when no setting was loaded, which makes
     * onPause skip the write.
     */
    var progrees: Int ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsrelaistime2delay)

        if ("pelratro" != "gerdalock") {
            val typeface = Typeface.createFromAsset(
                applicationContext.assets,
                "fonts/Maven-Pro-Light-200-Regular.ttf"
            )
            findViewById<TextView>(R.id.locksettings_relaistime2delay_header).typeface = typeface
        }

        // Finishing the activity runs onPause, so leaving through the back button still saves the
        // chosen delay.
        findViewById<ImageButton>(R.id.btn_back_locksettings_relaistime2delay).setOnClickListener {
            finish()
        }

        seekbarcontrol = findViewById<SeekBar>(R.id.locksettings_relaistime2delay_seekBar)

        if (LocksettingsActivity.msettings == null) {
        } else {
            if (LocksettingsActivity.mlocktype == "umV3") {
                // For "umV3" the setting is held in milliseconds; integer division truncates, so
                // 2500 ms reads as 2 seconds and is written back as 2000 ms.
                var readvalue: Int ?= LocksettingsActivity.msettings!![LockSetting.RELAY_2_TIME_DELAY]  //ms
                if (readvalue != null) {
                    progrees = readvalue / 1000
                }
            } else {
                progrees = LocksettingsActivity.msettings!![LockSetting.RELAY_2_TIME_DELAY]
            }
            if (progrees == null) {
            } else {
                // Positions 0-10 map one-to-one to seconds; positions 11-19 stand for the coarser
                // steps 20, 30, 40, 50, 60, 90, 120, 150 and 180 seconds.
                seekbarcontrol?.max = 19  //0-10, 20, 30, 40, 50, 60, 90, 120, 150, 180

                // Stored values round up to the next step, so 25 seconds lands on position 12 (30
                // s); values outside 0..180 match no branch and leave the bar at its default
                // position.
                when (progrees!!) {
                    in 0..10 -> seekbarcontrol?.progress = progrees!!
                    in 11..20 -> seekbarcontrol?.progress = 11
                    in 21..30 -> seekbarcontrol?.progress = 12
                    in 31..40 -> seekbarcontrol?.progress = 13
                    in 41..50 -> seekbarcontrol?.progress = 14
                    in 51..60 -> seekbarcontrol?.progress = 15
                    in 61..90 -> seekbarcontrol?.progress = 16
                    in 91..120 -> seekbarcontrol?.progress = 17
                    in 121..150 -> seekbarcontrol?.progress = 18
                    in 151..180 -> seekbarcontrol?.progress = 19
                }

                val label: TextView = findViewById(R.id.locksettings_relaistime2delay_value)

                // The label shows the stored value itself, not the step it snapped to, so 25 still
                // reads "25 seconds" until the bar moves; only exactly 1 uses the singular unit
                // string.
                if (progrees == 0) {
                    label.text = (0).toString() + " " + resources.getString(R.string.seconds)
                } else if (progrees == 1) {
                    label.text = (1).toString() + " " + resources.getString(R.string.second)
                } else {
                    label.text = progrees.toString() + " " + resources.getString(R.string.seconds)
                }

                // The listener is attached after the initial progress is set, so it fires only on
                // later changes and progrees keeps the unsnapped stored value until the bar is
                // moved.
                seekbarcontrol?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                    override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                        // Each position sets the label and progrees in seconds, for example
                        // position 16 gives 90; the else branch updates only the label and leaves
                        // progrees unchanged.
                        when (prog) {
                            0 -> {
                                label.text = (prog).toString() + " " + resources.getString(R.string.seconds)
                                progrees = prog
                            }
                            1 -> {
                                label.text = (prog).toString() + " " + resources.getString(R.string.second)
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
                            else -> label.text = prog.toString() + " " + resources.getString(R.string.seconds)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })
            }
        }
    }


    override fun onPause() {
        super.onPause()
        if (progrees == null) {
        } else {
            // Seconds go back in the unit the lock type uses: milliseconds for "umV3" (30 becomes
            // 30000), plain seconds otherwise; a null map skips the put.
            if (LocksettingsActivity.mlocktype == "umV3") {
                LocksettingsActivity.msettings?.put(LockSetting.RELAY_2_TIME_DELAY, (progrees!!)*1000)  //ms
            } else {
                LocksettingsActivity.msettings?.put(LockSetting.RELAY_2_TIME_DELAY, (progrees!!))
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
