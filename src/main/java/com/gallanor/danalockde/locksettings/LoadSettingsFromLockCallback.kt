/*
 * Handles the result of reading lock settings over Bluetooth. The connection is dropped first,
 * then the result is either stored on the activity for DMI devices or turned into a UI update. UI
 * work is posted through runOnUiThread so that view calls happen on the main thread.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DMIDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting

class LoadSettingsFromLockCallback(val activity: LocksettingsActivity, val dlDevice: DLDevice): DanaDevice.SettingsContinuation() {
    override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
        activity.mService?.bleDisconnect()
        // For a DMIDevice the settings, even null ones, are only stored in
        // waitingForDisconnectSettings. No UI is updated and the status is not checked here.
        if (dlDevice is DMIDevice) {
            activity.waitingForDisconnectSettings = settings
        } else {
            // Any status other than OKAY, including null, falls back to the view without the lock
            // in range.
            if (status != DanaDevice.Status.OKAY) {
                activity.runOnUiThread(Runnable { 
                    activity.hideloading()
                    Toast.makeText(activity.applicationContext, "failed to load settings, " + status, Toast.LENGTH_SHORT).show()
                    activity.showsettings_withoutlockinrange()
                })
            } else {
                activity.runOnUiThread(Runnable { 
                    activity.hideloading()
                    activity.loadsettingswassuccessful = true
                    activity.showsettings_withlockinrange(settings)
                })
            }
        }
    }
}
