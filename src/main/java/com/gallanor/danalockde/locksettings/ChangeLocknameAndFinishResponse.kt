/*
 * Two-argument callback that switches to the activity's UI thread, then calls
 * change_lockname_and_finish on success or shows the error string as a long toast.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast

internal class ChangeLocknameAndFinishResponse(val activity: LocksettingsActivity): Function2<Boolean, String, Unit> {
    override operator fun invoke(success: Boolean, error: String): Unit {
        activity.runOnUiThread(Runnable {
            if (success) { activity.change_lockname_and_finish() } else { Toast.makeText(activity, error, Toast.LENGTH_LONG).show() }
        })
    }
}
