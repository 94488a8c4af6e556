/*
 * Scans for nearby Bluetooth LE locks that can be installed, lists them strongest signal first,
 * and lets the user identify or enroll one over a BLE connection. onStart and onStop drive the
 * scanner. Its callback parses each advertisement and records each newly seen lock in the static
 * maps, keyed by upper-cased serial, then rebuilds the list. For V3-type locks the callback also
 * triggers a server request, throttled to one every 3 seconds, that fills in enrollment state and
 * product names. Local broadcasts call into identifylock, goinstallLock3 and enrolllock. Each BLE
 * action pauses scanning, and the disconnect broadcast resumes it.
 */
package com.gallanor.danalockde.installlock

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.blescans.DMIBleScanData
import com.prirevel.blescans.MWMBleScanData
import com.prirevel.devices.interfaces.EnrollableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.ekey.User
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.WidgetService
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.firebaseserver
import com.gallanor.danalockde.lockusers.InstallLock2Adapter
import com.gallanor.danalockde.serverresponsehelperclasses.mc_V3isenrolled

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class InstallLock2Activity : AppCompatActivity() {
    private var progressDialog: Dialog? = null
    /**
     * Filled from SoularCustomClass2.bleService just before each connect, so it is null until
     * identifylock or enrolllock has passed its checks.
     */
    var mService: BluetoothLeEkeyService? = null
    val rVLocks = ArrayList<String>()
    var mLEScanner: BluetoothLeScanner? = null
    var settings: ScanSettings? = null
    var filters: List<ScanFilter>? = null
    /**
     * These maps live in the companion object, so they outlast the activity instance and are
     * shared by every instance. Each is keyed by the upper-cased device serial; the scan callback
     * and the V3 discovery response are the only writers in this class.
     */
    companion object{
        /**
         * Whether a serial is present here decides if a scan result counts as a new lock; the
         * other per-serial maps are filled in the same step.
         */
        val mAllInstallableDevices = HashMap<String, DLDevice>()
        val mAllInstallableDevices_keytype = HashMap<String, DLKey.DLKeyType>()
        val mAllInstallableDevices_designID = HashMap<String, Int>()
        val mAllInstallableDevices_inclusionReady = HashMap<String, Boolean>()
        /**
         * Written only when a lock is first recorded, so the list order reflects the signal
         * strength at first sighting, not the latest one.
         */
        val mAllInstallableDevices_RSSI = HashMap<String, Int>()
        val mAllInstallableDevices_MacAddress = HashMap<String, String>()
        /**
         * Only DMI locks get an entry here: false at first sighting, then set from the server's
         * enrollment answer.
         */
        val mAllInstallableDevices_isEnrolled = HashMap<String, Boolean>()
        val mAllInstallableDevices_DLBleScanData = HashMap<String, DLBleScanData>()
        val mAllInstallableDevices_V3deviceType = HashMap<String, String>()
    }
    var iscurrentlyscanning = false
    /**
     * Set in onStart and cleared in onStop; disconnectReceiver restarts scanning only while it is
     * true.
     */
    var activity_is_visible = false
    /**
     * Timestamp in milliseconds of the last discovery request that passed the throttle; the
     * initial 0 lets the first call through.
     */
    var getV3DeviceInfo_addit_lastcalled = 0L
    /**
     * Receives the serial under extra "value" and starts a BLE identify of that lock; a missing
     * serial or a different action is ignored.
     */
    val INSTALLLOCK_IDENTIFY = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val serial = intent?.getStringExtra("value")

            if (intent?.action == "INSTALLLOCK_IDENTIFY" && serial != null) {
                this@InstallLock2Activity.identifylock(serial)
            }
        }
    }

    /**
     * Receives the serial under extra "value" and opens the next install screen for it.
     */
    val INSTALLLOCK_ENROLL = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val serial = intent?.getStringExtra("value")

            if (intent?.action == "INSTALLLOCK_ENROLL" && serial != null) {
                this@InstallLock2Activity.goinstallLock3(serial)
            }
        }
    }


    /**
     * Needs both extras "serial" and "lockname"; if either is missing, no enrollment starts.
     */
    val INSTALLLOCK_ENROLL2 = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val serial = intent?.getStringExtra("serial")
            val lockname = intent?.getStringExtra("lockname")

            if (intent?.action == "INSTALLLOCK_ENROLL2" && serial != null && lockname!=null) {
                this@InstallLock2Activity.enrolllock(serial, lockname)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installlock2)
        // brand check: the custom header font is not used for the gerdalock brand
        if("pelratro" != "gerdalock"){
            val typeface1 = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.installlock2_header).typeface = typeface1
        }
        // Resets the lists left by an earlier visit, because the companion maps survive the
        // activity; the screen starts empty until the scanner reports a lock.
        rVLocks.clear()
        mAllInstallableDevices.clear()
        mAllInstallableDevices_keytype.clear()
        mAllInstallableDevices_designID.clear()
        mAllInstallableDevices_inclusionReady.clear()
        mAllInstallableDevices_RSSI.clear()
        mAllInstallableDevices_MacAddress.clear()
        mAllInstallableDevices_isEnrolled.clear()
        findViewById<ImageButton>(R.id.btn_back_installlock2).setOnClickListener {
            finish()
        }
        // The Bluetooth state receiver is registered only when an adapter exists, and onDestroy
        // unregisters it under the same condition.
        if(SoularCustomClass2.mBluetoothAdapter != null){
            val BTIntent = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            registerReceiver(mBroadcastReceiver1, BTIntent)
        }
        // Each registration here is paired with an unregister in onDestroy, so the receivers stay
        // active while the activity is stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(INSTALLLOCK_IDENTIFY,
            IntentFilter("INSTALLLOCK_IDENTIFY")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(INSTALLLOCK_ENROLL,
            IntentFilter("INSTALLLOCK_ENROLL")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(INSTALLLOCK_ENROLL2,
            IntentFilter("INSTALLLOCK_ENROLL2")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            disconnectReceiver,
            IntentFilter("action_ble_disconnected")
        )
    }

    /**
     * Keeps scanning in step with the adapter: it stops on STATE_OFF and starts again on STATE_ON.
     * The two transition states are only logged.
     */
    private val mBroadcastReceiver1:BroadcastReceiver = object:BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if(action == BluetoothAdapter.ACTION_STATE_CHANGED){
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR)

                when(state){
                    BluetoothAdapter.STATE_OFF ->bluetoothTurnedOff()
                    BluetoothAdapter.STATE_ON -> bluetoothTurnedOn()
                    BluetoothAdapter.STATE_TURNING_OFF -> println("onReceive: STATE_TURNING_OFF")
                    BluetoothAdapter.STATE_TURNING_ON -> println("onReceive: STATE_TURNING_ON")
                }
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        if(SoularCustomClass2.mBluetoothAdapter != null){
            unregisterReceiver(mBroadcastReceiver1)
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(INSTALLLOCK_IDENTIFY)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(INSTALLLOCK_ENROLL)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(INSTALLLOCK_ENROLL2)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)

    }
    /**
     * Scanning starts before the finish flag is checked; if the activity finishes here, onStop
     * stops the scan again.
     */
    override fun onStart() {
        super.onStart()
        startBLEscanner()
        activity_is_visible = true
        if(MainActivity.finishInstallActivities){
            finish()
        }
    }
    override fun onStop() {
        super.onStop()
        stopBLEscanner()
        activity_is_visible = false
    }
    /**
     * Both key-type branches start InstallLock3Activity with the serial under extra "value".
     */
    fun goinstallLock3(serial: String){
        val keytype = mAllInstallableDevices_keytype[serial]
        if(keytype != null && keytype == DLKey.DLKeyType.V2) {
            val intent = Intent(this, InstallLock3Activity::class.java)
            intent.putExtra("value", serial)
            this.startActivity(intent)
        } else{
            val intent = Intent(this, InstallLock3Activity::class.java)
            intent.putExtra("value", serial)
            this.startActivity(intent)
        }
    }
    /**
     * Asks the server whether the lock serial is already registered. The callback runs on the UI
     * thread; its first argument is false only when a 200 response lists the serial as a key. Its
     * second argument is always an empty string. A non-200 answer, a network failure or an
     * unreadable body all report true.
     */
    fun isLockRegistered(locktocheck: String, callback: (isallowed: Boolean, v2hashlock: String) -> Unit){
        val locks = HashMap<String,String>()
        locks[locktocheck.toUpperCase()] = ""
        val json_body = JSONObject(mapOf("locks" to locks))
        // The body has the form {"locks":{"SERIAL":""}}, with the serial upper-cased and an empty
        // value.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json_body.toString())
        val url = firebaseserver + "lookup_authlocks_SOU_authlocks_V3"
        val client = OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        val request =  Request.Builder()
            .url(url)
            .post(body)
            .build()
        // The loading dialog is hidden in both the response and the failure path before the
        // callback runs.
        showloading()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the network thread and the callback runs on the UI thread,
                // so callers may touch views directly.
                val objData = response.body()?.string()
                runOnUiThread {
                    hideloading()
                    if(response.code() == 200){
                        // Stays 0 if the body cannot be parsed, because the catch blocks swallow
                        // the error, so parse errors end in callback(true, "").
                        var isalreadyregistered = 0
                        try {
                            for (key in JSONObject(objData).keys()) {
                                if (key.toUpperCase() == locktocheck) {
                                    isalreadyregistered = 1
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException){
                            e.printStackTrace()
                        }
                        if(isalreadyregistered == 1){
                            callback(false, "")
                        } else{
                            callback(true, "")
                        }
                    } else {
                        callback(true, "")
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    hideloading()
                    callback(true, "")
                }
            }
        })
    }


    /**
     * Rebuilds the list of serials from the RSSI map, strongest first, and installs a fresh
     * adapter each time it is called.
     */
    fun createInstallLockList(){
        rVLocks.clear()

        // associateBy builds an insertion-ordered map, so the descending sort survives. For
        // example, RSSI values A=-70, B=-40 and C=-55 give the order B, C, A.
        mAllInstallableDevices_RSSI.entries.sortedByDescending{ it.value }.associateBy({ it.key }, { it.value })
            .map{
                rVLocks.add(it.key)
            }
        findViewById<RecyclerView>(R.id.installLockRecyclerView).adapter = InstallLock2Adapter(rVLocks)
        findViewById<RecyclerView>(R.id.installLockRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }
    fun bluetoothTurnedOff(){
        stopBLEscanner()
    }
    fun bluetoothTurnedOn(){
        startBLEscanner()
    }
    /**
     * If Bluetooth is off, this only asks the system to enable it, and no scan starts. Scanning
     * then begins through the STATE_ON broadcast or the next onStart.
     */
    fun startBLEscanner(){
        if(SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivity(enableBtIntent)
            } else {
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                settings =
                    ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                // An empty filter list lets every advertisement through; the callback does the
                // filtering by parsing the scan record.
                filters = ArrayList()
                mLEScanner?.startScan(filters, settings, mScanCallback)
                iscurrentlyscanning = true
            }
        }
    }
    /**
     * Nothing is stopped while the adapter is disabled. The scanner is fetched again from the
     * adapter rather than taken from the field.
     */
    fun stopBLEscanner(){
        if(SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                // nothing to stop while Bluetooth is off
            } else {
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                mLEScanner?.stopScan(mScanCallback)
                iscurrentlyscanning = false
            }
        }
    }
    /**
     * Turns each advertisement into a DLBleScanData and a DLDevice, and handles only the MWM and
     * DMI scan-data types. A lock's first sighting fills every map and rebuilds the list. Later
     * sightings only pass the new RSSI and address to the stored device through touch.
     */
    private val mScanCallback: ScanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                return
            }
            val device: BluetoothDevice = result.device
            // Advertisements with this device name are skipped, so they never appear in the
            // install list.
            if (result.device.name == "DfuDanaDevice") {
                return
            }

            var dlBleScanData: DLBleScanData? = null
            var dlDevice: DLDevice? = null
            if (null != result.scanRecord) {
                result.scanRecord?.let {
                    dlBleScanData = DLBleScanData.parseData(
                        it.bytes,
                        device
                    )
                    dlDevice = DLDevice.getDevice(dlBleScanData)
                }
                // Continues only if parsing produced both the scan data and the device; anything
                // else is silently ignored.
                if (dlBleScanData != null && dlDevice != null) {
                    dlDevice = DLDevice.getDevice(dlBleScanData)

                    if (dlBleScanData is MWMBleScanData) {
                        try {
                            // The serial is upper-cased for every map key, so the same lock
                            // reported in different letter case maps to one entry.
                            if (!mAllInstallableDevices.containsKey(dlBleScanData!!.deviceId.toUpperCase())) {
                                mAllInstallableDevices[dlBleScanData!!.deviceId.toUpperCase()] =
                                    dlDevice!!
                                mAllInstallableDevices_designID[dlBleScanData!!.deviceId.toUpperCase()] =
                                    (dlBleScanData as MWMBleScanData).designId
                                mAllInstallableDevices_inclusionReady[dlBleScanData!!.deviceId.toUpperCase()] =
                                    (dlBleScanData as MWMBleScanData).inclusionReady()
                                mAllInstallableDevices_keytype[dlBleScanData!!.deviceId.toUpperCase()] =
                                    (dlBleScanData as MWMBleScanData).keyType
                                mAllInstallableDevices_RSSI[dlBleScanData!!.deviceId.toUpperCase()] =
                                    result.rssi
                                mAllInstallableDevices_MacAddress[dlBleScanData!!.deviceId.toUpperCase()] =
                                    device.address
                                mAllInstallableDevices_DLBleScanData[dlBleScanData!!.deviceId.toUpperCase()] =
                                    dlBleScanData!!
                                // NEW LOCK DISCOVERED
                                createInstallLockList()
                            }
                            // Any exception in this MWM branch is caught and dropped, so a failing
                            // parse or touch never reaches the scanner.
                            val ekeyPeripheral: DLDevice? =
                                mAllInstallableDevices[dlBleScanData!!.deviceId]
                            ekeyPeripheral?.touch(
                                dlBleScanData as MWMBleScanData?,
                                result.rssi,
                                device.address
                            )
                        } catch (error:Exception){
                        }
                    }
                    // The DMI branch also records an isEnrolled value of false. Unlike the MWM
                    // branch, it has no try/catch around the map writes.
                    if(dlBleScanData is DMIBleScanData){
                        if (!mAllInstallableDevices.containsKey(dlBleScanData!!.deviceId.toUpperCase())) {
                            mAllInstallableDevices[dlBleScanData!!.deviceId.toUpperCase()] = dlDevice!!
                            mAllInstallableDevices_keytype[dlBleScanData!!.deviceId.toUpperCase()] = (dlBleScanData as DMIBleScanData).keyType
                            mAllInstallableDevices_RSSI[dlBleScanData!!.deviceId.toUpperCase()] = result.rssi
                            mAllInstallableDevices_MacAddress[dlBleScanData!!.deviceId.toUpperCase()] = device.address
                            mAllInstallableDevices_DLBleScanData[dlBleScanData!!.deviceId.toUpperCase()] = dlBleScanData!!
                            mAllInstallableDevices_isEnrolled[dlBleScanData!!.deviceId.toUpperCase()] = false // getV3DeviceInfo_addit updates this from the server's enrollment info
                            // NEW LOCK DISCOVERED
                            createInstallLockList()
                        }
                        //just check every 3 seconds for enrollment of v3 lock
                        getV3DeviceInfo_addit()
                        // The stored device is refreshed with the current RSSI and address on
                        // every advertisement, not just the first.
                        val ekeyPeripheral: DLDevice? = mAllInstallableDevices[dlBleScanData!!.deviceId]
                        ekeyPeripheral?.touch(dlBleScanData as DMIBleScanData?,result.rssi, device.address)
                    }
                }
            }
        }
    }
    /**
     * Sends the serials of all recorded V3 locks to the server's discoveries endpoint. On a 200
     * response it stores each lock's enrolled flag and product name, then rebuilds the list.
     */
    fun getV3DeviceInfo_addit(){
        // Throttle: with a last call at 10000 ms, a call at 12500 ms returns (2500 ≤ 3000), and
        // one at 13001 ms proceeds. The timestamp is updated before the serial check, so a call
        // that finds no V3 locks also restarts the 3-second window.
        if(System.currentTimeMillis() - getV3DeviceInfo_addit_lastcalled <=3000){
            return
        }
        getV3DeviceInfo_addit_lastcalled = System.currentTimeMillis()
        var serials = ArrayList<String>()
        for(x in mAllInstallableDevices){
            val keytype = mAllInstallableDevices_keytype[x.key]
            if(keytype != null && keytype == DLKey.DLKeyType.V3){
                serials.add(x.key)
            }
        }
        if(serials.isEmpty()){
            return
        }
        val sharedPref = getSharedPreferences("myprefs",
            Context.MODE_PRIVATE
        )
        // An empty stored token skips the request entirely, so no enrollment state is fetched for
        // users without a token.
        val username = sharedPref.getString("com.gallanor.danalockde.usertoken","") ?: ""

        if(username.length > 0){
            //decrypt stored token:
            val X = resources.getString(R.string.dana_blue)
            val Y = (X.reversed().toString()).removeRange(0,5)
            val Z = Y.removeRange(0,5).toString()
            val ksecret = "LnzPr" + Y.removeRange(5,Y.length).toString().reversed()+ Z
            val keysStorePJ = AesCbcWithIntegrity.keys(ksecret)
            val token_auth = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(username),keysStorePJ)

            //get devices:
            val postdevices = JSONArray()
            for(snumber in serials){
                try {
                    val devserialobj = JSONObject()
                    devserialobj.put("serial_number",snumber)
                    postdevices.put(devserialobj)
                } catch (e: JSONException){
                    e.printStackTrace()
                }
            }
            // The device array goes in as a string value, so the body looks like
            // {"devices":"[{\"serial_number\":\"ABC\"}]"} rather than a nested array.
            val json_body = JSONObject(mapOf("devices" to postdevices.toString()))
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json_body.toString())
            val url = danaserver + "/ekey/v3/discoveries"
            val client = OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .pingInterval(1, TimeUnit.SECONDS)
                .build()
            val request =  Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization", "Bearer "+token_auth)
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val objData = response.body()?.string()
                    runOnUiThread {
                        // Gson maps the body onto mc_V3isenrolled. Serials are upper-cased again
                        // so they match the keys written by the scan callback.
                        if(response.code() == 200){
                            val gson = GsonBuilder().create()
                            val deviceInfo = gson.fromJson(objData, mc_V3isenrolled::class.java)
                            for(device in deviceInfo.devices){
                                if(device.enrolled){
                                    mAllInstallableDevices_isEnrolled[device.serial_number.toUpperCase()] = true
                                } else if(!device.enrolled){
                                    mAllInstallableDevices_isEnrolled[device.serial_number.toUpperCase()] = false
                                }
                                mAllInstallableDevices_V3deviceType[device.serial_number.toUpperCase()] = device.product.name
                                println("SDUDEBUG: deviceType: "+device.product.name)
                            }
                            createInstallLockList() //UpdateRVlist
                        } else if(response.code() == 401){
                            // On 401 the access token is refreshed and the request is retried. The
                            // retry passes the same 3-second gate, so it only sends once 3 seconds
                            // have passed since this request started.
                            SDUhelperclass.getnewuseraccesstoken( "getV3DeviceInfo_addit"){ success, error ->
                                runOnUiThread {
                                    if(success){
                                        getV3DeviceInfo_addit()
                                    } else{
                                        Toast.makeText(this@InstallLock2Activity,error, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else{
                            println("error ${response.code()} while lock discovery")
                        }
                    }
                }
                // A network failure is only logged, and the maps keep their previous values.
                override fun onFailure(call: Call, e: IOException) {
                    println("onFailure ${e} while lock discovery")
                }
            })
        }
    }
    /**
     * Connects to the lock and asks it to identify itself. A failed check shows a toast and stops
     * before any connection. The same chain of checks runs in enrolllock: a known device, MAC
     * address and key type, an enabled adapter, no auto-unlock or widget service running, and no
     * busy BLE service.
     */
    fun identifylock(serial: String){
        if(rVLocks.isEmpty()){
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val dlDevice = mAllInstallableDevices[serial]
        if(dlDevice == null){
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val macaddress = mAllInstallableDevices_MacAddress[serial]
        if(macaddress == null){
            Toast.makeText(this, "macaddress == null", Toast.LENGTH_SHORT).show()
            return
        }
        val keytype = mAllInstallableDevices_keytype[serial]
        if(keytype == null){
            Toast.makeText(this, "keytype == null", Toast.LENGTH_SHORT).show()
            return
        }
        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        if(SoularCustomClass2.mBluetoothAdapter != null){
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
                return
            }
        }
        //check if any other Actions are currently done. has to be done at every point where the app will eventually connect to a lock:
        if(isMyServiceRunning(LocationTrackingService::class.java, this)){
            AUinprogress_asktostop()
            return
        }
        if(isMyServiceRunning(WidgetService::class.java, this)){
            Widgetinprogress_asktostop()
            return
        }
        if(SoularCustomClass2.bluetoothLeEkeyService_busy){
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock",Toast.LENGTH_SHORT).show()
            return
        }
        // The busy flag is set before connecting so that another connect attempt is turned away
        // with the "Service Busy" toast.
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        // Scanning is paused for the connection; disconnectReceiver starts it again once the BLE
        // link reports a disconnect.
        connectToLockProgressStarted()
        mService = SoularCustomClass2.bleService
        showloading()
        // The device is disconnected in both outcomes. The identify result and connection errors
        // reach the user through toasts posted to the UI thread.
        mService?.bleConnect(macaddress, keytype, 2) { it ->
            if (it == BluetoothLeEkeyService.BleStatus.Connected) {
                dlDevice.identify{
                    mService?.bleDisconnect()
                    if(it != DanaDevice.Status.OKAY){
                        runOnUiThread {
                            Toast.makeText(this, "identifylock failed, "+it, Toast.LENGTH_SHORT).show()
                        }
                    } else{
                        runOnUiThread{
                        }
                    }
                }
            } else{
                mService?.bleDisconnect()
                runOnUiThread {
                    Toast.makeText(this, "could not connect "+it, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * Enrolls the lock under the given name over BLE and reports the outcome as a local broadcast.
     * It uses the same pre-connect checks as identifylock, but it shows no loading dialog.
     */
    fun enrolllock(serial: String, lockname: String){
        if(rVLocks.isEmpty()){
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val dlDevice = mAllInstallableDevices[serial]
        if(dlDevice == null){
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val macaddress = mAllInstallableDevices_MacAddress[serial]
        if(macaddress == null){
            Toast.makeText(this, "macaddress == null", Toast.LENGTH_SHORT).show()
            return
        }
        val keytype = mAllInstallableDevices_keytype[serial]
        if(keytype == null){
            Toast.makeText(this, "keytype == null", Toast.LENGTH_SHORT).show()
            return
        }
        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.mBluetoothAdapter != null){
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
                return
            }
        }
        //check if any other Actions are currently done. has to be done at every point where the app will eventually connect to a lock:
        if(isMyServiceRunning(LocationTrackingService::class.java, this)){
            AUinprogress_asktostop()
            return
        }
        if(isMyServiceRunning(WidgetService::class.java, this)){
            Widgetinprogress_asktostop()
            return
        }
        if(SoularCustomClass2.bluetoothLeEkeyService_busy){
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock",Toast.LENGTH_SHORT).show()
            return
        }
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        connectToLockProgressStarted()
        mService = SoularCustomClass2.bleService
        val sharedPref = getSharedPreferences("myprefs",
            Context.MODE_PRIVATE
        )

        val username = sharedPref.getString("com.gallanor.danalockde.usertoken","") ?: ""

        // The decrypted token is stored through User before connecting. It is cleared again after
        // the enrollment fails or succeeds, or after the connection fails.
        if(username.length > 0){
            //decrypt stored token:
            val X = resources.getString(R.string.dana_blue)
            val Y = (X.reversed().toString()).removeRange(0,5)
            val Z = Y.removeRange(0,5).toString()
            val ksecret = "LnzPr" + Y.removeRange(5,Y.length).toString().reversed()+ Z
            val keysStorePJ = AesCbcWithIntegrity.keys(ksecret)
            val token_auth = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(username),keysStorePJ)
            User.saveAuthenticationToken(
                this,
                token_auth
            )
        }

        mService?.bleConnect(macaddress, keytype, 2) { it ->
            if (it == BluetoothLeEkeyService.BleStatus.Connected) {
                // Only devices implementing EnrollableDevice are enrolled.
                if (dlDevice is EnrollableDevice) {
                    dlDevice.enrollDevice(this, lockname) {
                        mService?.bleDisconnect()
                        if (it != DanaDevice.Status.OKAY) {
                            runOnUiThread {
                                User.clearAuthenticationToken(this)
                                // On failure the status extra is the status name as a string; on
                                // success it is the status value itself, so receivers must read
                                // the two extras differently.
                                val i = Intent("ENROLLMENT_FAILED")
                                i.putExtra("status", it.name)
                                LocalBroadcastManager.getInstance(this).sendBroadcast(i)
                            }
                        } else {
                            runOnUiThread {
                                User.clearAuthenticationToken(this)
                                val i = Intent("ENROLLMENT_DONE")
                                i.putExtra("status",it)
                                LocalBroadcastManager.getInstance(this).sendBroadcast(i)
                            }
                        }
                    }
                }
            } else{
                mService?.bleDisconnect()
                runOnUiThread {
                    User.clearAuthenticationToken(this)
                    Toast.makeText(this, "could not connect "+it, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * Handles the disconnect broadcast. While the activity is visible it hides the loading dialog
     * and may restart scanning; while it is hidden, nothing happens, and onStart restarts scanning
     * instead.
     */
    private val disconnectReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if(activity_is_visible) {
                hideloading()
                connectToLockProgressDone()
            }
        }
    }
    fun connectToLockProgressStarted(){
        stopBLEscanner()
    }
    /**
     * Scanning restarts only if the app process is reported as foreground.
     */
    fun connectToLockProgressDone(){
        if(appInForeground(this)){
            startBLEscanner()
        }
    }
    /**
     * Returns true only when a running process has this package's name and foreground importance;
     * a null process list counts as background.
     */
    fun appInForeground(context: Context):Boolean {
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcess = activityManager.runningAppProcesses ?: return false
        for (process in runningProcess) {
            if (process.processName == context.packageName && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }
    /**
     * Offers to stop LocationTrackingService. The negative button only closes the dialog. The
     * positive button stops the service with the same call on every SDK level.
     */
    fun AUinprogress_asktostop(){
        val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
        val alertDialog = builder.create()
        alertDialog.setTitle("Attention")
        alertDialog.setMessage("There´s an Auto Unlock progress pending. If you currently want to operate any lock from the App you need to cancel the Auto Unlock progress.")
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep AutoUnlock") { dialog, which -> }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel AutoUnlock") { dialog, which ->
            val intent = Intent(this, LocationTrackingService::class.java)
            if (Build.VERSION.SDK_INT < 26) {
                this.stopService(intent)
            } else {
                this.stopService(intent)
            }
        }
        alertDialog.show()
    }
    /**
     * Offers to stop WidgetService; it is built the same way as the auto-unlock prompt.
     */
    fun Widgetinprogress_asktostop(){
        val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
        val alertDialog = builder.create()
        alertDialog.setTitle("Attention")
        alertDialog.setMessage("There´s an Widget progress pending. If you currently want to operate any lock from the App you need to cancel the Auto Unlock progress.")
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep Widget-Progress") { dialog, which -> }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel Widget-Progress") { dialog, which ->
            val intent = Intent(this, WidgetService::class.java)
            if (Build.VERSION.SDK_INT < 26) {
                this.stopService(intent)
            } else {
                this.stopService(intent)
            }
        }
        alertDialog.show()
    }
    /**
     * Matches by full class name against the services the ActivityManager reports as running.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
    /**
     * Creates a new non-cancelable dialog on each call; the field keeps only the most recent one,
     * and that is the one hideloading dismisses.
     */
    fun showloading(){
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)

        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }
    /**
     * Safe to call when no dialog exists or it is already hidden, because it dismisses only a
     * showing dialog.
     */
    fun hideloading(){
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }
}
