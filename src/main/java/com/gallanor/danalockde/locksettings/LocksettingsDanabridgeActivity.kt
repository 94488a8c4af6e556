/*
 * onCreate clears the shared lists, binds the two per-lock preference switches, registers the
 * local-broadcast receivers that the rows send to, and starts getDanabridgeKeys. That call loads
 * the bridges from the server, then asks for each bridge's pairings and starts a Bluetooth scan;
 * every answer and every newly heard bridge rebuilds the list adapter. Pair and unpair actions go
 * to the server and then refresh the pairings. The firmware check connects to the bridge over
 * Bluetooth, reads its version, and asks the firmware server for the latest one before offering
 * the upgrade screen. onDestroy stops the scan, empties the scan maps and unregisters the
 * receivers.
 */
package com.gallanor.danalockde.locksettings

import android.app.AlertDialog
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.wifi.WifiManager
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelratro.webservices.danaserver.ApiException
import com.pelratro.webservices.danaserver.api.DevicesV1Api
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.blescans.DMIBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DMIDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.prirevel.keys.DLV3LoginToken
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * The bridges of the account (login tokens of type "danabridge") and whether each is paired with
 * the selected lock (LocksettingsDanabridgeAdapter rows). A row pairs or unpairs the bridge with the
 * lock on the server (PELRATRO_PAIRBRIDGE / PELRATRO_UNPAIRBRIDGE); its settings (DANABRIDGE_SETTINGS)
 * open the Wi-Fi screen (danabridgeSerialToEdit) or, after the firmware check, the firmware screen
 * (selectedDanabridgeSerial). The Bluetooth scan fills the mAllInstallableDanaBridges maps both
 * screens take the bridge's address from.
 */
class LocksettingsDanabridgeActivity : AppCompatActivity() {

    /**
     * This state is shared with the other bridge screens and outlives this activity; every map
     * here is keyed by the upper-case serial.
     */
    companion object {
        /**
         * The list the adapter is built on. It is cleared and refilled in place, so each new
         * adapter sees the current contents.
         */
        var danabridgekeysarray = ArrayList<DLV3Key>()
        /**
         * Devices built from the login tokens; checkFirmware reaches a bridge through these.
         */
        val mDanaBridgesV3 = HashMap<String, DLDevice>()
        /**
         * Filled only by the scan callback, once per serial, and cleared in onDestroy.
         */
        val mAllInstallableDanaBridges = HashMap<String, DLDevice>()
        val mAllInstallableDanaBridges_MacAddress = HashMap<String, String>()
        val mAllInstallableDanaBridges_DLBleScanData = HashMap<String, DLBleScanData>()
        /**
         * Upper-case serials of the bridges paired with the selected lock, filled asynchronously
         * by getPairedBridges.
         */
        var pairedBridges: Collection<String> = ArrayList()
        var danabridgeSerialToEdit: String? = null
        var selectedDanabridgeSerial: String = ""
        /**
         * Set from the most recent answer of the firmware server, for the upgrade screen.
         */
        var latestFWURL = ""
        var latestDanabridgeFW = ""
    }

