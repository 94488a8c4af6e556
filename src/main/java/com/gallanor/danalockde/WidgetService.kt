/*
 * Runs one lock or unlock command for PelratroAppWidget as a service, then reports the outcome as
 * a WIDGET_DONE broadcast with a "msg" extra. onStartCommand reads the lock id and command from
 * the intent. After a delay (a 10 s BLE scan on the first run after reboot, 500 ms otherwise), it
 * calls unlocklock or locklock. Those decrypt the stored key list and pick the key for the lock.
 * They then either talk to the lock over Bluetooth LE through the shared bleService, or hand over
 * to remoteLockUnlockLogic. The remote path is taken when the key has a paired device and the lock
 * prefers the bridge, or when Bluetooth is unusable; it either calls the server's execute endpoint
 * and polls for the result, or posts a confirmation notification. The lockunlocklockgotcallback
 * flag is shared by the BLE callbacks, disconnectReceiver and stopthisservice, and it decides
 * whether a deferred stop goes through; successful operations are also logged to the server and
 * announced as a push event.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.PRIORITY_MIN
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.LockableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.GeneralSecurityException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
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

/**
 * Runs as a foreground service on API 26+ from onCreate until a delayed stopSelf. Its state is the
 * per-instance fields below plus static state in SoularCustomClass2 (last-seen map, adapter, busy
 * flag, bleService, notification manager) and MainActivity's battery cache.
 */
class WidgetService : Service() {

    /**
     * Lock id taken from the "lock" extra and upper-cased. It is matched against each key's
     * deviceId ignoring case, used in upper case to look up the bridge and Wi-Fi prefs entries,
     * and sent as the device id to the server. It is null when the extra is missing, and then
     * unlocklock, locklock, remoteLockUnlockLogic and remotelockunlock all bail out with a
     * notification.
     */
    var currentLockinWidgetService: String? = null


