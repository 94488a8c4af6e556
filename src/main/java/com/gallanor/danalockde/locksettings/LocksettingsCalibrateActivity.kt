/*
 * Each tap on a row runs calibrate. It finds the selected lock's key and device in MainActivity's
 * shared maps, checks Bluetooth and the shared busy flag, shows a loading dialog that cannot be
 * cancelled, and connects through the shared Bluetooth service. Once connected, it asks the device
 * to store the calibration point. The device's answer disconnects the link and shows a toast; the
 * dialog is hidden on that answer, or whenever an "action_ble_disconnected" local broadcast
 * arrives, whose receiver is registered from onCreate to onDestroy.
 */
package com.gallanor.danalockde.locksettings

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.Calibratable
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

/**
 * Calibrates the selected lock: the user turns it to the unlocked (locked) position and taps the
 * matching row, which stores that position in the lock (Calibratable), as InstallLock5V3Activity
 * does while installing. Opened from the settings row and after a firmware upgrade.
 */
class LocksettingsCalibrateActivity : AppCompatActivity() {

    private var progressDialog: Dialog? = null
    /**
     * Kept so that the connect callback and the settings answer disconnect the same service
     * instance.
     */
    var mService: BluetoothLeEkeyService? = null

    /**
     * Hides the loading dialog whenever the disconnect broadcast arrives; the failed-connect
     * branch of calibrate does not hide the dialog itself.
     */
    private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hideloading()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingscalibrate)
        findViewById<TextView>(R.id.locksettings_calibrate_header).typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<ImageButton>(R.id.btn_back_locksettings_calibrate).setOnClickListener { finish() }
        findViewById<TextView>(R.id.locksettings_calibrate_unlocked).setOnClickListener { calibrate(false) }
        findViewById<TextView>(R.id.locksettings_calibrate_locked).setOnClickListener { calibrate(true) }
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    fun calibrate(locked: Boolean) {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected].uppercase()
        var key: DLKey? = null
        // Every key is checked, so if two keys share the id, the last one wins.
        MainActivity.mKeys.forEach { if (it.deviceId.uppercase() == serial) key = it }
        val dlDevice = MainActivity.mAllDevices[serial]
        if (key == null || dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        // Passes the device the scan data and address that MainActivity recorded for this serial,
        // before the connect below reads dlDevice.macAddress.
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[serial], -70, MainActivity.mAllDevices_MacAddress[serial])
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled != true) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }
        // The flag is shared by every screen that uses the Bluetooth service; calibrate sets it
        // before connecting, so a second tap is turned away here.
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }
        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        // Everything that touches views inside this callback is wrapped in runOnUiThread.
        mService?.bleConnect(dlDevice.macAddress, key!!.type, 2) { status ->
            if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                mService?.bleDisconnect()
                runOnUiThread { Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT).show() }
                return@bleConnect
            }
            // One continuation serves both rows: it disconnects first, then reports either OKAY or
            // the failing status.
            val done = object : DanaDevice.SettingsContinuation() {
                override fun run(status: DanaDevice.Status, settings: MutableMap<LockSetting, Int>?) {
                    mService?.bleDisconnect()
                    runOnUiThread {
                        hideloading()
                        val text = if (status == DanaDevice.Status.OKAY) getString(R.string.ok) else "failed to set calibration point, $status"
                        Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // The device must implement Calibratable; any other device class makes this cast
            // throw.
            if (locked) (dlDevice as Calibratable).setCalibrationPointLocked(done) else (dlDevice as Calibratable).setCalibrationPointUnlocked(done)
        }
    }

    fun showloading() {
        // Each call creates a new dialog and replaces the reference, so hideloading can dismiss
        // only the latest one.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        // Because the dialog cannot be cancelled, it stays until hideloading runs, and the user
        // cannot tap another row while an operation is running.
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }
}
