/*
 * Walks the user through joining a bridge device to a WiFi network over Bluetooth LE. On creation
 * it decrypts the stored user token, fetches login tokens from the device server, and turns those
 * whose device type contains "danabridge" into keys and devices keyed by uppercased device id.
 * Only after that does a low-latency BLE scan start, filling companion maps of nearby bridges;
 * seeing the bridge whose serial equals InstallLock3Activity.serialToInstall enables the scan
 * button. Both the WiFi scan and the WiFi connect request run the same guard chain, set
 * SoularCustomClass2.bluetoothLeEkeyService_busy, connect over BLE, issue one bridge command and
 * disconnect.
 */
package com.gallanor.danalockde.installlock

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
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelratro.webservices.danaserver.api.DevicesV1Api
import com.welviro.dmi.Dmi_AfiClient_Bridge
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.blescans.DMIBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaHWBridge
import com.prirevel.devices.models.DanaPadV3
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.prirevel.keys.DLV3LoginToken
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver

class InstallLock4BridgeActivity : AppCompatActivity(){
    /**
     * Fetched again from the adapter on every start and stop, so it always refers to the adapter's
     * current scanner.
     */
    var mLEScanner: BluetoothLeScanner? = null
    var settings: ScanSettings? = null
    var filters: List<ScanFilter?>? = null
    /**
     * Set true once startScan is issued and false after stopScan.
     */
    var iscurrentlyscanning = false
    var mService: BluetoothLeEkeyService? = null
    /**
     * True between onStart and onPause; disconnectReceiver only reacts while it is true.
     */
    var activity_is_visible = false
    /**
     * These live on the class, not the instance, so they outlast this activity; onCreate clears
     * only the key list and onDestroy clears the three bridge maps.
     */
    companion object {
        /**
         * Refilled by getDanapadKeys from the server; connectToWifi and scanWifi search it by
         * deviceId, ignoring case.
         */
        var danabridgekeysarray = ArrayList<DLV3Key>()
        /**
         * Bridges seen by the scan, keyed by uppercased device id; the first sighting is stored
         * and later ones only refresh it.
         */
        val mAllInstallableDanaBridges = HashMap<String, DLDevice>()
        /**
         * BLE address of each scanned bridge, keyed like mAllInstallableDanaBridges; it is
         * attached to the server-built device before connecting.
         */
        val mAllInstallableDanaBridges_MacAddress = HashMap<String, String>()
        /**
         * Parsed advertisement of each scanned bridge, keyed by uppercased device id.
         */
        val mAllInstallableDanaBridges_DLBleScanData = HashMap<String, DLBleScanData>()
    }
    /**
     * Devices built from the server keys, keyed by uppercased deviceId; these objects, not the
     * scanned ones, are connected to.
     */
    val mDanaBridgesV3 = HashMap<String, DLDevice>()
    /**
     * Each successful wifiScan appends its access points here, and createApList hands this list to
     * the adapter.
     */
    var mAccessPointsArray = ArrayList<Dmi_AfiClient_Bridge.AccessPoint>()
    /**
     * Holds only the most recent dialog from showloading, which is the one hideloading dismisses.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setupbridgewifi)

        // The companion key list outlives earlier instances, so it is emptied before new keys are
        // loaded.
        danabridgekeysarray.clear()
        mDanaBridgesV3.clear()

        // The custom header font applies to every flavor except "gerdalock".
        if (BuildConfig.FLAVOR!="gerdalock") {
            val face = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.setupbridgewifi_header).setTypeface(face)
        }

        findViewById<ImageButton>(R.id.btn_back_setupbridgewifi).setOnClickListener(View.OnClickListener {
            finish()
        })

        // Opens InstallLock5BridgeActivity with no extras and no check on the scan or WiFi result.
        findViewById<Button>(R.id.btn_continue_setupbridgewifi).setOnClickListener(View.OnClickListener {
            val intent = Intent(this,InstallLock5BridgeActivity::class.java).apply {

            }
            startActivity(intent)
        })

        findViewById<Button>(R.id.btn_scan_setupbridgewifi).setOnClickListener(View.OnClickListener {
            // An alpha of 0.5 marks the button as disabled; the scan callback raises it to 1.0
            // once the target bridge is seen.
            if (findViewById<Button>(R.id.btn_scan_setupbridgewifi).alpha!=0.5f) {
                scanWifi()
            }
        })
        // The button starts out disabled until the target bridge appears in the scan.
        findViewById<Button>(R.id.btn_scan_setupbridgewifi).setAlpha(0.5f)

        // Two local receivers and one system receiver are registered here, and onDestroy
        // unregisters all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))
        LocalBroadcastManager.getInstance(this).registerReceiver(CONNECTBRIDGE_TO_WIFI, IntentFilter("CONNECTBRIDGE_TO_WIFI"))
        registerReceiver(mBroadcastReceiver1, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // The BLE scan is started from this call's success path, so scanning waits for the
        // server's answer.
        getDanapadKeys()
    }

    /**
     * Takes an SSID from the "value" extra of the local "CONNECTBRIDGE_TO_WIFI" broadcast and asks
     * for its password; a missing extra is ignored.
     */
    val CONNECTBRIDGE_TO_WIFI: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val text = intent?.getStringExtra("value")
            if (intent?.action == "CONNECTBRIDGE_TO_WIFI") {
                if (text!=null) {
                    sendWifiToBridge(text)
                }
            }
        }
    }

    /**
     * Shows a masked password prompt for the given SSID; Cancel does nothing, and OK passes the
     * typed text, which may be empty, to connectToWifi.
     */
    fun sendWifiToBridge(ssid: String){
        val dialog = AlertDialog.Builder(this@InstallLock4BridgeActivity, R.style.CustomAlertDialog).create()
        dialog.setTitle(resources.getString(R.string.wifipassword))
        val input = EditText(this@InstallLock4BridgeActivity)
        input.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD;
        input.transformationMethod = PasswordTransformationMethod.getInstance()
        val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )
        input.layoutParams = lp
        input.setSingleLine(true)
        input.setHint(resources.getString(R.string.wifipasswordlong)+" "+ssid)
        dialog.setView(input)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel)) { dialog, which -> }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.ok)) { dialog, which ->
            val m_Text = input.text.toString()
            connectToWifi(ssid,m_Text)
        }
        dialog.show()

    }
    /**
     * Another step can set MainActivity.finishInstallActivities so this screen closes itself as
     * soon as it is shown again.
     */
    override fun onStart() {
        super.onStart()
        activity_is_visible = true
        if (MainActivity.finishInstallActivities) finish()
    }
    /**
     * Clearing this makes disconnectReceiver ignore disconnects while the screen is not in front.
     */
    override fun onPause() {
        super.onPause()
        activity_is_visible = false
    }

    /**
     * Sends an SSID and password to the bridge being installed. It finds that bridge's key, the
     * matching server device and its scanned address, passes the guard checks, then connects over
     * BLE and calls connectToWifiAccessPoint; every outcome disconnects, hides the loading dialog
     * and shows a toast.
     */
    fun connectToWifi(ssid: String,password: String) {
        // The serial chosen in the previous install step decides which bridge is targeted.
        val mCurrLockMac = InstallLock3Activity.serialToInstall

        // Scanning is stopped before connecting and is not restarted by this method.
        stopBLEscanner()

        //get correct bridgekey
        var dlKey: DLKey? = null
        // Linear search with no break, so if two keys share the serial the last one wins.
        for (dlBridgeKey in danabridgekeysarray) {
            if (dlBridgeKey.deviceId.toUpperCase() == mCurrLockMac.toUpperCase()) dlKey = dlBridgeKey as DLKey
        }
        // No key means the server returned no bridge token for this serial.
        if (dlKey == null) {
            Toast.makeText(this@InstallLock4BridgeActivity, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        //get correct dlDevice from bridgekey
        var dlDevice = mDanaBridgesV3.get(dlKey.deviceId.toUpperCase())

        // The key exists but no device was built from it under the uppercased id.
        if (dlDevice == null) {
            Toast.makeText(this@InstallLock4BridgeActivity, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        //add mac, bledata to dlDevice
        var bridgemac = mAllInstallableDanaBridges_MacAddress.get(dlKey.deviceId.toUpperCase())
        // Both lookups are null if the scan never saw this bridge.
        var dlBleScanData = mAllInstallableDanaBridges_DLBleScanData.get(dlDevice!!.deviceId?.toUpperCase())
        // touch attaches the scanned data, a fixed RSSI of -70 and the scanned MAC, so the
        // server-built device has an address for bleConnect below.
        dlDevice!!.touch(dlBleScanData, -70, bridgemac)

        // Checks run in this order, and each failure shows a toast and returns before the busy
        // flag is touched.
        if (SoularCustomClass2.mBluetoothAdapter==null) {
            Toast.makeText(this@InstallLock4BridgeActivity, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        else if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this@InstallLock4BridgeActivity, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }
        else if (isMyServiceRunning(LocationTrackingService::class.java,this@InstallLock4BridgeActivity)) {
            Toast.makeText(this@InstallLock4BridgeActivity, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }
        else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this@InstallLock4BridgeActivity, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }
        else {
            showloading()
            // The flag is raised before connecting so other screens checking it hold back.
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            mService = SoularCustomClass2.bleService
            // Without a service the flag is lowered and the dialog hidden; nothing is sent.
            if (mService==null) {
                SoularCustomClass2.bluetoothLeEkeyService_busy = false
                hideloading()
            }
            // Connects to the MAC that touch attached; the callback receives the connection
            // status, and the code only goes further on Connected.
            if (mService!=null) mService!!.bleConnect(dlDevice!!.macAddress, dlKey.type, 2) { bleStatus ->
                if (bleStatus == BluetoothLeEkeyService.BleStatus.Connected) {
                    // Only a DanaHWBridge offers the WiFi command; any other device type is
                    // disconnected with a message.
                    if (dlDevice is DanaHWBridge) {
                        val mBridge = dlDevice as DanaHWBridge?
                        mBridge!!.connectToWifiAccessPoint(ssid, password).done {
                            // The BLE link is closed on success and on failure alike, and UI work
                            // is posted to the main thread because dialogs and toasts need it.
                            mService?.bleDisconnect()
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(this@InstallLock4BridgeActivity, "OK", Toast.LENGTH_SHORT).show()
                            }
                        }.fail{
                            mService?.bleDisconnect()
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(this@InstallLock4BridgeActivity, "connectToWifiAccessPoint DMI Exception: " + it.dmiError, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    else {
                        println("Device is no DanaHWBridge")
                        mService?.bleDisconnect()
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(this@InstallLock4BridgeActivity, "Device is no DanaHWBridge", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Any status other than Connected is shown to the user by name.
                    mService?.bleDisconnect()
                    runOnUiThread {
                        hideloading()
                        Toast.makeText(
                                this@InstallLock4BridgeActivity,
                                "could not connect $bleStatus",
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Asks the bridge for the access points it can see. Lookup, guards and connection are the same
     * as in connectToWifi; only the bridge command, wifiScan, and the success handling differ.
     */
    fun scanWifi() { // wifiScan
        println("DEBUG: scanWifi")
        // The bridge is chosen by the serial from the previous install step.
        val mCurrLockMac = InstallLock3Activity.serialToInstall

        // Scanning stops here and is not resumed by this method.
        stopBLEscanner()

        //get correct bridgekey
        var dlKey: DLKey? = null
        // Last match wins if several keys share the serial.
        for (dlBridgeKey in danabridgekeysarray) {
            if (dlBridgeKey.deviceId.toUpperCase() == mCurrLockMac.toUpperCase()) dlKey = dlBridgeKey as DLKey
        }
        if (dlKey == null) {
            Toast.makeText(this@InstallLock4BridgeActivity, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        //get correct dlDevice from bridgekey
        var dlDevice = mDanaBridgesV3.get(dlKey.deviceId.toUpperCase())

        if (dlDevice == null) {
            Toast.makeText(this@InstallLock4BridgeActivity, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        //add mac, bledata to dlDevice
        var bridgemac = mAllInstallableDanaBridges_MacAddress.get(dlKey.deviceId.toUpperCase())
        // Both lookups stay null if the bridge was never scanned, leaving touch with no address to
        // attach.
        var dlBleScanData = mAllInstallableDanaBridges_DLBleScanData.get(dlDevice!!.deviceId?.toUpperCase())
        dlDevice!!.touch(dlBleScanData,-70,bridgemac)

        // Each failing check toasts and returns before the busy flag is set.
        if (SoularCustomClass2.mBluetoothAdapter==null) {
            Toast.makeText(this@InstallLock4BridgeActivity, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        else if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this@InstallLock4BridgeActivity, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }
        else if (isMyServiceRunning(LocationTrackingService::class.java,this@InstallLock4BridgeActivity)) {
            Toast.makeText(this@InstallLock4BridgeActivity, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }
        else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this@InstallLock4BridgeActivity, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }
        else {
            showloading()
            // Raised before bleConnect; it is lowered again only if no service exists.
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            mService = SoularCustomClass2.bleService
            if (mService==null) {
                SoularCustomClass2.bluetoothLeEkeyService_busy = false
                hideloading()
            }
            // Connects by the MAC attached through touch, with the key's type.
            if (mService!=null) mService!!.bleConnect(dlDevice!!.macAddress, dlKey.type, 2) { bleStatus ->
                if (bleStatus == BluetoothLeEkeyService.BleStatus.Connected) {
                    // wifiScan is only available on DanaHWBridge.
                    if (dlDevice is DanaHWBridge) {
                        val mBridge = dlDevice as DanaHWBridge?
                        mBridge!!.wifiScan().done { wifiScanInfo ->
                            mService?.bleDisconnect()
                            runOnUiThread {
                                hideloading()
                                // Results are appended to whatever earlier scans already added,
                                // then the list view is rebuilt.
                                for (accessPoint in wifiScanInfo.accessPoints) {
                                    mAccessPointsArray.add(accessPoint)
                                    println("DEBUG: accessPoint "+accessPoint.ssid+", "+accessPoint.rssi+", "+accessPoint.capabilities+", "+accessPoint.encryption)
                                }
                                createApList()
                            }
                        }.fail {
                            mService?.bleDisconnect()
                            runOnUiThread {
                                hideloading()
                                // The bridge's error is shown in the toast text.
                                Toast.makeText(this@InstallLock4BridgeActivity, "wifiScan DMI Exception: " + it.dmiError, Toast.LENGTH_SHORT)
                                        .show()
                            }
                        }
                    }
                    else {
                        println("Device is no DanaHWBridge")
                        mService?.bleDisconnect()
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(this@InstallLock4BridgeActivity, "Device is no DanaHWBridge", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Non-Connected statuses close the link and are reported.
                    mService?.bleDisconnect()
                    runOnUiThread {
                        hideloading()
                        Toast.makeText(
                                this@InstallLock4BridgeActivity,
                                "could not connect $bleStatus",
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Sets a new adapter over the shared access point list on every call, with a vertical layout.
     */
    fun createApList() {
        findViewById<RecyclerView>(R.id.setupbridgewifirecyclerView).adapter = InstallLock4BridgeAdapter(mAccessPointsArray)
        val layoutManager = LinearLayoutManager(this@InstallLock4BridgeActivity, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.setupbridgewifirecyclerView).layoutManager = layoutManager
    }

    /**
     * Loads the user's bridge keys from the server. The stored token is decrypted with keys built
     * from a resource string, set as the API access token along with the server base path, and the
     * fetched login tokens for "danabridge" devices become keys and devices; the BLE scan starts
     * only on success.
     */
    fun getDanapadKeys() {
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // A missing preference becomes "", which takes the else branch and only logs.
        val token = sharedPref.getString("com.gallanor.danalockde.usertoken", "") ?: ""
        if (token.isNotEmpty()) {
            //decrypt token; the key password is derived from the resource string
            val EnCode_one: String = resources.getString(R.string.dana_blue)
            // Reverses the resource string and drops its first five characters; with a made-up
            // input "abcdefghijklm" this gives "hgfedcba".
            val EnCode_one_4: String = EnCode_one.reversed().toString()
                .removeRange(
                    0,
                    5
                )
                .toString() //remove first 5 characters
            // Drops five more characters: "hgfedcba" becomes "cba" in that example.
            val EnCode_one_5: String = EnCode_one_4
                .removeRange(
                    0,
                    5
                )
                .toString() //remove first 5 characters
            // Keeps the first five characters and reverses them back: "hgfed" becomes "defgh".
            val EnCode_one_6: String = EnCode_one_4
                .removeRange(
                    5,
                    EnCode_one_4.length
                ).toString()
                .reversed().toString() //keep first 5 characters, order again
            // In the example the result is the fixed prefix, then "defgh", then "cba".
            val EnCode_one_7 = "LnzPr$EnCode_one_6$EnCode_one_5"
            // Builds the AES and HMAC key pair from the assembled string.
            val secretKeys = AesCbcWithIntegrity.keys(EnCode_one_7)
            // The stored token is parsed as ciphertext with IV and MAC and decrypted to the API
            // access token.
            val secretKeyString = AesCbcWithIntegrity.decryptString(
                AesCbcWithIntegrity.CipherTextIvMac(token),
                secretKeys
            )
            DevicesV1Api().getApiClient().setAccessToken(secretKeyString)
            DevicesV1Api().getApiClient().setBasePath(danaserver)

            showloading()
            DevicesV1Api().getLoginTokensAsync(0).done{ devicesV1ApiResult ->
                runOnUiThread(java.lang.Runnable {
                    hideloading()
                    // The list is cleared before refilling, so repeated loads do not duplicate
                    // keys.
                    danabridgekeysarray.clear()
                    for (devicev1 in devicesV1ApiResult) {
                        // Any device whose type contains "danabridge" is kept.
                        if (devicev1.device.deviceType.contains("danabridge")) {
                            val dlKey = DLV3LoginToken.getInstance(devicev1)
                            danabridgekeysarray.add(dlKey)

                            // The device is keyed by uppercased id, matching the lookups in
                            // connectToWifi and scanWifi.
                            val dlDevice = DanaPadV3.getDevice(dlKey as DLKey)
                            mDanaBridgesV3.put(dlDevice.deviceId.toUpperCase(),dlDevice)
                        }
                    }
                    // Scanning begins only once the keys and devices are in place.
                    startBLEscanner()
                })
            }.fail {
                runOnUiThread(java.lang.Runnable {
                    hideloading()
                    println("DEBUG: getLoginTokensAsync .fail called " + it.code +" " +it.responseBody)
                    // A 401 shows a localized message; any other failure shows the raw code and
                    // response body.
                    if (it.code == 401) {
                        Toast.makeText(
                            this@InstallLock4BridgeActivity,
                            resources.getString(R.string.loginTokens401),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            this@InstallLock4BridgeActivity,
                            "ERROR " + it.code + " " + it.responseBody,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
            }
        }
        else {
            println("usertoken isEmpty "+token)
        }
    }

    /**
     * Stops scanning, empties the shared bridge maps and unregisters the three receivers from
     * onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        stopBLEscanner()

        mAllInstallableDanaBridges.clear()
        mAllInstallableDanaBridges_MacAddress.clear()
        mAllInstallableDanaBridges_DLBleScanData.clear()

        LocalBroadcastManager.getInstance(this@InstallLock4BridgeActivity).unregisterReceiver(disconnectReceiver)
        LocalBroadcastManager.getInstance(this@InstallLock4BridgeActivity).unregisterReceiver(CONNECTBRIDGE_TO_WIFI)
        unregisterReceiver(mBroadcastReceiver1)
    }

    /**
     * Reports BLE disconnects while the screen is visible; statuses 0 and 19 only hide the dialog,
     * and any other status also shows a toast.
     */
    private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (activity_is_visible) {
                hideloading()
                val disconnectstatus =
                    intent.getIntExtra("extra_disconnected_status", 0)
                if (disconnectstatus == 0 || disconnectstatus == 19) return
                Toast.makeText(context, "Disconnect $disconnectstatus", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Follows the system Bluetooth state: off stops scanning and on restarts it, while the
     * in-between states are only logged.
     */
    private val mBroadcastReceiver1: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> bluetoothTurnedOff()
                    BluetoothAdapter.STATE_TURNING_OFF -> println("onReceive: STATE_TURNING_OFF")
                    BluetoothAdapter.STATE_ON -> bluetoothTurnedOn()
                    BluetoothAdapter.STATE_TURNING_ON -> println("onReceive: STATE_TURNING_ON")
                }
            }
        }
    }

    fun bluetoothTurnedOff() {
        stopBLEscanner()
    }
    fun bluetoothTurnedOn() {
        startBLEscanner()
    }

    /**
     * Without an adapter nothing happens. If Bluetooth is off, the user is asked to enable it, and
     * the resulting STATE_ON broadcast starts the scan through bluetoothTurnedOn.
     */
    fun startBLEscanner() {
        if (SoularCustomClass2.mBluetoothAdapter==null) {
            return
        }
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            val intentBtEnabled = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivity(intentBtEnabled)
        } else {
            mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
            settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // An empty filter list means every advertisement reaches mScanCallback.
            filters = ArrayList<ScanFilter?>()
            mLEScanner?.startScan(filters, settings, mScanCallback)
            iscurrentlyscanning = true
        }
    }

    fun stopBLEscanner() {
        if (SoularCustomClass2.mBluetoothAdapter==null) {
            return
        }
        // Stopping is skipped while the adapter is off.
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled != false) {
            mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
            mLEScanner?.stopScan(mScanCallback)
            iscurrentlyscanning = false
        }
    }

    // Device scan callback.
    private val mScanCallback: ScanCallback = object : ScanCallback() {

        // Keeps bridges seen in BLE advertisements: records are parsed, and only results that map
        // to a device and are DMIBleScanData are stored.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (SoularCustomClass2.mBluetoothAdapter != null && !SoularCustomClass2.mBluetoothAdapter!!.isEnabled
            )
                // Results arriving after Bluetooth was switched off are dropped.
                return  //will end here if we can´t use bluetooth

            var device = result.device

            //skip devices in DFU mode
            if (device.name == "DfuDanaDevice") return

            if (result.scanRecord != null) {
                val data = DLBleScanData.parseData(result.scanRecord!!.bytes, device)
                // getDevice runs twice, once to test for a device and once to keep it.
                if (data != null && DLDevice.getDevice(data) != null) {
                    val dev = DLDevice.getDevice(data)

                    if (data is DMIBleScanData) {

                        // Only the first sighting of an id stores device, MAC and data, so later
                        // advertisements do not replace the stored objects.
                        if (!mAllInstallableDanaBridges.containsKey(data.deviceId.toUpperCase())) {
                            mAllInstallableDanaBridges.put(data.deviceId.toUpperCase(), dev)
                            mAllInstallableDanaBridges_MacAddress.put(data.deviceId.toUpperCase(), device.address)
                            mAllInstallableDanaBridges_DLBleScanData.put(data.deviceId.toUpperCase(), data)
                            // When the first sighting is the bridge being installed, the icon and
                            // text turn active and the scan button becomes usable.
                            if (InstallLock3Activity.serialToInstall.toUpperCase()==data.deviceId.toUpperCase()
                            ) {
                                findViewById<ImageView>(R.id.setupbridgewifi_blescanimg).setImageDrawable(SoularCustomClass2.mContext!!.resources.getDrawable(R.drawable.bluetoothicon_active))
                                findViewById<TextView>(R.id.setupbridgewifi_blescantext).setText(SoularCustomClass2.mContext!!.resources.getString(R.string.bridgeconnected))
                                findViewById<Button>(R.id.btn_scan_setupbridgewifi).setAlpha(1.00f)
                            }
                        }
                        //add data/rssi/timestamp
                        var dlDevice = mAllInstallableDanaBridges.get(data.deviceId)
                        // Each advertisement refreshes the stored device with the new data, RSSI
                        // and address.
                        if (dlDevice!=null) dlDevice!!.touch(data,result.rssi,result.device.address)
                    }
                }
            }
        }
    }

    /**
     * Returns true if any running service's class name equals the given class's name.
     */
    fun isMyServiceRunning(serviceClass: Class<*>,context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Makes a new non-cancelable dialog with a transparent window each time and replaces the
     * stored reference.
     */
    fun showloading() {
        progressDialog  = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog!!.setCancelable(false)
        progressDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog!!.show()
    }

    /**
     * Dismisses only the dialog from the latest showloading call, and only while it is showing.
     */
    fun hideloading() {
        if (progressDialog!=null) {
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
        }
    }
}