    // Bluetooth LE scanner boilerplate
    var mLEScanner: BluetoothLeScanner? = null
    var settings: ScanSettings? = null
    var filters: MutableList<ScanFilter>? = null
    /**
     * Records, per Bluetooth address, the wall-clock time of the latest advertisement into the
     * shared SoularCustomClass2.ble_last_seen_alldevices map; scan results are used for nothing
     * else here.
     */
    private val mScanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Log.d("tpk_ble_scan", "onScanFailed: $errorCode")
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            try {
                if (result != null && result.device!= null) {
                    if (result.device.address != null) {
                        // Each result overwrites the earlier time for that address, so the map
                        // keeps only the most recent sighting, in epoch milliseconds. If the map
                        // itself is null, the ?. skips the write.
                        SoularCustomClass2.ble_last_seen_alldevices?.set(result.device.address,System.currentTimeMillis())
                    }
                }

            } catch (e:Exception) {
                // Any exception from handling a result is logged and swallowed rather than thrown
                // on the scanner's callback thread.
                Log.d("tpk_exception","e: $e")
            }

        }

    }
    /**
     * Set true after startScan and false after stopScan; within this class only these two methods
     * write it.
     */
    var iscurrentlyscanning: Boolean = false
    /**
     * Called on the first start after reboot (see onStartCommand). With no adapter it does
     * nothing. With Bluetooth off it asks the user to enable it and returns without scanning, and
     * the command still runs when the 10 s timer fires.
     */
    fun startBLEscanner() {
        if(SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled() == false) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // A service has no activity task of its own, so FLAG_ACTIVITY_NEW_TASK is needed
                // to start the enable request from this context.
                startActivity(enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } else {
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                // An empty filter list with LOW_LATENCY settings reports every advertising device,
                // which fills the last-seen map for all nearby locks rather than just the target.
                filters = ArrayList()
                mLEScanner?.startScan(filters, settings, mScanCallback)
                iscurrentlyscanning = true
            }
        }
    }
    /**
     * Mirrors startBLEscanner. If Bluetooth has been turned off in the meantime, it returns early
     * and iscurrentlyscanning keeps its old value.
     */
    fun stopBLEscanner() {
        if(SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled() == false) {
                return
            } else {
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                // stopScan must receive the same callback object that was given to startScan,
                // which is why mScanCallback is a single field and not created per call.
                mLEScanner?.stopScan(mScanCallback)
                iscurrentlyscanning = false
            }
        }
    }



    /**
     * Creates the low-importance channel for the foreground notification and returns its id.
     * Calling createNotificationChannel again with an existing id does not create a second
     * channel, so repeated service starts are fine.
     */
    @RequiresApi(26)
    private fun createNotificationChannel() :String {
        val channelId = "com.gallanor.danalockde.widgetinprogress"
        val channelName = "Widget Progress Indicator"
        val chan = NotificationChannel(channelId,
            channelName, NotificationManager.IMPORTANCE_LOW)
        chan.lightColor = Color.BLUE
        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        return channelId
    }

    /**
     * On API 26+ a notification must name an existing channel, so the channel is created first.
     * Below 26 the id stays empty, and onCreate only calls this method on 26+ anyway.
     */
    @SuppressLint("NewApi")
    private fun startForeground() {
        var channelId: String = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel()

        }

        // setOngoing together with PRIORITY_MIN keeps the notification in place for the service's
        // lifetime while keeping it low in the shade.
        val notification = NotificationCompat.Builder(this, channelId)
            .setOngoing(true)
            .setSmallIcon(R.drawable.autounlock_ingrogress)
            .setPriority(PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentTitle("Widget Locking in Progress..")
            .build()

        // Promotes the service with notification id 101; onDestroy removes this notification again
        // with stopForeground(true).
        startForeground(101, notification)
    }

    /**
     * Listens on the local broadcast bus for "action_ble_disconnected". onCreate registers it and
     * onDestroy unregisters it, so it only fires while this instance exists.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra reads as status 0.
            val status: Int = intent.getIntExtra(
                "extra_disconnected_status",
                0
            )

            // A failure is reported only while no lock or unlock result has arrived, i.e. the link
            // dropped between bleConnect and the device callback. Setting the flag afterwards
            // keeps a repeated broadcast from sending a second report, and it lets stopthisservice
            // actually stop the service.
            if (!lockunlocklockgotcallback) {
                sendstatusfailed(status)
                lockunlocklockgotcallback = true
            }
            // Both branches call stopthisservice, so every status, including 0 and 19, leads to
            // the same deferred stop.
            when (status) {
                0, 19 -> {
                    stopthisservice()
                }

                else -> {
                    stopthisservice()
                }

            }
        }
    }

    /**
     * Returning null makes the service unbindable; it runs only when started with an intent.
     */
    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    /**
     * Upper-cased "command" extra. Only "UNLOCK" and "LOCK" run anything; any other value, or
     * null, gets an empty failure message and a stop.
     */
    var currentlockingcommand: String? = null


    /**
     * Every start replaces the lock id and the command and schedules its own delayed run. That run
     * reads the fields when it fires, not when it was scheduled, so two quick starts can both act
     * on the second command.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY means the system may restart the service with a null intent; both fields
        // are then null, so no command runs and the widget gets a failure before the stop.
        currentLockinWidgetService = intent?.getStringExtra("lock")?.toUpperCase()
        currentlockingcommand = intent?.getStringExtra("command")?.toUpperCase()
        // While SoularCustomClass2.widgetwasrunningafterreboot is false, the service scans for 10
        // s so ble_last_seen_alldevices is filled before the command runs. It then sets the flag,
        // so later starts in the same process skip the scan.
        if (SoularCustomClass2.widgetwasrunningafterreboot == false) {
            startBLEscanner()
            // Handler() binds to the looper of the calling thread. onStartCommand runs on the main
            // thread, so the delayed block and the lock code it calls run there too.
            Handler().postDelayed({
                SoularCustomClass2.widgetwasrunningafterreboot = true
                stopBLEscanner()
                if (currentlockingcommand == "UNLOCK") {
                    unlocklock()
                } else if (currentlockingcommand == "LOCK") {
                    locklock()
                } else {
                    sendFailMessageAndStop("")
                }
            }, 10000)
        } else {
            // normal run, send the command without waiting for a BLE scan
            Handler().postDelayed({
                if (currentlockingcommand == "UNLOCK") {
                    unlocklock()
                } else if (currentlockingcommand == "LOCK") {
                    locklock()
                } else {
                    sendFailMessageAndStop("")
                }
            }, 500)
        }
        return START_STICKY
    }

    /**
     * Runs once per service instance, before the first onStartCommand. The receiver is registered
     * first, so a disconnect during the command is always seen.
     */
    override fun onCreate() {
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only on API 26+; on older releases the service runs without a foreground
            // notification.
            startForeground()
        }
    }

    /**
     * Undoes onCreate: removes the foreground notification and unregisters disconnectReceiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    /**
     * Stops the service after 5 seconds, but only if lockunlocklockgotcallback is true by then.
     * Callers that return before a connection attempt leave it at its initial true, so the
     * service stops.
     */
    fun stopthisservice() {
        val mHandler10 = Handler()
        mHandler10.postDelayed(
            Runnable {
                // The flag is read when the runnable fires, not when it was posted, so a BLE
                // result arriving within the 5 s still allows the stop. If the flag is false at
                // that moment, nothing stops, and a later call, such as the one from
                // disconnectReceiver, has to try again.
                if (lockunlocklockgotcallback) {
                    stopSelf()
                }
            }, 5000
        )
    }

    /**
     * Tells the widget that the BLE link dropped with the given status; status 19, for example,
     * gives the msg "Failed Disc. 19". It is called from disconnectReceiver.
     */
    fun sendstatusfailed(state: Int) {
        val intent = Intent(this, PelratroAppWidget::class.java)
        intent.action = "WIDGET_DONE"
        intent.putExtra("msg", "Failed Disc. " + state)
        var pi: PendingIntent?
        if (Build.VERSION.SDK_INT >= 31) {
            // The request code is the current time in seconds. A PendingIntent with an equal
            // intent and request code is reused, and without an update flag its older extras are
            // kept. A new second therefore gives each message its own PendingIntent, while two
            // sends in the same second share one. API 31+ requires an explicit mutability flag,
            // hence FLAG_MUTABLE there and 0 below.
            pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, PendingIntent.FLAG_MUTABLE)
        } else {
            pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, 0)
        }
        pi.send()
    }

    /**
     * True while no BLE operation is outstanding. unlocklock and locklock set it false right
     * before bleConnect, and the device callback or disconnectReceiver sets it back to true.
     * stopthisservice stops the service only if it is true at the 5 s mark, and disconnectReceiver
     * reports a failure only while it is still false.
     */
    var lockunlocklockgotcallback: Boolean = true

    /**
     * Unlocks currentLockinWidgetService. It checks in order: the lock id is present, the stored
     * keys are present and decrypted, the MAC map is present, and a key exists for the lock. It
     * then takes either the remote path (preferred bridge, or no usable Bluetooth with a paired
     * device) or a BLE connect. Each early exit posts a notification and calls stopthisservice;
     * results from the BLE path go to the widget as WIDGET_DONE.
     */
    fun unlocklock() {
        if (currentLockinWidgetService == null) {
            sendnotification("unlocklock()", "currentLockinWidgetService == null", true, (System.currentTimeMillis() / 1000).toInt())
            stopthisservice()
            return
        }

        val sharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val gson = Gson()
        val userkeys: MutableList<DLKey> = mutableListOf()
        var mAllDevices_MacAddress = HashMap<String?, String?>()
        // A missing pref reads as "" and ends in the "userkeys.isEmpty" notification at the
        // bottom, the same as a null value.
        val Profile_userkeys = sharedPref.getString("com.gallanor.danalockde.userkeys", "")
        if (Profile_userkeys != null) {
            if (Profile_userkeys.isNotEmpty()) {
                // storage key: prefix + first five chars of the trimmed reversed resource string, reversed, + the rest
                val AndroidKeystoreMasterKeyString = resources.getString(R.string.dana_blue)
                val KeyPrefixString = "LnzPr"
                val AndroidKeystoreMasterKeyStringreversed =
                    AndroidKeystoreMasterKeyString.reversed().removeRange(0, 5)
                val basestring =
                    KeyPrefixString + AndroidKeystoreMasterKeyStringreversed.removeRange(
                        5, AndroidKeystoreMasterKeyStringreversed.length
                    ).reversed() + AndroidKeystoreMasterKeyStringreversed.removeRange(
                        0,
                        5
                    )
                // keys() builds the SecretKeys from basestring and CipherTextIvMac parses the
                // stored string form. decryptString verifies the MAC before returning the
                // plaintext JSON.
                val secretKey = AesCbcWithIntegrity.keys(basestring)
                val dbvalue = AesCbcWithIntegrity.CipherTextIvMac(Profile_userkeys)
                val dbvaluedecrypted = AesCbcWithIntegrity.decryptString(dbvalue, secretKey)
                // V2 keys come from the "PLCIRS" array and V3 keys from "keys", each in its own
                // try. A blob lacking one array still yields the other kind of key. A blob lacking
                // both leaves userkeys empty and, once the MAC map check passes, ends at "Key ==
                // null".
                try {
                    userkeys.addAll(
                        DLV2Key.parseJson2DLKeysList(
                            JSONObject(dbvaluedecrypted).getJSONArray("PLCIRS")
                        )
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                try {
                    userkeys.addAll(
                        DLV3Key.parseJson3DLKeysList(
                            JSONObject(
                                dbvaluedecrypted
                            ).getJSONArray("keys")
                        )
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // The lock-id-to-MAC map is stored as Gson JSON. An empty pref ends the run with
                // an error even when a key for the lock would be found.
                val Profile_mAllDevices_MacAddress =
                    sharedPref.getString("com.gallanor.danalockde.mAllDevices_MacAddress", "") ?: ""
                if (Profile_mAllDevices_MacAddress.isNotEmpty()) {
                    val type =
                        object : TypeToken<HashMap<String?, String?>?>() {}.type
                    mAllDevices_MacAddress = gson.fromJson(
                        Profile_mAllDevices_MacAddress,
                        type
                    )
                } else {
                    sendnotification("unlocklock()", "error deserialize mAllDevices_MacAddress", true, (System.currentTimeMillis() / 1000).toInt())
                    stopthisservice()
                    return
                }
                // Matching ignores case on both sides. If several keys share the device id, the
                // last one in list order wins, and V3 keys come after V2 keys.
                var key: DLKey? = null
                for (keyitem in userkeys) {
                    if (keyitem.deviceId.toUpperCase() == currentLockinWidgetService!!.toUpperCase()) {
                        key = keyitem
                    }
                }
                if (key == null) {
                    sendnotification("unlocklock()", "Key == null", true, (System.currentTimeMillis() / 1000).toInt())
                    stopthisservice()
                    return
                }
                // The device built from the key supplies the MAC for bleConnect and receives touch
                // and the unlock call below.
                val device = DLDevice.getDevice(key)

                var iskeyshared = false
                // Only a V3 key with a non-null pairedDevice counts as iskeyshared, and in this
                // method only such keys can reach remoteLockUnlockLogic.
                if (key.type == DLKey.DLKeyType.V3) {
                    if ((key as DLV3Key).pairedDevice != null) {
                        iskeyshared = true
                    }
                }

                // BRIDGE
                if (iskeyshared) {
                    val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                    val pairedmac_upercase = currentLockinWidgetService!!.toUpperCase()
                    // The bridge-preference set holds upper-cased lock ids. A match sends the
                    // command to the server right away, and BLE is never tried. When the pref is
                    // absent, both the default and the ?: yield an empty set.
                    val dbpreferbridge: MutableSet<String>? = sharedPref.getStringSet("com.gallanor.danalockde.dbpreferbridge", mutableSetOf()) ?: mutableSetOf()
                    var dotheremoteunlock = false
                    if (dbpreferbridge != null) {
                        val dbpreferbridge2 = if (dbpreferbridge.isNotEmpty()) dbpreferbridge else mutableSetOf()
                        for (dbitem in dbpreferbridge2) {
                            if (dbitem == pairedmac_upercase) {
                                dotheremoteunlock = true
                            }
                        }
                    }
                    if (dotheremoteunlock) {
                        remoteLockUnlockLogic("unlock", key.alias)
                        return
                    }
                }

                // Passes the MAC stored for the upper-cased device id, or null when the map has no
                // entry for it.
                device.touch(null,-70,mAllDevices_MacAddress[key.deviceId.toUpperCase()])
                // With no adapter, or with Bluetooth off, a key with a paired device falls back to
                // the remote path; otherwise the user gets a notification and the service stops.
                // The Bluetooth-off case reuses the "mBluetoothAdapter == null" text.
                if(SoularCustomClass2.mBluetoothAdapter == null) {
                    if (iskeyshared) {
                        remoteLockUnlockLogic("unlock", key.alias)
                        return
                    }
                    sendnotification("unlocklock()", "mBluetoothAdapter == null", true, (System.currentTimeMillis() / 1000).toInt())
                    stopthisservice()
                    return
                }
                if(SoularCustomClass2.mBluetoothAdapter != null) {
                    if (SoularCustomClass2.mBluetoothAdapter?.isEnabled() == false) {
                        if (iskeyshared) {
                            remoteLockUnlockLogic("unlock", key.alias)
                            return
                        }
                        sendnotification("unlocklock()", "mBluetoothAdapter == null", true, (System.currentTimeMillis() / 1000).toInt())
                        stopthisservice()
                        return
                    }
                }
                // While SoularCustomClass2.bluetoothLeEkeyService_busy is set, this run is refused
                // with the connectservicebusy notification instead of starting a second connection
                // on the shared bleService.
                if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
                    sendnotification(
                        "Widget", getString(R.string.connectservicebusy),
                        true, (System.currentTimeMillis() / 1000).toInt())
                    stopthisservice()
                    return
                }
                // The busy flag is claimed before bleConnect, so another caller checking it sees
                // the connection in use. lockunlocklockgotcallback turns false, so stopthisservice
                // calls hold off until a result or a disconnect arrives.
                SoularCustomClass2.bluetoothLeEkeyService_busy = true
                lockunlocklockgotcallback = false
                val bleService = SoularCustomClass2.bleService
                // The callback receives the connection status. Anything but Connected disconnects,
                // notifies with that status and requests a stop.
                bleService?.bleConnect(device.macAddress, key.type, 2) { status ->
                    if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                        bleService?.bleDisconnect()
                        sendnotification(
                            "unlocklock()", "could not connect " + status,
                            true, (System.currentTimeMillis() / 1000).toInt())
                        // lockunlocklockgotcallback is still false here, so this stop only goes
                        // through if the flag has turned true by the 5 s mark, for example through
                        // disconnectReceiver.
                        stopthisservice()
                        return@bleConnect
                    }
                    // Only a LockableDevice gets the unlock call. The inner status is the device
                    // result and shadows the connection status.
                    if (device is LockableDevice) {
                        device.unlock { status ->
                            bleService?.bleDisconnect()
                            // Set right after bleDisconnect, so a disconnect broadcast handled
                            // afterwards adds no "Failed Disc." message and its stopthisservice
                            // call can stop the service.
                            lockunlocklockgotcallback = true
                            if (status != DanaDevice.Status.OKAY) {
                                // A failing device status goes to the widget as "Failed <status>",
                                // using the same per-second request code scheme as
                                // sendstatusfailed.
                                val intent = Intent(this, PelratroAppWidget::class.java)
                                intent.action = "WIDGET_DONE"
                                intent.putExtra("msg", "Failed " + status)
                                var pi: PendingIntent?
                                if (Build.VERSION.SDK_INT >= 31) {
                                    pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, PendingIntent.FLAG_MUTABLE)
                                } else {
                                    pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, 0)
                                }
                                pi.send()

                            } else {
                                // Event id 2 marks an unlock in the activity log, and locklock
                                // sends 1. The battery level 100 is only a fallback, which sendlog
                                // replaces with a cached level when it has one.
                                sendlog(key.deviceId.toUpperCase(),2,100,0,0,0,(System.currentTimeMillis() / 1000).toInt())
                                sendpushevent(key.deviceId.toUpperCase(), key.alias, "UNLOCK")
                                val intent = Intent(this, PelratroAppWidget::class.java)
                                intent.action = "WIDGET_DONE"
                                intent.putExtra("msg", getString(R.string.widgetunlocked))
                                var pi: PendingIntent?
                                if (Build.VERSION.SDK_INT >= 31) {
                                    pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, PendingIntent.FLAG_MUTABLE)
                                } else {
                                    pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, 0)
                                }
                                pi.send()
                            }
                        }
                    }
                }
            } else {
                sendnotification("unlocklock()", "userkeys.isEmpty", true, (System.currentTimeMillis() / 1000).toInt())
                stopthisservice()
                return
            }
        } else {
            sendnotification("unlocklock()", "userkeys.isEmpty", true, (System.currentTimeMillis() / 1000).toInt())
            stopthisservice()
            return
        }

    }

    /**
     * Same flow as unlocklock, step for step, except that it calls device.lock, logs event id 1,
     * sends a "LOCK" push event, reports widgetlocked and passes "lock" to the remote path.
     */
    fun locklock() {
        if (currentLockinWidgetService == null) {
            sendnotification("locklock()", "currentLockinWidgetService == null", true, (System.currentTimeMillis() / 1000).toInt())
            stopthisservice()
            return
        }

        val sharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val gson = Gson()
        val userkeys: MutableList<DLKey> = mutableListOf()
        var mAllDevices_MacAddress = HashMap<String?, String?>()
        val Profile_userkeys = sharedPref.getString("com.gallanor.danalockde.userkeys", "")
        if (Profile_userkeys != null) {
            if (Profile_userkeys.isNotEmpty()) {
                // storage key: prefix + first five chars of the trimmed reversed resource string, reversed, + the rest
                val AndroidKeystoreMasterKeyString = resources.getString(R.string.dana_blue)
                val KeyPrefixString = "LnzPr"
                val AndroidKeystoreMasterKeyStringreversed =
                    AndroidKeystoreMasterKeyString.reversed().removeRange(0, 5)
                val basestring =
                    KeyPrefixString + AndroidKeystoreMasterKeyStringreversed.removeRange(
                        5, AndroidKeystoreMasterKeyStringreversed.length
                    ).reversed() + AndroidKeystoreMasterKeyStringreversed.removeRange(
                        0,
                        5
                    )
                val secretKey = AesCbcWithIntegrity.keys(basestring)
                val dbvalue = AesCbcWithIntegrity.CipherTextIvMac(Profile_userkeys)
                val dbvaluedecrypted = AesCbcWithIntegrity.decryptString(dbvalue, secretKey)
                try {
                    userkeys.addAll(
                        DLV2Key.parseJson2DLKeysList(
                            JSONObject(dbvaluedecrypted).getJSONArray("PLCIRS")
                        )
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                try {
                    userkeys.addAll(
                        DLV3Key.parseJson3DLKeysList(
                            JSONObject(
                                dbvaluedecrypted
                            ).getJSONArray("keys")
                        )
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val Profile_mAllDevices_MacAddress =
                    sharedPref.getString("com.gallanor.danalockde.mAllDevices_MacAddress", "") ?: ""
                if (Profile_mAllDevices_MacAddress.isNotEmpty()) {
                    val type =
                        object : TypeToken<HashMap<String?, String?>?>() {}.type
                    mAllDevices_MacAddress = gson.fromJson(
                        Profile_mAllDevices_MacAddress,
                        type
                    )
                } else {
                    sendnotification("locklock()", "error deserialize mAllDevices_MacAddress", true, (System.currentTimeMillis() / 1000).toInt())
                    stopthisservice()
                    return
                }
                var key: DLKey? = null
                for (keyitem in userkeys) {
                    if (keyitem.deviceId.toUpperCase() == currentLockinWidgetService!!.toUpperCase()) {
                        key = keyitem
                    }
                }
                if (key == null) {
                    sendnotification("locklock()", "Key == null", true, (System.currentTimeMillis() / 1000).toInt())
                    stopthisservice()
                    return
                }
                val device = DLDevice.getDevice(key)

                var iskeyshared = false
                if (key.type == DLKey.DLKeyType.V3) {
                    if ((key as DLV3Key).pairedDevice != null) {
                        iskeyshared = true
                    }
                }

                // BRIDGE
                if (iskeyshared) {
                    val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                    val pairedmac_upercase = currentLockinWidgetService!!.toUpperCase()
                    val dbpreferbridge: MutableSet<String>? = sharedPref.getStringSet("com.gallanor.danalockde.dbpreferbridge", mutableSetOf()) ?: mutableSetOf()
                    var dotheremoteunlock = false
                    if (dbpreferbridge != null) {
                        val dbpreferbridge2 = if (dbpreferbridge.isNotEmpty()) dbpreferbridge else mutableSetOf()
                        for (dbitem in dbpreferbridge2) {
                            if (dbitem == pairedmac_upercase) {
                                dotheremoteunlock = true
                            }
                        }
                    }
                    if (dotheremoteunlock) {
                        remoteLockUnlockLogic("lock", key.alias)
                        return
                    }
                }

                device.touch(null,-70,mAllDevices_MacAddress[key.deviceId.toUpperCase()])
                if(SoularCustomClass2.mBluetoothAdapter == null) {
                    if (iskeyshared) {
                        remoteLockUnlockLogic("lock", key.alias)
                        return
                    }
                    sendnotification("locklock()", "mBluetoothAdapter == null", true, (System.currentTimeMillis() / 1000).toInt())
                    stopthisservice()
                    return
                }
                if(SoularCustomClass2.mBluetoothAdapter != null) {
                    if (SoularCustomClass2.mBluetoothAdapter?.isEnabled() == false) {
                        if (iskeyshared) {
                            remoteLockUnlockLogic("lock", key.alias)
                            return
                        }
                        sendnotification("locklock()", "mBluetoothAdapter == null", true, (System.currentTimeMillis() / 1000).toInt())
                        stopthisservice()
                        return
                    }
                }
                if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
                    sendnotification(
                        "Widget", getString(R.string.connectservicebusy),
                        true, (System.currentTimeMillis() / 1000).toInt())
                    stopthisservice()
                    return
                }
                SoularCustomClass2.bluetoothLeEkeyService_busy = true
                lockunlocklockgotcallback = false
                val bleService = SoularCustomClass2.bleService
                bleService?.bleConnect(device.macAddress, key.type, 2) { status ->
                    if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                        bleService?.bleDisconnect()
                        sendnotification(
                            "locklock()", "could not connect " + status,
                            true, (System.currentTimeMillis() / 1000).toInt())
                        stopthisservice()
                        return@bleConnect
                    }
                    if (device is LockableDevice) {
                        device.lock { status ->
                            bleService?.bleDisconnect()
                            lockunlocklockgotcallback = true
                            if (status != DanaDevice.Status.OKAY) {
                                val intent = Intent(this, PelratroAppWidget::class.java)
                                intent.action = "WIDGET_DONE"
                                intent.putExtra("msg", "Failed " + status)
                                var pi: PendingIntent?
                                if (Build.VERSION.SDK_INT >= 31) {
                                    pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, PendingIntent.FLAG_MUTABLE)
                                } else {
                                    pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, 0)
                                }
                                pi.send()

                            } else {
                                // Event id 1 is the lock counterpart of unlocklock's 2; the
                                // battery fallback of 100 works the same way.
                                sendlog(key.deviceId.toUpperCase(),1,100,0,0,0,(System.currentTimeMillis() / 1000).toInt())
                                sendpushevent(key.deviceId.toUpperCase(), key.alias, "LOCK")
                                val intent = Intent(this, PelratroAppWidget::class.java)
                                intent.action = "WIDGET_DONE"
                                intent.putExtra("msg", getString(R.string.widgetlocked))
                                var pi: PendingIntent?
                                if (Build.VERSION.SDK_INT >= 31) {
                                    pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, PendingIntent.FLAG_MUTABLE)
                                } else {
                                    pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, 0)
                                }
                                pi.send()
                            }
                        }
                    }
                }
            } else {
                sendnotification("locklock()", "userkeys.isEmpty", true, (System.currentTimeMillis() / 1000).toInt())
                stopthisservice()
                return
            }
        } else {
            sendnotification("locklock()", "userkeys.isEmpty", true, (System.currentTimeMillis() / 1000).toInt())
            stopthisservice()
            return
        }

    }

    /**
     * Decides how a remote command proceeds. If the lock has a stored Wi-Fi SSID, location is on
     * (always assumed below API 26) and the phone is on that SSID, the command goes straight to
     * remotelockunlock. Otherwise the user gets a notification with a confirm action, the widget
     * gets an empty failure message and the service stops after 5 s; ActionReceiver handles the
     * confirmation.
     */
    @Throws(UnsupportedEncodingException::class, GeneralSecurityException::class)
    fun remoteLockUnlockLogic(argument: String,alias: String) {
        if (currentLockinWidgetService == null) {
            sendnotification("locklock()", "currentLockinWidgetService == null", true, (System.currentTimeMillis() / 1000).toInt())
            stopthisservice()
            return
        } else {
            val lockuppercase = currentLockinWidgetService!!.toUpperCase()
            var wifissid: String = ""
            val sharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val dbunlockwithoutconfirm: MutableSet<String>? =  sharedPref.getStringSet("com.gallanor.danalockde.dbunlockwithoutconfirm", mutableSetOf()) ?: mutableSetOf()
            if (dbunlockwithoutconfirm != null) {
                val set1 = if (dbunlockwithoutconfirm.isNotEmpty()) dbunlockwithoutconfirm else mutableSetOf()
                for (wifissidset in set1) {
                    // entries are stored as "<lock>;<wifi ssid>"
                    val keyvalue = wifissidset.split(";")
                    // Entries without a ';' are skipped, and with more than one ';' only the first
                    // two fields count. The lock part is compared case-sensitively with the
                    // upper-cased id, so "LOCK1;HomeNet" matches lock "lock1" but "lock1;HomeNet"
                    // does not. A later matching entry in the set's iteration order overwrites an
                    // earlier one.
                    if (keyvalue.size >= 2) {
                    val key = keyvalue[0]
                    val value = keyvalue[1]
                        if (key == lockuppercase) {
                            wifissid = value
                        }
                    }
                }
            }
            var isgpson = false
            // From API 26 the SSID shortcut is taken only while the GPS provider is enabled; below
            // 26 GPS is treated as on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val locationManager =
                    getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                    isgpson = true
                }
            } else {
                // Device below Oreo
                isgpson = true
            }
            if (wifissid != "" && isgpson) {
                // This is an exact string comparison with WifiManager's SSID, which is usually
                // wrapped in double quotes, so the stored value must be in that same form.
                if (wifissid == getWifi()) {
                    remotelockunlock(argument,alias)
                    return
                }
            }
            // An argument other than "unlock" or "lock" posts no notification but still ends with
            // the failure message below.
            if (argument == "unlock") {
                sendnotification_withaction("Widget", getString(R.string.widgetUnlockRemoteConfirmation1) + " " + alias + " " + getString(R.string.widgetUnlockRemoteConfirmation2),
                    false,
                    argument,
                    alias
                )
            } else if (argument == "lock") {
                sendnotification_withaction("Widget", getString(R.string.widgetLockRemoteConfirmation1) + " " + alias + " " + getString(R.string.widgetLockRemoteConfirmation2),
                    false,
                    argument,
                    alias
                )
            }
            // Runs right after the notification is posted, so the widget sees an empty message and
            // the service stops within 5 s while the confirmation stays in the shade.
            sendFailMessageAndStop("")
        }
    }

    /**
     * Posts notification 99 with a single action button. The button broadcasts to ActionReceiver
     * with the action name (bridgeUnlock or bridgeLock), the lock id, the current time in ms and
     * the alias. A new call replaces the earlier notification 99.
     */
    fun sendnotification_withaction(
        Title: String,
        Text: String,
        withtime: Boolean,
        argument: String,
        alias: String
    ) {
        val currentTimeString: String =
            SimpleDateFormat("HH:mm:ss").format(Date())
        var fulltext = ""
        if (withtime) {
            fulltext = "$Text, $currentTimeString"
        } else {
            fulltext = Text
        }


        val intent = Intent(this, ActionReceiver::class.java)
        var actionstring = ""
        if (argument == "unlock") {
            actionstring = "bridgeUnlock"
        } else if (argument == "lock") {
            actionstring = "bridgeLock"
        }

        val currentTime = Calendar.getInstance().timeInMillis


        println("currentTime: " + currentTime)
        println("timeString: " + currentTime.toString())

        intent.putExtra("action", actionstring)
        intent.putExtra("lock", currentLockinWidgetService)
        intent.putExtra("time", currentTime)
        intent.putExtra("timestring", "blabla")
        intent.putExtra("alias", alias)
        val pendingIntent: PendingIntent
        if (Build.VERSION.SDK_INT >= 31) {
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so the button always carries the latest lock, alias and time.
            pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        var plusstring = ""
        if (argument == "unlock") {
            plusstring = getString(R.string.yesremoteunlock)
        } else if (argument == "lock") {
            plusstring = getString(R.string.yesremotelock)
        }
        val action: Notification.Action = Notification.Action.Builder(
            R.drawable.icon_edit,
            plusstring,
            pendingIntent
        ).build()

        // Below API 26 the notification is built with sound and posted directly. On 26+ it goes
        // through the "com.gallanor.danalockde.news" channel and the shared
        // SoularCustomClass2.notificationManager, and nothing is posted while that manager is
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val sounduri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val builder =
                Notification.Builder(applicationContext)
                    .setContentTitle(Title)
                    .setContentText(fulltext)
                    .setSmallIcon(R.mipmap.ic_launcher_pelratro_round)
                    .setColor(R.attr.colorAccent)
                    .setSound(sounduri)
                    .addAction(action)
            val mNotifyMgr =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotifyMgr.notify(99, builder.build())
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = Notification.Builder(this, "com.gallanor.danalockde.news")
                .setContentTitle(Title)
                .setContentText(fulltext)
                .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                .setChannelId("com.gallanor.danalockde.news")
                .addAction(action)
            SoularCustomClass2.notificationManager?.notify(99, builder.build())
        }
    }

    /**
     * Returns the SSID of the current Wi-Fi connection exactly as WifiManager reports it;
     * remoteLockUnlockLogic compares it verbatim with the stored SSID.
     */
    fun getWifi(): String {
        val mWifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return mWifiManager.connectionInfo.ssid
    }


    /**
     * Sends the command to the server's execute endpoint with the decrypted bearer token, then
     * polls for its result. It needs a non-empty stored username and token; if either is missing,
     * it returns without a request or a widget message.
     */
    @Throws(UnsupportedEncodingException::class, GeneralSecurityException::class)
    fun remotelockunlock(argument: String, alias: String) {
        if (currentLockinWidgetService == null) {
            sendnotification("locklock()", "currentLockinWidgetService == null", true, (System.currentTimeMillis() / 1000).toInt())
            stopthisservice()
            return
        }

        val sharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val dbusername = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (dbusername != null) {
            if (dbusername.length > 0) {
                val dbtoken = sharedPref.getString("com.gallanor.danalockde.usertoken", "")
                if (dbtoken != null) {
                    if (dbtoken.length > 0) {
                        // storage key: prefix + first five chars of the trimmed reversed resource string, reversed, + the rest
                        val AndroidKeystoreMasterKeyString = resources.getString(R.string.dana_blue)
                        val KeyPrefixString = "LnzPr"
                        val AndroidKeystoreMasterKeyStringreversed = AndroidKeystoreMasterKeyString.reversed().removeRange(0, 5)
                        val basestring = KeyPrefixString + AndroidKeystoreMasterKeyStringreversed.removeRange(5, AndroidKeystoreMasterKeyStringreversed.length).reversed() + AndroidKeystoreMasterKeyStringreversed.removeRange(0, 5)
                        val secretKey = AesCbcWithIntegrity.keys(basestring)
                        val dbvalue = AesCbcWithIntegrity.CipherTextIvMac(dbtoken)
                        val token = AesCbcWithIntegrity.decryptString(dbvalue, secretKey)
                        val url = "https://api.example/v1/execute"
                        // The body is {"device": <lock id>, "operation": "afi.lock.operate",
                        // "arguments": ["unlock"]}, or with "lock"; JSONObject nests the JSONArray
                        // as it is.
                        val argumentsarray = JSONArray()
                        argumentsarray.put(argument)
                        val gpshashmap = mapOf("device" to currentLockinWidgetService,
                            "operation" to "afi.lock.operate",
                            "arguments" to argumentsarray)

                        val JSON = MediaType.parse("application/json; charset=utf-8")
                        val body = RequestBody.create(JSON, JSONObject(gpshashmap as Map<*, *>).toString())

                        val client = OkHttpClient()
                        val request = Request.Builder()
                            .url(url)
                            .post(body)
                            .addHeader("Authorization", "Bearer " + token)
                            .build()
                        // OkHttp calls these callbacks on its own worker thread. The fail calls
                        // are posted to the main looper because the Handler() created inside
                        // sendFailMessageAndStop needs a looper thread.
                        client.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                val mainHandler = Handler(Looper.getMainLooper())
                                mainHandler.post {
                                    sendFailMessageAndStop("bEx could not contact server")
                                }
                            }

                            override fun onResponse(call: Call, response: Response?) {
                                // A 401 fails with "bEx 401". A 200 is expected to carry a JSON
                                // body with a string "id" to poll. Any other code, or a null
                                // response, fails with "bEx <code>".
                                if (response != null && response.code() == 401) {
                                    val mainHandler = Handler(Looper.getMainLooper())
                                    mainHandler.post {
                                        sendFailMessageAndStop("bEx ${response.code()}")
                                    }
                                } else if (response != null && response.code() == 200) {
                                    // body().string() reads the whole body and closes it, so it
                                    // can be read only once.
                                    var jresult: String? =  response.body()?.string()
                                    var idstring = ""
                                    try {
                                        val jObject = JSONObject(jresult)
                                        // Scans all top-level keys for "id". Missing or unparsable
                                        // JSON leaves idstring empty, which then fails with "bEx
                                        // id is null".
                                        val keysItr: Iterator<String> = jObject.keys()
                                        while (keysItr.hasNext()) {
                                            val key: String = keysItr.next()
                                            if (key == "id") {
                                                val value: Any? = jObject.get(key)
                                                idstring = value as String
                                            }
                                        }
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    } catch (e: NullPointerException) {
                                        e.printStackTrace()
                                    }
                                    if (idstring == "") {
                                        val mainHandler = Handler(Looper.getMainLooper())
                                        mainHandler.post {
                                            sendFailMessageAndStop("bEx id is null")
                                        }
                                    } else {
                                        // The poll clock starts right before the first poll. That
                                        // poll runs on this OkHttp thread, and each later poll
                                        // runs in the callback of the one before.
                                        timePollStarted = Calendar.getInstance().timeInMillis
                                         pollRemoteExecution(idstring,argument,alias)
                                    }
                                } else {
                                    val mainHandler = Handler(Looper.getMainLooper())
                                    mainHandler.post {
                                        sendFailMessageAndStop("bEx ${response?.code()}")
                                    }
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Epoch ms of the first poll for the current remote command; pollRemoteExecution measures its
     * time budget from this value.
     */
    var timePollStarted: Long = 0

    /**
     * Polls the execution id until the server answers SUCCEEDED or anything else, or the budget
     * runs out. For example, with timePollStarted at 1,000,000 ms, a call at 1,049,000 polls
     * again, while one at 1,050,000 has run 50,000 ms and fails with "pollEx timeout". Each
     * recursion starts a new request from inside the previous HTTP callback.
     */
    fun pollRemoteExecution(id: String,argument: String,alias: String) {
        val timePollRunningSince = Calendar.getInstance().timeInMillis - timePollStarted
        println("DEBUG: pollRunningSince " + timePollRunningSince)
        // The time budget is about 50 seconds from timePollStarted, which is set just before the
        // first poll. An INPROGRESS answer polls again right away, with no delay between
        // requests.
        if (timePollRunningSince > 49999) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                sendFailMessageAndStop("pollEx timeout")
            }
            return
        } else {
            pollRemoteExecutionStep2(id) { success, jresult ->
                println("DEBUG: pollRemoteExecution " + success + " " + jresult)
                if (success) {
                    // The result is matched as a substring, case-insensitively. INPROGRESS keeps
                    // polling until the timeout; any other answer ends it as a failure.
                    if (jresult.toUpperCase().contains("SUCCEEDED")) {
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.post {
                            // On success the widget gets widgetunlocked or widgetlocked and a 5 s
                            // stop is scheduled. The activity log and the push event follow, with
                            // the same event ids as the BLE path: 2 for unlock, 1 for lock.
                            sendSuccessMessageAndStop(argument)
                            if (currentLockinWidgetService != null) {
                                if (argument == "unlock") {
                                    sendlog(currentLockinWidgetService!!.toUpperCase(),2,100,0,0,0,(System.currentTimeMillis() / 1000).toInt())
                                    sendpushevent(currentLockinWidgetService!!.toUpperCase(), alias, "UNLOCK")
                                } else if (argument == "lock") {
                                    sendlog(currentLockinWidgetService!!.toUpperCase(),1,100,0,0,0,(System.currentTimeMillis() / 1000).toInt())
                                    sendpushevent(currentLockinWidgetService!!.toUpperCase(), alias, "LOCK")
                                }
                            }
                        }
                    } else if (jresult.toUpperCase().contains("INPROGRESS")) {
                        pollRemoteExecution(id,argument,alias)
                    } else {
                        // Any answer without SUCCEEDED or INPROGRESS goes to the widget verbatim
                        // after "pollEx ".
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.post {
                            sendFailMessageAndStop("pollEx " + jresult)
                        }
                    }
                } else {
                    // success is false for transport errors and non-200 codes, and the text is
                    // then "could not contact server", "401" or the code.
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post {
                        sendFailMessageAndStop("pollEx " + jresult)
                    }
                }
            }
        }
    }

    /**
     * Sends one poll request for the execution id and reports (success, text) to callback on
     * OkHttp's thread. A 200 gives true with the body. Otherwise it gives false with "could not
     * contact server", the status code, or "null" for a null response. With no stored username or
     * token the callback is never called, and the poll chain then ends without a widget message.
     */
    fun pollRemoteExecutionStep2(id: String, callback: (Boolean, String) -> Unit) {
        val sharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val dbusername = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (dbusername != null) {
            if (dbusername.length > 0) {
                val dbtoken = sharedPref.getString("com.gallanor.danalockde.usertoken", "")
                if (dbtoken != null) {
                    if (dbtoken.length > 0) {
                        // storage key: prefix + first five chars of the trimmed reversed resource string, reversed, + the rest
                        val AndroidKeystoreMasterKeyString = resources.getString(R.string.dana_blue)
                        val KeyPrefixString = "LnzPr"
                        val AndroidKeystoreMasterKeyStringreversed = AndroidKeystoreMasterKeyString.reversed().removeRange(0, 5)
                        val basestring = KeyPrefixString + AndroidKeystoreMasterKeyStringreversed.removeRange(5, AndroidKeystoreMasterKeyStringreversed.length).reversed() + AndroidKeystoreMasterKeyStringreversed.removeRange(0, 5)
                        val secretKey = AesCbcWithIntegrity.keys(basestring)
                        val dbvalue = AesCbcWithIntegrity.CipherTextIvMac(dbtoken)
                        val token = AesCbcWithIntegrity.decryptString(dbvalue, secretKey)
                        val url = "https://api.example/v1/poll"
                        val gpshashmap = mapOf("id" to id)

                        val JSON = MediaType.parse("application/json; charset=utf-8")
                        val body = RequestBody.create(JSON, JSONObject(gpshashmap as Map<*, *>).toString())

                        val client = OkHttpClient()
                        val request = Request.Builder()
                            .url(url)
                            .post(body)
                            .addHeader("Authorization", "Bearer " + token)
                            .build()
                        client.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                callback(false,"could not contact server")
                            }

                            override fun onResponse(call: Call, response: Response?) {
                                if (response != null && response.code() == 401) {
                                    callback(false,response.code().toString())
                                } else if (response != null && response.code() == 200) {
                                    var jresult =  response.body()?.string()
                                    // A null body becomes the text "null" via toString, which
                                    // matches neither SUCCEEDED nor INPROGRESS.
                                    callback(true,jresult.toString())
                                } else {
                                    callback(false,response?.code().toString())
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Reports success to the widget and schedules stopSelf in 5 s without checking
     * lockunlocklockgotcallback, unlike stopthisservice. An argument other than "unlock" or "lock"
     * sends an empty msg.
     */
    fun sendSuccessMessageAndStop(argument: String) {
        val intent = Intent(this, PelratroAppWidget::class.java)
        intent.action = "WIDGET_DONE"
        var successstring = ""
        if (argument == "unlock") {
            successstring = getString(R.string.widgetunlocked)
        } else if (argument == "lock") {
            successstring = getString(R.string.widgetlocked)
        }
        intent.putExtra("msg", successstring)
        var pi: PendingIntent?
        if (Build.VERSION.SDK_INT >= 31) {
            pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, PendingIntent.FLAG_MUTABLE)
        } else {
            pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, 0)
        }
        pi.send()
        // Handler() takes the calling thread's looper, so this method has to run on a looper
        // thread; the poll paths post to the main looper for that reason.
        val mHandler10 = Handler()
        mHandler10.postDelayed(
            Runnable {
                stopSelf()
            }, 5000
        )


    }

    /**
     * Same broadcast and unconditional 5 s stop as sendSuccessMessageAndStop, with msg passed
     * through unchanged. An empty msg is used after a confirmation notification and for unknown
     * commands.
     */
    fun sendFailMessageAndStop(msg: String) {
        val intent = Intent(this, PelratroAppWidget::class.java)
        intent.action = "WIDGET_DONE"
        intent.putExtra("msg", msg)
        var pi: PendingIntent?
        if (Build.VERSION.SDK_INT >= 31) {
            pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, PendingIntent.FLAG_MUTABLE)
        } else {
            pi = PendingIntent.getBroadcast(this, (System.currentTimeMillis() / 1000).toInt(), intent, 0)
        }
        pi.send()
        val mHandler10 = Handler()
        mHandler10.postDelayed(
            Runnable {
                stopSelf()
            }, 5000
        )
    }

    /**
     * Posts a plain notification under the given id. Callers pass the current time in seconds, so
     * messages from different seconds stack instead of replacing each other.
     */
    fun sendnotification(Title: String, Text: String, withtime: Boolean, id: Int) {
        val currentTimeString: String =
            SimpleDateFormat("HH:mm:ss").format(Date())
        var fulltext = ""
        // withtime appends the local clock time, so Text "Key == null" at 14:05:09 shows "Key ==
        // null, 14:05:09".
        if (withtime) {
            fulltext = "$Text, $currentTimeString"
        } else {
            fulltext = Text
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val sounduri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val builder =
                Notification.Builder(applicationContext)
                    .setContentTitle(Title)
                    .setContentText(fulltext)
                    .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                    .setColor(R.attr.colorAccent)
                    .setSound(sounduri)
            val mNotifyMgr =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotifyMgr.notify(id, builder.build())
        }
        // On API 26+ the notification goes through the "com.gallanor.danalockde.news" channel and
        // SoularCustomClass2.notificationManager, so nothing shows while that manager is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = Notification.Builder(this, "com.gallanor.danalockde.news")
                .setContentTitle(Title)
                .setContentText(fulltext)
                .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                .setChannelId("com.gallanor.danalockde.news")
            SoularCustomClass2.notificationManager?.notify(id, builder.build())
        }
    }


    /**
     * Uploads one activity record for a lock to danaserver + "/ekey/v3/devices/<mac>/activities"
     * with the decrypted bearer token; the response and any failure are ignored. It needs a stored
     * username and token, otherwise nothing is sent.
     */
    fun sendlog(
        mac: String,
        eventid: Int,
        batterylevel: Int,
        errorcount: Int,
        latchcount: Int,
        unlatchcount: Int,
        locktime: Int
    ) {
        val sharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var dbusername = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (dbusername != null) {
            if (dbusername.length > 0) {
                val dbtoken = sharedPref.getString("com.gallanor.danalockde.usertoken", "")
                if (dbtoken != null) {
                    if (dbtoken.length > 0) {
                        // storage key: prefix + first five chars of the trimmed reversed resource string, reversed, + the rest
                        val AndroidKeystoreMasterKeyString = resources.getString(R.string.dana_blue)
                        val KeyPrefixString = "LnzPr"
                        val AndroidKeystoreMasterKeyStringreversed = AndroidKeystoreMasterKeyString.reversed().removeRange(0, 5)
                        val basestring = KeyPrefixString + AndroidKeystoreMasterKeyStringreversed.removeRange(5, AndroidKeystoreMasterKeyStringreversed.length).reversed() + AndroidKeystoreMasterKeyStringreversed.removeRange(0, 5)
                        val secretKey = AesCbcWithIntegrity.keys(basestring)
                        val dbvalue = AesCbcWithIntegrity.CipherTextIvMac(dbtoken)
                        // From here on the decrypted token shadows the stored dbtoken, and the
                        // Authorization header uses this plaintext value.
                        val dbtoken = AesCbcWithIntegrity.decryptString(dbvalue, secretKey)
                        var level: Int = batterylevel

                        // Battery level lookup: first the in-memory
                        // MainActivity.mAllDevices_BatteryLevel cache. On a miss, the stored Gson
                        // map of string levels is merged into that cache and read again; failing
                        // that, the caller's batterylevel stays. For example, with no cache entry
                        // for "AB12" and a stored {"AB12":"87"}, level becomes 87 and the cache
                        // now holds AB12 with 87.
                        if (MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()] != null) {
                            level = MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()]!!
                        } else {
                            val gson: Gson = Gson()
                            var mAllDevices_batterylevel = HashMap<String, String>()
                            val sharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                            val serializedbatterylevels = sharedPref.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "") ?: ""
                            if (serializedbatterylevels.length > 0) {
                                val type = object : TypeToken<HashMap<String, String>>() {}.type
                                mAllDevices_batterylevel = gson.fromJson(serializedbatterylevels, type)
                            }
                            mAllDevices_batterylevel.forEach {
                                // Every stored entry is copied into the cache, not just this
                                // lock's; toInt throws NumberFormatException on a non-numeric
                                // value.
                                MainActivity.mAllDevices_BatteryLevel[it.key] = it.value.toInt()
                            }
                            if (MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()] != null) {
                                level = MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()]!!
                            }
                        }

                        // The body is {"log": {mac, eventid, batterylevel, errorcount, latchcount,
                        // unlatchcount, locktime}}, with locktime given in epoch seconds by the
                        // callers.
                        val hashmap = mapOf("log" to mapOf("mac" to mac, "eventid" to eventid, "batterylevel" to level, "errorcount" to errorcount, "latchcount" to latchcount, "unlatchcount" to unlatchcount, "locktime" to locktime))
                        val JSON = MediaType.parse("application/json; charset=utf-8")

                        val body = RequestBody.create(JSON, JSONObject(hashmap as Map<*, *>).toString())
                        val url = danaserver + "/ekey/v3/devices/" + mac + "/activities"
                        val client = OkHttpClient()
                        val request = Request.Builder()
                            .url(url)
                            .post(body)
                            .addHeader("Authorization", "Bearer " + dbtoken)
                            .build()
                        client.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {

                            }

                            override fun onResponse(call: Call, response: Response?) {
                                // ignore
                            }
                        })

                    }
                }
            }
        }
    }

    /**
     * Asks the server at firebaseserver + "sendpushevent" to announce an event for a lock and its
     * name; this class sends UNLOCK or LOCK. The decrypted token travels in the JSON body rather
     * than in a header, and the response is ignored.
     */
    fun sendpushevent(lock: String, lockname: String, event: String) {
        val sharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var dbusername = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (dbusername != null) {
            if (dbusername.length > 0) {
                val dbtoken = sharedPref.getString("com.gallanor.danalockde.usertoken","")
                if (dbtoken != null) {
                    if (dbtoken.length > 0) {
                        // storage key: prefix + first five chars of the trimmed reversed resource string, reversed, + the rest
                        val AndroidKeystoreMasterKeyString = resources.getString(R.string.dana_blue)
                        val KeyPrefixString = "LnzPr"
                        val AndroidKeystoreMasterKeyStringreversed = AndroidKeystoreMasterKeyString.reversed().removeRange(0,5)
                        val basestring = KeyPrefixString+ AndroidKeystoreMasterKeyStringreversed.removeRange(5,AndroidKeystoreMasterKeyStringreversed.length).reversed()+AndroidKeystoreMasterKeyStringreversed.removeRange(0,5)
                        val secretKey = AesCbcWithIntegrity.keys(basestring)
                        val dbvalue = AesCbcWithIntegrity.CipherTextIvMac(dbtoken)
                        val dbtoken = AesCbcWithIntegrity.decryptString(dbvalue, secretKey)
                        // Dots become "%2E" before upper-casing, so "first.last" is sent as
                        // "FIRST%2ELAST".
                        dbusername = dbusername.replace(".","%2E")
                        val messagehashmap = mapOf("username" to dbusername.toUpperCase(), "token" to dbtoken, "lock" to lock, "lockname" to lockname, "event" to event)
                        val jsonObject = JSONObject(messagehashmap as Map<*, *>)
                        val JSON = MediaType.parse("application/json; charset=utf-8")
                        val body = RequestBody.create(JSON, jsonObject.toString())
                        val url = firebaseserver + "sendpushevent"
                        val client = OkHttpClient()
                        val request = Request.Builder()
                            .url(url)
                            .post(body)
                            .build()
                        client.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call?, e: IOException?) {

                            }

                            override fun onResponse(call: Call?, response: Response?) {

                            }
                        })

                    }
                }
            }
        }
    }

}
