/*
 * Runs a two-step firmware upgrade for a selected Danabridge over Bluetooth LE. The first tap of
 * btn_start1 connects to the bridge through the shared BLE service and sends it the DFU-mode
 * command. On success, a scan starts and waits for a device advertising the name "DfuDanaDevice",
 * then switches the same button to "continue". The second tap downloads the firmware zip and hands
 * it to the Nordic DFU service. Progress comes back through a listener that is only registered
 * while the activity is resumed, and a completed upgrade starts a 30-second countdown before
 * success is shown.
 */
package com.gallanor.danalockde.locksettings

import android.app.ActivityManager
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DMIDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.PelratroV3
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity.Companion.mAllDevices_DLBleScanData
import com.gallanor.danalockde.MainActivity.Companion.mAllDevices_FirmwareVersion
import com.gallanor.danalockde.MainActivity.Companion.mAllDevices_MacAddress
import com.gallanor.danalockde.MainActivity.Companion.rVkeys
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.SoularCustomClass2.Companion.bluetoothLeEkeyService_busy
import com.gallanor.danalockde.SoularCustomClass2.Companion.mBluetoothAdapter
import com.gallanor.danalockde.locksettings.LocksettingsActivity.Companion.firmwarejustupgraded

import java.io.File
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * Keeps little state of its own; the serial, keys, device maps and firmware URL come from
 * LocksettingsDanabridgeActivity's companion, and the BLE service, adapter and busy flag come from
 * SoularCustomClass2's companion.
 */
class LocksettingsDanabridgeFirmwareupgrade : AppCompatActivity() {

    var activity_is_visible = false
    /**
     * Set by startBLEscanner and cleared by stopBLEscanner.
     */
    var iscurrentlyscanning = false
    var mLEScanner: BluetoothLeScanner? = null
    /**
     * Picks the role of btn_start1: false sends the DFU-mode command, true starts the upgrade.
     * onCreate resets it to false and only the scan callback sets it to true.
     */
    var dfudevicediscovered = false
    /**
     * The device found in DFU mode; startupgrade does nothing while this is null.
     */
    var mbtDevice: BluetoothDevice? = null
    var filters: List<ScanFilter>? = null
    var settings: ScanSettings? = null
    /**
     * Each showloading call makes a new dialog and stores it here, so hideloading can only dismiss
     * the most recent one.
     */
    private var progressDialog: Dialog? = null

