/*
 * Scans for WiFi networks through a bridge device over Bluetooth LE, lists them, and sends a
 * chosen network's password back to the bridge. Both scanWifi and connectToWifi find the bridge
 * and its key in LocksettingsDanabridgeActivity's shared maps. They check the adapter and busy
 * state in SoularCustomClass2, then connect with the shared BLE service. Each then runs a single
 * bridge call and disconnects when the result arrives. The scan runs once from onCreate and its
 * results fill a RecyclerView. A local "CONNECTBRIDGE_TO_WIFI" broadcast carrying an SSID opens a
 * password dialog whose OK button starts connectToWifi. A loading dialog covers each BLE exchange
 * and is hidden in every callback outcome, and also on a broadcast disconnect while the screen is
 * visible.
 */
package com.gallanor.danalockde.locksettings

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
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
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welviro.dmi.Dmi_AfiClient_Bridge
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DanaHWBridge
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.installlock.InstallLock4BridgeAdapter

class LocksettingsDanabridgeWifiActivity : AppCompatActivity() {

    /**
     * Set true in onStart and false in onPause; disconnectReceiver reads it to decide whether to
     * react at all.
     */
    var activity_is_visible = false
    /**
     * Copied from SoularCustomClass2.bleService just before each connect, so the callbacks
     * disconnect through the same service that connected.
     */
    var mService: BluetoothLeEkeyService? = null
    /**
     * Holds the dialog created by the latest showloading call; hideloading can dismiss only the
     * dialog referenced here.
     */
    private var progressDialog: Dialog? = null
    /**
     * Scan results are appended here rather than replaced, and this same list instance is handed
     * to the adapter in createApList.
     */
    var mAccessPointsArray: ArrayList<Dmi_AfiClient_Bridge.AccessPoint> = ArrayList()

    // Asks for the WiFi password of the SSID passed in "value"
    val CONNECTBRIDGE_TO_WIFI: BroadcastReceiver = object : BroadcastReceiver() {
        // Acts only when the action is "CONNECTBRIDGE_TO_WIFI" and a "value" extra exists; a null
        // intent leaves both locals null, so nothing happens.
        override fun onReceive(contxt: Context?, intent: Intent?) {
            var value_to_transfer:String? = null
            if (intent != null) {
                value_to_transfer = intent.getStringExtra("value")
            }
            var bridgeactive:String? = null
            if (intent != null) {
                bridgeactive = intent.action
            }
            if (bridgeactive == "CONNECTBRIDGE_TO_WIFI" && value_to_transfer != null) run {
                sendWifiToBridge(value_to_transfer!!)
            }
        }
    }

