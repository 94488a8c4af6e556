/*
 * Works only on the shared map LocksettingsActivity.msettings: it shows the stored value and puts
 * the new one back into that map, with no Bluetooth or server call of its own.
 */
package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.prirevel.devices.models.settings.LockSetting
import com.gallanor.danalockde.R

/**
 * Switches the lock's blocked-to-blocked setting (BLOCKED_TO_BLOCKED, 0 off, 1 on) in
 * LocksettingsActivity.msettings, which the settings screen saves to the lock on back.
 */
class LocksettingsBlockedToBlockedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsblockedtoblocked)
        findViewById<TextView>(R.id.locksettings_blockedtoblocked_header).typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<ImageButton>(R.id.btn_back_locksettings_blockedtoblocked).setOnClickListener { finish() }

        // With no settings map, or no BLOCKED_TO_BLOCKED entry in it, the screen returns before
        // binding the switch, so the switch then changes nothing.
        val value = LocksettingsActivity.msettings?.get(LockSetting.BLOCKED_TO_BLOCKED) ?: return
        // Any non-zero value shows as on.
        findViewById<Switch>(R.id.switch_blockedtoblocked).isChecked = value != 0
        findViewById<Switch>(R.id.switch_blockedtoblocked).setOnCheckedChangeListener { _, isChecked ->
            LocksettingsActivity.msettings?.put(LockSetting.BLOCKED_TO_BLOCKED, if (isChecked) 1 else 0)
        }
    }
}
