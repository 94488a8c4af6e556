/*
 * Second stage of loading settings for a DMI device. It receives device info, drops the Bluetooth
 * link, and on success records the firmware version before showing the settings carried over from
 * the first stage. On failure it shows the no-lock-in-range view instead, so the earlier settings
 * are not shown.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DMIDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.gallanor.danalockde.MainActivity
import java.util.Locale
import kotlin.jvm.internal.Ref

class LoadSettingsFromLockStep2Callback(val activity: LocksettingsActivity, 
                                        val serial: Ref.ObjectRef<String>, 
                                        val settings: MutableMap<LockSetting, Int>?): DMIDevice.DeviceInfoContinuation() {
    override fun run(status: DanaDevice.Status?, product: DLDevice.DeviceModel?, hardwareVersion: String?,
                     firmwareVersion: String?, firmwareId: String?) {
        activity.mService?.bleDisconnect()
        // A null status also counts as failure.
        if (status != DanaDevice.Status.OKAY) {
            println("NEWFWDEBUG failed to get DMIDevice.getDeviceInfo")
            activity.runOnUiThread(Runnable { 
                activity.hideloading()
                Toast.makeText(activity.applicationContext, "failed to load lockinfo, " + status, Toast.LENGTH_SHORT).show()
                activity.showsettings_withoutlockinrange()
            })
        } else {
            println("NEWFWDEBUG got DMIDevice.getLockSettings")
            if (firmwareVersion != null) {
                // Keys are the serial uppercased with the default locale, so "ab12cd" becomes
                // "AB12CD". A null serial element throws here.
                MainActivity.mAllDevices_FirmwareVersion.put(serial.element!!.uppercase(Locale.getDefault()), firmwareVersion!!)
                activity.runOnUiThread(Runnable {
                    activity.checklatestFW() })
            }

            // This is posted after checklatestFW, so the firmware check is queued first. The
            // settings are shown even when firmwareVersion is null.
            activity.runOnUiThread(Runnable { 
                activity.hideloading()
                activity.loadsettingswassuccessful = true
                activity.showsettings_withlockinrange(settings)
            })
        }
    }
}
