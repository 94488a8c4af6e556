/*
 * Callback for a new-admin invite: it moves to the activity's UI thread, then calls invitenewadmin
 * on success, or on failure shows a long toast of the error prefixed "invitenewadmin".
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.widget.Toast

internal class InvitenewadminResponse(private val activity: LockusersInviteActivity) : Function2<Boolean, String, Unit> {

    override fun invoke(success: Boolean, error: String) {

        activity.runOnUiThread(Runnable {
            if (success) {
                (activity as? LockusersInviteActivity)?.invitenewadmin()
            } else {
                Toast.makeText(activity as Context?, "invitenewadmin $error", Toast.LENGTH_LONG).show()
            }
        })
    }
}
