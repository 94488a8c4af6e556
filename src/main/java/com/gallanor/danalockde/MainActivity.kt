/*
 * Shows the user's locks as a horizontal list, keeps per-lock Bluetooth state from advertisements,
 * and unlocks a lock on request. On resume it shows the keys cached encrypted in preferences, asks
 * the server for fresh ones, and starts a BLE scan. The scan callback accepts only advertisements
 * whose device id matches a key in mKeys. It fills the companion maps, keyed by the upper-cased
 * device id, which other screens also read. Unlock requests come from the adapter's local
 * broadcast or from a pending NFC lock, and they go through the shared service and busy flag in
 * SoularCustomClass2.
 */
package com.gallanor.danalockde

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gallanor.danalockde.locksettings.LocksettingsActivity
import com.gallanor.danalockde.installlock.InstallLock2Activity
import com.gallanor.danalockde.appsettings.AppsettingsActivity
import com.gallanor.danalockde.locklog.locklogActivity
import com.gallanor.danalockde.lockusers.LockusersActivity
import com.gallanor.danalockde.notifications.notifications
import com.gallanor.danalockde.serverresponsehelperclasses.lockStateTimeClass
import com.gallanor.danalockde.useraccount.useraccount
import com.google.gson.Gson
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.devices.interfaces.LockableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key
import com.tozny.crypto.android.AesCbcWithIntegrity

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The main screen: the user's locks, one row each (rVkeysAdapter), from the keys the server
 * gives the logged in user, with the state each lock advertises; tapping a lock's icon unlocks it.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Process-wide state that other screens read and write. It outlives this activity, so values
     * from an earlier instance remain until they are overwritten. The device maps are keyed by the
     * upper-cased device id, while rVkeys holds device ids as the keys give them.
     */
    companion object {
        var rVkeys: ArrayList<String> = ArrayList()
        /**
         * Index into rVkeys; showKeys resets it to 0 when the list shrinks below it.
         */
        var rVkeys_selected: Int = 0
        var mKeys: ArrayList<DLKey> = ArrayList()
        var mAllDevices: HashMap<String, DLDevice> = HashMap()
        var mAllDevices_DLBleScanData: HashMap<String, DLBleScanData> = HashMap()
        var mAllDevices_MacAddress: HashMap<String, String> = HashMap()
        var mAllDevices_lastseen: HashMap<String, Long> = HashMap()
        var mAllDevices_lockstate: HashMap<String, Int> = HashMap()
        var mAllDevices_BatteryLevel: HashMap<String, Int> = HashMap()
        var mAllDevices_FirmwareVersion: HashMap<String, String> = HashMap()
        var bridgeLockState: HashMap<String, lockStateTimeClass> = HashMap()
        var deviceswidth: Int = 0
        var themestyle: String = ""
        var finishInstallActivities: Boolean = false
    }

    private var rVkeysAdapter: rVkeysAdapter? = null
    private var askedToEnableBluetooth = false
    // the lock an NFC tag asked to open, unlocked when it is seen
    private var nfcLock: String? = null

    /**
     * Each advertisement of one of the user's locks updates its device, scan data, MAC address,
     * state and battery; the entry in mAllDevices_lastseen ("in range") goes when the device
     * reports that it went out of range.
     */
    private val mScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Advertisements without a scan record, or that DLBleScanData cannot parse, are
            // dropped.
            val data = DLBleScanData.parseData(result?.scanRecord?.bytes ?: return, result.device) ?: return
            // Matching ignores case. If several keys share a device id, lastOrNull picks the last
            // one, so a V3 key (added after the V2 keys in showKeys) wins over a V2 key for the
            // same lock.
            val key = mKeys.lastOrNull { it.deviceId.toUpperCase() == data.deviceId.toUpperCase() } ?: return
            val id = key.deviceId.toUpperCase()
            // The device object is created once per id and cached. The out-of-range listener is
            // registered only at creation, so later advertisements do not stack more listeners.
            val device = mAllDevices[id] ?: DLDevice.getDevice(key)?.also { device ->
                mAllDevices[id] = device
                device.addDeviceOutOfRangeListener {
                    runOnUiThread {
                        // Clears the in-range mark only if the cached device is still this one, so
                        // a listener of a replaced device object cannot remove a newer entry.
                        if (mAllDevices[id] === device) mAllDevices_lastseen.remove(id)
                        rVkeysAdapter?.notifyDataSetChanged()
                    }
                }
            } ?: return
            // touch gives the scan data the key's advertisement key; the device keeps the scan data it decrypts
            device.touch(data, result.rssi, result.device.address)
            mAllDevices_DLBleScanData[id] = device.scanData
            mAllDevices_MacAddress[id] = result.device.address
            mAllDevices_lastseen[id] = System.currentTimeMillis()
            mAllDevices_lockstate[id] = device.scanData.lockState
            mAllDevices_BatteryLevel[id] = device.scanData.batteryLevel
            // Saved on every advertisement. Battery levels are turned into strings so both maps
            // serialise as string-to-string JSON; apply() writes in the background.
            with(getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit()) {
                putString("com.gallanor.danalockde.mAllDevices_MacAddress", Gson().toJson(mAllDevices_MacAddress))
                putString("com.gallanor.danalockde.mAllDevices_BatteryLevel", Gson().toJson(HashMap(mAllDevices_BatteryLevel.mapValues { it.value.toString() })))
                apply()
            }
            rVkeysAdapter?.notifyDataSetChanged()
            // nfcLock is cleared before unlocking, so later advertisements of the same lock do not
            // unlock it again.
            if (id == nfcLock) {
                nfcLock = null
                unlockWithoutSpring(id)
            }
        }
    }

    // a tap on a lock's icon (rVkeysAdapter): "value" = the row's entry
    private val unlockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a value are ignored.
            unlockWithoutSpring(intent.getStringExtra("value") ?: return)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        System.out.println("*_* onCreate MainActivity")

        deviceswidth = resources.displayMetrics.widthPixels
        rVkeysAdapter = rVkeysAdapter(rVkeys)
        val recyclerView = findViewById<RecyclerView>(R.id.rVkeys)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = rVkeysAdapter
        // the lock scrolled into view is the selected one, which the other screens act on
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                // The selection changes only when scrolling stops on a fully visible row. With no
                // fully visible row (NO_POSITION), the previous selection stays.
                val inView = (rv.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                if (newState == RecyclerView.SCROLL_STATE_IDLE && inView != RecyclerView.NO_POSITION) rVkeys_selected = inView
            }
        })
        // the settings of the selected lock (rVkeys_selected)
        findViewById<Button>(R.id.btn_locksettings).setOnClickListener { startActivity(Intent(this, LocksettingsActivity::class.java)) }
        // the install chain starts here; its last screen set finishInstallActivities to close it
        findViewById<Button>(R.id.btn_installlock_main).setOnClickListener {
            // Reset so that a true value left from an earlier run does not close the new install
            // screens.
            finishInstallActivities = false
            startActivity(Intent(this, InstallLock2Activity::class.java))
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(unlockReceiver, IntentFilter("UNLOCK_WITHOUTSPRING"))

        // from an NFC tag (LoginActivity): open the lock if it is one of the NFC-unlock locks
        val macFromNfc = (intent.getStringExtra("macFromNfc") ?: "").toUpperCase()
        // contains compares exactly against the upper-cased extra, so the stored set must hold the
        // value in upper case. nfcLock is later compared with the upper-cased device id of a key.
        val nfcLocks = getSharedPreferences("myprefs", Context.MODE_PRIVATE).getStringSet("com.gallanor.danalockde.currentNFClocks", HashSet()) ?: HashSet()
        if (macFromNfc.isNotEmpty() && nfcLocks.contains(macFromNfc)) nfcLock = macFromNfc

        // the log of the selected lock (locklogActivity reads rVkeys[rVkeys_selected]), the account, the app settings
        findViewById<Button>(R.id.btn_locklog_main).setOnClickListener { startActivity(Intent(this, locklogActivity::class.java)) }
        findViewById<Button>(R.id.btn_useraccount_main).setOnClickListener { startActivity(Intent(this, useraccount::class.java)) }
        findViewById<Button>(R.id.btn_appsettings_main).setOnClickListener { startActivity(Intent(this, AppsettingsActivity::class.java)) }
        // the users of the selected lock: LockusersActivity reads rVkeys[rVkeys_selected] and mKeys
        findViewById<Button>(R.id.btn_lockusers_main).setOnClickListener { startActivity(Intent(this, LockusersActivity::class.java)) }
        // the notifications screen: the server's advertisements to answer
        findViewById<Button>(R.id.btn_notifications).setOnClickListener { startActivity(Intent(this, notifications::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // Cached keys are shown first so mKeys is filled before scanning starts, because scan
        // results for devices not in mKeys are dropped. refreshKeys then replaces the keys
        // asynchronously.
        showKeys(loadStoredKeys())
        refreshKeys()
        startBLEscanner()
    }

    override fun onPause() {
        super.onPause()
        // Scanning stops whenever the screen leaves the foreground and restarts in onResume.
        stopBLEscanner()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unlockReceiver)
        super.onDestroy()
    }

    // with Bluetooth off, asks once to turn it on and does not scan
    fun startBLEscanner() {
        val adapter = SoularCustomClass2.mBluetoothAdapter ?: return
        if (!adapter.isEnabled) {
            // askedToEnableBluetooth belongs to this activity instance, so the prompt appears
            // once. Scanning does not start after the user enables Bluetooth until the next
            // onResume.
            if (!askedToEnableBluetooth) startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            askedToEnableBluetooth = true
            return
        }
        adapter.bluetoothLeScanner?.startScan(mScanCallback)
    }

    fun stopBLEscanner() {
        val adapter = SoularCustomClass2.mBluetoothAdapter ?: return
        // stopScan is called only with Bluetooth on; with it off, nothing is stopped.
        if (adapter.isEnabled) adapter.bluetoothLeScanner?.stopScan(mScanCallback)
    }

    /**
     * Unlocks the lock over Bluetooth as WidgetService and ActionReceiver do. Nothing asks for an
     * unlock without the spring yet: the pref UWS_<ID> that would is never set
     * (LocksettingsSpringActivity only clears it), so this is the plain unlock.
     */
    fun unlockWithoutSpring(value: String) {
        val id = value.toUpperCase()
        // Unknown ids are ignored silently. Ids are compared upper-cased, as in the scan callback.
        val key = mKeys.lastOrNull { it.deviceId.toUpperCase() == id } ?: return
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled != true) {
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        // A lock counts as in range only while the scan callback has an entry for it; the
        // out-of-range listener removes that entry.
        if (mAllDevices_lastseen[id] == null) {
            Toast.makeText(this, R.string.locknotinrange, Toast.LENGTH_SHORT).show()
            return
        }
        // Only one Bluetooth job runs at a time. The flag set below is cleared by
        // SoularCustomClass2 when BLE_DISCONNECTED is broadcast.
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, R.string.bluetoothbusy, Toast.LENGTH_SHORT).show()
            return
        }
        val bleService = SoularCustomClass2.bleService ?: return
        val device = DLDevice.getDevice(key)
        // Checked before the busy flag is set, so returning here leaves the flag unchanged.
        if (device !is LockableDevice) return
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        // This is a fresh device object, not the cached one in mAllDevices. touch feeds it the
        // last stored scan data and MAC address with a fixed RSSI of -70.
        device.touch(mAllDevices_DLBleScanData[id], -70, mAllDevices_MacAddress[id])
        // The busy flag is cleared only by the BLE_DISCONNECTED broadcast, so both the failure
        // path and the unlock path end with bleDisconnect.
        bleService.bleConnect(device.macAddress, key.type, 2) { status ->
            if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                bleService.bleDisconnect()
                Toast.makeText(this, getString(R.string.couldnotconnect) + " " + status, Toast.LENGTH_SHORT).show()
                return@bleConnect
            }
            device.unlock { unlockStatus ->
                bleService.bleDisconnect()
                if (unlockStatus != DanaDevice.Status.OKAY) {
                    Toast.makeText(this, getString(R.string.unlockfailed) + " " + unlockStatus, Toast.LENGTH_SHORT).show()
                } else {
                    // Only a successful unlock is reported. ActionReceiver gets the lock id and
                    // the current time in Unix seconds, then a push event naming the key's alias.
                    ActionReceiver().sendlog(id, 2, 100, 0, 0, 0, (System.currentTimeMillis() / 1000).toInt())
                    ActionReceiver().sendpushevent(id, key.alias, "UNLOCK")
                }
            }
        }
    }

    // the key to the stored token and keys, derived from dana_blue as everywhere else in the app
    private fun cipherkey(): AesCbcWithIntegrity.SecretKeys {
        // Must match the derivation used wherever these preferences were encrypted, or
        // decryptString fails. The resource is reversed, its first five characters are dropped,
        // and the rest is split after five characters and reassembled behind a fixed prefix.
        val reversedkey: String = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
        return AesCbcWithIntegrity.keys("LnzPr" + reversedkey.removeRange(5, reversedkey.length).reversed() + reversedkey.removeRange(0, 5))
    }

    private fun loadStoredKeys(): String? {
        // With no stored keys this returns null, which showKeys treats as nothing to show.
        val userkeys = getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.userkeys", "") ?: ""
        if (userkeys.isEmpty()) return null
        return AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userkeys), cipherkey())
    }

    // fills mKeys and rVkeys from the server's answer to /keys
    private fun showKeys(responseBody: String?) {
        if (responseBody == null) return
        // mKeys is cleared before parsing, so a body with neither array leaves the list empty.
        // Each array is parsed on its own, so one missing array does not stop the other.
        mKeys.clear()
        try {
            mKeys.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(responseBody).getJSONArray("PLCIRS")))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            mKeys.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(responseBody).getJSONArray("keys")))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Keys whose device id is BLOCKEDLOCK, in any case, are dropped before rVkeys is built.
        mKeys.removeAll { it.deviceId.toUpperCase() == "BLOCKEDLOCK" }
        rVkeys.clear()
        mKeys.forEach { key -> rVkeys.add(key.deviceId) }
        // Example: with three locks and the third selected (2), a refresh that returns two locks
        // gives 2 >= 2, so the selection falls back to 0.
        if (rVkeys_selected >= rVkeys.size) rVkeys_selected = 0
        rVkeysAdapter?.notifyDataSetChanged()
    }

    fun refreshKeys() {
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = prefs.getString("com.gallanor.danalockde.userusername", "") ?: ""
        val usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "") ?: ""
        // Without a stored user name and token, nothing is fetched and the cached keys stay.
        if (username.isEmpty() || usertoken.isEmpty()) return
        val token = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken), cipherkey())

        // time is seconds since boot (elapsedRealtime), not wall-clock time.
        val json = JSONObject(mapOf("grant_type" to "client_credentials", "time" to (SystemClock.elapsedRealtime() / 1000)))
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        // Whitespace is removed from the user name before it is URL-encoded into the path.
        val request = Request.Builder()
            .url(danaserver + "/ekey/v2/users/" + URLEncoder.encode(username.replace("\\s".toRegex(), ""), "UTF-8") + "/keys")
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .build()

        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@MainActivity, "ERROR $e", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's thread before switching to the UI thread; an OkHttp
                // body can be read only once.
                val responseBody = response.body()?.string()
                if (response.code() == 200) {
                    runOnUiThread {
                        // The raw answer is stored encrypted with commit() before it is shown, so
                        // loadStoredKeys sees it on the next onResume.
                        val encryptedkeys = AesCbcWithIntegrity.encrypt(responseBody, cipherkey()).toString()
                        with(getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit()) {
                            putString("com.gallanor.danalockde.userkeys", encryptedkeys)
                            commit()
                        }
                        showKeys(responseBody)
                    }
                } else if (response.code() == 401) {
                    // After a new token, refreshKeys runs again from the start and re-reads the
                    // token from preferences.
                    SDUhelperclass.getnewuseraccesstoken("MainActivity_refreshKeys") { success, error ->
                        runOnUiThread {
                            if (success) refreshKeys()
                            else Toast.makeText(this@MainActivity, error, Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    runOnUiThread { Toast.makeText(this@MainActivity, "ERROR ${response.code()}", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }
}
