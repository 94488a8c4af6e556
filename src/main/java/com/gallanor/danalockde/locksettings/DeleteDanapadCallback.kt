package com.gallanor.danalockde.locksettings

import android.widget.Toast

/**
 * On success deletes the DANAPAD from the server, otherwise shows the error
 */
internal class DeleteDanapadCallback(private val activity: LockSettingsDanapadPairingActivity, private val serial: String) : Function2<Boolean, String, Unit> {
    override fun invoke(success: Boolean, error: String) {
        // Runs on the UI thread because both the server delete and the Toast touch the activity's
        // UI.
        activity.runOnUiThread {
            if (success) {
                activity.deleteDanapadfromServer(serial)
            } else {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
            }
        }
    }

}