    private val settingsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a serial in "value" is ignored; the dialog title falls back to
            // an empty alias.
            val serial = intent.getStringExtra("value") ?: return
            val dialog = AlertDialog.Builder(this@LocksettingsDanabridgeActivity, R.style.CustomAlertDialog).create()
            dialog.setTitle((intent.getStringExtra("alias") ?: "") + " (" + serial + ")")
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.wifi)) { _, _ ->
                danabridgeSerialToEdit = serial
                startActivity(Intent(this@LocksettingsDanabridgeActivity, LocksettingsDanabridgeWifiActivity::class.java))
            }
            // The firmware button opens no screen at once: checkFirmware first reads the installed
            // version over Bluetooth.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.firmware)) { _, _ -> checkFirmware(serial) }
            dialog.show()
        }
    }

    // "value" = the bridge's serial; the selected lock is paired with it, or unpaired, on the server
    private val pairReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bridge = intent.getStringExtra("value") ?: return
            // The lock id is sent as stored, without upper-casing.
            val lock = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            val call = if (intent.action == "PELRATRO_PAIRBRIDGE") DevicesV1Api().addPairedDeviceBySerialNumberAsync(bridge, lock)
                else DevicesV1Api().deletePairedDeviceBySerialNumberAsync(bridge, lock)
            // On success the pairings are fetched again, so the rows follow the server's state; on
            // failure the API error is shown.
            call.done { runOnUiThread { getPairedBridges() } }.fail { runOnUiThread { showError(it) } }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsdanabridge)
        findViewById<TextView>(R.id.danabridge_header).typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<ImageButton>(R.id.btn_back_danabridge).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.DanabridgeRecyclerView).layoutManager = LinearLayoutManager(this)

        // for the selected lock, as WidgetService reads them: through the bridge even with Bluetooth
        // on (dbpreferbridge); on the Wi-Fi the phone is on now, without asking (dbunlockwithoutconfirm, "<lock>;<ssid>")
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val lock = MainActivity.rVkeys[MainActivity.rVkeys_selected].uppercase()
        val switchpreferbridge = findViewById<Switch>(R.id.switch_danabridge_preferbridge)
        switchpreferbridge.isChecked = (prefs.getStringSet("com.gallanor.danalockde.dbpreferbridge", HashSet()) ?: HashSet()).contains(lock)
        switchpreferbridge.setOnCheckedChangeListener { _, isChecked ->
            val preferbridge = HashSet(prefs.getStringSet("com.gallanor.danalockde.dbpreferbridge", HashSet()) ?: HashSet())
            if (isChecked) preferbridge.add(lock) else preferbridge.remove(lock)
            prefs.edit().putStringSet("com.gallanor.danalockde.dbpreferbridge", preferbridge).apply()
        }
        val switchwithoutconfirm = findViewById<Switch>(R.id.switch_danabridge_withoutconfirm)
        switchwithoutconfirm.isChecked = (prefs.getStringSet("com.gallanor.danalockde.dbunlockwithoutconfirm", HashSet()) ?: HashSet()).any { it.split(";")[0] == lock }
        switchwithoutconfirm.setOnCheckedChangeListener { _, isChecked ->
            val withoutconfirm = HashSet(prefs.getStringSet("com.gallanor.danalockde.dbunlockwithoutconfirm", HashSet()) ?: HashSet())
            // Only the first field of each "<lock>;<ssid>" entry is matched, and any old entry is
            // dropped before a new one is added, so each lock keeps at most one network.
            withoutconfirm.removeAll { it.split(";")[0] == lock }
            // Saves whichever network the phone is on at the moment the switch is turned on.
            if (isChecked) withoutconfirm.add(lock + ";" + (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.ssid)
            prefs.edit().putStringSet("com.gallanor.danalockde.dbunlockwithoutconfirm", withoutconfirm).apply()
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver, IntentFilter("DANABRIDGE_SETTINGS"))
        LocalBroadcastManager.getInstance(this).registerReceiver(pairReceiver, IntentFilter("PELRATRO_PAIRBRIDGE"))
        // One receiver serves both actions; its onReceive tells them apart by intent.action.
        LocalBroadcastManager.getInstance(this).registerReceiver(pairReceiver, IntentFilter("PELRATRO_UNPAIRBRIDGE"))
        // The companion lists survive between visits, so they are emptied before the server reload
        // refills them.
        danabridgekeysarray.clear()
        mDanaBridgesV3.clear()
        pairedBridges = ArrayList()
        // Shows an empty list at once; getDanabridgeKeys rebuilds it when the server answers.
        createBridgeList()
        getDanabridgeKeys()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This must be the same callback object that startScan received, or the scan keeps
        // running.
        SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner?.stopScan(mScanCallback)
        // Emptying the scan maps means the next visit starts from a fresh scan.
        mAllInstallableDanaBridges.clear()
        mAllInstallableDanaBridges_MacAddress.clear()
        mAllInstallableDanaBridges_DLBleScanData.clear()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pairReceiver)
    }

    fun createBridgeList() {
        // Builds a new adapter on the same list each time, so every change to the list or the maps
        // needs another call here.
        findViewById<RecyclerView>(R.id.DanabridgeRecyclerView).adapter = LocksettingsDanabridgeAdapter(danabridgekeysarray)
    }

    /** The account's bridges from its login tokens, then their pairings and the Bluetooth scan. */
    fun getDanabridgeKeys() {
        // Without a stored user token nothing is loaded, and the list stays empty.
        val token = getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.usertoken", "") ?: ""
        if (token.isEmpty()) return
        // The stored token is encrypted; a key is built from a string resource, and the decrypted
        // token becomes the API access token.
        val reversedkey: String = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
        val key = AesCbcWithIntegrity.keys("LnzPr" + reversedkey.removeRange(5, reversedkey.length).reversed() + reversedkey.removeRange(0, 5))
        DevicesV1Api().apiClient.setAccessToken(AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token), key))
        DevicesV1Api().apiClient.setBasePath(danaserver)
        DevicesV1Api().getLoginTokensAsync(0).done { loginTokens ->
            runOnUiThread {
                danabridgekeysarray.clear()
                for (loginToken in loginTokens) {
                    // Keeps only tokens whose device type contains "danabridge".
                    if (loginToken.device.deviceType.contains("danabridge")) {
                        val bridgekey = DLV3LoginToken.getInstance(loginToken)
                        danabridgekeysarray.add(bridgekey)
                        // Also stores the bridge in mDanaBridgesV3 under its upper-case serial,
                        // for checkFirmware.
                        mDanaBridgesV3[bridgekey.deviceId.uppercase()] = DLDevice.getDevice(bridgekey as DLKey)
                    }
                }
                // The order is: show the bridges, then ask for their pairings, then start the scan
                // that supplies their Bluetooth addresses.
                createBridgeList()
                getPairedBridges()
                SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner?.startScan(mScanCallback)
            }
        }.fail { runOnUiThread { showError(it) } }
    }

    /** pairedBridges: the bridges whose paired devices (on the server) include the selected lock. */
    fun getPairedBridges() {
        val lock = MainActivity.rVkeys[MainActivity.rVkeys_selected].uppercase()
        val paired = ArrayList<String>()
        // pairedBridges points at the new empty list at once, and each answer adds to it later, in
        // whatever order the answers arrive.
        pairedBridges = paired
        // One request per bridge: with 3 bridges this sends 3 requests and rebuilds the list up to
        // 3 times, once per success.
        for (bridgekey in ArrayList(danabridgekeysarray)) {
            DevicesV1Api().getPairedDevicesBySerialNumberAsync(bridgekey.deviceId).done { devices ->
                runOnUiThread {
                    if (devices.any { it.device.serialNumber.uppercase() == lock }) paired.add(bridgekey.deviceId.uppercase())
                    createBridgeList()
                }
            }.fail { runOnUiThread { showError(it) } }
        }
    }

    fun showError(e: ApiException) {
        // A 401 gets the translated login message; any other error shows the code and the response
        // body.
        if (e.code == 401) Toast.makeText(this, resources.getString(R.string.loginTokens401), Toast.LENGTH_LONG).show()
        else Toast.makeText(this, "ERROR ${e.code} ${e.responseBody}", Toast.LENGTH_SHORT).show()
    }

    /** The bridge's installed firmware over Bluetooth, then the latest one from the firmware server. */
    fun checkFirmware(serial: String) {
        // The last token for the serial wins; if there is no token, or the device is not a
        // DMIDevice, the check ends silently.
        val key = danabridgekeysarray.lastOrNull { it.deviceId.uppercase() == serial.uppercase() } ?: return
        val bridge = mDanaBridgesV3[serial.uppercase()] as? DMIDevice ?: return
        // Uses the data the scan recorded; for a bridge not yet heard during this visit, null is
        // passed for both the scan data and the address.
        bridge.touch(mAllInstallableDanaBridges_DLBleScanData[serial.uppercase()], -70, mAllInstallableDanaBridges_MacAddress[serial.uppercase()])
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }
        // Set before connecting, so another screen's connect is turned away while this one runs.
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        val service = SoularCustomClass2.bleService
        service?.bleConnect(bridge.macAddress, key.type, 2) { status ->
            if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                service.bleDisconnect()
                runOnUiThread { Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT).show() }
                return@bleConnect
            }
            bridge.getDeviceInfo(object : DMIDevice.DeviceInfoContinuation() {
                override fun run(status: DanaDevice.Status, model: DLDevice.DeviceModel?, hw: String?, fw: String?, fwId: String?) {
                    service.bleDisconnect()
                    // A version read over Bluetooth also updates MainActivity's firmware cache for
                    // this serial.
                    if (fw != null) MainActivity.mAllDevices_FirmwareVersion[serial.uppercase()] = fw
                    // The request for the latest version goes out even when no version was read.
                    runOnUiThread { checkLatestFirmware(serial, fw) }
                }
            })
        }
    }

    fun checkLatestFirmware(serial: String, installed: String?) {
        // Asks the firmware server for the latest release for this serial; the answer is JSON with
        // "version" and "url".
        val request = Request.Builder().url("https://firmware-upgrade.example/Firmware/v1/by-serial-number/$serial/latest").get().build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's callback thread, before the work moves to the UI
                // thread.
                val body = response.body()?.string() ?: ""
                runOnUiThread {
                    // Any status other than 200 shows the code and stops, without a dialog.
                    if (response.code() != 200) {
                        Toast.makeText(this@LocksettingsDanabridgeActivity, "ERROR ${response.code()}", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    // optString gives an empty string for a missing field, so a partial answer
                    // still opens the dialog.
                    latestDanabridgeFW = JSONObject(body).optString("version")
                    latestFWURL = JSONObject(body).optString("url")
                    val dialog = AlertDialog.Builder(this@LocksettingsDanabridgeActivity, R.style.CustomAlertDialog).create()
                    dialog.setTitle(getString(R.string.firmware))
                    dialog.setMessage(getString(R.string.currentFirmware) + " " + installed + " \n\n" + getString(R.string.latestFirmware) + " " + latestDanabridgeFW)
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel)) { _, _ -> }
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.upgrade)) { _, _ ->
                        selectedDanabridgeSerial = serial
                        startActivity(Intent(this@LocksettingsDanabridgeActivity, LocksettingsDanabridgeFirmwareupgrade::class.java))
                    }
                    dialog.show()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@LocksettingsDanabridgeActivity, "ERROR $e", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    // each bridge heard (a DMI advertisement) goes into the mAllInstallableDanaBridges maps once
    private val mScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Advertisements without a scan record are skipped.
            val data = DLBleScanData.parseData(result.scanRecord?.bytes ?: return, result.device)
            // Only bridge advertisements count, and only the first one per serial, so a later
            // change of address is not picked up until onDestroy clears the maps.
            if (data !is DMIBleScanData || mAllInstallableDanaBridges.containsKey(data.deviceId.uppercase())) return
            mAllInstallableDanaBridges[data.deviceId.uppercase()] = DLDevice.getDevice(data)
            mAllInstallableDanaBridges_MacAddress[data.deviceId.uppercase()] = result.device.address
            mAllInstallableDanaBridges_DLBleScanData[data.deviceId.uppercase()] = data
            // Rebuilds the list so that the row can use the newly heard bridge.
            createBridgeList()
        }
    }
}
