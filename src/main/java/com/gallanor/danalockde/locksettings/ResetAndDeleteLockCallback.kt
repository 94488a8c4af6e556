/*
 * Finishes a reset-and-delete request on the lock. After the Bluetooth link is dropped, both
 * outcomes clear the stored authentication token on the UI thread. Failure hands over to
 * resetfailed_deleteanyway, while success empties MainActivity.mAllDevices and closes the
 * activity.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.ekey.User
import com.gallanor.danalockde.MainActivity

class ResetAndDeleteLockCallback(val activity: LocksettingsActivity): DanaDevice.SettingsContinuation() {
    override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
        activity.mService?.bleDisconnect()
        if (status != DanaDevice.Status.OKAY) {
            activity.runOnUiThread(Runnable {
                activity.hideloading()
                Toast.makeText(activity.applicationContext, "failed resetlock, " + status, Toast.LENGTH_SHORT).show()
                // The token is cleared even when the reset failed.
                User.clearAuthenticationToken(activity)
                activity.resetfailed_deleteanyway()
            })
        } else {
            activity.runOnUiThread(Runnable {
                activity.hideloading()
                Toast.makeText(activity.applicationContext, "lock was resetted and deleted, " + status, Toast.LENGTH_SHORT).show()
                User.clearAuthenticationToken(activity)
                MainActivity.mAllDevices.clear()
                activity.finish()
            })
        }
    }
}
