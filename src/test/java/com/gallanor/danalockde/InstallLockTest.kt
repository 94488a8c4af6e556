/*
 * Walks the install flow from login through the main screen's install control to the device list,
 * the naming screen and the follow-up screens for a V3 lock, a V2 lock and a bridge. After login,
 * each screen is built from the intent the previous one recorded, set up through its lifecycle and
 * kept in screens so tearDown can destroy it. Devices are StandInLock objects that keep
 * advertising inside the waits until the list shows them. DanaServerStandIn answers the app and is
 * read back for the asserted results. Timed steps move the main looper's clock on, since the
 * screens wait before refreshing.
 */
package com.gallanor.danalockde

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.installlock.InstallLock2Activity
import com.gallanor.danalockde.installlock.InstallLock3Activity
import com.gallanor.danalockde.installlock.InstallLock4BridgeActivity
import com.gallanor.danalockde.installlock.InstallLock4V3Activity
import com.gallanor.danalockde.installlock.InstallLock5BridgeActivity
import com.gallanor.danalockde.installlock.InstallLock5V3Activity
import lock.StandInLock
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import server.DanaServerStandIn
import java.time.Duration
import java.util.Base64

/** Installing a lock, a V2 lock and a bridge from the main screen's control, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class InstallLockTest {
    private lateinit var server: DanaServerStandIn
    private val lockSerial = "3c:71:bf:00:00:01"
    private val bridgeSerial = "3c:71:bf:00:00:09"
    /**
     * Every controller a test opens; the star type lets one list hold all screen types for
     * tearDown.
     */
    private val screens = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        server = freshServer()
        // Both serials must exist on the server before the install screen asks it what each device
        // is.
        server.manufacture(lockSerial, "pelratro")
        server.manufacture(bridgeSerial, "danabridgev3")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bindBleService()
        // Static lists, emptied so installScreen's wait for an exact key count starts from none.
        MainActivity.rVkeys.clear(); MainActivity.mKeys.clear()
        SoularCustomClass2.bluetoothLeEkeyService_busy = false
    }

    /** The screens' local receivers live as long as the process: close the screens, as leaving the app would. */
    @After
    fun tearDown() {
        // Destroyed newest first; runCatching keeps one screen's failure on destroy from stopping
        // the rest.
        screens.reversed().forEach { runCatching { it.destroy() } }
    }

    /** The screen from's last start asked for, created and shown as Android would. */
    private fun <T : Activity> openScreen(type: Class<T>, from: Activity): ActivityController<T> {
        shadowOf(Looper.getMainLooper()).idle()   // taps reach the screens as local broadcasts
        // Checks that the recorded intent names the expected class before building it;
        // nextStartedActivity also removes it from the record.
        return Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }).setup().also { screens.add(it) }
    }

    private fun <T : Activity> open(type: Class<T>, from: Activity): T = openScreen(type, from).get()

    /** Logs in, waits for the user's keys, then the main screen's control opens the install screen. */
    private fun installScreen(keys: Int = 0): InstallLock2Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().also { screens.add(it) }.get()
        login.findViewById<EditText>(R.id.tf_username).setText(USER)
        login.findViewById<EditText>(R.id.tf_password).setText(PASSWORD)
        login.findViewById<Button>(R.id.btn_login).performClick()
        // peek leaves the intent recorded, so open can still take it.
        waitFor("the main screen") { shadowOf(login).peekNextStartedActivity() != null }
        val main = open(MainActivity::class.java, login)
        // Must match exactly: the bridge pairing test passes 1 for the V3 lock it registered, the
        // others pass 0.
        waitFor("the keys") { MainActivity.mKeys.size == keys }
        MainActivity.finishInstallActivities = true   // as an earlier install left it
        main.findViewById<Button>(R.id.btn_installlock_main).performClick()
        return open(InstallLock2Activity::class.java, main)
    }

    /** The row of a list whose text view shows text, laid out as on screen; null if none. */
    private fun row(activity: Activity, list: Int, textView: Int, text: String): View? {
        val view = activity.findViewById<RecyclerView>(list)
        // A RecyclerView creates no rows until measured and laid out; the 1000 by 2000 bounds give
        // room for the rows these tests look for.
        view.measure(0, 0)
        view.layout(0, 0, 1000, 2000)
        // Exact text match over the laid-out children only; null when no such row is laid out.
        return (0 until view.childCount).map { view.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(textView).text.toString() == text }
    }

    /**
     * Rows show serials upper-cased, so the lookup upper-cases too.
     */
    private fun installRow(install: InstallLock2Activity, serial: String) = row(install, R.id.installLockRecyclerView, R.id.row_installlock_serial, serial.uppercase())

    /** The install screen hears the device; the user picks it, names it and taps to install. */
    private fun nameAndEnrol(install: InstallLock2Activity, device: StandInLock, serial: String, name: String): InstallLock3Activity {
        // advertise runs on every poll, so the device keeps being heard until its row shows.
        waitFor("the device") { device.advertise(); installRow(install, serial) != null }
        installRow(install, serial)!!.findViewById<TextView>(R.id.row_installlock_serial).performClick()
        val naming = open(InstallLock3Activity::class.java, install)
        naming.findViewById<EditText>(R.id.txt_installlock3_lockname).setText(name)
        // Callers wait for the outcome themselves: the naming screen may refuse, fail or move on.
        naming.findViewById<Button>(R.id.btn_enroll_installlock3).performClick()
        return naming
    }

    /** Lets the clock run a second at a time (the screen waits 5 s before it refreshes the keys) until the condition holds. */
    private fun advanceUntil(what: String, condition: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); condition() }

    /** A V3 lock enrolled as the user does it, up to the spring screen, which shows the settings read from the lock. */
    private fun enrolledV3Lock(lock: StandInLock): ActivityController<InstallLock4V3Activity> {
        val naming = nameAndEnrol(installScreen(), lock, lockSerial, "Garage")
        // advanceUntil, since the next screen is started only after the clock has moved on.
        advanceUntil("the spring screen") { shadowOf(naming).peekNextStartedActivity() != null }
        // openScreen, not open, so the caller can drive this screen's lifecycle.
        return openScreen(InstallLock4V3Activity::class.java, naming)
    }

    @Test
    fun theInstallScreenListsTheDevicesReadyToBeInstalled() {
        val install = installScreen()
        assertFalse(install.isFinishing)   // the control cleared the flag the last install left set
        val v2 = StandInLock.newV2("AA:BB:CC:00:00:21", 10)
        val bridge = StandInLock.newV3(bridgeSerial, "C0:DE:00:00:00:21")
        // Both devices advertise on each poll until both rows exist.
        waitFor("both rows") { v2.advertise(); bridge.advertise(); installRow(install, v2.mac) != null && installRow(install, bridgeSerial) != null }
        // the server tells what the V3 device is
        waitFor("the bridge's icon") { shadowOf(installRow(install, bridgeSerial)!!.findViewById<ImageView>(R.id.row_installlock_typeicon).drawable).createdFromResId == R.drawable.instlock_bridge }
        assertEquals(R.drawable.instlock_dav2, shadowOf(installRow(install, v2.mac)!!.findViewById<ImageView>(R.id.row_installlock_typeicon).drawable).createdFromResId)
        for (serial in listOf(v2.mac, bridgeSerial)) {
            val row = installRow(install, serial)!!
            // Full opacity marks a row that can be chosen; the test of an installed device waits
            // for 0.5.
            assertEquals(1.0f, row.findViewById<TextView>(R.id.row_installlock_serial).alpha)
            assertEquals(R.drawable.icon_locatelock, shadowOf(row.findViewById<ImageView>(R.id.row_installock_identify).drawable).createdFromResId)
        }
    }

    @Test
    fun identifyAFreshV2AndV3LockFromTheList() {
        val install = installScreen()
        val v2 = StandInLock.newV2("AA:BB:CC:00:00:21", 10)
        val v3 = StandInLock.newV3(lockSerial, "C0:DE:00:00:00:11")
        for ((device, serial) in listOf(v2 to v2.mac, v3 to lockSerial)) {
            waitFor("the identify control of $serial") { device.advertise(); installRow(install, serial)?.findViewById<ImageView>(R.id.row_installock_identify)?.drawable != null }
            // Counted before the tap so only toasts the identify raises are compared.
            val toasts = ShadowToast.shownToastCount()
            installRow(install, serial)!!.findViewById<ImageView>(R.id.row_installock_identify).performClick()
            // The BLE flag must be clear too, so the next device's identify does not find the link
            // busy.
            waitFor("$serial identified and the link free") { device.identifyCount() == 1 && !SoularCustomClass2.bluetoothLeEkeyService_busy }
            assertEquals(toasts, ShadowToast.shownToastCount())   // no failure shown
        }
    }

    @Test
    fun nameAndEnrolAV3LockThenItIsAmongTheUsersKeys() {
        val spring = enrolledV3Lock(StandInLock.newV3(lockSerial, "C0:DE:00:00:00:11")).get()
        assertEquals("Garage", server.lock(lockSerial)["name"])
        assertEquals(DanaServerStandIn.OWNER, server.roleOn(lockSerial, USER))
        // The main screen's static key list already holds the new lock by its alias.
        assertEquals(listOf("Garage"), MainActivity.mKeys.map { it.alias })
        // The spring screen shows the value read from the lock, with the seconds unit.
        assertEquals("3 " + spring.getString(R.string.seconds), spring.findViewById<TextView>(R.id.installlock4_v3_value).text.toString())
    }

    @Test
    fun nameAndEnrolAV2Lock() {
        val lock = StandInLock.newV2("AA:BB:CC:00:00:21", 9)
        val naming = nameAndEnrol(installScreen(), lock, lock.mac, "Front door")
        // For a V2 lock the naming screen finishes; no spring screen is opened here.
        waitFor("the install") { naming.isFinishing }
        // Set again by the finished install, after the control cleared it.
        assertTrue(MainActivity.finishInstallActivities)
        val created = server.lock(lock.mac)
        assertEquals("Front door", created["name"])
        assertEquals(9, created["designid"])
        // The server keeps slek as Base64; it must decode to the key the device holds.
        assertArrayEquals(lock.slek(), Base64.getDecoder().decode(created["slek"] as String))
        assertEquals(DanaServerStandIn.OWNER, server.roleOn(lock.mac, USER))
    }

    @Test
    fun setTheSpringTimeCalibrateBothPointsAndSave() {
        val lock = StandInLock.newV3(lockSerial, "C0:DE:00:00:00:11")
        val spring = enrolledV3Lock(lock)
        // The spring time later found at index 3 of the lock's settings.
        spring.get().findViewById<SeekBar>(R.id.installlock4_v3_seekBar).progress = 7
        spring.get().findViewById<Button>(R.id.btn_continue_installlock4_v3).performClick()
        spring.pause()   // the next screen covers it: it keeps the spring time
        val calibration = open(InstallLock5V3Activity::class.java, spring.get())
        // Each tap makes the lock record a point, 0 for unlocked and 1 for locked.
        calibration.findViewById<TextView>(R.id.installlock5_v3_unlocked).performClick()
        // The OK toast confirms the first point before the second is tapped.
        waitFor("the unlocked point") { lock.calibrationPoints() == setOf(0) && ShadowToast.getTextOfLatestToast() == calibration.getString(R.string.ok) }
        calibration.findViewById<TextView>(R.id.installlock5_v3_locked).performClick()
        waitFor("the locked point") { lock.calibrationPoints() == setOf(0, 1) }
        // On this screen, saving goes through the view with id btn_scan_setupbridgewifi.
        calibration.findViewById<Button>(R.id.btn_scan_setupbridgewifi).performClick()
        waitFor("the settings saved") { calibration.isFinishing }
        assertEquals(7, lock.settings()[3])   // brake and go back
        assertTrue(MainActivity.finishInstallActivities)
    }

    /** A bridge enrolled as the user does it, up to its Wi-Fi screen, once the screen has heard it. */
    private fun enrolledBridge(bridge: StandInLock, keys: Int = 0): InstallLock4BridgeActivity {
        // keys goes on to installScreen, so a test that registered locks first waits for that
        // many.
        val naming = nameAndEnrol(installScreen(keys), bridge, bridgeSerial, "Hall bridge")
        waitFor("the Wi-Fi screen") { shadowOf(naming).peekNextStartedActivity() != null }
        val wifi = open(InstallLock4BridgeActivity::class.java, naming)
        // The scan button reaches full opacity once the screen hears the bridge, so the bridge
        // advertises on each poll.
        waitFor("the bridge") { bridge.advertise(); wifi.findViewById<Button>(R.id.btn_scan_setupbridgewifi).alpha == 1.0f }
        return wifi
    }

    @Test
    fun scanTheBridgesWifiAndConnectIt() {
        val bridge = StandInLock.newV3(bridgeSerial, "C0:DE:00:00:00:21")
        bridge.addWifi("Home", "pw-home")
        bridge.addWifi("Office", "pw-office")
        val wifi = enrolledBridge(bridge)
        wifi.findViewById<Button>(R.id.btn_scan_setupbridgewifi).performClick()
        // Waiting for Office, then tapping Home, shows the list holds both networks.
        waitFor("the networks") { row(wifi, R.id.setupbridgewifirecyclerView, R.id.row_danabridgeaccesspoints_ssid, "Office") != null }
        row(wifi, R.id.setupbridgewifirecyclerView, R.id.row_danabridgeaccesspoints_ssid, "Home")!!.performClick()
        waitFor("the password dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("pw-home")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The success toast is the literal "OK", not a string resource.
        waitFor("the connection") { bridge.connectedWifi() == "Home" && ShadowToast.getTextOfLatestToast() == "OK" }
    }

    @Test
    fun pairALockWithTheBridge() {
        // Registered for USER first, hence keys = 1 below.
        server.addV3Lock(USER, "9b:61:86:d5:76:8a", "Cellar door", "pelratro", ByteArray(48) { 4 }, ByteArray(16) { 5 })
        val wifi = enrolledBridge(StandInLock.newV3(bridgeSerial, "C0:DE:00:00:00:21"), keys = 1)
        wifi.findViewById<Button>(R.id.btn_continue_setupbridgewifi).performClick()
        val pairing = open(InstallLock5BridgeActivity::class.java, wifi)
        waitFor("the user's V3 lock") { row(pairing, R.id.setupbridgelockrecyclerView, R.id.row_danapad_alias, "Cellar door") != null }
        // The same control links and, tapped again, unlinks.
        row(pairing, R.id.setupbridgelockrecyclerView, R.id.row_danapad_alias, "Cellar door")!!.findViewById<ImageView>(R.id.row_danapad_btn_link_unlink).performClick()
        waitFor("the pairing") {
            row(pairing, R.id.setupbridgelockrecyclerView, R.id.row_danapad_alias, "Cellar door")!!.findViewById<TextView>(R.id.row_danapad_detail).text.toString() == pairing.getString(R.string.islinkedtobridge)
        }
        // Linking writes the bridge's serial as the lock's parent on the server.
        assertEquals(bridgeSerial, server.lock("9b:61:86:d5:76:8a")["parent"])
        row(pairing, R.id.setupbridgelockrecyclerView, R.id.row_danapad_alias, "Cellar door")!!.findViewById<ImageView>(R.id.row_danapad_btn_link_unlink).performClick()
        waitFor("the unpairing") {
            row(pairing, R.id.setupbridgelockrecyclerView, R.id.row_danapad_alias, "Cellar door")!!.findViewById<TextView>(R.id.row_danapad_detail).text.toString() == ""
        }
        // Unlinking removes the parent again.
        assertNull(server.lock("9b:61:86:d5:76:8a")["parent"])
    }

    @Test
    fun anEnrolmentTheServerRefusesShowsWhy() {
        val install = installScreen()
        val lock = StandInLock.newV3(lockSerial, "C0:DE:00:00:00:11")
        // Waits until the screen has learned the device type while the lock is still free, so the
        // row can be chosen.
        waitFor("the discovery") { lock.advertise(); InstallLock2Activity.mAllInstallableDevices_V3deviceType[lockSerial.uppercase()] == "pelratro" }
        server.addUser("ben@example.org", "pw-ben")   // meanwhile someone else installed it
        server.addV3Lock("ben@example.org", lockSerial, "Ben's", "pelratro", ByteArray(48) { 6 }, ByteArray(16) { 7 })
        val naming = nameAndEnrol(install, lock, lockSerial, "Garage")
        waitFor("the dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(naming.getString(R.string.includefailnotdeletedfromserver), shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString())
        // The lock keeps the other user's name.
        assertEquals("Ben's", server.lock(lockSerial)["name"])
    }

    @Test
    fun aDeviceInstalledAlreadyCannotBeChosen() {
        server.addUser("ben@example.org", "pw-ben")
        // Registered before the list opens, so the row shows at half opacity.
        server.addV3Lock("ben@example.org", lockSerial, "Ben's", "pelratro", ByteArray(48) { 6 }, ByteArray(16) { 7 })
        val install = installScreen()
        val lock = StandInLock.newV3(lockSerial, "C0:DE:00:00:00:11")
        waitFor("the dimmed row") { lock.advertise(); installRow(install, lockSerial)?.findViewById<TextView>(R.id.row_installlock_serial)?.alpha == 0.5f }
        installRow(install, lockSerial)!!.findViewById<TextView>(R.id.row_installlock_serial).performClick()
        // Checked right after the tap, with no wait.
        assertEquals(install.getString(R.string.includefailnotreset), shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString())
        // No screen was started.
        assertNull(shadowOf(install).peekNextStartedActivity())
    }

    @Test
    fun aNameLeftEmptyIsRefused() {
        val naming = nameAndEnrol(installScreen(), StandInLock.newV3(lockSerial, "C0:DE:00:00:00:11"), lockSerial, "")
        // A literal English text, not a resource.
        assertEquals("Please give the lock a name", ShadowToast.getTextOfLatestToast())
        // Runs anything the tap queued, so a request sent after it would show up below.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.requests().none { it.contains("enrollment_token") })
        // The naming screen stays open for another try.
        assertFalse(naming.isFinishing)
    }
}
