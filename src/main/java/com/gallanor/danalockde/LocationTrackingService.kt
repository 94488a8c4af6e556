/*
 * Runs a foreground service that waits for a location fix and then connects over Bluetooth LE to
 * one lock. Depending on a stored list, it either unlocks the lock or posts a tap-to-unlock
 * notification. onStartCommand records the start time and the lock id. onCreate subscribes to
 * network and GPS updates, and the first fix calls unlocklock. unlocklock decrypts the stored
 * keys, finds the lock's key and MAC address, and connects through the shared service held in
 * SoularCustomClass2. A local disconnect broadcast either retries unlocklock or ends the service,
 * depending on whether an unlock result has arrived. Every path checks a time limit from
 * preferences and ends through stopthisservice.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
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
import java.text.SimpleDateFormat
import java.util.Date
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
 * The service registers itself as the LocationListener, so the location callbacks below are the
 * only entry points besides the lifecycle methods and the disconnect receiver.
 */
class LocationTrackingService : Service(), LocationListener {
    /**
     * Epoch seconds as an Int, reset on every start command. The timeout checks compare the
     * current seconds against this value, so a new start command gives the service a fresh time
     * window.
     */
    var timeServiceStarted : Int = (System.currentTimeMillis() / 1000).toInt()
    val TAG = "LocationTrackingService"
    /**
     * INTERVAL is in milliseconds and DISTANCE in metres. Both are passed as the minimum time and
     * minimum distance to requestLocationUpdates for each provider.
     */
    val INTERVAL: Long = 1000
    val DISTANCE : Float = 1f
    var locationManager: LocationManager? = null
    companion object {
        /**
         * Kept in the companion object so it is shared by all instances. unlocklock,
         * sendtaptounlocknotification and the notification action all read it after onStartCommand
         * has set it.
         */
        var currentAUlockinLocationTrackingService : String? = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        timeServiceStarted = (System.currentTimeMillis() / 1000).toInt()
        // Stored uppercased, so "ab12" becomes "AB12". Key lookups uppercase both sides, but the
        // check against currentAUlocks_ttu compares exactly, so entries in that set only match if
        // they are uppercase too.
        currentAUlockinLocationTrackingService = intent?.getStringExtra("lock")?.uppercase(Locale.getDefault())
        // START_STICKY lets the system restart the service with a null intent. The lock id then
        // becomes null, and unlocklock stops the service at its null check.
        return START_STICKY
    }

    /**
     * Binding is not supported; the service is controlled only through start commands.
     */
    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    /**
     * unlockcalled lets only the first location fix start an unlock attempt and is reset only in
     * onDestroy. unlocklockgotcallback becomes true once an unlock result or the tap-to-unlock
     * path has finished, and the disconnect receiver reads it to choose between retrying and
     * stopping.
     */
    var unlockcalled = false
    var unlocklockgotcallback = false

    override fun onCreate() {
        val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)
        val debugOn = myPrefs.getBoolean("com.gallanor.danalockde.debugOn", false)
        if (debugOn) {
            sendnotification("LocationTrackingService", "onCreate()", true, (System.currentTimeMillis() / 1000).toInt())
        }

        // Registered before any connection is made, so a disconnect during the first attempt is
        // already seen; the receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))

