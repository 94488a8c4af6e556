/*
 * Follows NFC unlock end to end: switching it on for a lock in its settings screen, writing a tag,
 * then reading the tag's link back through LoginActivity into a MainActivity that unlocks the lock
 * once it advertises. setUp gives the user one V2 lock, turns Bluetooth on, binds
 * BluetoothLeEkeyService and clears MainActivity's static maps. It also resets the busy flag on
 * SoularCustomClass2 and declares the NFC feature. The test waits for the lock to be seen before
 * opening its settings, and writes the tag only after the switch has stored the lock's serial.
 */
package com.gallanor.danalockde

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.widget.ImageButton
import android.widget.Switch
import com.gallanor.danalockde.locksettings.LocksettingsNfcUnlockActivity
import lock.StandInLock
import nfc.NfcTagStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.DanaServerStandIn

@RunWith(RobolectricTestRunner::class)
class NfcUnlockTest {
    private val lock = "AA:BB:CC:DD:EE:01"
    private lateinit var server: DanaServerStandIn
    private lateinit var frontLock: StandInLock

    @Before
    fun setUp() {
        server = freshServer()
        server.addV2Lock(USER, lock, "Front door", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bindBleService()
        MainActivity.mAllDevices.clear()   // the main screen's maps are static: nothing seen yet
        MainActivity.mAllDevices_lastseen.clear()
        frontLock = StandInLock.v2(server.lock(lock))
        // Static flag; left true by another test, it would make the service look taken.
        SoularCustomClass2.bluetoothLeEkeyService_busy = false
        // Without the NFC feature, NfcAdapter.getDefaultAdapter returns null and the write path
        // has no adapter.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    @Test
    fun theNfcScreenWritesATagWhoseLinkOpensTheLock() {
        val main = logInWithKeys().also { frontLock.advertise() }
        waitFor("the lock seen") { MainActivity.mAllDevices_lastseen.containsKey(lock) }
        val screen = Robolectric.buildActivity(LocksettingsNfcUnlockActivity::class.java, openLockSettingsRow(main, main.getString(R.string.nfcunlock))).setup()
        screen.get().findViewById<Switch>(R.id.switch_nfcunlock_active).performClick()
        // The switch stores the serial in the set that the main screen later consults for NFC
        // unlocks.
        assertEquals(setOf(lock), appPrefs().getStringSet("com.gallanor.danalockde.currentNFClocks", null))

        screen.get().findViewById<ImageButton>(R.id.btn_nfcunlock_writetag).performClick()
        val tag = NfcTagStandIn()
        // The tag is presented through the intent the adapter holds for this screen, as a phone
        // delivers a discovered tag.
        tag.holdTo(shadowOf(NfcAdapter.getDefaultAdapter(screen.get())).intent, screen.get())
        screen.newIntent(shadowOf(screen.get()).nextStartedActivity)   // single top: the screen gets the tag
        assertEquals(screen.get().getString(R.string.nfctag_programmed), ShadowToast.getTextOfLatestToast())
        // The written message's first record is the link that will be read back.
        val link = tag.written.records[0].toUri()
        assertEquals("https://deeplinks.example/?mac=$lock", link.toString())

        // the phone reads the tag: its link opens the app, whose main screen unlocks that lock when it sees it
        val view = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolved through the manifest's filters, as the system would when the tag is read.
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(view, 0)!!.activityInfo
        assertEquals(LoginActivity::class.java.name, handler.name)
        val login = Robolectric.buildActivity(LoginActivity::class.java, view.setClassName(handler.packageName, handler.name)).setup().get()
        val opened = shadowOf(login).nextStartedActivity
        // The login screen passes the serial from the link on as macFromNfc.
        assertEquals(lock, opened.getStringExtra("macFromNfc"))
        Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        frontLock.advertise()
        waitFor("the unlock") { !frontLock.isLocked }
    }
}
