/*
 * Completes a settings save. The Bluetooth link is dropped, then on the UI thread the loading
 * indicator is hidden and the flow moves on to check_if_lockname_should_be_changed whatever the
 * outcome.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting

class SaveSettingsCallback(val activity: LocksettingsActivity): DanaDevice.SettingsContinuation() {
    override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
        activity.mService?.bleDisconnect()
        // A failed or null status only adds a short toast naming the status. The lockname step
        // still runs.
        if (status != DanaDevice.Status.OKAY) {
            activity.runOnUiThread(Runnable {
                activity.hideloading()
                Toast.makeText(activity.applicationContext, "failed to save settings, " + status, Toast.LENGTH_SHORT).show()
                activity.check_if_lockname_should_be_changed()
            })
        } else {
            activity.runOnUiThread(Runnable {
                activity.hideloading()
                activity.check_if_lockname_should_be_changed()
            })
        }
    }
}
