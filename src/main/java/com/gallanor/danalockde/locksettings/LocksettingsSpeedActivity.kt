/*
 * Shows the lock's SPEED setting on a five-position seek bar and edits it, using the settings map
 * shared through LocksettingsActivity.msettings. Stored levels 1 to 5 map to bar positions 0 to 4,
 * each with its own label string. The listener maps positions back to levels in progrees, and
 * onPause writes progrees into the shared map. If the map or the SPEED entry is null, nothing is
 * set up and nothing is written.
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

class LocksettingsSpeedActivity : AppCompatActivity() {

    var seekbarcontrol: SeekBar ?= null
    /**
     * Speed level 1..5 as chosen on screen; it stays null when no setting was loaded, so onPause
     * writes nothing.
     */
    var progrees: Int ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsspeed)

        if ("pelratro" != "gerdalock") {
            val typeface = Typeface.createFromAsset(
                applicationContext.assets,
                "fonts/Maven-Pro-Light-200-Regular.ttf"
            )
            findViewById<TextView>(R.id.locksettings_speed_header).typeface = typeface
        }
        // Finishing the activity runs onPause, so the chosen level is saved on the way back.
        findViewById<ImageButton>(R.id.btn_back_locksettings_speed).setOnClickListener {
            finish()
        }

        seekbarcontrol = findViewById<SeekBar>(R.id.locksettings_speed_seekBar)

        if (LocksettingsActivity.msettings == null) {
        } else {
            progrees = LocksettingsActivity.msettings!![LockSetting.SPEED]
            if (progrees == null) {
            } else {
                seekbarcontrol?.max = 4

                val label: TextView = findViewById(R.id.locksettings_speed_value)

                // Any stored value other than 1-4, including 0 or anything above 5, lands on the
                // last position with the fastest-plus label, while progrees keeps the raw value
                // until the bar moves.
                if (progrees == 1) {
                    seekbarcontrol?.progress = 0
                    label.text = resources.getString(R.string.speedslowestplus)
                } else if (progrees == 2) {
                    seekbarcontrol?.progress = 1
                    label.text = resources.getString(R.string.speedslow)
                } else if (progrees == 3) {
                    seekbarcontrol?.progress = 2
                    label.text = resources.getString(R.string.speednormal)
                } else if (progrees == 4) {
                    seekbarcontrol?.progress = 3
                    label.text = resources.getString(R.string.speedfast)
                } else {
                    seekbarcontrol?.progress = 4
                    label.text = resources.getString(R.string.speedfastestplus)
                }

                // The listener is attached after the initial progress, so it reacts only to later
                // changes; each position gives level position + 1, for example position 2 gives
                // level 3.
                seekbarcontrol?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                    override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                        if (prog == 0) {
                            label.text = resources.getString(R.string.speedslowestplus)
                            progrees = 1
                        } else if (prog == 1) {
                            label.text = resources.getString(R.string.speedslow)
                            progrees = 2
                        } else if (prog == 2) {
                            label.text = resources.getString(R.string.speednormal)
                            progrees = 3
                        } else if (prog == 3) {
                            label.text = resources.getString(R.string.speedfast)
                            progrees = 4
                        } else {
                            label.text = resources.getString(R.string.speedfastest)
                            progrees = 5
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
        // The level is written unchanged, with no unit conversion, and only when one was loaded; a
        // null map skips the put.
        if (progrees == null) {
        } else {
            LocksettingsActivity.msettings?.put(LockSetting.SPEED, (progrees!!))
        }
    }

    override fun onStop() {
        super.onStop()
    }


    override fun onDestroy() {
        super.onDestroy()
    }
}