    /**
     * Registered for "action_ble_disconnected" on the local broadcast manager in onCreate.
     */
    private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Broadcasts that arrive after onPause are ignored, so the spinner is not touched
            // while the screen is hidden.
            if (activity_is_visible == true) {
                hideloading()
                val disconnect_reason =
                    intent.getIntExtra("extra_disconnected_status", 0)
                // Status 0 (also the default when the extra is absent) and 19 hide the spinner
                // silently; any other status, e.g. 8, also shows "Disconnect 8".
                if (disconnect_reason != 0 && disconnect_reason != 19) {
                    Toast.makeText(context, "Disconnect $disconnect_reason", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * Both receivers are registered here and removed only in onDestroy, so they keep receiving
     * while stopped; the visibility flag filters the disconnect case.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsdanabridgewifi)
        // Replaces the header's font with the one loaded from the bundled asset file.
        if ("pelratro" != "gerdalock") {
            val typeface = Typeface.createFromAsset(this.applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            (findViewById<View>(R.id.bridgewifi_header) as TextView).typeface = typeface
        }

        findViewById<View>(R.id.btn_back_bridgewifi).setOnClickListener {
            finish()
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))
        LocalBroadcastManager.getInstance(this).registerReceiver(CONNECTBRIDGE_TO_WIFI, IntentFilter("CONNECTBRIDGE_TO_WIFI"))

        // The scan starts on every creation, so a recreated activity connects and scans again.
        scanWifi()
    }

    override fun onStart() {
        super.onStart()
        activity_is_visible = true
    }

    override fun onPause() {
        super.onPause()
        activity_is_visible = false
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(CONNECTBRIDGE_TO_WIFI)
    }

    /**
     * OK passes the SSID together with the typed text to connectToWifi; Cancel has an empty
     * listener and only closes the dialog.
     */
    fun sendWifiToBridge(ssid: String)
    {
        val alertDialog: AlertDialog = AlertDialog.Builder(this@LocksettingsDanabridgeWifiActivity, R.style.CustomAlertDialog).create()
        alertDialog.setTitle(resources.getString(R.string.wifipassword))
        val input = EditText(this)
        input.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The password transformation masks the typed characters on screen.
        input.transformationMethod = PasswordTransformationMethod.getInstance()
        input.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        input.setSingleLine(true)
        // The hint joins the prompt string and the SSID with a space, e.g. prompt followed by "
        // HomeNet".
        input.hint = resources.getString(R.string.wifipasswordlong) + " " + ssid
        alertDialog.setView(input)

        alertDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
            DialogInterface.OnClickListener { dialog, which -> })

        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.ok),
            DialogInterface.OnClickListener { dialog, which ->
                var value = input.text
                this.connectToWifi(ssid, value.toString())
            })
        alertDialog.show()
    }

    /**
     * Follows the same lookup, checks and connect sequence as scanWifi, but sends credentials to
     * the bridge instead of scanning.
     */
    fun connectToWifi(ssid: String, password: String) {
        println("DEBUG: scanWifi")
        val serial: String? = LocksettingsDanabridgeActivity.danabridgeSerialToEdit
        var mKey: DLKey? = null;
        // Matching ignores case, so serial "ab12" finds deviceId "AB12"; if several keys match,
        // the last one wins, and a null serial matches none.
        for (key in LocksettingsDanabridgeActivity.danabridgekeysarray) {
            if (key.deviceId.uppercase() == serial?.uppercase()) {
                mKey = key as DLKey;
            }
        }

        if (mKey == null) run {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Device maps are keyed by upper-cased device id, hence the uppercase() on every lookup.
        val device = LocksettingsDanabridgeActivity.mDanaBridgesV3[mKey.deviceId.uppercase()]
        if (device == null) run {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        // The address is looked up by the key's id and the scan data by the device's own id;
        // either may be null when passed to touch.
        val address = LocksettingsDanabridgeActivity.mAllInstallableDanaBridges_MacAddress[mKey.deviceId.uppercase()]
        val bleData =
            LocksettingsDanabridgeActivity.mAllInstallableDanaBridges_DLBleScanData[device.deviceId?.uppercase()]
        device.touch(bleData, -70 ,address)

        // The checks run in order, and the first one that fails shows a toast and returns before
        // the spinner appears or the busy flag is set.
        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        } else if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }else if (isMyServiceRunning(LocationTrackingService::class.java, this@LocksettingsDanabridgeWifiActivity)) {
            Toast.makeText(this, "Can´t load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy == true) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        } else {
            showloading()
            // The flag is set before connecting, so a later call that reaches this check refuses
            // to open a second connection.
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            mService = SoularCustomClass2.bleService
            // The result callback switches to the UI thread with runOnUiThread before touching the
            // dialog or showing toasts.
            mService?.bleConnect(device.macAddress, mKey.type, 2) { bleStatus ->
                if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                    mService?.bleDisconnect()
                    this.runOnUiThread(java.lang.Runnable {
                        hideloading()
                        Toast.makeText(this, "could not connect $bleStatus", Toast.LENGTH_SHORT)
                            .show()
                    })
                } else {
                    // Only a DanaHWBridge offers the WiFi calls; any other device type is
                    // disconnected and reported.
                    if (device is DanaHWBridge) {
                        device.connectToWifiAccessPoint(ssid, password)
                            .done(
                                {
                                    // On success and on failure, the BLE link is closed first,
                                    // before the spinner is hidden on the UI thread.
                                    mService?.bleDisconnect()
                                    this.runOnUiThread(java.lang.Runnable {
                                        hideloading()
                                        Toast.makeText(this, "OK", Toast.LENGTH_SHORT).show()
                                    })

                                }
                            )
                            .fail(
                                { dmiException ->
                                    mService?.bleDisconnect()
                                    this.runOnUiThread(java.lang.Runnable {
                                        hideloading()
                                        Toast.makeText(
                                            this,
                                            "connectToWifiAccessPoint DMI Exception: " + dmiException.dmiError,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    })
                                }
                            )
                    } else {
                        println("Device is no DanaHWBridge")
                        mService?.bleDisconnect()
                        this.runOnUiThread(java.lang.Runnable {
                            hideloading()
                            Toast.makeText(this, "Device is no DanaHWBridge", Toast.LENGTH_SHORT).show()
                        })
                    }
                }
            }
        }
    }

    /**
     * Fills mAccessPointsArray from the bridge's WiFi scan and then builds the list; it runs the
     * same preconditions as connectToWifi.
     */
    fun scanWifi() {
        println("DEBUG: scanWifi")
        val serial: String? = LocksettingsDanabridgeActivity.danabridgeSerialToEdit
        var mKey: DLKey? = null;
        for (key in LocksettingsDanabridgeActivity.danabridgekeysarray) {
            if (key.deviceId.uppercase() == serial?.uppercase()) {
                mKey = key as DLKey;
            }
        }

        if (mKey == null) run {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val device = LocksettingsDanabridgeActivity.mDanaBridgesV3[mKey.deviceId.uppercase()]
        if (device == null) run {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val address = LocksettingsDanabridgeActivity.mAllInstallableDanaBridges_MacAddress[mKey.deviceId.uppercase()]
        val bleData =
            LocksettingsDanabridgeActivity.mAllInstallableDanaBridges_DLBleScanData[device.deviceId?.uppercase()]
        device.touch(bleData, -70 ,address)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        } else if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }else if (isMyServiceRunning(LocationTrackingService::class.java, this@LocksettingsDanabridgeWifiActivity)) {
            Toast.makeText(this, "Can´t load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy == true) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        } else {
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            mService = SoularCustomClass2.bleService
            mService?.bleConnect(device.macAddress, mKey.type, 2) { bleStatus ->
                if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                    mService?.bleDisconnect()
                    this.runOnUiThread(java.lang.Runnable {
                        hideloading()
                        Toast.makeText(this, "could not connect $bleStatus", Toast.LENGTH_SHORT)
                            .show()
                    })
                } else {
                    if (device is DanaHWBridge) {
                        device.wifiScan()
                            .done(
                                { scan ->
                                    mService?.bleDisconnect()
                                    this.runOnUiThread(java.lang.Runnable {
                                        hideloading()
                                        // Each access point is appended and logged with its SSID,
                                        // RSSI, capabilities and encryption, then createApList
                                        // shows the combined list.
                                        for (accessPoint in scan.accessPoints) {
                                            mAccessPointsArray.add(accessPoint)
                                            println("DEBUG: accessPoint " + accessPoint.ssid + ", " + accessPoint.rssi + ", " + accessPoint.capabilities + ", " + accessPoint.encryption)
                                        }
                                        createApList()
                                    })
                                }
                            )
                            .fail(
                                { dmiException ->
                                    mService?.bleDisconnect()
                                    this.runOnUiThread(java.lang.Runnable {
                                        hideloading()
                                        Toast.makeText(
                                            this,
                                            "wifiScan DMI Exception: " + dmiException.dmiError,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    })
                                }
                            )
                    } else {
                        println("Device is no DanaHWBridge")
                        mService?.bleDisconnect()
                        this.runOnUiThread(java.lang.Runnable {
                            hideloading()
                            Toast.makeText(this, "Device is no DanaHWBridge", Toast.LENGTH_SHORT).show()
                        })
                    }
                }
            }
        }
    }

    /**
     * Creates a new adapter and layout manager on every call; both wrap the shared
     * mAccessPointsArray rather than a copy.
     */
    fun createApList() {
        findViewById<RecyclerView>(R.id.bridgewifirecyclerView).adapter = InstallLock4BridgeAdapter(mAccessPointsArray)
        val manager: LinearLayoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.bridgewifirecyclerView).layoutManager = manager
    }

    /**
     * Compares class names against the services reported by ActivityManager.getRunningServices;
     * Int.MAX_VALUE places no limit on the count returned.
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

    /**
     * Creates a new dialog on each call; it is not cancelable, so Back cannot close it while a BLE
     * exchange is pending.
     */
    fun showloading() {
        progressDialog = Dialog(this@LocksettingsDanabridgeWifiActivity, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }
    fun hideloading() {
        // The null and isShowing checks make calling this before showloading, or calling it twice,
        // do nothing.
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }
}