        // From Android O on, a started service must call startForeground soon after it starts, so
        // the ongoing notification is posted here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground()
        }

        //requeste location update
        if (locationManager == null)
            locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        try {
            // Failures of the network provider are logged and notified, but execution continues so
            // the GPS request is still tried.
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                INTERVAL,
                DISTANCE, this
            )
        } catch (ex: SecurityException) {
            Log.e(TAG, "Fail to request location update", ex)
            sendnotification("Fail to request location update", ex.toString(), true, (System.currentTimeMillis() / 1000).toInt())
        } catch (ex: IllegalArgumentException) {
            Log.e(TAG,"Network provider does not exist",ex)
            sendnotification("Network provider does not exist", ex.toString(), true, (System.currentTimeMillis() / 1000).toInt())
        }
        // Both providers deliver to the same listener, and whichever gives the first fix triggers
        // the unlock attempt.
        try {
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                INTERVAL,
                DISTANCE, this
            )
        } catch (ex: SecurityException) {
            Log.e(TAG, "Fail to request location update", ex)
            sendnotification("Fail to request location update2", ex.toString(), true, (System.currentTimeMillis() / 1000).toInt())
        } catch (ex: IllegalArgumentException) {
            Log.e(TAG,"GPS provider does not exist",ex)
            sendnotification("Network provider does not exist2", ex.toString(), true, (System.currentTimeMillis() / 1000).toInt())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)
        val debugOn = myPrefs.getBoolean("com.gallanor.danalockde.debugOn", false)
        if (debugOn) {
            sendnotification("LocationTrackingService", "onDestroy()", true, (System.currentTimeMillis() / 1000).toInt())
        }

        // Cleared so a later instance of this object would start a new attempt; location updates
        // are removed before the receiver is unregistered.
        unlockcalled = false
        if (locationManager != null) {
            //remove location listener
            try {
                locationManager?.removeUpdates(this)
            } catch (ex: Exception) {
                Log.w(TAG, "Failed to remove location listeners, Exception: $ex")
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the ongoing notification posted by startForeground.
            stopForeground(true)
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    override fun onLocationChanged(location: Location) {
        val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)
        // AU_timeout is stored in milliseconds, with a default of 1,200,000, but it is compared in
        // seconds. For example, 1,200,000 / 1000 = 1200 s, so a service started at second 1000
        // gets its first timed-out fix at second 2200.
        val auTimeOut = myPrefs.getInt("com.gallanor.danalockde.AU_timeout", 1_200_000)
        if (((System.currentTimeMillis() / 1000).toInt() - timeServiceStarted) >= auTimeOut / 1000) {
            //timeout, stop service
            val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)
            val debugOn = myPrefs.getBoolean("com.gallanor.danalockde.debugOn", false)
            if (debugOn) {
                sendnotification("LocationTrackingService", "Service stopped. Timeout reached.", true, (System.currentTimeMillis() / 1000).toInt())
            }
            stopthisservice()
            return
        }

        // Later fixes do nothing while an attempt runs; retries come only from the disconnect
        // receiver.
        if (!unlockcalled) {
            unlockcalled = true
            unlocklockgotcallback = false
            unlocklock()
        }
    }

    /**
     * stopSelf runs 6 s later on the Handler's thread. Until then location fixes can still arrive,
     * but unlockcalled keeps them from starting another attempt. Several calls queue several stop
     * requests.
     */
    fun stopthisservice() {
        val handler = Handler()
        handler.postDelayed({
            this.stopSelf()
        }, 6000)
    }

    /**
     * Only shows the disconnect status when the debug preference is on; the status value is not
     * otherwise used.
     */
    fun notificationafterdisconnect(state: Int) {
        val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)
        val debugOn = myPrefs.getBoolean("com.gallanor.danalockde.debugOn", false)
        if (debugOn) {
            sendnotification("unlocklock()", "Successfully disconnected $state", true, (System.currentTimeMillis() / 1000).toInt() )
        }
    }

    /**
     * Receives the local action_ble_disconnected broadcast sent while a connection made by
     * unlocklock is active.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra defaults to 0; the status only goes into the debug notice.
            val status = intent.getIntExtra("extra_disconnected_status", 0)
            // Received disconnection state

            //disconnected, then call unlock again
            if (!unlocklockgotcallback) {
                // Disconnected before any unlock result, whatever the status, so try again after
                // 2 s. unlocklock() repeats the timeout check, which bounds these retries.
                val handler = Handler()
                handler.postDelayed({
                    unlocklock()
                }, 2000)
            } else {
                notificationafterdisconnect(status)
                stopthisservice()
            }
        }
    }

    /**
     * Runs one unlock attempt. It checks the timeout, then loads and decrypts the keys, then picks
     * the key whose deviceId matches the lock id, then checks Bluetooth and the shared busy flag,
     * and finally connects. Every failing step posts a notification and calls stopthisservice. The
     * unlock itself happens in the bleConnect callback.
     */
    fun unlocklock() {
        val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)
        val debugOn = myPrefs.getBoolean("com.gallanor.danalockde.debugOn", false)
        if (debugOn) {
            // Uses the fixed notification id 23, so repeated attempts replace the same debug
            // notice instead of adding new ones.
            sendnotification("LocationTrackingService", "unlocklock()", true, 23)
        }

        //timeout check
        val auTimeOut = myPrefs.getInt("com.gallanor.danalockde.AU_timeout", 1_200_000)
        // Repeats the check from onLocationChanged because retries from the disconnect receiver
        // reach this method without a new location fix.
        if (((System.currentTimeMillis() / 1000).toInt() - timeServiceStarted) >= auTimeOut / 1000) {
            //timeout, stop service
            val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)
            val debugOn = myPrefs.getBoolean("com.gallanor.danalockde.debugOn", false)
            if (debugOn) {
                sendnotification("LocationTrackingService", "Service stopped. Timeout reached.", true, (System.currentTimeMillis() / 1000).toInt() )
            }
            stopthisservice()
            return
        }

        val lockID = currentAUlockinLocationTrackingService
        // A null lock id, for example after a sticky restart, ends the service without touching
        // Bluetooth.
        if (lockID == null) {
            sendnotification("unlocklock()", "currentAUlockinLocationTrackingService == null", true, (System.currentTimeMillis() / 1000).toInt() )
            stopthisservice()
            return
        }

        val gson = Gson()

        val mini_keys_list = ArrayList<DLKey>()
        var mAllDevices_MacAddress = HashMap<String, String>()
        var userkeys = ""
        userkeys = myPrefs.getString("com.gallanor.danalockde.userkeys", "") ?: ""

        // The stored keys are an encrypted string; an empty value skips to the else branch and
        // stops the service.
        if (userkeys.isNotEmpty()) {
            //decrypt keys
            val blue = resources.getString(R.string.dana_blue).reversed()
            val encdata0 = blue.removeRange(0, 5)
            val encdata1 = encdata0.removeRange(0, 5)
            val encdata2 = encdata0.removeRange(5, encdata0.length).reversed()
            val keys_tmp = AesCbcWithIntegrity.keys("LnzPr" + encdata2 + encdata1)
            val userkeysStringtmp = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userkeys), keys_tmp)

            //split keys
            val dl_keys_list = ArrayList<DLKey>()
            // The decrypted JSON may hold a "PLCIRS" array parsed as V2 keys, a "keys" array
            // parsed as V3 keys, or both. Each is parsed in its own try, so a missing array only
            // prints a stack trace and the other still loads.
            try {
                val plcirsarray = JSONObject(userkeysStringtmp).getJSONArray("PLCIRS")
                dl_keys_list.addAll(DLV2Key.parseJson2DLKeysList(plcirsarray))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val plcirsarray = JSONObject(userkeysStringtmp).getJSONArray("keys")
                dl_keys_list.addAll(DLV3Key.parseJson3DLKeysList(plcirsarray))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            //delete keys which have blockedlock
            for (key in dl_keys_list) {
                if (key.deviceId.uppercase(Locale.getDefault()) == "BLOCKEDLOCK")
                    continue

                mini_keys_list.add(key)
            }

            //deserialize mac addresses from shared preferences
            val macAddressesJson = myPrefs.getString("com.gallanor.danalockde.mAllDevices_MacAddress", "") ?: ""
            // The lookup table from device id to MAC address is required; without it the attempt
            // ends before any key is chosen.
            if (macAddressesJson.isEmpty()) {
                sendnotification("unlocklock()", "error deserialize mAllDevices_MacAddress", true, (System.currentTimeMillis() / 1000).toInt() )
                stopthisservice()
                return
            }
            val type = object : TypeToken<HashMap<String, String>>() {}.type
            // The map keys are uppercase device ids, which is why the lookup below uppercases
            // key.deviceId.
            mAllDevices_MacAddress = gson.fromJson(macAddressesJson, type)

            var key : DLKey? = null
            // The loop does not break, so if several keys match the lock id, the last one in list
            // order is used.
            for (tmpKey in mini_keys_list) {
                if (tmpKey.deviceId.uppercase(Locale.getDefault()) == lockID.uppercase(Locale.getDefault())) {
                    key = tmpKey
                }
            }
            if (key == null) {
                sendnotification("unlocklock()", "Key == null", true, (System.currentTimeMillis() / 1000).toInt() )
                stopthisservice()
                return
            }

            // The device is built from the chosen key and given the stored MAC address, which is
            // null if the map has no entry. The connection below uses device.macAddress.
            val device = DLDevice.getDevice(key)
            val tmpMacAddress = mAllDevices_MacAddress[key.deviceId.uppercase(Locale.getDefault())]
            device.touch(null, -70, tmpMacAddress)

            //check bluetooth adapter
            if (SoularCustomClass2.mBluetoothAdapter == null) {
                sendnotification("unlocklock()", "mBluetoothAdapter == null", true, (System.currentTimeMillis() / 1000).toInt() )
                stopthisservice()
                return
            }

            if (SoularCustomClass2.mBluetoothAdapter != null) {
                if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                    sendnotification("unlocklock()", "mBluetoothAdapter == null", true, (System.currentTimeMillis() / 1000).toInt() )
                    stopthisservice()
                    return
                }
            }
            // The busy flag is shared through SoularCustomClass2. If another connection holds it,
            // this attempt ends at once; otherwise the flag is set before connecting.
            if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
                sendnotification(
                    resources.getString(R.string.autounlock),
                    resources.getString(R.string.connectservicebusy),
                    true,
                    (System.currentTimeMillis() / 1000).toInt()
                )
                stopthisservice()
                return
            }
            SoularCustomClass2.bluetoothLeEkeyService_busy = true

            //Connect to lock
            val bleService = SoularCustomClass2.bleService
            // The callback receives the connection state. Everything after a successful connection
            // happens inside it, so unlocklock itself returns before the unlock runs.
            bleService?.bleConnect(device.macAddress, key.type, 2) { state ->
                //tries to connect to mac address
                if (state != BluetoothLeEkeyService.BleStatus.Connected) {
                    //disconnect
                    bleService?.bleDisconnect()
                    sendnotification("unlocklock()", "could not connect $state", true, (System.currentTimeMillis() / 1000).toInt() )
                    stopthisservice()
                    return@bleConnect
                }

                var currentAUlockFound = 0
                val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)
                // Locks listed in currentAUlocks_ttu are not unlocked automatically. The
                // connection is dropped and the user is asked to confirm through a notification
                // instead.
                val currentAUlocks = myPrefs.getStringSet("com.gallanor.danalockde.currentAUlocks_ttu", HashSet<String>()) ?: HashSet<String>()
                for (lockID2 in currentAUlocks) {
                    if (lockID2 == currentAUlockinLocationTrackingService) {
                        //lock in auto unlock triggered list
                        currentAUlockFound = 1
                    }
                }

                if (currentAUlockFound == 1) {
                    //don't auto unlock, just send notification
                    //disconnect
                    bleService?.bleDisconnect()

                    // Set before posting the notification so that the disconnect broadcast ends
                    // the service instead of retrying.
                    unlocklockgotcallback = true
                    sendtaptounlocknotification()
                    return@bleConnect
                }

                // Only a LockableDevice is unlocked; any other device type gets no further action
                // after connecting.
                if (device is LockableDevice) {
                    //it is a lockable device (lock)
                    //call unlock
                    device.unlock { response ->
                        //disconnect
                        bleService?.bleDisconnect()

                        // Set for both success and failure, so any later disconnect broadcast
                        // stops the service rather than retrying.
                        unlocklockgotcallback = true

                        if (response != DanaDevice.Status.OKAY) {
                            sendnotification(resources.getString(R.string.autounlock), "unlock failed, $response", true, (System.currentTimeMillis() / 1000).toInt() )
                        } else {
                            sendnotification(resources.getString(R.string.autounlock), resources.getString(R.string.autounlocksuccess1)+" "+key.alias+" "+resources.getString(R.string.autounlocksuccess2), false, (System.currentTimeMillis() / 1000).toInt() )
                            //log
                            sendlog(key.deviceId.uppercase(Locale.getDefault()),3,100,0,0,0, (System.currentTimeMillis() / 1000).toInt() )
                            //send pushevent
                            sendpushevent(key.deviceId.uppercase(Locale.getDefault()), key.alias, "UNLOCK")
                        }
                    }
                }
            }
        } else {
            // With no stored keys there is nothing to connect with, so the service ends.
            sendnotification("unlocklock()", "userkeys.isEmpty", true, (System.currentTimeMillis() / 1000).toInt() )
            stopthisservice()
        }
        return
    }

    /**
     * Repeats unlocklock's key decryption and lookup only to get the lock's alias for the
     * notification text. It needs no MAC address or Bluetooth.
     */
    fun sendtaptounlocknotification() {
        val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)

        val lockID = currentAUlockinLocationTrackingService
        if (lockID == null) {
            sendnotification("unlocklock()", "currentAUlockinLocationTrackingService == null", true, (System.currentTimeMillis() / 1000).toInt() )
            stopthisservice()
            return
        }

        val gson = Gson()

        val mini_keys_list = ArrayList<DLKey>()
        var mAllDevices_MacAddress = HashMap<String, String>()
        var userkeys = ""
        userkeys = myPrefs.getString("com.gallanor.danalockde.userkeys", "") ?: ""

        if (userkeys.isNotEmpty()) {
            //decrypt keys
            val blue = resources.getString(R.string.dana_blue).reversed()
            val encdata0 = blue.removeRange(0, 5)
            val encdata1 = encdata0.removeRange(0, 5)
            val encdata2 = encdata0.removeRange(5, encdata0.length).reversed()
            val keys_tmp = AesCbcWithIntegrity.keys("LnzPr" + encdata2 + encdata1)
            val userkeysStringtmp = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userkeys), keys_tmp)

            //split keys
            val dl_keys_list = ArrayList<DLKey>()
            try {
                val plcirsarray = JSONObject(userkeysStringtmp).getJSONArray("PLCIRS")
                dl_keys_list.addAll(DLV2Key.parseJson2DLKeysList(plcirsarray))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val plcirsarray = JSONObject(userkeysStringtmp).getJSONArray("keys")
                dl_keys_list.addAll(DLV3Key.parseJson3DLKeysList(plcirsarray))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            //delete keys which have blockedlock
            for (key in dl_keys_list) {
                if (key.deviceId.uppercase(Locale.getDefault()) == "BLOCKEDLOCK")
                    continue

                mini_keys_list.add(key)
            }

            var key : DLKey? = null
            for (tmpKey in mini_keys_list) {
                if (tmpKey.deviceId.uppercase(Locale.getDefault()) == lockID.uppercase(Locale.getDefault())) {
                    key = tmpKey
                }
            }
            if (key == null) {
                sendnotification("unlocklock()", "Key == null", true, (System.currentTimeMillis() / 1000).toInt() )
                stopthisservice()
                return
            }
            // Unlike sendnotification, this always uses id 99 and carries an action that sends the
            // lock id back to ActionReceiver.
            sendnotification_withaction(resources.getString(R.string.autounlock), resources.getString(R.string.taptounlockstring1)+" "+key.alias+" "+resources.getString(R.string.taptounlockstring2), false )
        } else {
            sendnotification("unlocklock()", "userkeys.isEmpty", true, (System.currentTimeMillis() / 1000).toInt() )
            stopthisservice()
        }
        return
    }

    /**
     * Builds a notification with one action. The action broadcasts to ActionReceiver with "action"
     * set to unlocklock and "lock" set to the current lock id. Request code 1 with
     * FLAG_UPDATE_CURRENT makes each new notification replace the extras of the earlier
     * PendingIntent, and the fixed id 99 replaces the earlier notification.
     */
    fun sendnotification_withaction(Title: String, Text: String, show_time_in_notification: Boolean) {
        // The time is shown as hours, minutes and seconds and is appended only when
        // show_time_in_notification is true.
        val currentDateandTime = SimpleDateFormat("HH:mm:ss").format(Date())

        var messagefinal = ""
        if (show_time_in_notification) {
            messagefinal = "$Text, $currentDateandTime"
        } else {
            messagefinal = Text
        }
        val resultIntent = Intent(this, ActionReceiver::class.java)
        resultIntent.putExtra("action", "unlocklock")
        resultIntent.putExtra("lock", currentAUlockinLocationTrackingService)
        val resultPendingIntentyes =
            PendingIntent.getBroadcast(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val action : Notification.Action = Notification.Action.Builder(R.drawable.icon_edit,resources.getString(R.string.yesunlock),resultPendingIntentyes).build()

        // Before Android O the notification is built without a channel and plays the default
        // notification sound. From O on it goes to the news channel and is posted through
        // SoularCustomClass2.notificationManager, so nothing is shown if that manager is null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            var mBuilder = Notification.Builder(this.applicationContext)
                .setContentTitle(Title)
                .setContentText(messagefinal)
                .setSmallIcon(R.mipmap.ic_launcher_pelratro_round)
                .setColor(R.attr.colorAccent)
                .setSound(uri)
                .addAction(action)

            val mNotificationManager =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(99, mBuilder.build())
        } else {
            var mBuilder = Notification.Builder(this, "com.gallanor.danalockde.news")
                .setContentTitle(Title)
                .setContentText(messagefinal)
                .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                .setChannelId("com.gallanor.danalockde.news")
                .addAction(action)
            SoularCustomClass2.notificationManager?.notify(99, mBuilder.build())
        }
    }


    /**
     * message_id decides whether a notice replaces an earlier one. Most callers pass the current
     * epoch seconds, so notices in different seconds stack, while two in the same second share an
     * id and the later one replaces the first.
     */
    fun sendnotification(Title: String, Text: String, show_time_in_notification: Boolean, message_id: Int) {
        val currentDateandTime = SimpleDateFormat("HH:mm:ss").format(Date())

        var messagefinal = ""
        if (show_time_in_notification) {
            messagefinal = "$Text, $currentDateandTime"
        } else {
            messagefinal = Text
        }
        // Same version split as sendnotification_withaction: a sound and no channel before O, the
        // news channel through the shared manager from O on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            var mBuilder = Notification.Builder(this.applicationContext)
                .setContentTitle(Title)
                .setContentText(messagefinal)
                .setSmallIcon(R.mipmap.ic_launcher_pelratro_round)
                .setColor(R.attr.colorAccent)
                .setSound(uri)

            val mNotificationManager =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(message_id, mBuilder.build())
        } else {
            var mBuilder = Notification.Builder(this, "com.gallanor.danalockde.news")
                .setContentTitle(Title)
                .setContentText(messagefinal)
                .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                .setChannelId("com.gallanor.danalockde.news")

            SoularCustomClass2.notificationManager?.notify(message_id, mBuilder.build())
        }
    }

    /**
     * Posts one activity record for a device to the server. It returns silently when no username
     * or token is stored; otherwise it decrypts the token, resolves the battery level and sends
     * the JSON with a bearer header.
     */
    fun sendlog(mac: String, eventid: Int, batterylevel: Int, errorcount: Int, latchcount: Int, unlatchcount: Int, locktime: Int) {
        //http post
        val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)
        val username = myPrefs.getString("com.gallanor.danalockde.userusername", "") ?: ""
        if (username.isEmpty()) {
            return
        }

        val token = myPrefs.getString("com.gallanor.danalockde.usertoken", "") ?: ""
        if (token.isEmpty()) {
            return
        }

        //decrypt token
        val blue = resources.getString(R.string.dana_blue).reversed()
        val encdata0 = blue.removeRange(0,5)
        val encdata1 = encdata0.removeRange(0,5)
        val encdata2 = encdata0.removeRange(5,encdata0.length).reversed()
        val keys_tmp = AesCbcWithIntegrity.keys("LnzPr" + encdata2 + encdata1)
        val tokendecrypted = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token), keys_tmp)

        var final_batterylevel: Int = batterylevel
        // The cached level wins over the argument. For example, if the cache holds "AB12" at 80, a
        // call with batterylevel 100 logs 80.
        if (MainActivity.mAllDevices_BatteryLevel.get(mac.uppercase(Locale.getDefault())) != null) {
            final_batterylevel = MainActivity.mAllDevices_BatteryLevel.get(mac.uppercase(Locale.getDefault()))!!
        } else {
            //load battery levels
            val gson = Gson()
            val tmppreferences: SharedPreferences = getSharedPreferences("myprefs", 0)
            var mAllDevices_BatteryLevel_deserialize: HashMap<String, String> = HashMap()
            val batteryLevelsJson = tmppreferences.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "") ?: ""
            if (batteryLevelsJson.isNotEmpty()) {
                val type = object : TypeToken<HashMap<String, String>>() {}.type
                mAllDevices_BatteryLevel_deserialize = gson.fromJson(batteryLevelsJson, type)
            }
            for (entry in mAllDevices_BatteryLevel_deserialize.entries.iterator()) {
                // Fills the shared MainActivity cache from preferences. Each stored value must be
                // a numeric string, because toInt throws a NumberFormatException otherwise.
                MainActivity.mAllDevices_BatteryLevel.put(entry.key, entry.value.toInt())
            }

            if (MainActivity.mAllDevices_BatteryLevel.get(mac.uppercase(Locale.getDefault()))!=null) {
                final_batterylevel = MainActivity.mAllDevices_BatteryLevel.get(mac.uppercase(Locale.getDefault()))!!
            }

        }

        val json = JSONObject(
            mapOf(
                "log" to mapOf(
                    "mac" to mac,
                    "eventid" to eventid,
                    "batterylevel" to final_batterylevel,
                    "errorcount" to errorcount,
                    "latchcount" to latchcount,
                    "unlatchcount" to unlatchcount,
                    "locktime" to locktime
                )
            )
        )
        // The device id becomes part of the URL path, and the record is nested under a "log"
        // object in the body.
        val url = danaserver + "/ekey/v3/devices/" + mac + "/activities"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        val request = Request.Builder().url(url).post(body).addHeader("Authorization", "Bearer " + tokendecrypted).build()
        // The call runs asynchronously and both callbacks are empty, so the result of the post has
        // no effect on the service.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
            }
        })
    }

    /**
     * Sends an event notice for a lock to a push endpoint. It uses the same username and token
     * checks and the same decryption as sendlog, but puts the token in the JSON body rather than a
     * header.
     */
    fun sendpushevent(lock: String, lockname: String, event: String) {
        val myPrefs: SharedPreferences = getSharedPreferences("myprefs", 0)
        val username = myPrefs.getString("com.gallanor.danalockde.userusername", "") ?: ""
        if (username.isEmpty()) {
            return
        }

        val token = myPrefs.getString("com.gallanor.danalockde.usertoken", "") ?: ""
        if (token.isEmpty()) {
            return
        }

        //decrypt token
        val blue = resources.getString(R.string.dana_blue).reversed()
        val encdata0 = blue.removeRange(0,5)
        val encdata1 = encdata0.removeRange(0,5)
        val encdata2 = encdata0.removeRange(5,encdata0.length).reversed()
        val keys_tmp = AesCbcWithIntegrity.keys("LnzPr" + encdata2 + encdata1)
        val tokendecrypted = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token), keys_tmp)

        // Dots in the username are replaced before uppercasing, so "a.b" is sent as "A%2EB".
        val json = JSONObject(mapOf("username" to username.replace(".","%2E").uppercase(Locale.getDefault()), "token" to tokendecrypted ,"lock" to lock,"lockname" to lockname, "event" to event))
        val url = firebaseserver+"sendpushevent"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        val request = Request.Builder().url(url).post(body).build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
            }
        })
    }

    /**
     * The provider callbacks are empty; turning a provider on or off does not change the flow.
     */
    override fun onProviderEnabled(provider: String) {

    }

    override fun onProviderDisabled(provider: String) {

    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    /**
     * The channel has low importance and private lock-screen visibility. Creating a channel with
     * an id that already exists is allowed, so calling this on every onCreate is harmless.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String{
        val channelId = "com.gallanor.danalockde.auinprogress"
        val channelName = "Auto-Unlock Progress Indicator"
        val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        manager.createNotificationChannel(notificationChannel)
        return channelId
    }

    /**
     * Posts the ongoing notification needed for a foreground service. onCreate calls this only on
     * O and later, so the empty channel id in the else branch is not reached from there.
     */
    private fun startForeground() {
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            } else {
                // If earlier version channel ID is not used
                ""
            }

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        val notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(R.drawable.autounlock_ingrogress)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentTitle("Auto-Unlock in Progress..")
            .build()
        // Id 101 keeps the ongoing notice separate from the fixed ids 99 and 23 used by the other
        // notifications.
        startForeground(101, notification)
    }

}
