/*
 * Runs the third step of lock installation: the user names the lock found earlier, enrollment is
 * requested by local broadcast, and the result comes back as ENROLLMENT_DONE or ENROLLMENT_FAILED
 * broadcasts. For most V3 devices a successful enrollment starts a chain: wait five seconds, fetch
 * the user's keys from the server, store them encrypted, connect to the new lock over BLE, read
 * its settings and pass them to InstallLock4V3Activity. Universal modules, danapads and non-V3
 * locks end the flow here, and bridges continue in InstallLock4BridgeActivity. The serial being
 * installed and the loaded settings live in companion statics that later screens share.
 * MainActivity.finishInstallActivities closes this screen once a later step has finished.
 */
package com.gallanor.danalockde.installlock

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver

import java.io.IOException
import java.util.Locale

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
 * Each network and BLE callback comes back to the UI through runOnUiThread before touching dialogs
 * or toasts.
 */
class InstallLock3Activity : AppCompatActivity() {
    /**
     * Set in onStart and cleared in onStop; disconnectReceiver reads it so disconnects seen while
     * another screen is in front stay silent.
     */
    var activity_is_visible = false
    /**
     * Guards hideloading so that it only dismisses a dialog that showloading opened.
     */
    var loadingisvisible = false
    /**
     * Each of the two loading dialogs has its own show and hide pair; progressDialog2 covers only
     * the five-second wait after enrollment.
     */
    private var progressDialog: Dialog? = null
    private var progressDialog2: Dialog? = null
    /**
     * Created during construction on the main thread, so the delayed key refresh runs on the UI
     * thread; onDestroy clears it.
     */
    private val delayHandler = Handler()
    /**
     * Filled from SoularCustomClass2.bleService just before connecting, and used again inside the
     * callbacks to disconnect.
     */
    var mService: BluetoothLeEkeyService? = null
    /**
     * Holds one of lockV2, lockV3, umV1, umV2 or umV3, as chosen in showsettings_withlockinrange.
     */
    var mlocktype: String = ""

    companion object {
        /**
         * Static, so the value outlives this instance and is readable by the other install
         * screens; it is compared case-insensitively against key device IDs.
         */
        var serialToInstall: String = ""
        /**
         * Settings read from the lock, stored statically for InstallLock4V3Activity to pick up
         * after showsettings_step2 starts it.
         */
        var msettingsinstallation: MutableMap<LockSetting, Int>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installlock3)

        if ("pelratro" != "gerdalock") {
            val typeFace: Typeface = Typeface.createFromAsset(
                applicationContext.assets,
                "fonts/Maven-Pro-Light-200-Regular.ttf"
            )
            findViewById<TextView>(R.id.installlock3_header).typeface = typeFace
        }

        findViewById<ImageButton>(R.id.btn_back_installlock3).setOnClickListener {
            finish()
        }

        // Only overwritten when the "value" extra is present; otherwise the serial from an earlier
        // instance is kept.
        intent?.getStringExtra("value")?.let {
            serialToInstall = it
        }

        findViewById<Button>(R.id.btn_enroll_installlock3).setOnClickListener {
            enrollclicked()
        }

