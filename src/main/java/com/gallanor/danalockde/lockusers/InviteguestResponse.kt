/*
 * Callback for a guest invite: it keeps the name, password and link flag so that, on success and
 * on the activity's UI thread, it passes them to inviteguest; on failure it shows a long toast
 * prefixed "inviteguest".
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.widget.Toast

internal class InviteguestResponse(private val activity: LockusersInviteActivity, private val name: String, private val password: String, private val createlink: Boolean) :
    Function2<Boolean, String, Unit> {

    override fun invoke(success: Boolean, error: String) {

        activity.runOnUiThread(Runnable {
            if (success) {
                (activity as? LockusersInviteActivity)?.inviteguest(name, password, createlink)
            } else {
                Toast.makeText(activity as Context?, "inviteguest $error", Toast.LENGTH_LONG).show()
            }
        })
    }
}