    fun startupgrade(){
        // Returns silently if no DFU device has been found, so the download never starts without a
        // target.
        val device = mbtDevice ?: return

        // The initiator targets the discovered device's address and name, with keepBond false.
        val starter = DfuServiceInitiator(device.address)
                .setDeviceName(device.name)
                .setKeepBond(false)

        // From Android 8 on, the DFU library needs its notification channel to exist before its
        // service posts a notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this)
        }
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)

        // An empty latestFWURL means there is nothing to download, and only the toast in the else
        // branch is shown.
        if(LocksettingsDanabridgeActivity.latestFWURL != "") {

            this.showloading()

            findViewById<TextView>(R.id.txt_status).text = getString(R.string.downloadingfirmware)

            //Use kittinunf Fuel library to download the firmware from URL, afterwards start the upgrade process

            val tmpfile: File = File.createTempFile("pelratro_firmware", ".zip")

            // The destination lambda ignores its arguments and always returns the same temp file,
            // so Fuel writes the whole body there. The response callback then runs once with
            // either a Failure or a Success.
            Fuel.download(LocksettingsDanabridgeActivity.latestFWURL).destination { response, url ->
                tmpfile
            }.response { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        // On failure, the dialog is hidden and btn_start1 stays enabled, so the
                        // user can tap again to retry the download.
                        this.hideloading()

                        Toast.makeText(this, "Could not download firmware..", Toast.LENGTH_SHORT).show()
                    }
                    is Result.Success -> {
                        this.hideloading()

                        findViewById<TextView>(R.id.txt_status).text = getString(R.string.uploadingfirmware)
                        // The start button is dimmed and disabled for the whole upload. Only
                        // onDfuCompleted changes it again, by hiding it.
                        findViewById<Button>(R.id.btn_start1).setAlpha(0.5f)
                        findViewById<Button>(R.id.btn_start1).setEnabled(false)

                        // The zip is given by path with a null Uri, so the library reads the
                        // downloaded temp file directly.
                        starter.setZip(null, tmpfile.absolutePath)

                        // The upload runs in a background service; this activity only learns its
                        // progress through mDfuProgressListener.
                        starter.start(this, DfuService::class.java)
                    }
                }
            }
        }
        else{
            Toast.makeText(this, "No Firmware URL found..", Toast.LENGTH_SHORT).show()
        }

    }

    private val mScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results that arrive after Bluetooth was switched off are ignored.
            if (mBluetoothAdapter?.isEnabled == false) {
                return
            } else {
                val leDevice: BluetoothDevice = result.getDevice()
                val scanRecord = result.scanRecord
                if (scanRecord != null) {
                    // The match is made only by advertised name, and results without a scan record
                    // are skipped. The first match stops the scan, so later advertisements cannot
                    // replace mbtDevice.
                    if(leDevice.name == "DfuDanaDevice"){

                        stopBLEscanner()

                        mbtDevice = leDevice
                        dfudevicediscovered = true

                        findViewById<Button>(R.id.btn_start1).setAlpha(1.0f)
                        findViewById<Button>(R.id.btn_start1).setEnabled(true)

                        // The button keeps its click listener. Because dfudevicediscovered is now
                        // true, the next tap calls startupgrade instead of sending the DFU command
                        // again.
                        findViewById<Button>(R.id.btn_start1).setText(getString(R.string.continuestring))
                        findViewById<TextView>(R.id.txt_status).text = getString(R.string.danalockfound)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsfirmwareupgrade)

        // Custom header font for every brand except gerdalock
        if("pelratro" != "gerdalock"){
            // Loads the header font from the app's assets folder.
            val typeface: Typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.locksettings_firmware_header).setTypeface(typeface)
        }

        val serial = LocksettingsDanabridgeActivity.selectedDanabridgeSerial
        // The version map is keyed by the uppercase serial. A missing entry yields null, which the
        // concatenation below prints as the text "null".
        val firmware_text = mAllDevices_FirmwareVersion[serial.toUpperCase()]

        findViewById<TextView>(R.id.locksettings_firmware_text).text =
        getString(R.string.DFUdescription0)+" "+firmware_text+" \n\n" +
        getString(R.string.DFUdescription1)+" "+LocksettingsDanabridgeActivity.latestDanabridgeFW+" "+getString(R.string.DFUdescription2)

        // A recreated activity always starts at the DFU-command step, even if a device was found
        // before.
        dfudevicediscovered = false

        findViewById<Button>(R.id.btn_start1).setAlpha(1.0f)
        findViewById<Button>(R.id.btn_start1).setEnabled(true)

        // The completion image stays invisible until the countdown reaches zero.
        findViewById<ImageView>(R.id.img_firmwarecompleted).setAlpha(0.0f)

        findViewById<ImageButton>(R.id.btn_back_locksettings_firmware).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btn_start1).setOnClickListener {
            if(!dfudevicediscovered) {

                // Once the DFU-command path is chosen, the alternative scan button is hidden and
                // disabled.
                findViewById<TextView>(R.id.btn_start2).setAlpha(0f)
                findViewById<TextView>(R.id.btn_start2).setEnabled(false)

                findViewById<Button>(R.id.btn_start1).setAlpha(0.5f)
                findViewById<Button>(R.id.btn_start1).setEnabled(false)
                // btn_start1 stays disabled here. It is re-enabled only by the scan callback after
                // the DFU device shows up, and not after a failed command.
                putlockinDFUmode()
            }
            else{
                startupgrade()
            }

        }

        // Starts scanning directly, without sending the DFU command first, then hides itself.
        findViewById<TextView>(R.id.btn_start2).setOnClickListener {
            startBLEscanner()
            findViewById<TextView>(R.id.btn_start2).setAlpha(0f)
            findViewById<TextView>(R.id.btn_start2).setEnabled(false)
        }

        // A local "action_ble_disconnected" broadcast hides the loading dialog, so a dropped
        // connection while sending the command does not leave the screen blocked. It is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Registering in onResume and unregistering in onPause means progress, completion and
        // errors only reach the UI while this activity is in the foreground.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener)
    }

    override fun onPause() {
        super.onPause()
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener)
        // Stops any running scan when the activity leaves the foreground, so the callback does not
        // keep firing in the background.
        stopBLEscanner()
    }

    private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@LocksettingsDanabridgeFirmwareupgrade.hideloading()
        }
    }

    /**
     * If the adapter is off, this asks the user to turn Bluetooth on and returns without scanning,
     * so scanning needs another trigger afterwards. A null adapter does nothing at all.
     */
    fun startBLEscanner(){
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter?.isEnabled == false) {
                val i = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivity(i)
                return
            } else {
            mLEScanner = mBluetoothAdapter?.bluetoothLeScanner
            settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()
                    // The filter list is empty, so every advertisement reaches mScanCallback,
                    // which then filters by name.
                    filters = ArrayList()
            mLEScanner?.startScan(filters, settings, mScanCallback)
                iscurrentlyscanning = true
        }
        }
    }

    fun stopBLEscanner(){
        if (mBluetoothAdapter != null) {
            // With Bluetooth off, stopScan is skipped and iscurrentlyscanning keeps its old value.
            if (mBluetoothAdapter?.isEnabled == false) {
                return
            } else {
                mLEScanner = mBluetoothAdapter?.bluetoothLeScanner
                mLEScanner?.stopScan(mScanCallback)
                iscurrentlyscanning = false
            }
        }
    }

    /**
     * Most overrides are empty or only call super. Only progress, completion and error change the
     * UI.
     */
    private val mDfuProgressListener: DfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
        }

        override fun onDeviceConnected(deviceAddress: String) {
            super.onDeviceConnected(deviceAddress)
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
        }

        override fun onDfuProcessStarted(deviceAddress: String) {
            super.onDfuProcessStarted(deviceAddress)
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            super.onEnablingDfuMode(deviceAddress)
        }

        override fun onDeviceDisconnected(deviceAddress: String) {
            super.onDeviceDisconnected(deviceAddress)
        }

        override fun onDeviceDisconnecting(deviceAddress: String) {
            super.onDeviceDisconnecting(deviceAddress)
        }

        override fun onDfuAborted(deviceAddress: String) {
            super.onDfuAborted(deviceAddress)
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            super.onFirmwareValidating(deviceAddress)
        }

        override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal)

            // percent goes straight into both the progress bar and the label, for example 42
            // becomes "42%".
            findViewById<ProgressBar>(R.id.progressBar).progress = percent
            findViewById<TextView>(R.id.txt_progress).text  = percent.toString()+"%"

        }

        override fun onDfuCompleted(deviceAddress: String) {
            super.onDfuCompleted(deviceAddress)

            // The start button is hidden and disabled after success, so the upgrade cannot be run
            // again from this screen.
            findViewById<Button>(R.id.btn_start1).setAlpha(0.0f)
            findViewById<Button>(R.id.btn_start1).setEnabled(false)
            findViewById<TextView>(R.id.txt_status).text = getString(R.string.DFUstep3)
            runOnUiThread(
            {
               // The countdown gives the device time to restart with the new firmware before
               // completion is announced.
               startbootcountdown()
            }
            )
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            super.onError(deviceAddress, error, errorType, message)

            // The status shows the library's numeric error and its message. btn_start1 stays
            // disabled, so a retry means reopening the screen.
            findViewById<TextView>(R.id.txt_status).text = "Error "+error +" "+message
        }
    }

    /**
     * Each tick is posted to the UI thread, so seconds is only changed on that thread. The first
     * tick comes after 1 s and shows 30, the 30th shows 1 and sets seconds to 0, and the 31st
     * tick, about 31 s in, marks completion and cancels the timer.
     */
    fun startbootcountdown(){


        val timer = Timer()
        var seconds = 30

        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                this@LocksettingsDanabridgeFirmwareupgrade.runOnUiThread(
                    {
                        if(seconds == 0) {
                            // Sets the firmwarejustupgraded flag that lives in
                            // LocksettingsActivity's companion object.
                            firmwarejustupgraded = true
                            findViewById<TextView>(R.id.txt_status).text =
                                    getString(R.string.DFUcompleted)
                            findViewById<TextView>(R.id.txt_progress).text = ""
                            findViewById<ImageView>(R.id.img_firmwarecompleted).setAlpha(1.0f)
                            timer.cancel()
                        }
                        else {
                            findViewById<TextView>(R.id.txt_progress).text = seconds.toString()
                            seconds--
                        }
                    }
                )
            }
        }, 1000, 1000)

    }

    /**
     * Filled from SoularCustomClass2.bleService just before connecting, and used by the
     * continuations to disconnect.
     */
    var mService: BluetoothLeEkeyService? = null

    /**
     * Goes ahead only when rVkeys is non-empty, although the key it uses is looked up in
     * danabridgekeysarray. Every failed check returns with a toast before the loading dialog
     * appears or the busy flag is set.
     */
    fun putlockinDFUmode(){

        if (!(rVkeys.isEmpty())) {

            val serial = LocksettingsDanabridgeActivity.selectedDanabridgeSerial


            var selectedDLKey:DLKey? = null

            // Both IDs are compared in uppercase. The loop does not break, so if several keys
            // match, the last one wins.
            for(danabridgekey in LocksettingsDanabridgeActivity.danabridgekeysarray){

                if(danabridgekey.deviceId.toUpperCase() == serial.toUpperCase()){

                    selectedDLKey = danabridgekey

                }

            }

            if(selectedDLKey == null){
                Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
                return
            }

            // Both the device map and the MAC map are keyed by the key's uppercase deviceId.
            val danabridgeV3 = LocksettingsDanabridgeActivity.mDanaBridgesV3[selectedDLKey.deviceId.toUpperCase()]
            if (danabridgeV3 == null){
                Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
                return
            }
            val macdanalockfromdanabridge = LocksettingsDanabridgeActivity.mAllInstallableDanaBridges_MacAddress[selectedDLKey.deviceId.toUpperCase()]


            // The scan data is keyed by the device's own deviceId. When it is missing, null is
            // passed on to touch.
            var scanData = LocksettingsDanabridgeActivity.mAllInstallableDanaBridges_DLBleScanData[danabridgeV3.deviceId?.toUpperCase()]

            // Runs before the Bluetooth checks below, so it is called even when Bluetooth is off.
            danabridgeV3.touch(scanData, -70, macdanalockfromdanabridge)


            if (mBluetoothAdapter == null) {

                Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
                return
            } else if (mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
                return
            }

            // Refuses to connect while LocationTrackingService is running.
            if(isMyServiceRunning(LocationTrackingService::class.java, this)){
                Toast.makeText(this,  "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
                return
            }

            // The shared busy flag stops a second connection attempt while one is under way; this
            // method sets it to true just below.
            if(bluetoothLeEkeyService_busy == true){
                Toast.makeText(this,  "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()

                return
            }
            this.showloading()
            bluetoothLeEkeyService_busy = true

            mService = SoularCustomClass2.bleService

            if (mService != null) {
                // The continuation receives the connection status. Every branch that reaches a
                // result calls bleDisconnect.
                mService!!.bleConnect(
                        danabridgeV3.macAddress,
                        selectedDLKey.type,
                        2,
                        BluetoothLeEkeyService.BLEConnectContinuation {
                            if (it == BluetoothLeEkeyService.BleStatus.Connected) {
                                // Only a DMIDevice goes on to the DFU command. PelratroV3 and
                                // other DMIDevice types take the same steps.
                                if (danabridgeV3 is DMIDevice) {

                                    if(danabridgeV3 is PelratroV3){


                                        System.out.println("DEBUG: enableDfuModeII")
                                        danabridgeV3.enableDfuMode(object : DanaDevice.SettingsContinuation(){
                                            override fun run(status: DanaDevice.Status, settings: MutableMap<LockSetting, Int>) {


                                                // Disconnects before checking the status, so the
                                                // bridge is released whether or not the command
                                                // succeeded. This lets it restart and advertise
                                                // under its DFU name.
                                                mService?.bleDisconnect()
                                                if (status == DanaDevice.Status.OKAY) {

                                                    // UI work is posted to the main thread. On OKAY,
                                                    // scanning starts so the callback can find the
                                                    // bridge once it is in DFU mode.
                                                    runOnUiThread({
                                                        this@LocksettingsDanabridgeFirmwareupgrade.hideloading()
                                                        startBLEscanner()
                                                    })
                                                }
                                                else{
                                                    runOnUiThread({
                                                        this@LocksettingsDanabridgeFirmwareupgrade.hideloading()
                                                        Toast.makeText(applicationContext, "failed to put lock in DFU mode, " + status, Toast.LENGTH_SHORT).show()
                                                    })
                                                }

                                            }

                                        })


                                    }
                                    else {

                                        danabridgeV3.enableDfuMode(
                                                object : DanaDevice.SettingsContinuation() {
                                                    override fun run(
                                                            status: DanaDevice.Status,
                                                            settings: MutableMap<LockSetting, Int>
                                                    ) {
                                                        mService?.bleDisconnect(

                                                        )
                                                        if (status == DanaDevice.Status.OKAY) {

                                                            runOnUiThread({
                                                                this@LocksettingsDanabridgeFirmwareupgrade.hideloading()
                                                                startBLEscanner()
                                                            })
                                                        }
                                                        else{
                                                            runOnUiThread({
                                                                this@LocksettingsDanabridgeFirmwareupgrade.hideloading()
                                                                Toast.makeText(applicationContext, "failed to put lock in DFU mode, " + status, Toast.LENGTH_SHORT).show()
                                                            })
                                                        }
                                                    }
                                                }
                                        )
                                    }

                                }
                            } else {

                                // Any status other than Connected disconnects and shows that
                                // status in a toast.
                                mService?.bleDisconnect(
                                )

                                runOnUiThread({
                                    Toast.makeText(this@LocksettingsDanabridgeFirmwareupgrade,  "could not connect " + it, Toast.LENGTH_SHORT).show()

                                })

                            }
                        })
            }
        }
        else {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        }

    }



    fun showloading() {

        // The dialog can't be cancelled by the user; only hideloading, called after a result or a
        // disconnect broadcast, closes it.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()

    }

    fun hideloading() {

        // Safe to call when no dialog was ever shown, because the null progressDialog makes the
        // check false.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }

    }

    /**
     * Matches by fully qualified class name against the running services. getRunningServices is
     * deprecated, and on newer Android versions it reports only the app's own services, which
     * still covers LocationTrackingService.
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


}
