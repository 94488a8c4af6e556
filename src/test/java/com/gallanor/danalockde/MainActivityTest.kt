/*
 * Exercises the main key list against a server holding two locks for one user: a V2 lock, marked
 * MWM, and a V3 lock, marked DMI. Each lock is backed by a StandInLock that advertises over
 * Robolectric's Bluetooth. setUp turns the adapter on, binds the real BluetoothLeEkeyService
 * through bindBleService, and clears MainActivity's static device maps, which would otherwise
 * carry sightings from earlier tests. mainScreen logs in and builds MainActivity from the intent
 * the login starts. row, icon and tap then locate a lock's row by alias and read or click its
 * status image. Tests make a lock advertise, wait for its icon to match, tap, then poll the lock
 * object and the server's logs.
 */
package com.gallanor.danalockde

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import lock.StandInLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class MainActivityTest {
    private lateinit var server: DanaServerStandIn
    private lateinit var front: StandInLock   // V2 (MWM)
    private lateinit var back: StandInLock    // V3 (DMI)

    @Before
    fun setUp() {
        server = freshServer()
        server.addV2Lock(USER, "AA:BB:CC:DD:EE:02", "Front door", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })
        // The V3 lock takes a different argument list from the V2 one; both serials must match
        // what StandInLock reads back from the server.
        server.addV3Lock(USER, "9b:61:86:d5:76:8a", "Back door", "pelratro", ByteArray(90) { 4 }, ByteArray(16) { 5 })
        // Bluetooth starts on; withBluetoothOffTheScreenAsksToTurnItOn turns it off again before
        // building the screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bindBleService()
        MainActivity.mAllDevices.clear()   // the screen's maps are static: nothing seen yet
        MainActivity.mAllDevices_lastseen.clear()
        // Each StandInLock is built from the server's record for its serial, so it holds the same
        // key material the app downloads.
        front = StandInLock.v2(server.lock("AA:BB:CC:DD:EE:02"))
        // The V3 lock gets a radio address separate from its serial; the stored address map must
        // link the upper-cased serial to it.
        back = StandInLock.v3(server.lock("9b:61:86:d5:76:8a"), "C0:DE:00:00:00:03")
    }

    /** Logs in as the user does; the login screen opens the main screen (from a link, if given, once logged in). */
    private fun mainScreen(link: Uri? = null): MainActivity {
        // Named helper used as the normal way in; with a link, the login screen is launched a
        // second time.
        var next = logInToMainScreen()
        if (link != null) {
            val start = Intent(Intent.ACTION_MAIN).setClassName("com.gallanor.danalockde", LoginActivity::class.java.name)
            // Credentials are already stored, so this launch starts MainActivity right away, and
            // its intent, carrying the link's outcome, replaces the first one.
            next = shadowOf(Robolectric.buildActivity(LoginActivity::class.java, start.setData(link)).setup().get()).nextStartedActivity
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Both keys must be listed before rows can be found by alias.
        waitFor("the keys") { MainActivity.rVkeys.size == 2 }
        return main
    }

    private fun row(main: MainActivity, alias: String): View {
        val list = main.findViewById<RecyclerView>(R.id.rVkeys)
        list.measure(0, 0)
        list.layout(0, 0, 2000, 1000)
        // first throws if no row has the alias, which fails the test rather than returning a wrong
        // row.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.lockname).text.toString() == alias }
    }

    /**
     * createdFromResId names the drawable resource the row's status image was set from, so icons
     * are compared by R.drawable id.
     */
    private fun icon(main: MainActivity, alias: String): Int =
        shadowOf(row(main, alias).findViewById<ImageView>(R.id.lockstatus).drawable).createdFromResId

    private fun tap(main: MainActivity, alias: String) = row(main, alias).findViewById<ImageView>(R.id.lockstatus).performClick()

    @Test
    fun theRowsShowTheStatesTheLocksAdvertise() {
        // mainScreen still waits for exactly two keys, so this third key must never show up in the
        // list.
        server.addV2Lock(USER, "BLOCKEDLOCK", "Blocked", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })   // a blocked key: not listed
        val main = mainScreen()
        // Back is unlocked and front left locked, so the two rows have to end on different icons.
        back.setLocked(false)
        front.advertise()
        waitFor("the states") { icon(main, "Front door") == R.drawable.lockstatus_close && icon(main, "Back door") == R.drawable.lockstatus_open }
        // kept for the widget, the notifications and the settings
        val prefs = main.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // Keys are upper-cased serials; the V2 lock maps to its own serial and the V3 lock to its
        // radio address.
        assertEquals(mapOf("AA:BB:CC:DD:EE:02" to "AA:BB:CC:DD:EE:02", "9B:61:86:D5:76:8A" to "C0:DE:00:00:00:03"),
            Gson().fromJson(prefs.getString("com.gallanor.danalockde.mAllDevices_MacAddress", ""), Map::class.java))
        // Each lock's battery level is kept as the string "80".
        assertEquals(mapOf("AA:BB:CC:DD:EE:02" to "80", "9B:61:86:D5:76:8A" to "80"),
            Gson().fromJson(prefs.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", ""), Map::class.java))
    }

    @Test
    fun unlockAV2LockOverMwm() {
        val main = mainScreen()
        front.advertise()
        waitFor("the lock") { icon(main, "Front door") == R.drawable.lockstatus_close }
        tap(main, "Front door")
        // Both the lock itself and the row's icon must change; either alone does not pass.
        waitFor("the unlock") { !front.isLocked && icon(main, "Front door") == R.drawable.lockstatus_open }
    }

    @Test
    fun unlockAV3LockOverDmiAndLogIt() {
        val main = mainScreen()
        back.advertise()
        waitFor("the lock") { icon(main, "Back door") == R.drawable.lockstatus_close }
        tap(main, "Back door")
        waitFor("the unlock") { !back.isLocked && icon(main, "Back door") == R.drawable.lockstatus_open }
        // The V3 unlock is reported twice, as an activity entry and as a push, and both lists are
        // filled asynchronously.
        waitFor("the log") { server.activitiesOf("9b:61:86:d5:76:8a").isNotEmpty() && server.pushList().isNotEmpty() }
        // eventid 2 is the unlock; WidgetTest pairs eventid 1 with LOCK.
        assertEquals(mapOf("eventid" to 2L), server.activitiesOf("9b:61:86:d5:76:8a")[0]["entry"])
        assertEquals("UNLOCK", server.pushList()[0]["event"])
    }

    @Test
    fun aSecondUnlockRunsOnceTheFirstLinkHasEnded() {
        val main = mainScreen()
        back.advertise()
        waitFor("the lock") { icon(main, "Back door") == R.drawable.lockstatus_close }
        tap(main, "Back door")
        // Only the lock state is awaited here, not the icon.
        waitFor("the first unlock") { !back.isLocked }
        back.setLocked(true)   // turned by hand
        // Waiting for the closed icon makes sure the app has seen the new state before the second
        // tap is sent.
        waitFor("the locked state") { icon(main, "Back door") == R.drawable.lockstatus_close }
        tap(main, "Back door")
        waitFor("the second unlock") { !back.isLocked }
    }

    @Test
    fun aLockWithOtherKeyMaterialRefusesTheLogin() {
        // A copy of the server's record with PLEK replaced, so the server and the app keep the
        // original while this lock holds different key material.
        val rekeyed = StandInLock.v2(HashMap(server.lock("AA:BB:CC:DD:EE:02")).apply { put("PLEK", "CQkJCQkJCQkJCQkJCQkJCQ==") })
        val main = mainScreen()
        rekeyed.advertise()
        waitFor("the lock") { icon(main, "Front door") == R.drawable.lockstatus_close }
        tap(main, "Front door")
        // The toast text may be null while waiting; comparing with true treats that as not yet.
        waitFor("the message") { ShadowToast.getTextOfLatestToast()?.startsWith(main.getString(R.string.unlockfailed)) == true }
        // A failed login leaves the lock locked.
        assertTrue(rekeyed.isLocked)
    }

    @Test
    fun anNfcTagOpensItsLock() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // Marks this lock as NFC-enabled before the screen opens, as the NFC settings switch
        // would.
        prefs.edit().putStringSet("com.gallanor.danalockde.currentNFClocks", setOf("AA:BB:CC:DD:EE:02")).commit()
        mainScreen(Uri.parse("https://deeplinks.example/?mac=AA:BB:CC:DD:EE:02"))
        front.advertise()
        // Nothing is tapped: seeing the lock after the link's launch is what unlocks it.
        waitFor("the unlock") { !front.isLocked }
    }

    @Test
    fun withBluetoothOffTheScreenAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val main = mainScreen()
        // With Bluetooth off, building the screen already asks to enable it; reading that intent
        // removes it.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).nextStartedActivity.action)
        tap(main, "Front door")
        // Because the first request was consumed, a request found here must come from the tap.
        waitFor("the request") { shadowOf(main).nextStartedActivity?.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
        // The lock cannot have been reached with Bluetooth off.
        assertTrue(front.isLocked)
    }

    @Test
    fun aLockOutOfRangeIsNotConnected() {
        val main = mainScreen()
        back.advertise()
        waitFor("the lock in range") { icon(main, "Back door") == R.drawable.lockstatus_close }
        // The front lock never advertised, so it is out of range.
        tap(main, "Front door")
        waitFor("the message") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.locknotinrange) }
        assertEquals(R.drawable.lockstatus_unknown, icon(main, "Front door"))
        // No GATT connection was opened to the front lock's device, so the screen gave up before
        // connecting.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(front.mac)).bluetoothGatts.isEmpty())
    }
}
