/*
 * Lists bridge devices seen by a Bluetooth LE scan and runs pairing, unpairing, info, rename,
 * firmware and delete actions on them. Row actions arrive as local broadcasts carrying the bridge
 * serial in the "value" extra. Each BLE action looks up the key and device by upper-cased serial,
 * refreshes the device with cached scan data, checks Bluetooth and the shared busy flag, then
 * connects through the shared BLE service for one operation. Pairing runs in two stages: the
 * bridge is given the lock serial, then after 2000 ms the lock selected in MainActivity is given
 * the bridge serial. The companion maps are filled by the scan callback and cleared in onDestroy.
 */
package com.gallanor.danalockde.locksettings

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welviro.dmi.Dmi_SerialNumber
import com.welviro.dmi.models.PinCode
import com.welviro.dmi.models.PinCodes
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.blescans.DMIBleScanData
import com.prirevel.devices.interfaces.PairableWithClient
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaPadV3
import com.prirevel.ekey.ServerV3Async
import com.prirevel.ekey.User
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

class LockSettingsDanapadPairingActivity : AppCompatActivity() {

    /**
     * Companion state is shared by every instance and by other classes, and is keyed by
     * upper-cased device id. checklatestFW writes latestFWURL and latestDanapadFW, and its upgrade
     * button writes selectedDanapadSerial, before gotofirmware starts the firmware activity.
     */
    companion object{
        /**
         * Holds the bridges this scan has seen. A missing entry is what getdanapadinfo reports as
         * "not in Bluetooth Range". Entries are added only on a device's first advertisement.
         */
        val mAllInstallableDanaPads = HashMap<String, DLDevice>()
        /**
         * Holds the MAC address and parsed advertisement from the first sighting. They are passed
         * to touch before each BLE action; a bridge not yet scanned gives null for both.
         */
        val mAllInstallableDanaPads_MacAddress = HashMap<String, String>()
        val mAllInstallableDanaPads_DLBleScanData = HashMap<String, DLBleScanData>()
        /**
         * Maps a bridge serial to the upper-cased, colon-separated serial of the lock it reports
         * as paired. getdanapadinfo fills this map and onDestroy clears it.
         */
        val DanaPad_Lock_Dict = HashMap<String, String>()

        var latestFWURL: String = ""
        var latestDanapadFW: String = ""
        var selectedDanapadSerial: String = ""

    }

    /**
     * There are two independent spinners. progressDialog covers the BLE and firmware lookups, and
     * progressDialog2 covers the server delete and the 2000 ms pause between pairing stages, so
     * hiding one leaves the other up.
     */
    private var progressDialog: Dialog? = null
    private var progressDialog2: Dialog? = null

    /**
     * This flag is set in onStart and cleared in onStop. disconnectReceiver ignores broadcasts
     * while it is false, so a disconnect that arrives in the background neither hides the spinner
     * nor shows a toast.
     */
    var activity_is_visible = false

    /**
     * Set true right after startScan is called and false after stopScan.
     */
    var iscurrentlyscanning = false

    /**
     * Reassigned from SoularCustomClass2.bleService just before each bleConnect. The connect
     * callbacks call bleDisconnect through this field.
     */
    var mService: BluetoothLeEkeyService? = null
    var mPinCodes: PinCodes? = null
    var mPinCodesArray: ArrayList<PinCode> = arrayListOf()
    /**
     * The filter list is empty, so every advertisement reaches mScanCallback, which does its own
     * filtering by advertisement type.
     */
    var mLEScanner: BluetoothLeScanner? = null
    var settings: ScanSettings? = null
    var filters: List<ScanFilter>? = null