        // All three receivers stay registered from here until onDestroy, so they also fire while
        // the screen is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            disconnectReceiver,
            IntentFilter("action_ble_disconnected")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            ENROLLMENT_DONE,
            IntentFilter("ENROLLMENT_DONE")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            ENROLLMENT_FAILED,
            IntentFilter("ENROLLMENT_FAILED")
        )
    }

    val ENROLLMENT_DONE: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            // The receiver is registered only for this action, and the check repeats that filter.
            if (intent?.action == "ENROLLMENT_DONE") {
                enrollmentdone()
            }
        }
    }

    /**
     * Chooses how installation continues from the key type and device type that
     * InstallLock2Activity recorded for serialToInstall; the first matching branch returns.
     */
    fun enrollmentdone() {
        if (InstallLock2Activity.mAllInstallableDevices_keytype.get(
                InstallLock3Activity.serialToInstall
            ) == DLKey.DLKeyType.V3
        ) {
            //if universal-module is installed, the installation is finished
            if (InstallLock2Activity.mAllInstallableDevices_V3deviceType.get(
                    InstallLock3Activity.serialToInstall
                )?.contains("universalmodule") == true
            ) {
                // Setting the flag makes each install screen that checks it in onStart finish when
                // it becomes visible again, so the whole install chain closes.
                MainActivity.finishInstallActivities = true
                finish()
                return
            }

            //if danapad is installed
            if (InstallLock2Activity.mAllInstallableDevices_V3deviceType.get(
                    InstallLock3Activity.serialToInstall
                )?.contains("danapad") == true
            ) {
                val alertDialog: AlertDialog = AlertDialog.Builder(
                    this,
                    R.style.CustomAlertDialog
                ).create()
                alertDialog.setTitle(
                    SoularCustomClass2.mContext!!.resources.getString(R.string.danapad_installed)
                )
                alertDialog.setMessage(
                    SoularCustomClass2.mContext!!.resources.getString(
                        R.string.danapad_installed_long
                    )
                )
                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    SoularCustomClass2.mContext!!.resources.getString(R.string.ok)
                ) { _, _ ->
                    MainActivity.finishInstallActivities = true
                    finish()
                }
                alertDialog.show()
                return
            }

            //if danabridge is installed, continue with the bridge setup
            if (InstallLock2Activity.mAllInstallableDevices_V3deviceType.get(
                    InstallLock3Activity.serialToInstall
                )?.contains("danabridge") == true
            ) {
                // This screen stays open underneath, and the bridge setup continues from there.
                val intent = Intent(this, InstallLock4BridgeActivity::class.java)
                startActivity(intent)
                return
            }

            //all other V3 devices: refresh the keys after a short delay, then load the lock settings
            showloading2()
            // After 5000 ms the second loading dialog closes and refreshKeys(true) opens the first
            // one while it fetches keys, which then leads on to loadsettingsfromlock.
            delayHandler.postDelayed(
                {
                    hideloading2()
                    refreshKeys(true)
                }, 5000
            )
            return
        }

        //for all non-V3 locks the installation is finished here
        MainActivity.finishInstallActivities = true
        finish()
    }

    val ENROLLMENT_FAILED: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val status: String? = intent?.getStringExtra("status")

            // A broadcast without a status string is ignored, so the loading dialog stays up in
            // that case.
            if (intent?.action == "ENROLLMENT_FAILED" && status != null) {
                enrollmentfailed(status)
            }
        }
    }

    /**
     * Closes the loading dialog from enrollclicked, then shows a dialog for the two known status
     * values or a long toast quoting any other status.
     */
    fun enrollmentfailed(status: String) {
        hideloading()
        if (status == "AlreadyExists") {
            val alertDialog: AlertDialog = AlertDialog.Builder(
                this,
                R.style.CustomAlertDialog
            ).create()
            alertDialog.setTitle(
                SoularCustomClass2.mContext?.resources?.getString(R.string.attention)!!
            )
            alertDialog.setMessage(
                SoularCustomClass2.mContext?.resources?.getString(
                    R.string.includefailnotdeletedfromserver
                )!!
            )
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                SoularCustomClass2.mContext?.resources?.getString(R.string.ok)!!
            ) { _, _ ->
            }
            alertDialog.show()


        } else if (status == "PermissionError") {
            val alertDialog: AlertDialog = AlertDialog.Builder(
                this,
                R.style.CustomAlertDialog
            ).create()
            alertDialog.setTitle(
                SoularCustomClass2.mContext?.resources?.getString(R.string.attention)!!
            )
            alertDialog.setMessage(
                SoularCustomClass2.mContext?.resources?.getString(
                    R.string.includefailnotdeletedfromserver
                )!!
            )
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                SoularCustomClass2.mContext?.resources?.getString(R.string.ok)!!
            ) { _, _ ->
            }
            alertDialog.show()
        } else {
            Toast.makeText(this, "Installation failed: " + status, Toast.LENGTH_LONG).show()
        }
    }

    override fun onStart() {
        super.onStart()
        activity_is_visible = true
        // Lets this screen close itself when the user comes back to it after a later install step
        // has finished.
        if (MainActivity.finishInstallActivities) {
            finish()
        }
    }

    override fun onStop() {
        super.onStop()
        activity_is_visible = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending delayed work is dropped first so refreshKeys cannot run against a destroyed
        // activity, then both dialogs are closed and the receivers removed.
        delayHandler.removeCallbacksAndMessages(null)
        hideloading2()
        hideloading()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ENROLLMENT_DONE)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ENROLLMENT_FAILED)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    fun enrollclicked() {
        // An empty name stops the request; a name made only of spaces still passes.
        if (findViewById<EditText>(R.id.txt_installlock3_lockname).text.toString() == "") {
            Toast.makeText(this, "Please give the lock a name", Toast.LENGTH_SHORT).show()
            return
        }

        // The enrollment itself is carried out by whatever receives INSTALLLOCK_ENROLL2; its
        // outcome returns through the ENROLLMENT_DONE or ENROLLMENT_FAILED receivers.
        val intent2: Intent = Intent("INSTALLLOCK_ENROLL2")
        intent2.putExtra("serial", serialToInstall)
        intent2.putExtra(
            "lockname",
            findViewById<EditText>(R.id.txt_installlock3_lockname).text.toString()
        )
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2)
        // The dialog stays up until enrollmentfailed or disconnectReceiver hides it, or until the
        // screen is destroyed.
        showloading()
    }

    /**
     * Finds the key for serialToInstall, checks permission, Bluetooth state and that no other BLE
     * work is running, then connects and reads every valid setting; each failed check shows a
     * toast and returns before the loading dialog appears.
     */
    fun loadsettingsfromlock() {
        if (MainActivity.mKeys.isEmpty()) {
            Toast.makeText(this, "mKeys.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        var keyToTouch: DLKey? = null

        // The loop does not stop at the first match, so if several keys share the device ID, the
        // last one in mKeys is used.
        for (i: Int in 0 until MainActivity.mKeys.size) {
            val dk: DLKey = MainActivity.mKeys.get(i)

            if (dk.deviceId.uppercase(Locale.getDefault()) == serialToInstall.uppercase(Locale.getDefault())) {
                keyToTouch = dk
            }
        }
        if (keyToTouch == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (!keyToTouch.permissions.canLockConfigure()) {
            Toast.makeText(this, "you have no permission to load locksettings", Toast.LENGTH_SHORT)
                .show()
            return
        }


        lateinit var device: DLDevice

        try {
            // When no device can be built from the key, the method returns without any message.
            device = DLDevice.getDevice(keyToTouch)
        } catch (e: Exception) {
            return
        }

        // MAC address and scan data recorded for the device during the installation scan
        val mac: String? =
            InstallLock2Activity.mAllInstallableDevices_MacAddress.get(keyToTouch.deviceId.uppercase(Locale.getDefault()))
        val scanData: DLBleScanData? =
            InstallLock2Activity.mAllInstallableDevices_DLBleScanData.get(device.deviceId?.uppercase(Locale.getDefault()))
        // Passes the scan data and MAC address recorded during installation, together with a fixed
        // -70, before the connection is made.
        device.touch(scanData, -70, mac)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        //check if locationtrackingservice is running
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(
                this,
                "Can´t load lock settings. AutoUnlock is in progress",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        //check if bluetoothleservice is busy
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(
                this,
                "Service Busy. App is still trying to connect to a lock",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        showloading()

        // Set before connecting so that other flows checking the flag back off while this
        // connection is in use.
        SoularCustomClass2.bluetoothLeEkeyService_busy = true

        mService = SoularCustomClass2.bleService


        // On any status other than Connected the service is told to disconnect and the loading
        // dialog closes with the status in a toast.
        mService?.bleConnect(
            device.macAddress,
            keyToTouch.type,
            2
        ) { bleStatus: BluetoothLeEkeyService.BleStatus ->
            if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                mService?.bleDisconnect()

                runOnUiThread {
                    hideloading()
                    Toast.makeText(this, "could not connect " + bleStatus, Toast.LENGTH_SHORT).show()
                }
                return@bleConnect
            }

            if (device is ConfigurableDevice) {
                // Asks for exactly the settings the device reports as valid.
                val validSetting: List<LockSetting> =
                    (device as ConfigurableDevice).validLockSettings

                (device as ConfigurableDevice).getLockSettings(
                    validSetting,
                    object : DanaDevice.SettingsContinuation() {
                        override fun run(
                            result: DanaDevice.Status?,
                            settings: MutableMap<LockSetting, Int>?
                        ) {
                            //settings are read, release the connection
                            mService?.bleDisconnect()

                            if (result != DanaDevice.Status.OKAY) {
                                runOnUiThread {
                                    hideloading()
                                    Toast.makeText(
                                        applicationContext,
                                        "failed to load settings, " + result,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                return
                            }

                            runOnUiThread {
                                hideloading()
                                showsettings_withlockinrange(settings)
                            }
                        }
                    })
            }
        }
    }

    /**
     * Classifies the device by which setting keys it returned, and uses the key type to tell V3
     * from V2; a null map or a missing key only shows a toast.
     */
    fun showsettings_withlockinrange(settings: MutableMap<LockSetting, Int>?) {
        if (settings == null) {
            Toast.makeText(
                applicationContext,
                "Settings received are empty",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (MainActivity.mKeys.isEmpty()) {
            Toast.makeText(this, "mKeys.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        var keyToTouch: DLKey? = null

        for (i: Int in 0 until MainActivity.mKeys.size) {
            val dk: DLKey = MainActivity.mKeys.get(i)

            if (dk.deviceId.uppercase(Locale.getDefault()) == serialToInstall.uppercase(Locale.getDefault())) {
                keyToTouch = dk
            }
        }
        if (keyToTouch == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }


        // Checks run in a fixed order: brake setting means a lock, otherwise relay 2 means a
        // universal module of the key's generation, and only relay 1 means umV1. For example, a V3
        // key with both relay keys and no brake setting gives "umV3".
        if (settings.containsKey(LockSetting.BRAKE_AND_GO_BACK)) {
            var locktype: String = ""

            if (keyToTouch.type.name == "V3")
                locktype = "lockV3"
            else
                locktype = "lockV2"

            showsettings_step2(settings, locktype)
            return
        }

        if (settings.containsKey(LockSetting.RELAY_2_TIME_ACTIVE)) {
            var locktype: String = ""

            if (keyToTouch.type.name == "V3")
                locktype = "umV3"
            else
                locktype = "umV2"

            showsettings_step2(settings, locktype)
            return
        }

        if (settings.containsKey(LockSetting.RELAY_1_TIME_ACTIVE)) {
            var locktype: String = "umV1"

            showsettings_step2(settings, locktype)
            return
        }

        Toast.makeText(applicationContext, "unknown device", Toast.LENGTH_SHORT).show()
    }

    /**
     * Stores both values before starting the next screen, since InstallLock4V3Activity reads the
     * settings from the companion field.
     */
    fun showsettings_step2(settings: MutableMap<LockSetting, Int>, locktype: String) {
        mlocktype = locktype
        msettingsinstallation = settings

        val intent = Intent(this, InstallLock4V3Activity::class.java)
        startActivity(intent)
    }

    /**
     * Fetches the user's key list from the server with the stored username and token, stores it
     * encrypted, rebuilds MainActivity.mKeys and then calls loadsettingsfromlock; it does nothing
     * when the username or token is empty.
     */
    fun refreshKeys(showresponse: Boolean) {
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val muserusername = prefs.getString("com.gallanor.danalockde.userusername", "") ?: ""

        if (muserusername.length > 0) {

            val muserToken = prefs.getString("com.gallanor.danalockde.usertoken", "") ?: ""

            if (muserToken.length > 0) {
                // token decrypt
                val decryptkeysdana1 = resources.getString(R.string.dana_blue)
                    .reversed().toString().removeRange(0, 5)
                val decryptkeysdana2 = decryptkeysdana1.removeRange(0, 5)
                val currentkeysdana2 = decryptkeysdana1.removeRange(5, decryptkeysdana1.length)
                    .reversed().toString()

                val decryptionkeys = com.tozny.crypto.android.AesCbcWithIntegrity.keys(
                    "LnzPr" + currentkeysdana2 + decryptkeysdana2
                )

                val decryptedToken = com.tozny.crypto.android.AesCbcWithIntegrity.decryptString(
                    com.tozny.crypto.android.AesCbcWithIntegrity.CipherTextIvMac(muserToken),
                    decryptionkeys
                )

                // ########### get keys ############
                val json = JSONObject(
                    mapOf(
                        "grant_type" to "client_credentials",
                        "time" to (SystemClock.elapsedRealtime() / 1000)
                    )
                )
                val mediaType = MediaType.parse("application/json; charset=utf-8")
                val body: RequestBody = RequestBody.create(mediaType, json.toString())
                // Whitespace is removed and the username URL-encoded for the path, so "a b@x"
                // becomes "ab%40x".
                val urlencodedstring: String = java.net.URLEncoder.encode(
                    muserusername.replace("\\s".toRegex(), ""),
                    "UTF-8"
                )
                val apiUrl = danaserver + "/ekey/v2/users/" + urlencodedstring + "/keys"
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(apiUrl)
                    .post(body)
                    .addHeader("Authorization", "Bearer $decryptedToken")
                    .build()

                if (showresponse)
                    showloading()

                // OkHttp runs these callbacks on a background thread, so every UI change inside
                // them goes through runOnUiThread.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        if (showresponse) {
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(
                                    this@InstallLock3Activity,
                                    "ERROR " + e,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        if (showresponse) {
                            runOnUiThread {
                                hideloading()
                            }
                        }

                        // Read once into a variable because an OkHttp body can be consumed only a
                        // single time, and it is needed for both storage and parsing.
                        val responseBody = response?.body()?.string()

                        if (response?.code() == 200) {
                            runOnUiThread {
                                if (showresponse)
                                    Toast.makeText(
                                        this@InstallLock3Activity,
                                        R.string.keysrefreshed,
                                        Toast.LENGTH_SHORT
                                    ).show()

                                // ########  encrypt response ############
                                val encryptkeysdana1 =
                                    resources.getString(R.string.dana_blue)
                                        .reversed().toString().removeRange(0, 5)
                                val encryptkeysdana2 = encryptkeysdana1.removeRange(0, 5)
                                val encryptkeysdana3 =
                                    encryptkeysdana1.removeRange(5, encryptkeysdana1.length)
                                        .reversed().toString()

                                val encryptionkeys =
                                    com.tozny.crypto.android.AesCbcWithIntegrity.keys(
                                        "LnzPr" + encryptkeysdana3 + encryptkeysdana2
                                    )

                                val encryptedkeys =
                                    com.tozny.crypto.android.AesCbcWithIntegrity.encrypt(
                                        responseBody,
                                        encryptionkeys
                                    ).toString()

                                //saveinpreferences
                                val prefsusr = getSharedPreferences(
                                    "myprefs",
                                    Context.MODE_PRIVATE
                                )
                                val editor = prefsusr.edit()
                                editor.putString(
                                    "com.gallanor.danalockde.userkeys",
                                    encryptedkeys
                                )
                                editor.commit()

                                //reload keys from response
                                MainActivity.mKeys.clear()
                                try {
                                    val lockv2keys =
                                        JSONObject(responseBody).getJSONArray("PLCIRS");
                                    MainActivity.mKeys.addAll(
                                        com.prirevel.keys.DLV2Key.parseJson2DLKeysList(
                                            lockv2keys
                                        )
                                    )

                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                try {
                                    val lockv3keys =
                                        JSONObject(responseBody).getJSONArray("keys");
                                    MainActivity.mKeys.addAll(
                                        com.prirevel.keys.DLV3Key.parseJson3DLKeysList(
                                            lockv3keys
                                        )
                                    )

                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                //clear devicelist, then load the settings of the new lock
                                MainActivity.mAllDevices.clear()
                                loadsettingsfromlock()
                            }
                        } else if (response?.code() == 401) {
                            // A 401 asks SDUhelperclass for a new access token and then calls
                            // refreshKeys again with the same flag; a failed renewal shows the
                            // error in a toast.
                            SDUhelperclass.getnewuseraccesstoken("refreshKeys") { success, error ->
                                runOnUiThread {
                                    if (success) {
                                        refreshKeys(showresponse)
                                    } else {
                                        Toast.makeText(
                                            this@InstallLock3Activity,
                                            error.toString(),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        } else {
                            runOnUiThread {
                                if (showresponse)
                                    Toast.makeText(
                                        this@InstallLock3Activity,
                                        "" + response?.code() + " " + getString(R.string.keysrefreshed_failed),
                                        Toast.LENGTH_LONG
                                    ).show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Compares each running service's class name with the given class and returns true on the
     * first match.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    fun showloading() {
        // Any earlier dialog is dismissed first, so only one progressDialog is ever showing.
        hideloading()
        loadingisvisible = true
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        if (loadingisvisible) {
            // A dialog already dismissed elsewhere is skipped, but the flag is reset anyway.
            if (progressDialog?.isShowing == true) progressDialog?.dismiss()
            loadingisvisible = false
        }
    }

    fun showloading2() {
        // Unlike showloading, this does not dismiss an earlier progressDialog2 first.
        progressDialog2 = Dialog(this, R.style.progress_dialog)
        progressDialog2?.setContentView(R.layout.dialog)
        progressDialog2?.setCancelable(false)
        progressDialog2?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog2?.show()
    }

    fun hideloading2() {
        progressDialog2?.dismiss()
    }

    private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // if disconnect is only visible on another activity, dont show toast
            if (activity_is_visible) {
                hideloading()

                val disconnectCode: Int =
                    intent.getIntExtra("extra_disconnected_status", 0)

                // Codes 0, which is also the default when the extra is missing, and 19 produce no
                // toast; every other code is shown.
                if (disconnectCode != 0 && disconnectCode != 19)
                    Toast.makeText(context, "Disconnect " + disconnectCode, Toast.LENGTH_SHORT)
                        .show()
            }
        }
    }
}
