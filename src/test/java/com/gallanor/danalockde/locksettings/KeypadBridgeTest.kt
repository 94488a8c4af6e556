package com.gallanor.danalockde.locksettings

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.LoginActivity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.PASSWORD
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.USER
import com.gallanor.danalockde.bindBleService
import com.gallanor.danalockde.freshServer
import com.gallanor.danalockde.waitFor
import lock.StandInLock
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.time.Duration

/**
 * The keypad and bridge rows of a lock's settings (the main screen's settings control), against the
 * server, lock and libdmi stand-ins: the keypads, their pairing, name, firmware and the lock's PIN
 * codes (over Bluetooth or through the bridge); the bridges, their pairing, Wi-Fi and firmware.
 */
@RunWith(RobolectricTestRunner::class)
class KeypadBridgeTest {
    /**
     * Replaced in setUp, so no test sees another's locks, links or requests.
     */
    private lateinit var server: DanaServerStandIn
    /**
     * The one serial device() gives firmware 0.9.0. The keypad and bridge tests also assert it as
     * what those devices pair with.
     */
    private val lockSerial = "9b:61:86:d5:76:8a"
    private val padSerial = "4c:50:41:44:00:01"
    private val bridgeSerial = "42:52:49:44:00:01"
    /**
     * Filled by start() in the order screens are built, so tearDown closes the newest first.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        server = freshServer()
        // The shadow adapter starts disabled. Enabling it lets the app's Bluetooth checks pass.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bindBleService()
        // These lists are static. Clearing them makes the counts waited on in settingsRow start
        // from zero.
        listOf(MainActivity.rVkeys, MainActivity.mKeys).forEach { it.clear() }
        listOf(MainActivity.mAllDevices, MainActivity.mAllDevices_lastseen, MainActivity.mAllDevices_MacAddress).forEach { it.clear() }
        MainActivity.rVkeys_selected = 0
        // A flag left true by an earlier test would stall every wait that needs !busy().
        SoularCustomClass2.bluetoothLeEkeyService_busy = false
        LocksettingsDanapadActivity.pinWasChanged = false
        // Nulled so the settings wait in settingsRow sees only settings read in this test.
        LocksettingsActivity.msettings = null
    }

    /** The screens' local receivers live as long as the process: close the screens, as leaving the app would. */
    @After
    fun tearDown() = screens.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    /**
     * Keypads and bridges are added as v3 locks too, told apart only by product name. Each
     * device's two key arrays are filled with key and key+1, so the three devices get different
     * bytes.
     */
    private fun device(serial: String, name: String, product: String, key: Int, mac: String): StandInLock {
        server.addV3Lock(USER, serial, name, product, ByteArray(90) { key.toByte() }, ByteArray(16) { (key + 1).toByte() })
        if (serial == lockSerial) server.lock(serial)["firmware_version"] = "0.9.0"   // pairs with keypads (minor 9 or later)
        return StandInLock.v3(server.lock(serial), mac)
    }

    /** The lock, with the PIN code 1234. */
    private fun lock() = device(lockSerial, "Back door", "pelratro", 4, "C0:DE:00:00:00:03").also { it.setPinCode(1, "1234", null) }
    /**
     * The keypad and the bridge differ only in serial, name, product, key byte and MAC address.
     */
    private fun pad() = device(padSerial, "Front pad", "danapadv3", 6, "C0:DE:00:00:00:11")
    private fun bridge() = device(bridgeSerial, "Hall bridge", "danabridgev3", 8, "C0:DE:00:00:00:21")

    /**
     * The Bluetooth service's busy flag. Waits check it so the list is read only after an exchange
     * with a device has ended.
     */
    private fun busy() = SoularCustomClass2.bluetoothLeEkeyService_busy

