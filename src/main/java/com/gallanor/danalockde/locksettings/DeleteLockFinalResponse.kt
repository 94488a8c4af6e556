/*
 * Callback that moves to the activity's UI thread and calls deletelock_final on success, or
 * otherwise shows the error string as a long toast.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast

internal class DeleteLockFinalResponse(val activity: LocksettingsActivity): Function2<Boolean, String, Unit> {
    override operator fun invoke(success: Boolean, error: String): Unit {
        activity.runOnUiThread(Runnable { if (success) { activity.deletelock_final() } else { Toast.makeText(activity, error, Toast.LENGTH_LONG).show() } })
    }
}
