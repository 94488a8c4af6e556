/*
 * Sets up process-wide state when the application starts: the Bluetooth adapter, the notification
 * manager and channel, and a binding to BluetoothLeEkeyService. The service binding yields the
 * service object that screens use for connections. A local receiver for BLE_DISCONNECTED clears
 * the shared busy flag, which screens set before starting a Bluetooth job.
 */
package com.gallanor.danalockde

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.prirevel.BluetoothLeEkeyService

/**
 * The application: holds what the screens, services and receivers share, and keeps the
 * Bluetooth service bound for all of them.
 */
class SoularCustomClass2 : Application() {

    /**
     * Static fields shared by the whole process. mBluetoothAdapter is null on devices without
     * Bluetooth, and bleService is null until the service is bound.
     */
    companion object {
        var mContext: Context? = null
        var mBluetoothAdapter: BluetoothAdapter? = null
        var bleService: BluetoothLeEkeyService? = null
        var bluetoothLeEkeyService_busy: Boolean = false
        var notificationManager: NotificationManager? = null
        var widgetwasrunningafterreboot: Boolean = false
        var lastTimeProviderChanged: Int? = null
        var ble_last_seen_alldevices: MutableMap<String, Long>? = HashMap()
    }

    private val bleServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type leaves bleService null.
            bleService = (service as? BluetoothLeEkeyService.LocalBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // MainActivity returns early while bleService is null, so no new job starts until the
            // service reconnects.
            bleService = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        System.out.println("*_* onCreate SoularCustomClass2")
        mContext = applicationContext
        mBluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager?.createNotificationChannel(NotificationChannel("com.gallanor.danalockde.news", resources.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // BIND_AUTO_CREATE starts the service if needed. This class does not unbind, so the
        // binding lasts with the process.
        bindService(Intent(this, BluetoothLeEkeyService::class.java), bleServiceConnection, Context.BIND_AUTO_CREATE)
        // a Bluetooth job ends with its link: then the next one may run
        LocalBroadcastManager.getInstance(this).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                bluetoothLeEkeyService_busy = false
            }
        }, IntentFilter(BluetoothLeEkeyService.BLE_DISCONNECTED))
    }
}
