package com.gallanor.danalockde.locksettings

import android.app.Activity

import no.nordicsemi.android.dfu.DfuBaseService

/**
 * The app's Nordic DFU service, which the lock, keypad and bridge firmware screens start with the
 * downloaded firmware zip; its notification leads back to the lock's firmware screen.
 */
class DfuService : DfuBaseService() {
    /**
     * Tapping the DFU notification opens the lock firmware screen.
     */
    override fun getNotificationTarget(): Class<out Activity> = LocksettingsFirmwareupgrade::class.java

    /**
     * Turns on the DFU library's debug logging.
     */
    override fun isDebug(): Boolean = true
}
