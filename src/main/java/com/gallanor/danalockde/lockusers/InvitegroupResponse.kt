/*
 * Callback for a group invite: it moves to the activity's UI thread, then calls invitegroup on
 * success, or on failure shows a long toast of the error prefixed "invitegroup".
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.widget.Toast

internal class InvitegroupResponse(private val activity: LockusersInviteActivity) : Function2<Boolean, String, Unit> {

    override fun invoke(success: Boolean, error: String) {

        activity.runOnUiThread(Runnable {
            if (success) {
                (activity as? LockusersInviteActivity)?.invitegroup()
            } else {
                Toast.makeText(activity as Context?, "invitegroup $error", Toast.LENGTH_LONG).show()
            }
        })
    }
}
