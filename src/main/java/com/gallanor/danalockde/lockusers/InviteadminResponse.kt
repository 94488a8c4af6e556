/*
 * Callback for an admin invite: it moves to the activity's UI thread, then calls inviteadmin with
 * the name given at construction, or on failure shows a long toast prefixed "inviteadmin".
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.widget.Toast

internal class InviteadminResponse(private val activity: LockusersInviteActivity, private val name: String) :
    Function2<Boolean, String, Unit> {

    override fun invoke(success: Boolean, error: String) {

        activity.runOnUiThread(Runnable {
            if (success) {
                (activity as? LockusersInviteActivity)?.inviteadmin(name)
            } else {
                Toast.makeText(activity as Context?, "inviteadmin $error", Toast.LENGTH_LONG).show()
            }
        })
    }
}
