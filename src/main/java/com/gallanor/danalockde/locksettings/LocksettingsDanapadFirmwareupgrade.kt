/*
 * Walks a Danapad through a firmware upgrade in two presses of btn_start1. The first press
 * connects over the shared BLE service, asks the device to enter DFU mode, and then scans for a
 * peripheral named DfuDanaDevice. The second press downloads the firmware zip and hands it to the
 * Nordic DFU service. Scan results set mbtDevice and dfudevicediscovered, and those two fields
 * decide what the next press does. DFU progress reaches the screen through mDfuProgressListener,
 * and a finished upload starts a countdown that sets LocksettingsActivity.firmwarejustupgraded.
 * Key, device and firmware data come from static state of the pairing, Danapad and main
 * activities.
 */
package com.gallanor.danalockde.locksettings

import android.app.ActivityManager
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
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DMIDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.PelratroV3
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_locksettingsfirmwareupgrade.*

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class LocksettingsDanapadFirmwareupgrade: AppCompatActivity() {

    var settings: ScanSettings? = null
    var mLEScanner: BluetoothLeScanner? = null
    var mbtDevice : BluetoothDevice? = null
    /**
     * Stays false until a scan finds the device under its DFU name. While it is false, btn_start1
     * runs putlockinDFUmode; once it is true, btn_start1 runs startupgrade.
     */
    var dfudevicediscovered:Boolean = false
    private var progressDialog: Dialog? = null
    var filters: MutableList<ScanFilter>? = null
    var activity_is_visible:Boolean = false
    var iscurrentlyscanning:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsfirmwareupgrade)


        if ("pelratro" != "gerdalock")
        {
            // set font
            val font          = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val header        = findViewById<TextView>(R.id.locksettings_firmware_header)

            header.typeface = font
        }

        val key =  LockSettingsDanapadPairingActivity.selectedDanapadSerial
        // The firmware map is keyed by upper-case serial. If there is no entry, the string
        // template below prints null as the current version.
        val firmwareversion = MainActivity.mAllDevices_FirmwareVersion[key.toUpperCase()]

        findViewById<TextView>(R.id.locksettings_firmware_text).setText("${getString(R.string.DFUdescription0)} ${firmwareversion} \n\n${getString(R.string.DFUdescription1)} ${LockSettingsDanapadPairingActivity.latestDanapadFW} ${getString(R.string.DFUdescription2)}")

        // Sets the starting state: btn_start1 is active for the DFU-mode step and the completion
        // image is hidden.
        dfudevicediscovered = false
        btn_start1.alpha = 1.0F
        btn_start1.isEnabled = true
        img_firmwarecompleted.alpha = 0.0F


        // Cancel button
        btn_back_locksettings_firmware.setOnClickListener {
            finish()
        }


        // DFU + Update Button
        btn_start1.setOnClickListener {
            if(!dfudevicediscovered)
            {

                // Hides rescan and dims btn_start1 so the DFU-mode request cannot be sent twice
                // while it runs. A matching scan result turns btn_start1 back on.
                btn_start2.alpha = 0.0F
                btn_start2.isEnabled = false
                btn_start1.alpha = 0.5F
                btn_start1.isEnabled = false


                putlockinDFUmode()

            }
            else
            {
                startupgrade()
            }
        }

        // Rescan Button
        btn_start2.setOnClickListener {
            // Rescan restarts the same scan used after the DFU-mode request, then hides its own
            // button.
            startBLEscanner()
            btn_start2.alpha = 0.0F
            btn_start2.isEnabled = false
        }

        // The receiver is registered in onCreate and removed in onDestroy, not in onPause. So a
        // disconnect broadcast dismisses the loading dialog even while the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            disconnectReceiver, IntentFilter("action_ble_disconnected"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hideloading()
        }
    }

    override fun onResume() {
        super.onResume()
        // DFU progress is only delivered between onResume and onPause. Updates that arrive while
        // the screen is paused are not shown.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener)
    }
    override fun onPause()
    {
        super.onPause()
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener)
        // Leaving the screen stops any running scan, and onResume does not restart it.
        stopBLEscanner()
    }

    private val mDfuProgressListener = object : DfuProgressListenerAdapter()
    {
        override fun onDeviceConnected(deviceAddress: String)
        {
            super.onDeviceConnected(deviceAddress)
        }
        override fun onDeviceConnecting(deviceAddress: String)
        {

        }

        override fun onDeviceDisconnected(deviceAddress: String)
        {
            super.onDeviceDisconnected(deviceAddress)
        }

        override fun onDeviceDisconnecting(deviceAddress: String)
        {
            super.onDeviceDisconnecting(deviceAddress)
        }

        override fun onDfuAborted(deviceAddress: String)
        {
            super.onDfuAborted(deviceAddress)
        }



        // Marks the upload as done. btn_start1 is hidden for good, and the countdown covers the
        // time before the device is reported finished.
        override fun onDfuCompleted(deviceAddress: String)
        {
            super.onDfuCompleted(deviceAddress)
            btn_start1.alpha = 0.0F
            btn_start1.isEnabled = false
            txt_status.setText(getString(R.string.DFUstep3))
            runOnUiThread ()
            {
                startbootcountdown()
            }
        }

        override fun onDfuProcessStarted(deviceAddress: String)
        {
            super.onDfuProcessStarted(deviceAddress)
        }

        override fun onDfuProcessStarting(deviceAddress: String)
        {

        }

        override fun onEnablingDfuMode(deviceAddress: String)
        {
            super.onEnablingDfuMode(deviceAddress)
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?)
        {
            super.onError(deviceAddress, error, errorType, message)
            // Shows the library's numeric error code and message. btn_start1 was disabled when the
            // upload began and stays disabled here.
            txt_status.setText("Error " + error + " " + message)
        }

        override fun onFirmwareValidating(deviceAddress: String)
        {
            super.onFirmwareValidating(deviceAddress)
        }

        override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal)
            // The percent value drives both the bar and the text label, for example 42 shows as
            // "42%".
            progressBar.setProgress(percent)
            txt_progress.setText(""+percent+"%")
        }
    }


    private val mScanCallback = object : ScanCallback()
    {
        override fun onScanResult(callbackType: Int, result: ScanResult)
        {

            // Results that arrive after Bluetooth has been switched off are ignored.
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)
                return

            val btDevice = result.device

            if (result.scanRecord != null)
            {
                // The filter list is empty, so every advertising device reaches this callback. The
                // DFU device is recognised only by its advertised name.
                if(btDevice.name == "DfuDanaDevice")
                {

                    // The scan is stopped before the state changes, so further advertisements from
                    // the same device do not run this block again.
                    stopBLEscanner()

                    mbtDevice = btDevice
                    dfudevicediscovered = true
                    btn_start1.alpha = 1.0F
                    btn_start1.isEnabled = true
                    btn_start1.setText(getString(R.string.continuestring))
                    txt_status.setText(getString(R.string.danalockfound))


                }
            }




        }
    }
    /**
     * Does nothing when there is no adapter. If the adapter is off, it asks the user to enable
     * Bluetooth and does not scan. Otherwise it starts a low-latency scan whose results go to
     * mScanCallback.
     */
    fun startBLEscanner() {

        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } else {
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.getBluetoothLeScanner()

                settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()

                filters = mutableListOf<ScanFilter>()

                mLEScanner?.startScan(filters, settings, mScanCallback)


                iscurrentlyscanning = true
            }
        }


    }

    /**
     * Only stops a scan when the adapter exists and is on. It fetches the scanner again rather
     * than relying on the one stored by startBLEscanner.
     */
    fun stopBLEscanner()
    {
        if (SoularCustomClass2.mBluetoothAdapter != null)
        {
            if(SoularCustomClass2.mBluetoothAdapter == null || SoularCustomClass2.mBluetoothAdapter?.isEnabled == true)
            {
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.getBluetoothLeScanner()

                mLEScanner?.stopScan(mScanCallback)
                iscurrentlyscanning = false
            }
        }
    }


    var mService: BluetoothLeEkeyService? = null
    /**
     * Runs its guards in order (keys, matching key, device, adapter, auto-unlock service, busy
     * flag), showing a toast and returning at the first failure. Only after all of them pass does
     * it show the loading dialog and connect.
     */
    fun putlockinDFUmode()
    {




        if(MainActivity.rVkeys.isEmpty())
        {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }


        val selectedDanapadSerial = LockSettingsDanapadPairingActivity.selectedDanapadSerial

        // The loop does not break, so if several keys match the serial (compared
        // case-insensitively), the last one wins.
        var key: DLKey? = null
        for ( dlkey in LocksettingsDanapadActivity.danapadkeysarray) {
            if (dlkey.deviceId.toUpperCase() == selectedDanapadSerial.toUpperCase()) {
                key = dlkey
            }
        }

        if (  key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }


        // Requires mDanaPadsV3 to be initialised, because the !! throws when it is null. The map
        // is keyed by upper-case device id.
        val dlDevice = LocksettingsDanapadActivity.mDanaPadsV3!![key.deviceId.toUpperCase()]



        if (dlDevice == null)
        {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }


        val macadress = MainActivity.mAllDevices_MacAddress[key.deviceId.toUpperCase()]
        // Gives the device object its stored scan data and MAC address before connecting through
        // it.
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()] , -70, macadress)


        if ( SoularCustomClass2.mBluetoothAdapter == null )
        {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if ( SoularCustomClass2.mBluetoothAdapter?.isEnabled  == false)
        {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        // Refuses to proceed while LocationTrackingService is running, so that the two do not
        // compete for the BLE link.
        if (isMyServiceRunning(LocationTrackingService::class.java, this))
        {
            Toast.makeText(this, "Can\u00b4 load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy)
        {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()

        // Claims the shared BLE service before connecting, so other callers that check the flag
        // stay away.
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService


        // The callback gets the connection status. Any status other than Connected disconnects and
        // shows a toast, and no DFU request is sent.
        mService?.bleConnect(dlDevice.macAddress, key.type, 2) { status ->
            if (status != BluetoothLeEkeyService.BleStatus.Connected)
            {
                mService?.bleDisconnect()

                runOnUiThread {
                    Toast.makeText(this, "could not connect " + status, Toast.LENGTH_SHORT).show()
                }
                return@bleConnect
            }


            // Only DMIDevice instances receive the DFU-mode request. The PelratroV3 branch differs
            // from the other branch only by its debug print.
            if ( dlDevice is DMIDevice)
            {
                if ( dlDevice is PelratroV3)
                {
                    println("DEBUG: enableDfuModeII")
                    dlDevice.enableDfuMode(object : DanaDevice.SettingsContinuation() {
                        override fun run(status: DanaDevice.Status, settings: Map<LockSetting,Int>)
                        {
                            // The link is released before the status is checked, so it is freed on
                            // both success and failure. On success the scan then looks for the
                            // device under its DFU name.
                            mService?.bleDisconnect()


                            if(status != DanaDevice.Status.OKAY)
                            {
                                runOnUiThread {

                                    hideloading()

                                    Toast.makeText(applicationContext, "failed to put lock in DFU mode, " + status,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                return
                            }

                            runOnUiThread {

                                hideloading()

                                startBLEscanner()

                            }


                        }
                    })
                }
                 else {
                    // Same sequence as the PelratroV3 branch: disconnect, report failure with a
                    // toast, or on OKAY hide the dialog and start scanning.
                    dlDevice.enableDfuMode(object : DanaDevice.SettingsContinuation() {

                        override fun run(status: DanaDevice.Status, settings: Map<LockSetting,Int>) {
                            mService?.bleDisconnect()


                            if(status != DanaDevice.Status.OKAY)
                            {
                                runOnUiThread {

                                    hideloading()


                                    Toast.makeText(applicationContext,"failed to put lock in DFU mode, " + status,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                return
                            }

                            runOnUiThread {

                                hideloading()

                                startBLEscanner()

                            }



                        }
                    })
                }
            }

        }


    }

    /**
     * Returns true as soon as any entry in the running-services list has the same class name as
     * serviceClass.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }


    /**
     * Returns silently when no DFU device has been found. It builds the DFU starter first, then
     * downloads the firmware, and only starts the upload after the download succeeds.
     */
    fun startupgrade()
    {


        if (mbtDevice == null)
        {
            return
        }

        // The target is the address and name of the device found by the scan, and the bond is not
        // kept after the upload.
        val starter = DfuServiceInitiator(mbtDevice!!.address)
            .setDeviceName(mbtDevice?.name)
            .setKeepBond(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O onward, notifications need a channel. This creates the channel used
            // by the DFU service's notification.
            DfuServiceInitiator.createDfuNotificationChannel(this)
        }
        // Turns on the library's buttonless secure-DFU option for this starter.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)


        // An empty URL only shows a toast. Nothing is downloaded and btn_start1 stays usable.
        if ( LockSettingsDanapadPairingActivity.latestFWURL == "")
        {
            Toast.makeText(this, "No Firmware URL found..", Toast.LENGTH_SHORT).show()
        }
        else
        {
            showloading()

            txt_status.setText(getString(R.string.downloadingfirmware))

            // Each call creates a new temporary zip file, and the download is written into it.
            val tempfile = File.createTempFile("pelratro_firmware", ".zip")
            var fwUrl = LockSettingsDanapadPairingActivity.latestFWURL

            // This starts downloading the asset specified in the path parameter
            Fuel.download(fwUrl)
                .destination { response, url ->
                    tempfile
                }
                .response { req: Request, res: Response, result: Result<ByteArray, FuelError> ->
                    when (result) {
                        is Result.Failure -> {

                            // On failure the loading dialog is closed and btn_start1 stays
                            // enabled, so the upgrade can be tried again.
                            hideloading()
                            Toast.makeText(this, "Could not download firmware..", Toast.LENGTH_SHORT).show()
                        }
                        is Result.Success -> {
                            hideloading()


                            txt_status.setText(getString(R.string.uploadingfirmware))

                            // Disables btn_start1 so the upload cannot be started twice. It stays
                            // off until onDfuCompleted hides it.
                            btn_start1.alpha = 0.5F
                            btn_start1.isEnabled = false

                            // The zip is passed by file path, and DfuService does the upload,
                            // reporting back through mDfuProgressListener.
                            starter.setZip(null, tempfile.absolutePath)
                            starter.start(this, DfuService::class.java)
                        }
                    }
                }
        }
    }


    /**
     * Ticks once per second, starting one second after the call. Each tick shows the counter and
     * then lowers it: 30 shows after 1 s and 1 after 30 s. The tick at 31 s finds 0, shows the
     * completion state and cancels the timer.
     */
    fun startbootcountdown()
    {

        val timer = Timer()
        var counter = 30


        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                this@LocksettingsDanapadFirmwareupgrade.runOnUiThread(java.lang.Runnable {
                    if (counter == 0)
                    {

                        // This flag lets the settings screen know that the firmware has just been
                        // replaced.
                        LocksettingsActivity.firmwarejustupgraded = true
                        txt_status.setText(getString(R.string.DFUcompleted))
                        txt_progress.setText("")

                        img_firmwarecompleted.alpha = 1.0F
                        timer.cancel()

                    }
                    else
                    {
                        txt_progress.setText(counter.toString())
                        counter--
                    }
                })
            }
        }, 1000, 1000)
    }


    /**
     * Each call creates a new non-cancelable dialog with a transparent window background and shows
     * it, so only hideloading or a disconnect broadcast can close it.
     */
    fun showloading() {
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // Dismisses only when a dialog exists and is showing, so calling this again, or before
        // showloading, does nothing.
        if (progressDialog?.isShowing == true)
            progressDialog?.dismiss()
    }
}