    /**
     * Both the action and a non-null "value" extra are required. A broadcast without the serial is
     * dropped with no message.
     */
    val DANAPAD_PAIR: BroadcastReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(contxt: Context?, intent: Intent?) {
                    val value = intent?.getStringExtra("value")
                    if (intent?.action == "DANAPAD_PAIR" && value != null) {
                        pairbridgewithlock(value)
                    }
                }
            }

    val DANAPAD_UNPAIR: BroadcastReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(contxt: Context?, intent: Intent?) {
                    val value = intent?.getStringExtra("value")
                    if (intent?.action == "DANAPAD_UNPAIR" && value != null) {
                        unpairbridgewithlock(value)
                    }
                }
            }

    val DANAPAD_GETINFO: BroadcastReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(contxt: Context?, intent: Intent?) {
                    val value = intent?.getStringExtra("value")
                    if (intent?.action == "DANAPAD_GETINFO" && value != null) {
                        getdanapadinfo(value)
                    }
                }
            }

    /**
     * A missing "alias" extra becomes an empty string, so the dialog title reads " (SERIAL)" with
     * nothing before the bracket.
     */
    val DANAPAD_SETTINGS: BroadcastReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(contxt: Context?, intent: Intent?) {
                    val value = intent?.getStringExtra("value")
                    val alias = intent?.getStringExtra("alias")
                    if (intent?.action == "DANAPAD_SETTINGS" && value != null) {
                        if(alias != null){
                            showSettingsView(value, alias)
                        }
                        else{
                            showSettingsView(value, "")
                        }

                    }
                }
            }


    /**
     * The BLE actions call showloading but never hideloading on their connect paths. The spinner
     * is dismissed here, when "action_ble_disconnected" arrives while the activity is visible.
     * Status 0 only hides the spinner, status 19 is hidden silently, and any other status such as
     * 8 shows "Disconnect 8".
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (activity_is_visible) {
                hideloading()
                val status = intent.getIntExtra("extra_disconnected_status", 0)
                if (status != 0) {
                    // Display status to users.
                    if(status == 19){
                        // status 19 is not shown
                    }
                    else{
                        Toast.makeText(context, "Disconnect $status", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }


    /**
     * Maps adapter state changes onto the scanner: STATE_OFF stops scanning and STATE_ON restarts
     * it. The transitional states are only logged.
     */
    private val mBroadcastReceiver1 = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> bluetoothTurnedOff()
                    BluetoothAdapter.STATE_ON -> bluetoothTurnedOn()
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        println("onReceive: STATE_TURNING_OFF")
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> {
                        println("onReceive: STATE_TURNING_ON")
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Receivers are registered before the list is built and the scan starts. The list then shows
     * danapadkeysarray at once, and the scan callback rebuilds it as bridges are found.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsdanapadpairing)

        if("pelratro" != "gerdalock"){
            // The font is loaded from assets and applied only to the header text.
            val font = Typeface.createFromAsset(
                    applicationContext.assets,
                    "fonts/Maven-Pro-Light-200-Regular.ttf"
            )
            val header = findViewById<TextView>(R.id.danapadpairing_header)
            header.typeface = font
        }

        findViewById<ImageButton>(R.id.btn_back_danapadpairing).setOnClickListener {
            finish()
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach these receivers. All five are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(DANAPAD_PAIR,
                        IntentFilter("DANAPAD_PAIR")
                )
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(DANAPAD_UNPAIR,
                        IntentFilter("DANAPAD_UNPAIR")
                )
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(DANAPAD_GETINFO,
                        IntentFilter("DANAPAD_GETINFO")
                )
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(DANAPAD_SETTINGS,
                        IntentFilter("DANAPAD_SETTINGS")
                )
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(disconnectReceiver,
                        IntentFilter("action_ble_disconnected")
                )

        createbridgelist()
        startBLEscanner()
    }

    override fun onStart() {
        super.onStart()
        activity_is_visible = true
    }

    override fun onStop() {
        super.onStop()
        activity_is_visible = false
    }

    /**
     * The three buttons lead to changeName, checkFirmware and deleteDanapad. Each receives the
     * serial exactly as it came in the broadcast, and changeName also receives the alias used as
     * its hint.
     */
    fun showSettingsView(danapadserial: String, alias: String) {


        println("DEBUG: danapadserial " + danapadserial)

        val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
        val dialog = builder.create()
        dialog.setTitle(alias + " (" + danapadserial +")")
        dialog.setMessage(resources.getString(R.string.danapad_settings_body))

        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                resources.getString(R.string.danapad_editname)
        ) { _, _ ->
            changeName(danapadserial, alias)
        }

        dialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                resources.getString(R.string.firmware)
        ) { _, _ ->
            checkFirmware(danapadserial)
        }

        dialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                resources.getString(R.string.danapad_delete)
        ) { _, _ ->
            deleteDanapad(danapadserial)
        }
        dialog.show()
    }

    /**
     * Scanning stops first so the scan does not run alongside the connection. The loop keeps the
     * last key whose id matches without regard to case; for example, serial "ab:12" matches
     * deviceId "AB:12" because both become "AB:12".
     */
    fun checkFirmware(serial: String) {
        stopBLEscanner()
        var key: DLKey? = null
        for (Key in LocksettingsDanapadActivity.danapadkeysarray) {
            if (Key.deviceId.toUpperCase() == serial.toUpperCase()) {
                key = Key
            }
        }
        if(key == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        // The device comes from LocksettingsDanapadActivity.mDanaPadsV3, not from the scan map. A
        // bridge that was never scanned can still be found here.
        val dlDevice = LocksettingsDanapadActivity.mDanaPadsV3[key.deviceId.toUpperCase()]
        if(dlDevice == null){
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Refreshes the device with the cached advertisement, a fixed RSSI of -70 and the cached
        // MAC before connecting. When the bridge has not been scanned, null scan data and a null
        // address are passed.
        dlDevice.touch(
                mAllInstallableDanaPads_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
                -70,
                mAllInstallableDanaPads_MacAddress[key.deviceId.toUpperCase()]
        )

        // A null adapter and a disabled adapter each stop the action with a toast, before the
        // service and busy checks below.
        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
            return
        }

        //Determine if the service is running
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            //Keine GPS Locksettings öffnen
            Toast.makeText(
                    this,
                    "Can´ load lock settings. AutoUnlock is in progress",
                    Toast.LENGTH_SHORT
            ).show()
        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(
                    this,
                    "Service Busy. App is still trying to connect to a lock",
                    Toast.LENGTH_SHORT
            ).show()
        } else {
            // The busy flag is set before connecting, so any other action reaching the busy check
            // above is refused while this connection is pending.
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            mService = SoularCustomClass2.bleService
            // Connects by the device's MAC with the key type. The callback gets a status, and
            // anything other than Connected disconnects and shows the status in a toast.
            mService?.bleConnect(
                    dlDevice.macAddress,
                    key.type,
                    2
            ) { bleStatus ->
                if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                    mService?.bleDisconnect()
                    runOnUiThread {
                        Toast.makeText(this, "could not connect $bleStatus", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (dlDevice is DanaPadV3) {
                        // Only a DanaPadV3 can be asked for its device info. The reply goes to
                        // CheckFirmwareInfoContinuation, which is built with this activity and the
                        // serial.
                        dlDevice.getDeviceInfo(CheckFirmwareInfoContinuation(this, serial))
                    } else {
                        println("Device is no DanaPadV3")
                        mService?.bleDisconnect()
                        runOnUiThread {
                            Toast.makeText(this, "Device is no DanaPadV3", Toast.LENGTH_SHORT)
                                    .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Only V3 keys start the lookup; other key types, like a missing key after its toast, end the
     * method with no request. The server is asked for the latest firmware for this serial, and the
     * current version is compared with it in a dialog.
     */
    fun checklatestFW(firmwareVersion: String, serial: String) {
        var key: DLKey? = null
        for (Key in LocksettingsDanapadActivity.danapadkeysarray) {
            if (Key.deviceId.toUpperCase() == serial.toUpperCase()) {
                key = Key
            }
        }
        if(key == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (key.type == DLKey.DLKeyType.V3) {
            key as DLV3Key

            val danapadserial = serial
            var request = "https://firmware-upgrade.example/Firmware/v1/by-serial-number/" + danapadserial + "/latest"

            println("checklatestFW url " + request)
            // enqueue runs the GET on OkHttp's own threads. Both callbacks therefore reach the UI
            // only through runOnUiThread.
            val client = OkHttpClient()
            val get = Request.Builder().url(request).get().build()
            showloading()

            client.newCall(get).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response?) {
                    // Only status 200 is parsed. Any other code, or a null response, is logged and
                    // only the spinner is hidden, with no message to the user.
                    if (response?.code() == 200) {
                        // The body can be read once. Its text is kept in a local and parsed from
                        // there.
                        val responseCallbackString = response.body()?.string()
                        val responseCallbackJSON = responseCallbackString
                        var newFirmwareversion = ""
                        try {
                            val jsonRootObject = JSONObject(responseCallbackJSON)

                            // Walks every top-level key but keeps only "version" and "url". The
                            // version goes both into the dialog and into latestDanapadFW, and the
                            // url into latestFWURL.
                            val iterator = jsonRootObject.keys()
                            while (iterator.hasNext()) {
                                val key = iterator.next()

                                if (key == "version") {
                                    newFirmwareversion = jsonRootObject.get(key).toString()
                                    latestDanapadFW = jsonRootObject.get(key).toString()
                                }

                                if (key == "url") {
                                    latestFWURL = jsonRootObject.get(key).toString()
                                }
                            }

                        } catch (e: IOException) {
                            // Parse failures are only printed. The dialog below still opens,
                            // showing an empty latest version if "version" was never read, and the
                            // companion fields keep their earlier values.
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }

                        runOnUiThread {
                            hideloading()
                            //Dialog Frage ob Firmware geändert werden soll
                            val builder = AlertDialog.Builder(this@LockSettingsDanapadPairingActivity, R.style.CustomAlertDialog)
                            val dialog = builder.create()
                            dialog.setTitle(resources.getString(R.string.firmware))
                            // For example, current "2.0.1" and latest "2.1.0" give the
                            // currentFirmware text, then " 2.0.1 ", two line breaks, then the
                            // latestFirmware text and " 2.1.0".
                            dialog.setMessage(getString(R.string.currentFirmware) + " " + firmwareVersion + " \n\n" + getString(R.string.latestFirmware) + " " + newFirmwareversion)
                            dialog.setButton(
                                    AlertDialog.BUTTON_NEUTRAL,
                                    getResources().getString(R.string.cancel)
                            ) { _, _ ->

                            }
                            // Upgrade stores the serial in the companion field first, then opens
                            // the firmware screen. Cancel only closes the dialog.
                            dialog.setButton(
                                    AlertDialog.BUTTON_POSITIVE,
                                    getResources().getString(R.string.upgrade)
                            ) { _, _ ->
                                //Wechsel zu Firmwareactivity
                                selectedDanapadSerial = serial
                                gotofirmware()


                            }
                            dialog.show()

                        }
                    }
                    else {
                        val responseCallbackString = response?.code()
                        println("checklatestFW error " + responseCallbackString)
                        runOnUiThread {
                            hideloading()
                        }
                    }
                }

                // Network failures only hide the spinner. No message is shown.
                override fun onFailure(call: Call, e: IOException) {
                    println("checklatestFW failed to execute request")
                    runOnUiThread {
                        hideloading()
                    }
                }
            })
        }
    }


    /**
     * Passes no extras. The firmware screen gets its inputs through the companion fields set
     * above.
     */
    fun gotofirmware() {
        val intent = Intent(this, LocksettingsDanapadFirmwareupgrade::class.java)
        startActivity(intent)
    }

    /**
     * The current alias is only the hint, not prefilled text. Pressing OK without typing therefore
     * sends an empty name.
     */
    fun changeName(danapadserial: String, alias: String) {
        val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
        val dialog = builder.create()
        dialog.setTitle(resources.getString(R.string.danapad_editname))

        val input = EditText(this)
        input.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )

        input.setSingleLine(true)
        input.hint = alias
        dialog.setView(input)
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel)) { _, _ ->
        }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.ok)) { _, _ ->
            val aliasEdit = input.text.toString()

            // Prepare new Auth Token
            var authenticationToken = ""
            // The stored token is decrypted only when it is present and non-empty. Otherwise
            // nothing is saved to User before editDevice is called.
            val prefs: SharedPreferences =
                    getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val Encrypted_Token = prefs.getString("com.gallanor.danalockde.usertoken", "")
            if (Encrypted_Token != null) {
                if (Encrypted_Token.length > 0) {

                    // The decryption passphrase is built from a string resource by reversing it,
                    // removing ranges and adding a fixed prefix. deleteDanapadfromServer repeats
                    // the same steps, and both must produce the same passphrase for the stored
                    // token to decrypt.
                    val AuthenticationhashKey = resources.getString(R.string.dana_blue)
                    val reversed = AuthenticationhashKey.reversed().removeRange(0, 5)
                            .toString()
                    val authkey = "LnzPr" + reversed.removeRange(5, reversed.length).reversed() + reversed.removeRange(0, 5)
                    // AesCbcWithIntegrity derives the keys from the passphrase and parses the
                    // stored IV, MAC and ciphertext string. decryptString checks the MAC before it
                    // returns the plain token.
                    val decryptKeys = AesCbcWithIntegrity.keys(authkey)
                    val ciphtertexticandmac = AesCbcWithIntegrity.CipherTextIvMac(Encrypted_Token)

                    authenticationToken =
                            AesCbcWithIntegrity.decryptString(ciphtertexticandmac, decryptKeys)
                    // The plain token is saved to User before the request. Both callback branches
                    // clear it, so a token saved here does not stay after the response.
                    User.saveAuthenticationToken(this, authenticationToken)
                }
            }

            showloading()

            // editDevice sends the serial and the new alias. Its callback can run off the main
            // thread, which is why each branch switches to the UI thread before touching dialogs
            // or toasts.
            ServerV3Async.editDevice(
                    this,
                    danapadserial,
                    aliasEdit
            ) { responseCode: Int, _: String? ->
                if (responseCode == 200) {
                    runOnUiThread {
                        User.clearAuthenticationToken(this)
                        hideloading()
                        Toast.makeText(
                                this,
                                resources.getString(R.string.ok),
                                Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    runOnUiThread {
                        User.clearAuthenticationToken(this)
                        hideloading()
                        Toast.makeText(
                                this,
                                "Error $responseCode",
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Deletion has two stages. Over BLE the bridge receives the serial below through
     * pairWithDmiServerDevice, and only when that succeeds is the bridge deleted on the server. A
     * BLE failure stops before any server request.
     */
    fun deleteDanapad(serial: String) {
        stopBLEscanner()

        val unpairKey = Dmi_SerialNumber("00:00:00:00:00:00")

        var key: DLKey? = null
        for (Key in LocksettingsDanapadActivity.danapadkeysarray) {
            if (Key.deviceId.toUpperCase() == serial.toUpperCase()) {
                key = Key
            }
        }
        if(key == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val dlDevice = LocksettingsDanapadActivity.mDanaPadsV3[key.deviceId.toUpperCase()]
        if(dlDevice == null){
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        dlDevice.touch(
            mAllInstallableDanaPads_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
            -70,
            mAllInstallableDanaPads_MacAddress[key.deviceId.toUpperCase()]
        )

        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                .show()
            return
        }

        //Determine if the service is running
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            //Keine GPS Locksettings öffnen
            Toast.makeText(
                this,
                "Can´ load lock settings. AutoUnlock is in progress",
                Toast.LENGTH_SHORT
            ).show()
        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(
                this,
                "Service Busy. App is still trying to connect to a lock",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            mService = SoularCustomClass2.bleService
            mService?.bleConnect(
                dlDevice.macAddress,
                key.type,
                2
            ) { bleStatus ->
                if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                    mService?.bleDisconnect()
                    runOnUiThread {
                        Toast.makeText(this, "could not connect $bleStatus", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (dlDevice is DanaPadV3) {

                        // done and fail both disconnect first. Only done continues to the server
                        // delete, on the UI thread, because deleteDanapadfromServer shows a
                        // dialog.
                        dlDevice.pairWithDmiServerDevice(
                            unpairKey,
                            DLDevice.DeviceModel.DMI_V3
                        ).done {
                            mService?.bleDisconnect()
                            runOnUiThread {
                                // The serial is upper-cased here, so the server URL always uses
                                // upper case.
                                deleteDanapadfromServer(serial.toUpperCase())
                            }
                        }.fail {
                            mService?.bleDisconnect()

                            runOnUiThread {
                                Toast.makeText(
                                    this,
                                    "Error unpairing danapad from lock DMI Exception: " + it.dmiError,
                                    Toast.LENGTH_SHORT
                                ).show()

                            }
                        }

                    } else {
                        println("Device is no DanaPadV3")
                        mService?.bleDisconnect()
                        runOnUiThread {
                            Toast.makeText(this, "Device is no DanaPadV3", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Decrypts the stored token the same way changeName does and sends an authenticated DELETE.
     * When no token is stored, nothing happens at all: no request, no spinner and no message.
     */
    fun deleteDanapadfromServer(serial: String) {
        var authenticationToken = ""
        val prefs: SharedPreferences =
                getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val Encrypted_Token = prefs.getString("com.gallanor.danalockde.usertoken", "")
        if (Encrypted_Token != null) {
            if (Encrypted_Token.length > 0) {

                val AuthenticationhashKey = resources.getString(R.string.dana_blue)
                val reversed = AuthenticationhashKey.reversed().removeRange(0, 5)
                        .toString()
                val authkey = "LnzPr" + reversed.removeRange(5, reversed.length).reversed() + reversed.removeRange(0, 5)
                val decryptKeys = AesCbcWithIntegrity.keys(authkey)
                val ciphtertexticandmac = AesCbcWithIntegrity.CipherTextIvMac(Encrypted_Token)

                authenticationToken =
                        AesCbcWithIntegrity.decryptString(ciphtertexticandmac, decryptKeys)

                // For example, serial "AB:CD" gives danaserver followed by
                // "/ekey/v3/devices/AB:CD".
                val URL = danaserver + "/ekey/v3/devices/" + serial
                val client = OkHttpClient()
                val request = Request.Builder()
                        .url(URL)
                        .delete()
                        .addHeader("Authorization", "Bearer " + authenticationToken)
                        .build()

                // Uses the second spinner, because progressDialog may still be showing from the
                // BLE stage until the disconnect broadcast hides it.
                showloading2()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response?) {
                        //Respone muss checken ob access token abgelaufen ist!
                        runOnUiThread {
                            hideloading2()
                            // A 401 hands the work to SDUhelperclass.getnewuseraccesstoken with a
                            // DeleteDanapadCallback carrying this activity and the serial. A 200
                            // shows the ok text, and any other code shows it, so 404 gives "Error
                            // 404" and a null response gives "Error null".
                            if (response != null && response.code() == 401) {
                                SDUhelperclass.getnewuseraccesstoken(
                                        "deleteDanapadfromServer",
                                        DeleteDanapadCallback(
                                                this@LockSettingsDanapadPairingActivity,
                                                serial
                                        )
                                )
                            } else if (response != null && response.code() == 200) {
                                Toast.makeText(
                                        this@LockSettingsDanapadPairingActivity,
                                        resources.getString(R.string.ok),
                                        Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Toast.makeText(
                                        this@LockSettingsDanapadPairingActivity,
                                        "Error " + response?.code().toString(),
                                        Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    // Unlike the non-200 replies, a network failure closes the activity.
                    override fun onFailure(call: Call, e: IOException) {
                        println("onFailure delete danapad. Error " + e)
                        runOnUiThread {
                            hideloading2()
                            finish()
                        }
                    }
                })
            }
        }
    }

    /**
     * This is the only action that also requires the bridge to be in mAllInstallableDanaPads,
     * meaning it has been seen by this scan. The others go on with whatever touch receives.
     */
    fun getdanapadinfo(serial: String) {
        stopBLEscanner()
        var key: DLKey? = null
        for (Key in LocksettingsDanapadActivity.danapadkeysarray) {
            if (Key.deviceId.toUpperCase() == serial.toUpperCase()) {
                key = Key
            }
        }
        if(key == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }
        //Bridge InBluetooth Range?
        val dlDevice1 = mAllInstallableDanaPads[key.deviceId.toUpperCase()]
        if(dlDevice1 == null){
            Toast.makeText(this, "Bridge is not in Bluetooth Range", Toast.LENGTH_SHORT).show()
            return
        }

        val dlDevice = LocksettingsDanapadActivity.mDanaPadsV3[key.deviceId.toUpperCase()]
        if(dlDevice == null){
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        dlDevice.touch(
            mAllInstallableDanaPads_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
            -70,
            mAllInstallableDanaPads_MacAddress[key.deviceId.toUpperCase()]
        )

        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                .show()
            return
        }

        //Determine if the service is running
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            //Keine GPS Locksettings öffnen
            Toast.makeText(
                this,
                "Can´ load lock settings. AutoUnlock is in progress",
                Toast.LENGTH_SHORT
            ).show()
        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(
                this,
                "Service Busy. App is still trying to connect to a lock",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            mService = SoularCustomClass2.bleService
            mService?.bleConnect(
                dlDevice.macAddress,
                key.type,
                2
            ) { bleStatus ->
                if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                    mService?.bleDisconnect()
                    runOnUiThread {
                        Toast.makeText(this, "could not connect $bleStatus", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (dlDevice is DanaPadV3) {

                        // getPairedDevice reads the lock serial stored in the bridge. The result
                        // is recorded under the upper-cased bridge serial before the list is
                        // rebuilt.
                        dlDevice.getPairedDevice().done {
                            mService?.bleDisconnect()
                            runOnUiThread {

                                val danapadserial = serial.toUpperCase()
                                val lock = it.serialId.colonSeparatedString().toUpperCase()
                                DanaPad_Lock_Dict[danapadserial] = lock

                                // Rebuilds the adapter from danapadkeysarray after
                                // DanaPad_Lock_Dict has been updated.
                                createbridgelist()
                            }
                        }.fail {
                            println("pairWithDmiServerDevice DMI Exception: " + it.dmiError)
                            mService?.bleDisconnect()
                            runOnUiThread {
                                Toast.makeText(
                                    this,
                                    "pairWithDmiServerDevice DMI Exception: " + it.dmiError,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()

                            }
                        }
                    } else {
                        println("Device is no DanaPadV3")
                        mService?.bleDisconnect()
                        runOnUiThread {
                            Toast.makeText(this, "Device is no DanaPadV3", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * The lock serial comes from the entry selected in MainActivity.rVkeys, cast to String. Stage
     * one writes that serial into the bridge, and on success pairlockwithbridge writes the bridge
     * serial into the lock.
     */
    fun pairbridgewithlock(serial: String) {
        stopBLEscanner()

        val o = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        val rv = o as String
        val rvstring = rv

        val compObj = Dmi_SerialNumber(rvstring)

        var key: DLKey? = null
        for (Key in LocksettingsDanapadActivity.danapadkeysarray) {
            if (Key.deviceId.toUpperCase() == serial.toUpperCase()) {
                key = Key
            }
        }

        if(key == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val dlDevice = LocksettingsDanapadActivity.mDanaPadsV3[key.deviceId.toUpperCase()]
        if(dlDevice == null){
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        dlDevice.touch(
            mAllInstallableDanaPads_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
            -70,
            mAllInstallableDanaPads_MacAddress[key.deviceId.toUpperCase()]
        )

        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                .show()
            return
        }

        //Determine if the service is running
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            //Keine GPS Locksettings öffnen
            Toast.makeText(
                this,
                "Can´ load lock settings. AutoUnlock is in progress",
                Toast.LENGTH_SHORT
            ).show()
        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(
                this,
                "Service Busy. App is still trying to connect to a lock",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            mService = SoularCustomClass2.bleService
            mService?.bleConnect(
                    dlDevice.macAddress,
                    key.type,
                    2
            ) { bleStatus ->
                if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                    mService?.bleDisconnect()
                    runOnUiThread {
                        Toast.makeText(this, "could not connect $bleStatus", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    //pairWithDmiServerDevice
                    if (dlDevice is DanaPadV3) {
                        dlDevice.pairWithDmiServerDevice(
                            compObj,
                            DLDevice.DeviceModel.DMI_V3
                        ).done {
                            mService?.bleDisconnect()
                            runOnUiThread {
                                // The second spinner covers the pause, which puts 2000 ms between
                                // disconnecting from the bridge and connecting to the lock.
                                // Handler() binds to the main looper here because it is created
                                // inside runOnUiThread.
                                showloading2()

                                Handler().postDelayed(
                                        {
                                            runOnUiThread {
                                                hideloading2()
                                                pairlockwithbridge(serial)
                                            }
                                        },
                                        2000 // value in milliseconds
                                )
                            }
                        }.fail {
                            mService?.bleDisconnect()
                            runOnUiThread {
                                Toast.makeText(
                                    this,
                                    "pairWithDmiServerDevice DMI Exception: " + it.dmiError,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()

                            }
                        }
                    }
                    else {
                        println("Device is no DanaPadV3")
                        mService?.bleDisconnect()
                        runOnUiThread {
                            Toast.makeText(this, "Device is no DanaPadV3", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Stage two of pairing works on the lock, not the bridge. The key, the device and the scan
     * data all come from MainActivity's collections, keyed by the selected lock serial.
     */
    fun pairlockwithbridge(danapadserial: String) {
        val danapadstring = danapadserial
        val compObj = Dmi_SerialNumber(danapadstring)


        // An empty rVkeys ends with a toast at the else branch. No index is read in that case.
        if (MainActivity.rVkeys.isNotEmpty()) {
            val o = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            val rv = o as String

            var key: DLKey? = null
            for (Key in MainActivity.mKeys) {
                if (Key.deviceId.toUpperCase() == rv.toUpperCase()) {
                    key = Key
                }
            }
            if(key == null){
                Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
                return
            }

            val dlDevice = MainActivity.mAllDevices[key.deviceId.toUpperCase()]
            if(dlDevice == null){
                Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
                return
            }

            dlDevice.touch(
                MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
                -70,
                MainActivity.mAllDevices_MacAddress[key.deviceId.toUpperCase()]
            )

            if(SoularCustomClass2.mBluetoothAdapter == null){
                Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
                return
            }

            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
                return
            }

            //Determine if the service is running
            if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
                //Keine GPS Locksettings öffnen
                Toast.makeText(
                    this,
                    "Can´ load lock settings. AutoUnlock is in progress",
                    Toast.LENGTH_SHORT
                ).show()
            } else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
                Toast.makeText(
                    this,
                    "Service Busy. App is still trying to connect to a lock",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                showloading()
                SoularCustomClass2.bluetoothLeEkeyService_busy = true
                mService = SoularCustomClass2.bleService
                mService?.bleConnect(
                    dlDevice.macAddress,
                    key.type,
                    2
                ) { bleStatus ->
                    if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                        mService?.bleDisconnect()
                        runOnUiThread {
                            Toast.makeText(this, "could not connect $bleStatus", Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        // Only a device implementing PairableWithClient accepts setPairedDevice.
                        // For any other device the connection is closed with a message.
                        if (dlDevice is PairableWithClient) {
                            // Writes the bridge serial into the lock. Both outcomes disconnect
                            // first and then report "SUCCESS" or the DMI error.
                            dlDevice.setPairedDevice(
                                compObj
                            ).done {
                                mService?.bleDisconnect()
                                runOnUiThread {
                                    Toast.makeText(
                                            this,
                                            "SUCCESS",
                                            Toast.LENGTH_SHORT
                                    )
                                            .show()
                                }
                            }.fail {
                                mService?.bleDisconnect()
                                runOnUiThread {
                                    Toast.makeText(
                                            this,
                                            "setPairedDevice DMI Exception: " + it.dmiError,
                                            Toast.LENGTH_SHORT
                                    )
                                            .show()
                                }
                            }
                        } else {
                            println("Device is no PairableWithClient")
                            mService?.bleDisconnect()
                            runOnUiThread {
                                Toast.makeText(
                                        this,
                                        "Device is no PairableWithClient",
                                        Toast.LENGTH_SHORT
                                )
                                        .show()
                            }
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Mirrors pairbridgewithlock but sends the serial below instead of the selected lock's serial.
     * On success it waits 2000 ms and then runs unpairlockwithbridge.
     */
    fun unpairbridgewithlock(serial: String) {
        stopBLEscanner()
        val compObj = Dmi_SerialNumber("00:00:00:00:00:00")

        var key: DLKey? = null
        for (Key in LocksettingsDanapadActivity.danapadkeysarray) {
            if (Key.deviceId.toUpperCase() == serial.toUpperCase()) {
                key = Key
            }
        }
        if(key == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val dlDevice = LocksettingsDanapadActivity.mDanaPadsV3[key.deviceId.toUpperCase()]
        if(dlDevice == null){
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        dlDevice.touch(
            mAllInstallableDanaPads_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
            -70,
            mAllInstallableDanaPads_MacAddress[key.deviceId.toUpperCase()]
        )

        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                .show()
            return
        }

        //Determine if the service is running
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            //Keine GPS Locksettings öffnen
            Toast.makeText(
                this,
                "Can´ load lock settings. AutoUnlock is in progress",
                Toast.LENGTH_SHORT
            ).show()
        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(
                this,
                "Service Busy. App is still trying to connect to a lock",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            mService = SoularCustomClass2.bleService
            mService?.bleConnect(
                    dlDevice.macAddress,
                    key.type,
                    2
            ) { bleStatus ->
                if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                    mService?.bleDisconnect()
                    runOnUiThread {
                        Toast.makeText(this, "could not connect $bleStatus", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    //pairWithDmiServerDevice
                    if (dlDevice is DanaPadV3) {
                        dlDevice.pairWithDmiServerDevice(
                            compObj,
                            DLDevice.DeviceModel.DMI_V3
                        ).done {
                            mService?.bleDisconnect()
                            runOnUiThread {
                                showloading2()

                                Handler().postDelayed(
                                        {
                                            runOnUiThread {
                                                hideloading2()
                                                unpairlockwithbridge()
                                            }
                                        },
                                        2000 // value in milliseconds
                                )
                            }
                        }.fail {
                            mService?.bleDisconnect()
                            runOnUiThread {
                                Toast.makeText(
                                    this,
                                    "pairWithDmiServerDevice DMI Exception: " + it.dmiError,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    } else {
                        println("Device is no DanaPadV3")
                        mService?.bleDisconnect()
                        runOnUiThread {
                            Toast.makeText(this, "Device is no DanaPadV3", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors pairlockwithbridge for the lock selected in MainActivity, but passes the serial
     * below to setPairedDevice instead of a bridge serial.
     */
    fun unpairlockwithbridge() {
        val compObj = Dmi_SerialNumber("00:00:00:00:00:00")
        if (MainActivity.rVkeys.isNotEmpty()) {
            val o = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            val rv = o as String

            var key: DLKey? = null
            for (Key in MainActivity.mKeys) {
                if (Key.deviceId.toUpperCase() == rv.toUpperCase()) {
                    key = Key
                }
            }
            if(key == null){
                Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
                return
            }

            val dlDevice = MainActivity.mAllDevices[key.deviceId.toUpperCase()]
            if(dlDevice == null){
                Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
                return
            }

            dlDevice.touch(
                MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
                -70,
                MainActivity.mAllDevices_MacAddress[key.deviceId.toUpperCase()]
            )

            if(SoularCustomClass2.mBluetoothAdapter == null){
                Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
                return
            }

            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
                return
            }

            //Determine if the service is running
            if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
                //Keine GPS Locksettings öffnen
                Toast.makeText(
                    this,
                    "Can´ load lock settings. AutoUnlock is in progress",
                    Toast.LENGTH_SHORT
                ).show()
            } else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
                Toast.makeText(
                    this,
                    "Service Busy. App is still trying to connect to a lock",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                showloading()
                SoularCustomClass2.bluetoothLeEkeyService_busy = true
                mService = SoularCustomClass2.bleService
                mService?.bleConnect(
                        dlDevice.macAddress,
                        key.type,
                        2
                ) { bleStatus ->
                    if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                        mService?.bleDisconnect()
                        runOnUiThread {
                            Toast.makeText(this, "could not connect $bleStatus", Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        if (dlDevice is PairableWithClient) {
                            dlDevice.setPairedDevice(
                                compObj
                            ).done {
                                mService?.bleDisconnect()
                                runOnUiThread {
                                    Toast.makeText(
                                            this,
                                            "SUCCESS",
                                            Toast.LENGTH_SHORT
                                    )
                                            .show()
                                }
                            }.fail {
                                mService?.bleDisconnect()
                                runOnUiThread {
                                    Toast.makeText(
                                            this,
                                            "setPairedDevice DMI Exception: " + it.dmiError,
                                            Toast.LENGTH_SHORT
                                    )
                                            .show()
                                }
                            }
                        } else {
                            println("Device is no PairableWithClient")
                            mService?.bleDisconnect()
                            runOnUiThread {
                                Toast.makeText(
                                        this,
                                        "Device is no PairableWithClient",
                                        Toast.LENGTH_SHORT
                                )
                                        .show()
                            }
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each call creates a new adapter over danapadkeysarray and a new vertical layout manager. It
     * runs at creation, on each newly scanned bridge and after a successful info read.
     */
    fun createbridgelist() {

        val mAdapter = LocksettingsDanapadAdapter(LocksettingsDanapadActivity.danapadkeysarray)

        findViewById<RecyclerView>(R.id.DanapadRecyclerView).adapter = mAdapter

        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.DanapadRecyclerView).layoutManager = mLayoutManager

    }


    /**
     * Scanning stops and the companion maps are emptied, so the next opening of this screen starts
     * with no scanned bridges and no lock mapping.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopBLEscanner()
        mAllInstallableDanaPads.clear()
        mAllInstallableDanaPads_MacAddress.clear()
        mAllInstallableDanaPads_DLBleScanData.clear()
        DanaPad_Lock_Dict.clear()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_PAIR)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_UNPAIR)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_GETINFO)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_SETTINGS)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    /**
     * Together with bluetoothTurnedOn, this ties scanning to the adapter state reported by
     * mBroadcastReceiver1.
     */
    fun bluetoothTurnedOff() {
        stopBLEscanner()
    }

    fun bluetoothTurnedOn() {
        startBLEscanner()
    }

    /**
     * With the adapter disabled, this only asks the user to enable Bluetooth through the system
     * request and does not scan. With no adapter, it does nothing. Scanning starts later through
     * bluetoothTurnedOn.
     */
    fun startBLEscanner() {
        //######################## Bluetooth LE Scanner ########################


        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivity(enableBtIntent)
            } else {
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                // Uses low-latency mode and an empty filter list, so advertisements arrive often
                // and unfiltered.
                settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                filters = ArrayList()
                mLEScanner?.startScan(filters, settings, mScanCallback)
                iscurrentlyscanning = true
            }
        }
    }

    fun stopBLEscanner() {
        //Scanner Löschen
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == true) {
                // The scanner is fetched again from the adapter, so stopping also works when
                // startBLEscanner never set mLEScanner. With the adapter off or missing, nothing
                // is stopped.
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                mLEScanner?.stopScan(mScanCallback)
                iscurrentlyscanning = false
            }
        }
    }

    //Function for checking if background service is running
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        // Compares class names of running services with the requested class. Since Android 8,
        // getRunningServices reports only the caller's own services, which covers
        // LocationTrackingService here.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Every advertisement is parsed. Only DMIBleScanData results that map to a DLDevice are kept,
     * and only the first sighting of an id adds it to the three maps and rebuilds the list.
     */
    private val mScanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(
                callbackType: Int,
                result: ScanResult
        ) {
            // Results delivered after the adapter was switched off are dropped.
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                return
            }

            val device = result.device
            // Advertisements from a device with this exact name are skipped before parsing.
            if(device.name == "DfuDanaDevice"){
                return
            }

            val scanRecord = result.scanRecord
            if (scanRecord != null) {
                val bleScanData = DLBleScanData.parseData(scanRecord.bytes, device)
                if (bleScanData != null && DLDevice.getDevice(bleScanData) != null) {
                    val dlDevice = DLDevice.getDevice(bleScanData)
                    // Only DMI-type advertisements are recorded, so other Pelratro devices picked
                    // up by the same unfiltered scan are ignored here.
                    if (bleScanData is DMIBleScanData) {
                        if (!mAllInstallableDanaPads.containsKey(bleScanData.deviceId.toUpperCase())) {
                            mAllInstallableDanaPads[bleScanData.deviceId.toUpperCase()] = dlDevice
                            mAllInstallableDanaPads_MacAddress[bleScanData.deviceId.toUpperCase()] = device.address
                            mAllInstallableDanaPads_DLBleScanData[bleScanData.deviceId.toUpperCase()] = bleScanData
                            createbridgelist()
                        }
                        val danaPad = mAllInstallableDanaPads[bleScanData.deviceId]
                        // Every sighting, not only the first, refreshes the stored device with
                        // this advertisement's live RSSI and address.
                        danaPad?.touch(bleScanData, result.rssi, device.address)
                    }
                }
            }
        }
    }

    fun showloading() {
        // Each call builds a new non-cancelable dialog and replaces the field. hideloading
        // dismisses only the dialog from the latest call.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()

    }

    /**
     * Safe to call with no dialog created or already dismissed: both cases fall through without
     * action.
     */
    fun hideloading() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing == true) {
                progressDialog!!.dismiss()
            }
        }
    }

    /**
     * Same layout and style as showloading, kept in its own field so the two spinners can be shown
     * and hidden separately.
     */
    fun showloading2() {
        progressDialog2 = Dialog(this, R.style.progress_dialog)
        progressDialog2!!.setContentView(R.layout.dialog)
        progressDialog2?.setCancelable(false)
        progressDialog2?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog2?.show()

    }

    fun hideloading2() {
        // Does nothing when showloading2 was never called.
        progressDialog2?.dismiss()
    }
}
