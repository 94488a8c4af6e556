/*
 * Runs one step of lock installation: it records the lock's unlocked and locked calibration
 * points, then saves the prepared settings, each over a short Bluetooth LE session. All three
 * actions take the same path. They find the key for the serial chosen in InstallLock3Activity,
 * check configure permission and prime a DLDevice from scan data kept by InstallLock2Activity.
 * They then check the adapter and app-wide state, connect through the shared service and send one
 * command. A loading dialog stays up until that command answers or a disconnect broadcast arrives,
 * and a successful save marks the install flow finished and closes the screen.
 */
package com.gallanor.danalockde.installlock

import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.Calibratable
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

/**
 * Every action here first raises the app-wide busy flag in SoularCustomClass2, so only one lock
 * session can start at a time from this screen.
 */
class InstallLock5V3Activity : AppCompatActivity() {
   /**
    * Holds the most recent dialog from showloading, so hideloading can dismiss it later; it stays
    * null until the first action passes its checks.
    */
   private var progressDialog: Dialog? = null

   /**
    * Copied from SoularCustomClass2.bleService just before each connect; when that is null, the
    * safe calls skip the connect and no callback runs.
    */
   var mService: BluetoothLeEkeyService? = null
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_installlock5_v3)
      // Brands other than gerdalock use the Maven Pro header font
      if ("pelratro" != "gerdalock") {
         val opensansregular100 = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
         (findViewById(R.id.setupbridgewifi_header) as TextView).setTypeface(opensansregular100)
      }
      (findViewById(R.id.btn_back_installlock5_v3) as ImageButton).setOnClickListener { finish() }
      (findViewById(R.id.installlock5_v3_unlocked) as TextView).setOnClickListener { calibrateunlocked() }
      (findViewById(R.id.installlock5_v3_locked) as TextView).setOnClickListener { calibratelocked() }
      (findViewById(R.id.btn_scan_setupbridgewifi) as Button).setOnClickListener { savesettings() }
      // Registered here and removed in onDestroy, so the receiver lives exactly as long as the
      // activity.
      val filter = IntentFilter("action_ble_disconnected")
      LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, filter)
   }

   override fun onDestroy() {
      super.onDestroy()
      LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
   }

   /**
    * As a property initializer this runs during construction, before onCreate, so the receiver
    * already exists when onCreate registers it.
    */
   private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
         // This is the only place outside a command result that closes the loading dialog, for
         // example after a failed connect.
         hideloading()
      }
   }

   fun calibrateunlocked() {
      // With no keys at all the search below could not match, so the action stops early with a
      // short message.
      if (MainActivity.mKeys.isEmpty()) {
         Toast.makeText(this, "mKeys.isEmpty", Toast.LENGTH_SHORT).show()
         return
      }
      var selectedDeviceName = InstallLock3Activity.serialToInstall
      var key: DLKey? = null
      // The loop does not stop at a match, so with several keys for the same serial the last one
      // in mKeys wins; matching ignores letter case on both sides.
      for (keyIter in MainActivity.mKeys) {
         if (keyIter.deviceId.uppercase().equals(selectedDeviceName.uppercase())) {
            key = keyIter
         }
      }
      if (key == null) {
         Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
         return
      }
      // Calibrating needs configure rights on the key; without them nothing is connected and no
      // dialog is shown.
      val permissions = key.permissions
      var canLockConfigure = false
      if (permissions.canLockConfigure()) {
         canLockConfigure = true
      }
      if (!canLockConfigure) {
         Toast.makeText(this, "you have no permission to load locksettings", Toast.LENGTH_SHORT).show()
         return
      }
      val device: DLDevice
      device = try {
         // If no device can be built from the key, the action ends here without a message or
         // dialog.
         DLDevice.getDevice(key)
      } catch (e: Exception) {
         return
      }
      // Both scan maps are keyed by the uppercased device id; a serial that was never scanned
      // yields null here and for the scan data.
      val mac = InstallLock2Activity.mAllInstallableDevices_MacAddress[key.deviceId.uppercase()]
      device.touch(InstallLock2Activity.mAllInstallableDevices_DLBleScanData[device.deviceId?.uppercase()], -70, mac)
      // The adapter must exist and be switched on; the second test's null check always holds after
      // the first branch fails.
      if (SoularCustomClass2.mBluetoothAdapter == null) {
         Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
         return
      } else if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
         Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
         return
      }
      // A running LocationTrackingService blocks this action, because both would use the lock
      // connection.
      if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
         Toast.makeText(this, "Can\u00b4 load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
         return
      }
      // Click listeners run on the main thread, so nothing else on this screen can run between
      // this check and setting the flag below.
      if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
         Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
         return
      } else {
         showloading()
      }
      // The flag is raised before connecting so a second tap, or another screen, sees the session
      // as taken.
      SoularCustomClass2.bluetoothLeEkeyService_busy = true
      mService = SoularCustomClass2.bleService

      mService?.bleConnect(device.macAddress, key.type, 2) { status ->
         if (status !== BluetoothLeEkeyService.BleStatus.Connected) {
            // This failure path does not call hideloading; the dialog closes only if an
            // action_ble_disconnected broadcast reaches disconnectReceiver.
            mService?.bleDisconnect()
            // runOnUiThread runs the block at once on the main thread and posts it there from any
            // other thread, so the toast works whichever thread calls back.
            runOnUiThread { Toast.makeText(this@InstallLock5V3Activity, "could not connect " + status, Toast.LENGTH_SHORT).show() }
            return@bleConnect
         }
         // A device that is not Calibratable stays connected with the loading dialog shown
         // and nothing sent.
         if (device is Calibratable) {
            device.setCalibrationPointUnlocked(object : DanaDevice.SettingsContinuation() {
               override fun run(status: DanaDevice.Status, settings: MutableMap<LockSetting, Int>) {
                  // The session is closed before the status is read, so the lock is released on
                  // success and on failure alike.
                  mService?.bleDisconnect()
                  if (status != DanaDevice.Status.OKAY) {
                     runOnUiThread {
                        hideloading()
                        // The application context is used for the toast, so it does not depend on
                        // this activity still being open.
                        Toast.makeText(applicationContext, "failed to set calibration point, " + status, Toast.LENGTH_SHORT).show()
                     }
                     return
                  }
                  runOnUiThread {
                     hideloading()
                     Toast.makeText(applicationContext, getString(R.string.ok), Toast.LENGTH_SHORT).show()
                  }
               }
            } as DanaDevice.Continuation)
         }
      }
   }

   /**
    * Follows the same steps as calibrateunlocked; it differs only in sending
    * setCalibrationPointLocked.
    */
   fun calibratelocked() {
      if (MainActivity.mKeys.isEmpty()) {
         Toast.makeText(this, "mKeys.isEmpty", Toast.LENGTH_SHORT).show()
         return
      }
      var selectedDeviceName = InstallLock3Activity.serialToInstall
      var key: DLKey? = null
      for (keyIter in MainActivity.mKeys) {
         if (keyIter.deviceId.uppercase().equals(selectedDeviceName.uppercase())) {
            key = keyIter
         }
      }
      if (key == null) {
         Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
         return
      }
      val permissions = key.permissions
      var canLockConfigure = false
      if (permissions.canLockConfigure()) {
         canLockConfigure = true
      }
      if (!canLockConfigure) {
         Toast.makeText(this, "you have no permission to load locksettings", Toast.LENGTH_SHORT).show()
         return
      }
      val device: DLDevice
      device = try {
         DLDevice.getDevice(key)
      } catch (e: Exception) {
         return
      }
      val mac = InstallLock2Activity.mAllInstallableDevices_MacAddress[key.deviceId.uppercase()]
      device.touch(InstallLock2Activity.mAllInstallableDevices_DLBleScanData[device.deviceId?.uppercase()], -70, mac)
      if (SoularCustomClass2.mBluetoothAdapter == null) {
         Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
         return
      } else if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
         Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
         return
      }
      if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
         Toast.makeText(this, "Can\u00b4 load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
         return
      }
      if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
         Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
         return
      } else {
         showloading()
      }
      SoularCustomClass2.bluetoothLeEkeyService_busy = true
      mService = SoularCustomClass2.bleService

      mService?.bleConnect(device.macAddress, key.type, 2) { status ->
         if (status !== BluetoothLeEkeyService.BleStatus.Connected) {
            mService?.bleDisconnect()
            runOnUiThread { Toast.makeText(this@InstallLock5V3Activity, "could not connect " + status, Toast.LENGTH_SHORT).show() }
            return@bleConnect
         }
         if (device is Calibratable) {
            device.setCalibrationPointLocked(object : DanaDevice.SettingsContinuation() {
               override fun run(status: DanaDevice.Status, settings: MutableMap<LockSetting, Int>) {
                  mService?.bleDisconnect()
                  if (status != DanaDevice.Status.OKAY) {
                     runOnUiThread {
                        hideloading()
                        Toast.makeText(applicationContext, "failed to set calibration point, " + status, Toast.LENGTH_SHORT).show()
                     }
                     return
                  }
                  runOnUiThread {
                     hideloading()
                     Toast.makeText(applicationContext, getString(R.string.ok), Toast.LENGTH_SHORT).show()
                  }
               }
            } as DanaDevice.Continuation)
         }
      }
   }

   /**
    * Uses the same checks and connect steps as the calibration actions, then writes
    * InstallLock3Activity.msettingsinstallation to the lock.
    */
   fun savesettings() {
      if (MainActivity.mKeys.isEmpty()) {
         Toast.makeText(this, "mKeys.isEmpty", Toast.LENGTH_SHORT).show()
         return
      }
      var selectedDeviceName = InstallLock3Activity.serialToInstall
      var key: DLKey? = null
      for (keyIter in MainActivity.mKeys) {
         if (keyIter.deviceId.uppercase().equals(selectedDeviceName.uppercase())) {
            key = keyIter
         }
      }
      if (key == null) {
         Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
         return
      }
      val permissions = key.permissions
      var canLockConfigure = false
      if (permissions.canLockConfigure()) {
         canLockConfigure = true
      }
      if (!canLockConfigure) {
         Toast.makeText(this, "you have no permission to load locksettings", Toast.LENGTH_SHORT).show()
         return
      }
      val device: DLDevice
      device = try {
         DLDevice.getDevice(key)
      } catch (e: Exception) {
         return
      }
      val mac = InstallLock2Activity.mAllInstallableDevices_MacAddress[key.deviceId.uppercase()]
      device.touch(InstallLock2Activity.mAllInstallableDevices_DLBleScanData[device.deviceId?.uppercase()], -70, mac)
      if (SoularCustomClass2.mBluetoothAdapter == null) {
         Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
         return
      } else if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
         Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
         return
      }
      if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
         Toast.makeText(this, "Can\u00b4 load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
         return
      }
      if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
         Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
         return
      } else {
         showloading()
      }
      SoularCustomClass2.bluetoothLeEkeyService_busy = true
      mService = SoularCustomClass2.bleService

      mService?.bleConnect(device.macAddress, key.type, 2) { status ->
         if (status !== BluetoothLeEkeyService.BleStatus.Connected) {
            mService?.bleDisconnect()
            runOnUiThread { Toast.makeText(this@InstallLock5V3Activity, "could not connect " + status, Toast.LENGTH_SHORT).show() }
            return@bleConnect
         }
         // A device that is not a ConfigurableDevice is left connected with the dialog shown and
         // no settings written.
         if (device is ConfigurableDevice) {
            val configDevice = device as ConfigurableDevice
            configDevice.saveLockSettings(InstallLock3Activity.msettingsinstallation, object : DanaDevice.SettingsContinuation() {
               override fun run(status: DanaDevice.Status, settings: MutableMap<LockSetting, Int>) {
                  mService?.bleDisconnect()
                  if (status != DanaDevice.Status.OKAY) {
                     runOnUiThread {
                        hideloading()
                        Toast.makeText(applicationContext, "failed to save settings, " + status, Toast.LENGTH_SHORT).show()
                     }
                     return
                  }
                  runOnUiThread {
                     hideloading()
                     // The shared flag is set before finish so it is already true when this screen
                     // closes.
                     MainActivity.finishInstallActivities = true
                     finish()
                  }
               }
            } as DanaDevice.Continuation)
         }
      }
   }

   fun showloading() {
      // A new dialog is created on every call and replaces the stored one; the busy flag stops a
      // second call from this screen while a session runs.
      val progressDialogFinal = Dialog(this, R.style.progress_dialog)
      progressDialog = progressDialogFinal
      (progressDialog as Dialog).setContentView(R.layout.dialog)
      (progressDialog as Dialog).setCancelable(false)
      (progressDialog as Dialog).getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
      (progressDialog as Dialog).show()
   }

   /**
    * Does nothing when no dialog has been made or it is already gone, so the result handlers and
    * the disconnect receiver can both call it.
    */
   fun hideloading() {
      if (progressDialog != null && progressDialog!!.isShowing) {
         (progressDialog as Dialog).dismiss()
      }
   }

   /**
    * Compares fully qualified class names of running services; Int.MAX_VALUE places no cap on the
    * list. Since Android 8, getRunningServices reports only this app's own services, which still
    * covers LocationTrackingService.
    */
   fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
      val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
      for (service in manager.getRunningServices(Int.MAX_VALUE)) {
         if (serviceClass.name == service.service.className) {
            return true
         }
      }
      return false
   }
}
