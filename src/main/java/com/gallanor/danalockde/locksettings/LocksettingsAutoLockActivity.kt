/*
 * Lets the user set the auto-lock timer with a seek bar, and writes the chosen value back into
 * LocksettingsActivity.msettings when the screen pauses.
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

/**
 * Screen for the lock's auto-lock time (AUTO_LOCK_TIMER), 0 (off) to 60 seconds. Like the spring
 * and speed screens it edits LocksettingsActivity.msettings, which the settings screen saves to the
 * lock on back.
 */
class LocksettingsAutoLockActivity : AppCompatActivity() {

    var progrees: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsautolock)
        findViewById<TextView>(R.id.locksettings_autolock_header).typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<ImageButton>(R.id.btn_back_locksettings_autolock).setOnClickListener { finish() }

        // If the settings or the timer entry are missing, the screen gets no value and no
        // listener. onPause then writes nothing, because progrees stays null.
        progrees = LocksettingsActivity.msettings?.get(LockSetting.AUTO_LOCK_TIMER) ?: return
        val label = findViewById<TextView>(R.id.locksettings_autolock_value)
        val seekbarcontrol = findViewById<SeekBar>(R.id.locksettings_autolock_seekBar)
        seekbarcontrol.max = 60
        // Set before the listener is attached, so the initial value does not pass through
        // onProgressChanged. The seek bar limits values above 60 to 60.
        seekbarcontrol.progress = progrees!!
        showvalue(label, progrees!!)
        seekbarcontrol.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                progrees = prog
                showvalue(label, prog)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    fun showvalue(label: TextView, value: Int) {
        // Example: 0 shows the off text, 1 uses the singular, and 30 shows "30 " followed by the
        // plural.
        label.text = when (value) {
            0 -> resources.getString(R.string.off)
            1 -> "1 " + resources.getString(R.string.second)
            else -> "$value " + resources.getString(R.string.seconds)
        }
    }

    override fun onPause() {
        super.onPause()
        // Written on every pause, whether or not the value changed; an unchanged value is put back
        // as it was.
        progrees?.let { LocksettingsActivity.msettings?.put(LockSetting.AUTO_LOCK_TIMER, it) }
    }
}
