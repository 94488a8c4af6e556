/*
 * Drives a firmware upgrade of the selected lock in two button presses. The first press connects
 * through the shared BLE service and asks the lock to enter DFU mode. A BLE scan then waits for
 * the lock to advertise under its DFU name. The second press downloads the firmware zip and hands
 * it to the DFU service. Progress and completion arrive through a registered DFU listener, which
 * ends with a countdown before the upgrade is flagged as done. The flag dfudevicediscovered and
 * the mbtDevice reference carry state from the scan to the upgrade step.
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
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DMIDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.PelratroV3
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.latestV3FW

import java.io.File
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * Screen state shared between the scan callback, the button handlers and the DFU listener is kept
 * in these mutable fields, so all of them read and write the same instance.
 */
class LocksettingsFirmwareupgrade : AppCompatActivity() {
    var activity_is_visible = false
    var mbtDevice: BluetoothDevice? = null
    var mService: BluetoothLeEkeyService? = null
    /**
     * Chooses what btn_start1 does: while false it starts the DFU-mode step, and once the scan
     * callback sets it true it starts the upload.
     */
    var dfudevicediscovered = false

    /**
     * Registered in onCreate and removed in onDestroy, so a disconnect broadcast closes the
     * loading dialog for the whole life of the screen, not just while it is visible.
     */
    private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hideloading()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsfirmwareupgrade)

        //font
        if ("pelratro" != "gerdalock") {
            val type = Typeface.createFromAsset(
                applicationContext.assets,
                "fonts/Maven-Pro-Light-200-Regular.ttf"
            )

            val menu_title = findViewById<TextView>(R.id.locksettings_firmware_header)
            menu_title.setTypeface(type)
        }

        // The selected key id is read by index from MainActivity state; the !! throws if that slot
        // holds null, so the list must already be filled when this screen opens.
        val key: String = (MainActivity.rVkeys[MainActivity.rVkeys_selected] as String?)!!
        // Device maps are keyed by upper-cased id, so the lookup upper-cases the key the same way
        // before reading the stored firmware version.
        val lockfirmware = MainActivity.mAllDevices_FirmwareVersion[key.uppercase(Locale.getDefault())]
        findViewById<TextView>(R.id.locksettings_firmware_text).setText(getString(R.string.DFUdescription0)+" "+lockfirmware+" \n\n"+getString(R.string.DFUdescription1)+" "+latestV3FW+" "+getString(
            R.string.DFUdescription2))

        // Resets the two-step flow on each creation: start button active, completion image hidden,
        // no DFU device known yet.
        dfudevicediscovered = false
        findViewById<Button>(R.id.btn_start1)!!.alpha = 1f
        findViewById<Button>(R.id.btn_start1)!!.isEnabled = true
        findViewById<ImageView>(R.id.img_firmwarecompleted)!!.alpha = 0f

        //Back Button
        val back = findViewById<ImageButton>(R.id.btn_back_locksettings_firmware)
        back!!.setOnClickListener { finish() }


        val buttoncontinue = findViewById<Button>(R.id.btn_start1)
        // The same button serves both steps. Before discovery it hides the manual scan link, dims
        // and disables itself, and starts the DFU-mode request. After discovery it starts the
        // upload.
        buttoncontinue!!.setOnClickListener {
            if (dfudevicediscovered == false) {
                findViewById<TextView>(R.id.btn_start2)!!.alpha = 0f
                findViewById<TextView>(R.id.btn_start2)!!.isEnabled = false

                findViewById<Button>(R.id.btn_start1)!!.alpha = .5f
                findViewById<Button>(R.id.btn_start1)!!.isEnabled = false
                putlockinDFUmode()
            }else{
                startupgrade()
            }
        }
        val buttonscan = findViewById<TextView>(R.id.btn_start2)
        // Manual fallback that starts scanning for the DFU device without reconnecting to the
        // lock, then hides itself so it cannot start a second scan.
        buttonscan!!.setOnClickListener {
            startBLEscanner()
            findViewById<TextView>(R.id.btn_start2)!!.alpha = 0f
            findViewById<TextView>(R.id.btn_start2)!!.isEnabled = false
        }


        // Listens only on the app-local broadcast channel, so only intents sent through
        // LocalBroadcastManager with this action reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            disconnectReceiver,
            IntentFilter("action_ble_disconnected")
        )

    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    /**
     * The progress listener is registered only between onResume and onPause, so progress and
     * completion callbacks update this screen only while it is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    /**
     * Also stops any running scan, so leaving the screen never leaves a low-latency scan running.
     */
    override fun onPause() {
        super.onPause()
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        stopBLEscanner()
    }

    /**
     * Only the progress, completion and error callbacks change the UI. The other overrides do
     * nothing beyond the base behaviour.
     */
    private val mDfuProgressListener: DfuProgressListenerAdapter = object : DfuProgressListenerAdapter() {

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

        // Writes the percentage to both the progress bar and its label, for example 42 becomes a
        // bar value of 42 and the text "42%".
        override fun onProgressChanged(
            deviceAddress: String, percent: Int, speed: Float,
            avgSpeed: Float, currentPart: Int, partsTotal: Int
        ) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal)
            findViewById<ProgressBar>(R.id.progressBar)!!.progress = percent
            findViewById<TextView>(R.id.txt_progress)!!.text = percent.toString() + "%"
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            super.onFirmwareValidating(deviceAddress)

        }

        override fun onDeviceDisconnecting(deviceAddress: String) {
            super.onDeviceDisconnecting(deviceAddress)

        }

        override fun onDeviceDisconnected(deviceAddress: String) {
            super.onDeviceDisconnected(deviceAddress)

        }

        // Hides the start button so the upload cannot be started again, shows the post-upload
        // status, then begins the boot countdown.
        override fun onDfuCompleted(deviceAddress: String) {
            super.onDfuCompleted(deviceAddress)

            findViewById<Button>(R.id.btn_start1)!!.alpha = 0f
            findViewById<Button>(R.id.btn_start1)!!.isEnabled = false

            findViewById<TextView>(R.id.txt_status)!!.setText(getString(R.string.DFUstep3))

            runOnUiThread(Runnable { startbootcountdown() })

        }

        override fun onDfuAborted(deviceAddress: String) {
            super.onDfuAborted(deviceAddress)
        }

        // Shows the numeric error code and the message side by side in the status text; a null
        // message is printed as the text null.
        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            super.onError(deviceAddress, error, errorType, message)
            findViewById<TextView>(R.id.txt_status)!!.setText("Error "+error.toString()+" "+message)
        }
    }


    var settings: ScanSettings? = null
    var mLEScanner: BluetoothLeScanner? = null
    var filters: MutableList<ScanFilter>? = null
    var iscurrentlyscanning = false

    /**
     * When the adapter is off, it only launches the system enable request and does not scan, so
     * the scan must be started again after Bluetooth is turned on. When no adapter exists, nothing
     * happens.
     */
    fun startBLEscanner() {
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivity(enableBtIntent)
            } else {
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()
                // An empty filter list applies no filtering, so every advertisement is reported
                // and the name check is done in mScanCallback.
                filters = java.util.ArrayList()


                mLEScanner?.startScan(filters, settings, mScanCallback)
                iscurrentlyscanning = true
            }
        }
    }

    /**
     * Fetches the scanner from the adapter again instead of relying on the stored one, and skips
     * stopping when the adapter is off.
     */
    fun stopBLEscanner() {
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {

            } else {
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                mLEScanner?.stopScan(mScanCallback)
                iscurrentlyscanning = false
            }
        }
    }


    /**
     * Picks the lock out of all scan results by its exact advertised name, which it uses only
     * after it has entered DFU mode.
     */
    private val mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                return
            }
            val btDevice = result.device
            // Results without a scan record are ignored, and so are results while the adapter is
            // disabled.
            if (result.scanRecord != null) {
                val deviceName = btDevice.name
                if (deviceName == "DfuDanaDevice") {
                    // The scan stops before the device is stored, so later advertisements from the
                    // same lock do not repeat the UI update.
                    stopBLEscanner()
                    mbtDevice = btDevice
                    dfudevicediscovered = true
                    findViewById<Button>(R.id.btn_start1)!!.alpha = 1f
                    findViewById<Button>(R.id.btn_start1)!!.isEnabled = true
                    findViewById<Button>(R.id.btn_start1)!!.setText(getString(R.string.continuestring))
                    findViewById<TextView>(R.id.txt_status)!!.setText(getString(R.string.danalockfound))
                }
            }
        }
    }


    /**
     * Runs its guards in a fixed order: selected key, matching DLKey, known device, adapter
     * present, adapter enabled, the location service not running, and the shared BLE service not
     * busy. The first guard that fails shows a toast and returns with no connection attempt.
     */
    fun putlockinDFUmode(){
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this@LocksettingsFirmwareupgrade, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId: String = (MainActivity.rVkeys[MainActivity.rVkeys_selected] as String?)!!

        var key: DLKey? = null
        // The loop does not stop at a match, so when several keys share a device id the last one
        // in mKeys is used.
        for (key2 in MainActivity.mKeys) {
            if (key2.deviceId.uppercase(Locale.getDefault()) ==
                deviceId.uppercase(Locale.getDefault())
            ) {
                key = key2
            }
        }
        if (key == null) {
            Toast.makeText(this@LocksettingsFirmwareupgrade, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val device: DLDevice? = MainActivity.mAllDevices[key.deviceId.uppercase(Locale.getDefault())]

        if (device == null) {
            Toast.makeText(this@LocksettingsFirmwareupgrade, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val macAddress = MainActivity.mAllDevices_MacAddress[key.deviceId.uppercase(Locale.getDefault())]

        val bleScanData = MainActivity.mAllDevices_DLBleScanData[device.deviceId?.uppercase(Locale.getDefault())]
        // Passes the cached scan data and MAC address to the device before connecting; this
        // happens even if a later Bluetooth check then aborts.
        device.touch(bleScanData, -70, macAddress)


        if (SoularCustomClass2.mBluetoothAdapter==null) {
            Toast.makeText(this@LocksettingsFirmwareupgrade, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled==false) {
            Toast.makeText(this@LocksettingsFirmwareupgrade, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        // Gives up when LocationTrackingService is running, so this screen does not compete with
        // auto-unlock for the lock connection.
        if(isMyServiceRunning(LocationTrackingService::class.java, this@LocksettingsFirmwareupgrade))
        {
            Toast.makeText(this@LocksettingsFirmwareupgrade, "Can\u00b4 load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        // The busy flag is app-wide in SoularCustomClass2 and is set to true just below, so other
        // screens see the BLE service as taken from here on.
        if(SoularCustomClass2.bluetoothLeEkeyService_busy)
        {

            Toast.makeText(this@LocksettingsFirmwareupgrade, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }


        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true

        mService = SoularCustomClass2.bleService

        // The callback receives the final connection status. Every outcome other than Connected
        // disconnects and shows a toast. A connected device that is not a DMIDevice gets no
        // further step here.
        mService?.bleConnect(device.macAddress, key.type,
            2) { bleStatus ->
            if (bleStatus !== BluetoothLeEkeyService.BleStatus.Connected) {
                mService?.bleDisconnect()

                runOnUiThread(Runnable {
                    Toast.makeText(this@LocksettingsFirmwareupgrade, "could not connect $bleStatus", Toast.LENGTH_SHORT).show()
                })
            }else if (device is DMIDevice) {

                // Both branches make the same enableDfuMode call and handle its result the same
                // way; only the PelratroV3 branch prints a debug line first.
                if (device is PelratroV3) {
                    println("DEBUG: enableDfuModeII")


                    device.enableDfuMode(object : DanaDevice.SettingsContinuation() {
                        override fun run(
                            status: DanaDevice.Status,
                            settings: Map<LockSetting, Int>
                        ) {
                            // Disconnects before checking the status, so the link is closed on
                            // success and failure alike. This lets the lock reboot into DFU mode
                            // and be found by the scan.
                            mService?.bleDisconnect()

                            if (status != DanaDevice.Status.OKAY) {
                                runOnUiThread(Runnable {
                                    hideloading()
                                    Toast.makeText(
                                        applicationContext,
                                        "failed to put lock in DFU mode, $status",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                })
                                return
                            }
                            // On success it closes the dialog and starts the scan on the UI
                            // thread. The scan callback then moves the flow on by setting
                            // dfudevicediscovered.
                            runOnUiThread(Runnable {
                                hideloading()
                                startBLEscanner()
                            })
                        }
                    })
                }else{
                    device.enableDfuMode(object : DanaDevice.SettingsContinuation() {
                        override fun run(
                            status: DanaDevice.Status,
                            settings: Map<LockSetting, Int>
                        ) {
                            mService?.bleDisconnect()
                            if (status != DanaDevice.Status.OKAY) {
                                runOnUiThread(Runnable {
                                    hideloading()
                                    Toast.makeText(
                                        applicationContext,
                                        "failed to put lock in DFU mode, $status",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                })
                                return
                            }
                            runOnUiThread(Runnable {
                                hideloading()
                                startBLEscanner()
                            })
                        }
                    })
                }
            }
        }
    }


    /**
     * Needs mbtDevice, which only the scan callback sets, so it does nothing until a DFU device
     * has been found.
     */
    fun startupgrade(){

        if(mbtDevice==null) return

        val file: File


        // Targets the address found by the scan, not the lock's normal MAC address, and sets
        // setKeepBond(false) so the DFU service does not keep a bond with the device.
        val starter = DfuServiceInitiator(mbtDevice!!.address)
            .setDeviceName(mbtDevice?.name)
            .setKeepBond(false)

        // On Android 8 and later, a notification channel must exist before the DFU service can
        // post its foreground notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this)
        }

        // Lets the DFU library use the buttonless service on secure-DFU devices.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // The download runs only when LocksettingsActivity holds a firmware URL. Otherwise a toast
        // is shown and nothing is uploaded.
        if(LocksettingsActivity.latestFWURL != ""){
            showloading()
            findViewById<TextView>(R.id.txt_status)!!.setText(getString(R.string.downloadingfirmware))

            // A new temp file with this prefix and a .zip suffix is created on each call, and the
            // download is written to it through the destination lambda.
            file = File.createTempFile("pelratro_firmware", ".zip")

            Fuel.download(LocksettingsActivity.latestFWURL)
                .destination { response, url -> file }
                .response{ req, res, result ->
                    when(result){

                        is Result.Failure -> {
                            // On failure the dialog closes and a toast is shown. The DFU flag
                            // stays set, so pressing the button again retries the download.
                            hideloading()
                            Toast.makeText(this, "Could not download firmware..", Toast.LENGTH_SHORT).show()
                        }
                        is Result.Success -> {

                            hideloading()

                            findViewById<TextView>(R.id.txt_status)!!.setText(getString(R.string.uploadingfirmware))
                            findViewById<Button>(R.id.btn_start1)!!.alpha = .5f
                            findViewById<Button>(R.id.btn_start1)!!.isEnabled = false

                            // The zip is passed by file path only, and the service class given to
                            // start receives the upload. Its progress comes back through
                            // mDfuProgressListener.
                            starter.setZip(null, file.getAbsolutePath())
                            starter.start(this, DfuService::class.java)

                        }
                    }
                }

        }else{
            Toast.makeText(this, "No Firmware URL found..", Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * The countdown waits 1 s, then ticks each second and shows 30, 29 down to 1. On the tick
     * after 1, about 31 s after the start, it sets firmwarejustupgraded, shows the completion text
     * and image, and cancels the timer.
     */
    fun startbootcountdown(){

        val timer = Timer()
        // The counter is captured by the TimerTask and only changed inside runOnUiThread, so each
        // read and decrement happens on the main thread.
        var timercount = 30

        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread{
                    when {
                        timercount==0 -> {

                            LocksettingsActivity.firmwarejustupgraded = true

                            findViewById<TextView>(R.id.txt_status)!!.setText(getString(R.string.DFUcompleted))
                            findViewById<TextView>(R.id.txt_progress)!!.setText("")
                            findViewById<ImageView>(R.id.img_firmwarecompleted)!!.alpha = 1f

                            timer.cancel()
                        }
                        else -> {
                            findViewById<TextView>(R.id.txt_progress)!!.setText(timercount.toString())
                            timercount--
                        }
                    }
                }
            }
        }, 1000, 1000)
    }


    private var progressDialog: Dialog? = null
    /**
     * Each call creates a new dialog and replaces the stored reference, so hideloading dismisses
     * only the dialog from the most recent call. The dialog cannot be cancelled by the user.
     */
    fun showloading(){
        progressDialog = Dialog(this@LocksettingsFirmwareupgrade, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog!!.setCancelable(false)
        progressDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog!!.show()
    }

    /**
     * Safe to call when no dialog was ever shown or it is already closed; both cases are checked
     * before dismissing.
     */
    fun hideloading(){
        if (progressDialog!=null && progressDialog!!.isShowing()) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Compares fully qualified class names against the services reported by ActivityManager and
     * returns true on the first match, otherwise false.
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

}
