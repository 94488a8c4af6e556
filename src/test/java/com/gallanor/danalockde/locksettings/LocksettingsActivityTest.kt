package com.gallanor.danalockde.locksettings

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.USER
import com.gallanor.danalockde.bindBleService
import com.gallanor.danalockde.freshServer
import com.gallanor.danalockde.logInToMainScreen
import com.gallanor.danalockde.waitFor
import lock.StandInLock
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import java.io.File
import java.time.Instant
import java.time.ZoneId

/** The settings of a lock, opened from the main screen's settings button, against the server and lock stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LocksettingsActivityTest {
    /**
     * Replaced in setUp, so every test starts with an empty server.
     */
    private lateinit var server: DanaServerStandIn
    /**
     * Serial of the v3 lock. The token test's expected request paths contain it.
     */
    private val v3 = "9b:61:86:d5:76:8a"
    /**
     * Address of the v2 lock, also its key on the server.
     */
    private val v2 = "AA:BB:CC:DD:EE:02"

    @Before
    fun setUp() {
        server = freshServer()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bindBleService()
        MainActivity.rVkeys.clear()   // the main screen's lists are static: no keys, nothing seen yet
        MainActivity.mKeys.clear()
        MainActivity.mAllDevices.clear()
        MainActivity.mAllDevices_lastseen.clear()
        // Cleared too, so a firmware version heard by an earlier test does not show.
        MainActivity.mAllDevices_FirmwareVersion.clear()
        LocksettingsActivity.msettings = null
        LocksettingsActivity.mlocktype = ""
        // Reset so a test that raises the latest firmware does not affect the next one.
        com.gallanor.danalockde.latestV3FW = DanaServerStandIn.DEFAULT_V3_FIRMWARE
    }

    private fun v3Lock(): StandInLock {
        server.addV3Lock(USER, v3, "Back door", "pelratro", ByteArray(90) { 4 }, ByteArray(16) { 5 })
        return StandInLock.v3(server.lock(v3), "C0:DE:00:00:00:03")
    }

    /**
     * The relay test passes design 12 to get a lock with relay rows. Every other v2 test uses 9.
     */
    private fun v2Lock(designid: Int = 9): StandInLock {
        server.addV2Lock(USER, v2, "Front door", designid, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })
        return StandInLock.v2(server.lock(v2))
    }

    /** Logs in as the user does, lets the main screen hear the lock (if in range), then taps its settings button. */
    private fun settingsScreen(inRange: StandInLock? = null): ActivityController<LocksettingsActivity> {
        // The main screen is built from the intent logInToMainScreen returns and is not kept for
        // teardown.
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java, logInToMainScreen()).setup()
        val main = mainScreen.get()
        waitFor("the keys") { MainActivity.rVkeys.isNotEmpty() }
        if (inRange != null) {
            inRange.advertise()
            // Passes once any device has been heard, which is enough with one lock.
            waitFor("the lock in range") { MainActivity.mAllDevices_lastseen.isNotEmpty() }
        }
        main.findViewById<Button>(R.id.btn_locksettings).performClick()
        mainScreen.pause().stop()
        // The settings screen is built from the intent the settings button started.
        return Robolectric.buildActivity(LocksettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /** The row labelled name, laid out as on screen. */
    private fun row(settings: Activity, name: String): View {
        val list = settings.findViewById<RecyclerView>(R.id.locksettingsrecyclerView)
        // Without this layout pass the RecyclerView binds no rows. Only rows within the 5000-pixel
        // height can be found.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        // first() throws when no row carries the label, so a missing row fails the test at once.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.row_locksettings_name)?.text?.toString() == name }
    }

    private fun value(settings: Activity, name: String): String =
        row(settings, name).findViewById<TextView>(R.id.row_locksettings_value).text.toString()

    /** Waits for the settings read from the lock: the list then has its auto-lock row. */
    private fun loaded(settings: Activity) =
        waitFor("the lock's settings") { LocksettingsActivity.msettings != null && !SoularBusy() }

    private fun SoularBusy() = com.gallanor.danalockde.SoularCustomClass2.bluetoothLeEkeyService_busy

    /** Taps the row and opens the screen it starts, as Android does: the settings screen stops meanwhile. */
    private fun open(settings: ActivityController<LocksettingsActivity>, name: String): ActivityController<Activity> {
        row(settings.get(), name).performClick()
        var next: Intent? = null
        // nextStartedActivity removes what it returns, so the wait polls until the tapped row has
        // started a screen.
        waitFor("the next screen") { next = shadowOf(settings.get()).nextStartedActivity; next != null }
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(next!!.component!!.className) as Class<Activity>
        // The settings screen is paused and stopped behind the new one, as Android does.
        return Robolectric.buildActivity(screen, next).setup().also { settings.pause().stop() }
    }

    /** Taps the screen's back button; the settings screen comes back. */
    private fun back(screen: ActivityController<Activity>, id: Int, settings: ActivityController<LocksettingsActivity>) {
        screen.get().findViewById<View>(id).performClick()
        // The sub-screen is destroyed and the settings screen restarted and resumed, which shows
        // the edited value in its row.
        screen.pause().stop().destroy()
        settings.restart().resume()
    }

    private fun closeSettings(settings: ActivityController<LocksettingsActivity>) {
        settings.get().findViewById<View>(R.id.btn_back_locksettings).performClick()
        // Closing is asynchronous. The wait ends once the activity is finishing.
        waitFor("the settings to close") { settings.get().isFinishing }
    }

    @Test
    fun showTheSettingsReadFromTheLock() {
        val lock = v3Lock()
        val settings = settingsScreen(lock).get()
        loaded(settings)
        assertEquals("Off", value(settings, settings.getString(R.string.autolock)))
        assertEquals("3 seconds", value(settings, settings.getString(R.string.spring)))
        assertEquals("Off", value(settings, settings.getString(R.string.blockedToBlocked)))
        assertEquals("80%", value(settings, settings.getString(R.string.batterylevel)))
        assertEquals("0.8.2", value(settings, settings.getString(R.string.firmware)))
        // The time zone comes from the server's record of the lock.
        assertEquals("Europe/Berlin", value(settings, settings.getString(R.string.timezone)))
    }

    @Test
    fun renameTheLockOnTheServer() {
        v3Lock()
        // No lock in range: the rename goes to the server only.
        val settings = settingsScreen()
        val lockname = open(settings, settings.get().getString(R.string.name))
        assertEquals("Back door", lockname.get().findViewById<EditText>(R.id.locksettings_lockname_value).text.toString())
        lockname.get().findViewById<EditText>(R.id.locksettings_lockname_value).setText("Garden gate")
        back(lockname, R.id.btn_back_locksettings_lockname, settings)
        // The row shows the new name before anything is sent.
        assertEquals("Garden gate", value(settings.get(), settings.get().getString(R.string.name)))
        closeSettings(settings)
        // The server has the name once the settings screen has closed.
        assertEquals("Garden gate", server.lock(v3)["name"])
    }

    @Test
    fun setTheTimeZoneOnTheServerAndTheLock() {
        val lock = v3Lock()
        val settings = settingsScreen(lock)
        loaded(settings.get())
        val timezone = open(settings, settings.get().getString(R.string.timezone)).get()
        val picker = timezone.findViewById<NumberPicker>(R.id.locksettings_timezone_picker)
        // The picker fills asynchronously and shows city names, not zone ids.
        waitFor("the time zones") { picker.displayedValues?.contains("New York") == true }
        assertEquals("Berlin", picker.displayedValues[picker.value])
        picker.value = picker.displayedValues.indexOf("New York")
        timezone.findViewById<Button>(R.id.btn_save_locksettings_lockname).performClick()
        // The save goes to the lock and the server, and the lock's offset is waited on.
        waitFor("the lock's time zone") { lock.timeZoneOffset() != null && ShadowToast.getTextOfLatestToast() == "OK" }
        assertEquals("America/New_York", server.lock(v3)["timezone"])
        // The offset is computed for the current instant, so daylight saving time cannot make this
        // fail.
        assertEquals(ZoneId.of("America/New_York").rules.getOffset(Instant.now()).totalSeconds, lock.timeZoneOffset())
    }

    @Test
    fun leavingTheTimeZoneBeforeItsListArrivesClosesTheScreen() {
        val settings = settingsScreen(v3Lock())
        loaded(settings.get())
        val timezone = open(settings, settings.get().getString(R.string.timezone)).get()
        timezone.findViewById<ImageButton>(R.id.btn_back_locksettings_lockname).performClick()
        // Backing out before the zone list loads must still finish the screen.
        assertTrue(timezone.isFinishing)
    }

    @Test
    fun changeSpringAutoLockAndBlockedToBlockedAndSaveThemToTheLock() {
        val lock = v3Lock()
        val settings = settingsScreen(lock)
        loaded(settings.get())
        val spring = open(settings, settings.get().getString(R.string.spring))
        // Each edit is made on its own screen and handed back by back(). Nothing reaches the lock
        // until closeSettings.
        spring.get().findViewById<SeekBar>(R.id.locksettings_spring_seekBar).progress = 7
        back(spring, R.id.btn_back_locksettings_spring, settings)
        val autolock = open(settings, settings.get().getString(R.string.autolock))
        autolock.get().findViewById<SeekBar>(R.id.locksettings_autolock_seekBar).progress = 30
        back(autolock, R.id.btn_back_locksettings_autolock, settings)
        val blocked = open(settings, settings.get().getString(R.string.blockedToBlocked))
        blocked.get().findViewById<Switch>(R.id.switch_blockedtoblocked).isChecked = true
        back(blocked, R.id.btn_back_locksettings_blockedtoblocked, settings)
        assertEquals("30 seconds", value(settings.get(), settings.get().getString(R.string.autolock)))
        closeSettings(settings)
        // by tag: speed, auto-lock, spring (brake and go back), twist assist, blocked to blocked
        assertEquals(mapOf(1 to 2, 2 to 30, 3 to 7, 4 to 0, 5 to 1), lock.settings())
    }

    @Test
    fun changeTheSpeedOfAV2LockAndSaveIt() {
        val lock = v2Lock()
        val settings = settingsScreen(lock)
        loaded(settings.get())
        val speed = open(settings, settings.get().getString(R.string.speed))
        // On a v2 lock the speed is its own row.
        speed.get().findViewById<SeekBar>(R.id.locksettings_speed_seekBar).progress = 4
        back(speed, R.id.btn_back_locksettings_speed, settings)
        closeSettings(settings)
        // Seek bar progress 4 is saved as speed 5.
        assertEquals(5, lock.mwmSettings["speed"])
    }

    @Test
    fun changeTheRelayTimesOfAUniversalModuleAndSaveThem() {
        val lock = v2Lock(designid = 12)
        val settings = settingsScreen(lock)
        loaded(settings.get())
        val relay1 = open(settings, settings.get().getString(R.string.switchtimerelais))
        relay1.get().findViewById<SeekBar>(R.id.locksettings_relaistime1_seekBar).progress = 12
        back(relay1, R.id.btn_back_locksettings_relaistime1, settings)
        val relay2 = open(settings, settings.get().getString(R.string.switchtimerelais2))
        relay2.get().findViewById<SeekBar>(R.id.locksettings_relaistime2_seekBar).progress = 4
        back(relay2, R.id.btn_back_locksettings_relaistime2, settings)
        val delay = open(settings, settings.get().getString(R.string.switchtimerelais2delay))
        delay.get().findViewById<SeekBar>(R.id.locksettings_relaistime2delay_seekBar).progress = 2
        back(delay, R.id.btn_back_locksettings_relaistime2delay, settings)
        closeSettings(settings)
        // Progress 12 on the first relay is saved as 30, while relay 2 and its delay are saved as
        // set, 4 and 2.
        assertEquals(mapOf("relay1" to 30, "relay2" to 4, "relay2_delay" to 2), lock.mwmSettings.filterKeys { it.startsWith("relay") })
    }

    @Test
    fun calibrateTheLock() {
        val lock = v3Lock()
        val settings = settingsScreen(lock)
        loaded(settings.get())
        val calibrate = open(settings, settings.get().getString(R.string.calibration)).get()
        calibrate.findViewById<TextView>(R.id.locksettings_calibrate_unlocked).performClick()
        // Tapping the unlocked label stores calibration point 0 on the lock.
        waitFor("the unlocked point") { lock.calibrationPoints().contains(0) && !SoularBusy() }
        calibrate.findViewById<TextView>(R.id.locksettings_calibrate_locked).performClick()
        // Point 1 is stored for the locked label, and the screen reports OK.
        waitFor("the locked point") { lock.calibrationPoints().contains(1) && ShadowToast.getTextOfLatestToast() == "OK" }
    }

    @Test
    fun checkForNewFirmwareAndStartTheUpgrade() {
        val lock = v3Lock()
        // A newer firmware on the server than the lock's.
        server.lock(v3)["latest_firmware"] = "0.9.0"
        val settings = settingsScreen(lock)
        loaded(settings.get())
        waitFor("the newer firmware") {
            // The firmware row's upgrade label becomes fully opaque once the newer firmware is
            // known.
            row(settings.get(), settings.get().getString(R.string.firmware)).findViewById<TextView>(R.id.row_locksettings_firmwareupgrade).alpha == 1f
        }
        val upgrade = open(settings, settings.get().getString(R.string.firmware)).get()
        // The first tap only sends the lock into its upgrade mode.
        upgrade.findViewById<Button>(R.id.btn_start1).performClick()
        waitFor("the lock in upgrade mode") { lock.inDfuMode() && !SoularBusy() }
        // The lock advertises in upgrade mode so the screen can find it and enable the button
        // again.
        lock.advertise()
        waitFor("the lock found in upgrade mode") { upgrade.findViewById<Button>(R.id.btn_start1).isEnabled }
        upgrade.findViewById<Button>(R.id.btn_start1).performClick()
        var dfu: Intent? = null
        waitFor("the upgrade") {
            // Every queued started service is drained until one is the DFU service.
            dfu = generateSequence { shadowOf(upgrade).nextStartedService }.firstOrNull { it.component?.className == DfuService::class.java.name }
            dfu != null
        }
        assertEquals(lock.dfuMac, dfu!!.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertArrayEquals(DanaServerStandIn.firmwareZip("0.9.0"), File(dfu!!.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!).readBytes())
    }

    @Test
    fun deleteALockInRangeFromTheLockAndTheServer() {
        val lock = v2Lock()
        val settings = settingsScreen(lock)
        loaded(settings.get())
        // In range, deleting resets the key on the lock and removes the lock from the server.
        row(settings.get(), settings.get().getString(R.string.deletelock)).performClick()
        waitFor("the question") { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the settings to close") { settings.get().isFinishing }
        assertTrue(lock.isKeyReset())
        assertNull(server.lock(v2))
    }

    @Test
    fun aLockOutOfRangeShowsWhatTheServerKeepsAndIsDeletedFromTheServerOnly() {
        val lock = v3Lock()
        // Nothing advertises, so only server data is shown.
        val settings = settingsScreen().get()
        assertEquals("Europe/Berlin", value(settings, settings.getString(R.string.timezone)))
        // No GATT connection to the lock's device was opened.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.mac)).bluetoothGatts.isEmpty())
        row(settings, settings.getString(R.string.deletelock)).performClick()
        waitFor("the question") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Out of range, the question warns that the deletion reaches the server only.
        assertEquals(settings.getString(R.string.deletelocknotinrange), shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the settings to close") { settings.isFinishing }
        assertNull(server.lock(v3))
    }

    @Test
    fun aRefusedTokenIsRenewedAndTheRenameSent() {
        v3Lock()
        val settings = settingsScreen()
        val lockname = open(settings, settings.get().getString(R.string.name))
        lockname.get().findViewById<EditText>(R.id.locksettings_lockname_value).setText("Garden gate")
        back(lockname, R.id.btn_back_locksettings_lockname, settings)
        // Tokens expire after the edit but before closing, so the PUT sent on close is refused
        // first.
        server.expireTokens(USER)
        closeSettings(settings)
        assertEquals("Garden gate", server.lock(v3)["name"])
        // The app answers the 401 by asking for a new token and sending the same PUT again, which
        // succeeds.
        assertEquals(listOf("PUT /ekey/v2/locks/9b:61:86:d5:76:8a 401", "POST /oauth/v2/user/token 200", "PUT /ekey/v2/locks/9b:61:86:d5:76:8a 200"),
            server.requests().filter { it.startsWith("PUT") || it.startsWith("POST /oauth") }.takeLast(3))
    }

    /** The airbnb screen's row of the listing, laid out as on screen, once it is shown. */
    private fun listing(airbnb: Activity, name: String): View {
        val list = airbnb.findViewById<RecyclerView>(R.id.AirbnbRecyclerView)
        var found: View? = null
        // The listings arrive asynchronously, so the list is laid out again on each poll until the
        // row appears.
        waitFor("the listing $name") {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 5000)
            found = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.row_airbnb_name).text.toString() == name }
            found != null
        }
        return found!!
    }

    private fun status(airbnb: Activity, name: String) = listing(airbnb, name).findViewById<TextView>(R.id.row_airbnb_status).text.toString()

    @Test
    fun linkAndUnlinkTheLockWithAnAirbnbListing() {
        v3Lock()
        // Both listings start unlinked.
        server.addAirbnbListing(USER, "4711", "Loft by the river", "")
        server.addAirbnbListing(USER, "4712", "Garden flat", "")
        val settings = settingsScreen()
        val airbnb = open(settings, settings.get().getString(R.string.airbnb)).get()
        assertEquals("", status(airbnb, "Garden flat"))
        listing(airbnb, "Loft by the river").findViewById<View>(R.id.row_airbnb_btn_link).performClick()
        // Linking shows the lock's name in the listing's status and stores the listing id on the
        // server.
        waitFor("the link") { status(airbnb, "Loft by the river") == "Linked with Back door." }
        assertEquals("4711", server.lock(v3)["airbnb_listing"])
        // The other listing stays unlinked.
        assertEquals("", status(airbnb, "Garden flat"))
        listing(airbnb, "Loft by the river").findViewById<View>(R.id.row_airbnb_btn_unlink).performClick()
        waitFor("the unlink") { status(airbnb, "Loft by the river") == "" }
        // Unlinking clears the status and removes the listing id from the lock.
        assertNull(server.lock(v3)["airbnb_listing"])
    }

    @Test
    fun aLinkAfterThePasswordChangedElsewhereIsRefused() {
        v3Lock()
        server.addAirbnbListing(USER, "4711", "Loft by the river", "")
        val settings = settingsScreen()
        val airbnb = open(settings, settings.get().getString(R.string.airbnb)).get()
        val loft = listing(airbnb, "Loft by the river")
        // The password changes on the server after the listing is shown, so the app's stored
        // credentials no longer work.
        server.user(USER)["password"] = "changed-on-another-phone"
        loft.findViewById<View>(R.id.row_airbnb_btn_link).performClick()
        // the airbnb command is refused (401), and so is the new token the app then asks for
        waitFor("the error") { ShadowToast.getTextOfLatestToast()?.toString()?.startsWith("Error Server Responded 401") == true }
        // No listing is linked to the lock.
        assertNull(server.lock(v3)["airbnb_listing"])
    }
}