    /** Logs in, lets the main screen hear the locks in range, opens the settings and taps the row named. */
    private fun settingsRow(name: Int, vararg inRange: StandInLock): ActivityController<Activity> {
        // An explicit MAIN intent naming LoginActivity. start() records the controller for
        // tearDown.
        val login = start(Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Intent.ACTION_MAIN).setClassName("com.gallanor.danalockde", LoginActivity::class.java.name)))
        login.get().findViewById<EditText>(R.id.tf_username).setText(USER)
        login.get().findViewById<EditText>(R.id.tf_password).setText(PASSWORD)
        login.get().findViewById<Button>(R.id.btn_login).performClick()
        // next() waits for the main screen the login started and stops the login screen.
        val main = next(login)
        waitFor("the keys") { MainActivity.rVkeys.isNotEmpty() }
        // Each device advertises once. The wait counts devices heard, so with nothing in range it
        // passes at once.
        inRange.forEach { it.advertise() }
        waitFor("the locks in range") { MainActivity.mAllDevices_lastseen.size == inRange.size }
        main.get().findViewById<Button>(R.id.btn_locksettings).performClick()
        val settings = next(main)
        // With no device in range there is nothing to read settings from, so only the busy flag is
        // waited on.
        waitFor("the settings") { (inRange.isEmpty() || LocksettingsActivity.msettings != null) && !busy() }
        // The safe calls skip rows without a name view instead of throwing. first() throws if no
        // row's text matches the string resource.
        rows(settings.get(), R.id.locksettingsrecyclerView).first {
            it.findViewById<TextView>(R.id.row_locksettings_name)?.text?.toString() == settings.get().getString(name)
        }.performClick()
        return next(settings)
    }

    /** The keypad screen of the lock, once it has read the lock's PIN codes. */
    private fun keypads(vararg inRange: StandInLock): ActivityController<Activity> =
        settingsRow(R.string.danapad, *inRange).also { waitFor("the PIN codes") { !busy() && pins(it).isNotEmpty() } }

    /**
     * Opens the keypad screen with lock and keypad in range, then the paired-keypad screen. The
     * keypad advertises again once that screen is up, and the wait holds until its row shows the
     * active Bluetooth icon.
     */
    private fun pairing(lock: StandInLock, pad: StandInLock): ActivityController<Activity> {
        val keypads = keypads(lock, pad)
        keypads.get().findViewById<TextView>(R.id.btn_danapad_pairedpad).performClick()
        return next(keypads).also { pad.advertise(); waitFor("the keypad in range") { icon(row(it, "Front pad"), R.id.row_danapad_bluetoothicon) == R.drawable.bluetoothicon_active } }
    }

    /** The bridge screen, once it lists the account's bridges. */
    private fun bridges() = settingsRow(R.string.danabridge).also { waitFor("the bridges") { rows(it.get(), R.id.DanabridgeRecyclerView).isNotEmpty() } }

    /**
     * setup() takes the activity through create, start and resume before it is recorded for
     * tearDown.
     */
    private fun <T : Activity> start(controller: ActivityController<T>): ActivityController<T> = controller.setup().also { screens.add(it) }

    /** The screen the last one started, as Android starts it; the last one stops. */
    private fun next(from: ActivityController<out Activity>): ActivityController<Activity> {
        var intent: Intent? = null
        // nextStartedActivity removes each intent it returns. An intent without a component is
        // dropped and polling goes on until a started screen appears.
        waitFor("the next screen") { intent = shadowOf(from.get()).nextStartedActivity; intent?.component != null }
        @Suppress("UNCHECKED_CAST")
        val screen = start(Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent))
        // The previous screen is paused and stopped but not destroyed, as in a back stack.
        // tearDown destroys it later.
        from.pause().stop()
        return screen
    }

    private fun rows(activity: Activity, list: Int): List<View> {
        val view = activity.findViewById<RecyclerView>(list)
        // Robolectric does not lay out a RecyclerView by itself. Measuring and laying it out at
        // 1000 by 5000 pixels binds its rows, and only rows that fit that height are returned.
        view.measure(0, 0)
        view.layout(0, 0, 1000, 5000)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    /**
     * The bridge screen has its own list, while every other screen here is searched in the keypad
     * list. Both list types name a row in row_danapad_alias.
     */
    private fun row(screen: ActivityController<Activity>, alias: String) = rows(screen.get(), if (screen.get() is LocksettingsDanabridgeActivity)
        R.id.DanabridgeRecyclerView else R.id.DanapadRecyclerView).first { it.findViewById<TextView>(R.id.row_danapad_alias).text.toString() == alias }

    /**
     * PIN codes as shown, in list order. The waits use this to see rows appear or vanish.
     */
    private fun pins(keypads: ActivityController<Activity>) =
        rows(keypads.get(), R.id.DanapadPINSRecyclerView).map { it.findViewById<TextView>(R.id.row_danapadpins_pin).text.toString() }

    private fun pinRow(keypads: ActivityController<Activity>, pin: String) =
        rows(keypads.get(), R.id.DanapadPINSRecyclerView).first { it.findViewById<TextView>(R.id.row_danapadpins_pin).text.toString() == pin }

    /**
     * The resource id the ImageView's drawable was built from, so icons compare with R.drawable
     * ids.
     */
    private fun icon(row: View, id: Int) = shadowOf(row.findViewById<ImageView>(id).drawable).createdFromResId

    /** The dialog the action opens. */
    private fun dialog(action: () -> Unit): AlertDialog {
        // The dialog already showing is kept so the wait accepts only a different dialog instance,
        // not an earlier one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        action()
        waitFor("a dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before } }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /**
     * The new-PIN button opens a dialog whose view is the EditText for the code. The positive
     * button sends it, and the wait ends when the code is listed and Bluetooth is idle.
     */
    private fun addPin(keypads: ActivityController<Activity>, pin: String) {
        val add = dialog { keypads.get().findViewById<View>(R.id.btn_danapad_newpin).performClick() }
        (shadowOf(add).view as EditText).setText(pin)
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the new PIN code") { !busy() && pins(keypads).contains(pin) }
    }

    /** Edits the PIN code on the editor its row opens; returns the editor's start and end of its rule. */
    private fun changePin(keypads: ActivityController<Activity>, pin: String, newPin: String, from: String? = null, to: String? = null): List<String> {
        // The row's edit button starts the editor as a separate screen. Its time-rule fields are
        // read before anything is typed, so the caller sees the rule the PIN had.
        pinRow(keypads, pin).findViewById<View>(R.id.row_danapadpins_btn_edit).performClick()
        val editor = next(keypads).get()
        val rule = listOf(R.id.danapadeditpin_from, R.id.danapadeditpin_to).map { editor.findViewById<EditText>(it).text.toString() }
        assertEquals(pin, editor.findViewById<EditText>(R.id.danapadeditpin_pin).text.toString())
        editor.findViewById<EditText>(R.id.danapadeditpin_pin).setText(newPin)
        from?.let { editor.findViewById<EditText>(R.id.danapadeditpin_from).setText(it) }
        to?.let { editor.findViewById<EditText>(R.id.danapadeditpin_to).setText(it) }
        editor.findViewById<Button>(R.id.btn_save_danapadeditpin).performClick()
        // Saving a valid PIN must close the editor.
        assertTrue(editor.isFinishing)
        // The keypad screen is restarted as on returning from the editor, and its list is then
        // polled until the new code shows and the old one is gone.
        keypads.restart().resume()
        waitFor("the changed PIN code") { !busy() && pins(keypads).contains(newPin) && !pins(keypads).contains(pin) }
        return rule
    }

    private fun clearPin(keypads: ActivityController<Activity>, pin: String) {
        // The row's delete button clears the code. The wait ends once it is no longer listed and
        // Bluetooth is idle.
        pinRow(keypads, pin).findViewById<View>(R.id.row_danapadpins_btn_delete).performClick()
        waitFor("the PIN code cleared") { !busy() && !pins(keypads).contains(pin) }
    }

    /** Taps the firmware screen's start: the device enters its upgrade mode, is found there, and the upgrade starts with the latest firmware. */
    private fun upgrade(screen: Activity, device: StandInLock) {
        // The first tap only sends the device into its upgrade mode.
        screen.findViewById<Button>(R.id.btn_start1).performClick()
        waitFor("the upgrade mode") { device.inDfuMode() && !busy() }
        // The device advertises in upgrade mode. The screen enables its button again once it finds
        // the device.
        device.advertise()
        waitFor("the device in upgrade mode") { screen.findViewById<Button>(R.id.btn_start1).isEnabled }
        screen.findViewById<Button>(R.id.btn_start1).performClick()
        var dfu: Intent? = null
        waitFor("the upgrade") {
            // generateSequence drains every queued started service until null, keeping the first
            // DfuService intent and dropping the rest.
            dfu = generateSequence { shadowOf(screen).nextStartedService }.firstOrNull { it.component?.className == DfuService::class.java.name }
            dfu != null
        }
        assertEquals(device.dfuMac, dfu!!.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertArrayEquals(DanaServerStandIn.firmwareZip("0.9.0"), File(dfu!!.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!).readBytes())
    }

    /**
     * The row's settings dialog. The tests use its positive button for rename or Wi-Fi, its
     * negative button for delete and its neutral button for the firmware check.
     */
    private fun settingsOf(screen: ActivityController<Activity>, alias: String) =
        dialog { row(screen, alias).findViewById<View>(R.id.row_danapad_btn_settings).performClick() }

    @Test
    fun listTheKeypads() {
        val lock = lock()
        val pad = pad()
        // This keypad exists only on the server and never advertises.
        server.addV3Lock(USER, "4c:50:41:44:00:02", "Garage pad", "danapadv3", ByteArray(90), ByteArray(16))
        val pairing = pairing(lock, pad)
        assertEquals(listOf("Front pad", "Garage pad"), rows(pairing.get(), R.id.DanapadRecyclerView).map { it.findViewById<TextView>(R.id.row_danapad_alias).text.toString() })
        // The keypad that never advertised keeps the plain Bluetooth icon.
        assertEquals(R.drawable.bluetoothicon, icon(row(pairing, "Garage pad"), R.id.row_danapad_bluetoothicon))
    }

    @Test
    fun pairAKeypadWithTheLockAndUnpairIt() {
        val lock = lock()
        val pad = pad()
        val pairing = pairing(lock, pad)
        // Reading the keypad's info first sets the link icon, which the next tap then uses to
        // pair.
        row(pairing, "Front pad").findViewById<View>(R.id.row_danapad_btn_getinfo).performClick()
        waitFor("the keypad's lock") { !busy() && icon(row(pairing, "Front pad"), R.id.row_danapad_btn_link_unlink) == R.drawable.icon_link }
        row(pairing, "Front pad").findViewById<View>(R.id.row_danapad_btn_link_unlink).performClick()
        // Pairing writes the lock's serial into the keypad's slot 1 first.
        waitFor("the keypad paired") { pad.pairedWith(1) == lockSerial && !busy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // then the lock, 2 s later
        // The lock then holds the keypad's serial in slot 2, and the screen reports SUCCESS.
        waitFor("the lock paired") { lock.pairedWith(2) == padSerial && ShadowToast.getTextOfLatestToast() == "SUCCESS" }
        row(pairing, "Front pad").findViewById<View>(R.id.row_danapad_btn_getinfo).performClick()
        // Reading the info again shows the lock's name in the row detail.
        waitFor("the link shown") { !busy() && row(pairing, "Front pad").findViewById<TextView>(R.id.row_danapad_detail).text.contains("Back door") }
        // Cleared so the unpairing wait cannot match the SUCCESS left from pairing.
        ShadowToast.reset()
        row(pairing, "Front pad").findViewById<View>(R.id.row_danapad_btn_link_unlink).performClick()
        waitFor("the keypad unpaired") { pad.pairedWith(1) == null && !busy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the lock unpaired") { lock.pairedWith(2) == null && ShadowToast.getTextOfLatestToast() == "SUCCESS" }
    }

    @Test
    fun listAddChangeAndClearPinCodesOverBluetooth() {
        val lock = lock()
        val keypads = keypads(lock)
        // The only code is the 1234 lock() set in slot 1.
        assertEquals(listOf("1234"), pins(keypads))
        assertTrue(keypads.get().findViewById<Switch>(R.id.switch_danapad_active).isChecked)
        addPin(keypads, "5678")
        // The added code takes the next free slot, 2.
        assertEquals(mapOf(1 to "1234", 2 to "5678"), lock.pinCodes())
        // The original PIN had no time rule, so the editor's fields start empty. Over Bluetooth
        // the changed code lands in a new slot 3 and slot 1 is freed.
        assertEquals(listOf("", ""), changePin(keypads, "1234", "4321", "2025-01-01 08:00", "2025-12-31 18:00"))
        assertEquals(mapOf(2 to "5678", 3 to "4321"), lock.pinCodes())
        assertEquals("2025-01-01 08:00 - 2025-12-31 18:00", lock.ruleOf(3))
        clearPin(keypads, "5678")
        assertEquals(mapOf(3 to "4321"), lock.pinCodes())
    }

    @Test
    fun listAddChangeAndClearPinCodesThroughTheBridge() {
        val lock = lock()   // out of range
        // The lock is not advertised, so the screen reaches it only through the server and the
        // paired bridge.
        server.pairWithBridge(lockSerial, bridgeSerial)
        server.setPinCodeRadio { _, request -> lock.bridge(request) }
        lock.setPinCode(1, "1234", "2025-03-01 09:00 - 2025-03-31 17:00")   // with a time rule
        val keypads = keypads()
        addPin(keypads, "5678")
        assertEquals(mapOf(1 to "1234", 2 to "5678"), lock.pinCodes())
        // Through the bridge the editor shows the existing rule split into start and end, and the
        // changed code keeps slot 1 and its rule.
        assertEquals(listOf("2025-03-01 09:00", "2025-03-31 17:00"), changePin(keypads, "1234", "4321"))
        assertEquals(mapOf(1 to "4321", 2 to "5678"), lock.pinCodes())
        assertEquals("2025-03-01 09:00 - 2025-03-31 17:00", lock.ruleOf(1))
        clearPin(keypads, "5678")
        assertEquals(mapOf(1 to "4321"), lock.pinCodes())
        // At least one bridge poll must have reached the server and got 200.
        assertTrue(server.requests().any { it.startsWith("POST /bridge/v1/poll 200") })
    }

    @Test
    fun aPinWithALeadingZeroReachesTheLockThroughTheBridgeAsTyped() {
        val lock = lock()   // out of range
        server.pairWithBridge(lockSerial, bridgeSerial)
        server.setPinCodeRadio { _, request -> lock.bridge(request) }
        addPin(keypads(), "0815")
        // The code arrives as the four characters typed, leading zero included.
        assertEquals(mapOf(1 to "1234", 2 to "0815"), lock.pinCodes())
    }

    @Test
    fun theEditorRefusesATooShortPinAndTheLockKeepsItsPin() {
        val lock = lock()
        val keypads = keypads(lock)
        pinRow(keypads, "1234").findViewById<View>(R.id.row_danapadpins_btn_edit).performClick()
        val editor = next(keypads).get()
        // Two digits, below the editor's minimum.
        editor.findViewById<EditText>(R.id.danapadeditpin_pin).setText("12")
        editor.findViewById<Button>(R.id.btn_save_danapadeditpin).performClick()
        // The editor refuses the code with the pinmin4 message and stays open.
        assertEquals(editor.getString(R.string.pinmin4), ShadowToast.getTextOfLatestToast())
        editor.findViewById<View>(R.id.btn_back_danapadeditpin).performClick()
        // Back on the keypad screen, the lock still has only 1234 and the list still shows only
        // 1234.
        keypads.restart().resume()
        waitFor("the keypad screen") { !busy() }
        assertEquals(mapOf(1 to "1234"), lock.pinCodes())
        assertEquals(listOf("1234"), pins(keypads))
    }

    @Test
    fun renameAndDeleteAKeypad() {
        val lock = lock()
        val pad = pad()
        val pairing = pairing(lock, pad)
        val settings = settingsOf(pairing, "Front pad")
        // The settings dialog's positive button opens a second dialog with the name field.
        val rename = dialog { settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        (shadowOf(rename).view as EditText).setText("Side pad")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The server record must carry the new name and the screen must report OK.
        waitFor("the new name") { server.lock(padSerial)["name"] == "Side pad" && ShadowToast.getTextOfLatestToast() == "OK" }
        ShadowToast.reset()
        // The negative button deletes the keypad. The row is still found by its old alias.
        settingsOf(pairing, "Front pad").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("the keypad deleted") { server.lock(padSerial) == null && ShadowToast.getTextOfLatestToast() == "OK" }
        // Deleting it also clears the keypad's slot 1 pairing.
        assertEquals(null, pad.pairedWith(1))
    }

    @Test
    fun checkAKeypadsFirmwareAndStartItsUpgrade() {
        val lock = lock()
        val pad = pad()
        // Set before the screens open, so the check offers 0.9.0.
        server.lock(padSerial)["latest_firmware"] = "0.9.0"
        val pairing = pairing(lock, pad)
        val settings = settingsOf(pairing, "Front pad")
        val check = dialog { settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() }
        assertEquals("Installed firmware: 0.8.2 \n\nLatest firmware: 0.9.0", shadowOf(check).message.toString())
        check.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the check opens the firmware screen, and upgrade() runs the upgrade there.
        upgrade(next(pairing).get(), pad)
    }

    @Test
    fun listTheBridgesPairOneWithTheLockAndUnpairIt() {
        // The lock exists only on the server. The bridge screen lists it without the lock being in
        // range.
        lock()
        val bridge = bridge()
        val bridges = bridges()
        bridge.advertise()
        waitFor("the bridge in range") { icon(row(bridges, "Hall bridge"), R.id.row_danapad_bluetoothicon) == R.drawable.bluetoothicon_active }
        row(bridges, "Hall bridge").findViewById<View>(R.id.row_danapad_btn_link_unlink).performClick()
        waitFor("the bridge paired") { row(bridges, "Hall bridge").findViewById<TextView>(R.id.row_danapad_detail).text.contains("Back door") }
        // Pairing records the bridge as the lock's parent on the server.
        assertEquals(bridgeSerial, server.lock(lockSerial)["parent"])
        row(bridges, "Hall bridge").findViewById<View>(R.id.row_danapad_btn_link_unlink).performClick()
        // Unpairing empties the row's detail and removes the parent.
        waitFor("the bridge unpaired") { row(bridges, "Hall bridge").findViewById<TextView>(R.id.row_danapad_detail).text.isEmpty() }
        assertEquals(null, server.lock(lockSerial)["parent"])
    }

    @Test
    fun scanTheBridgesWifiAndConnectIt() {
        lock()
        val bridge = bridge()
        bridge.addWifi("Home", "pw-home")
        bridge.addWifi("Office", "pw-office")
        val bridges = bridges()
        bridge.advertise()
        // The bridge screen keeps a static list of bridges heard in range. The Wi-Fi button is
        // pressed only once this list has an entry.
        waitFor("the bridge in range") { LocksettingsDanabridgeActivity.mAllInstallableDanaBridges_MacAddress.isNotEmpty() }
        settingsOf(bridges, "Hall bridge").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The settings dialog's positive button opens the bridge's Wi-Fi screen.
        val wifi = next(bridges)
        // Returns null rather than throwing, so the wait can poll until the scan lists a network.
        fun network(ssid: String) = rows(wifi.get(), R.id.bridgewifirecyclerView).firstOrNull { it.findViewById<TextView>(R.id.row_danabridgeaccesspoints_ssid).text.toString() == ssid }
        waitFor("the networks") { network("Office") != null }
        val password = dialog { network("Home")!!.performClick() }
        (shadowOf(password).view as EditText).setText("pw-home")
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The bridge must report the chosen network as connected and the screen must say OK.
        waitFor("the connection") { bridge.connectedWifi() == "Home" && ShadowToast.getTextOfLatestToast() == "OK" }
    }

    @Test
    fun startTheBridgesFirmwareUpgrade() {
        lock()
        val bridge = bridge()
        server.lock(bridgeSerial)["latest_firmware"] = "0.9.0"
        val bridges = bridges()
        bridge.advertise()
        waitFor("the bridge in range") { LocksettingsDanabridgeActivity.mAllInstallableDanaBridges_MacAddress.isNotEmpty() }
        val settings = settingsOf(bridges, "Hall bridge")
        val check = dialog { settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() }
        assertEquals("Installed firmware: 0.8.2 \n\nLatest firmware: 0.9.0", shadowOf(check).message.toString())
        check.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val firmware = next(bridges).get()
        // The firmware screen shows the installed version before the upgrade starts.
        assertTrue(firmware.findViewById<TextView>(R.id.locksettings_firmware_text).text.contains("0.8.2"))
        upgrade(firmware, bridge)
    }

    @Test
    fun aBridgeRefusesALockWithoutRemoteAccess() {
        lock()
        server.pairWithBridge(lockSerial, bridgeSerial)
        // Remote access is turned off on the owner's link to the lock.
        server.link(lockSerial, USER, DanaServerStandIn.OWNER)["remote"] = 0
        // Opening the keypad screen of a bridged lock is then refused with the server's 403.
        settingsRow(R.string.danapad)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "ERROR 403" }
    }

    @Test
    fun aBridgeThatDoesNotAnswerTimesOut() {
        lock()
        server.pairWithBridge(lockSerial, bridgeSerial)
        // The radio returns no answer, so every bridge request stays unanswered.
        server.setPinCodeRadio { _, _ -> null }   // the lock does not answer the bridge
        val keypads = settingsRow(R.string.danapad)
        waitFor("a poll") { server.requests().any { it.startsWith("POST /bridge/v1/poll 200") } }
        (keypads.get() as LocksettingsDanapadActivity).timePollStarted -= 50_000   // 50 s later
        waitFor("the time-out") { ShadowToast.getTextOfLatestToast()?.startsWith("The remote operation was sent but the response timed out") == true }
    }
}
