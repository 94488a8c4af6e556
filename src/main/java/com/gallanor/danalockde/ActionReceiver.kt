/*
 * Handles broadcast intents whose "action" extra asks to unlock a lock directly over Bluetooth LE
 * or to lock or unlock one remotely through an HTTP bridge service, and reports the outcome as
 * system notifications. For remote actions, remotelockunlock posts an operate request, takes the
 * returned id, stamps timePollStarted and hands off to pollRemoteExecution. That method keeps
 * calling pollRemoteExecutionStep2 until a poll answers 200 or about 50 seconds have passed. The
 * local path, unlocklock, decrypts the stored keys, picks the key for the requested lock and
 * connects through the shared BLE service, guarded by a busy flag. It then unlocks and fires
 * sendlog and sendpushevent. Each network call first decrypts a stored token with a key derived
 * the same way from a string resource, and shared state is read from static members of
 * SoularCustomClass2 and MainActivity.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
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
 * Each method that touches the network or notifications dereferences SoularCustomClass2.mContext
 * with !!, so that context must be set before any intent reaches this receiver.
 */
class ActionReceiver : BroadcastReceiver(){

    /**
     * Wall-clock milliseconds at which the remote operate request returned an id.
     * pollRemoteExecution measures its timeout from this value, so it must be set before the first
     * poll.
     */
    var timePollStarted: Long = 0

    /**
     * Dispatches on the "action" extra. A null intent, a missing action or an unknown action skips
     * every branch and only cancels notification 99.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        println("received")
        when(intent?.getStringExtra("action")){
            "unlocklock" -> {
                val lock = intent?.getStringExtra("lock")
                if (lock != null) {
                    unlocklock(lock)
                }
            }
            "bridgeUnlock" -> {
                val lock = intent?.getStringExtra("lock")
                if (lock != null) {
                    // getLongExtra returns 0 when "time" is missing, so time is null only for a
                    // null intent. A zero time makes the age check below huge, so the receiver
                    // reports a timeout.
                    val time = intent?.getLongExtra("time",0)
                    if (time != null) {
                        val currentTime = Calendar.getInstance().timeInMillis
                        val alias = intent?.getStringExtra("alias")
                        val timeString = intent?.getStringExtra("timestring")
                        println("currentTime: ${currentTime} time: $time time: ${currentTime-time} alias: $alias timeString: $timeString")
                        // Rejects intents older than 10 seconds. For example, time 1,000 and
                        // currentTime 12,500 give 11,500 > 10,000, so a timeout notification is
                        // shown and no request is sent.
                        if (currentTime-time > 10000L){
                            // The id is the current epoch second, so notifications in different
                            // seconds stack, while two posted in the same second replace each
                            // other.
                            sendnotification("Widget Timeout",SoularCustomClass2.mContext!!.getString(R.string.widgetRemoteTimeout),withTime = false,id = (System.currentTimeMillis()/1000).toInt())
                        } else {
                            remotelockunlock("unlock",lock,alias)
                        }
                    }
                }
            }
            "bridgeLock" -> {
                val lock = intent?.getStringExtra("lock")
                if (lock != null) {
                    val time = intent?.getLongExtra("time",0)
                    if (time != null) {
                        val currentTime = Calendar.getInstance().timeInMillis
                        if (currentTime-time > 10000L){
                            sendnotification("Widget Timeout",SoularCustomClass2.mContext!!.getString(R.string.widgetRemoteTimeout),withTime = false, id = (System.currentTimeMillis()/1000).toInt())
                        } else {
                            val alias = intent?.getStringExtra("alias")
                            remotelockunlock("lock",lock,alias)
                        }
                    }
                }
            }
        }

        // Clears notification 99 after every action. Before API 26 the manager is fetched from the
        // context; otherwise the shared manager is used, and the cancel is skipped if that manager
        // is null.
        if (Build.VERSION.SDK_INT < 26) {
            val notificationManager = SoularCustomClass2.mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(99)
        }
        else{
            SoularCustomClass2.notificationManager?.cancel(99)
        }

    }

    /**
     * Returns without any notification when the stored username or token is empty. Otherwise it
     * sends the operate request asynchronously, and its callbacks run after onReceive has
     * returned.
     */
    fun remotelockunlock(argument: String, lock: String, alias: String?) {
        val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "") ?: ""
        if (username.isNullOrEmpty()) {
            return
        }
        val token = sharedPref.getString("com.gallanor.danalockde.usertoken", "") ?: ""
        if (token.isEmpty()){
            return
        }

        // Builds part of the decryption password by reversing the resource string, dropping five
        // characters, splitting the remainder and reversing one piece back. Because of the
        // removeRange calls, the resource must hold at least ten characters or an
        // IndexOutOfBoundsException is thrown.
        var s = SoularCustomClass2.mContext!!.resources.getString(R.string.dana_blue)
        s = s.reversed()
        s = s.removeRange(0,5)
        val rest = s.removeRange(0,5)
        s = s.removeRange(5, s.length)
        s = s.reversed()

        // keys derives the AES and HMAC keys from the password. decryptString parses the stored
        // token as ciphertext, IV and MAC, and it is not caught here, so a malformed token or a
        // MAC mismatch throws out of this method.
        val secretKeys = AesCbcWithIntegrity.keys("LnzPr$s$rest")
        val token1 = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token), secretKeys)


        val jsonArray = JSONArray()
        jsonArray.put(argument)
        // The request body is {"device": lock, "operation": ..., "arguments": [argument]}, where
        // argument is the "lock" or "unlock" string passed by onReceive.
        val jsonObject = JSONObject(mapOf("device" to lock,"operation" to "afi.lock.operate","arguments" to jsonArray))

        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
        val okHttpClient2 = OkHttpClient()
        val request2 = Request.Builder()
                .url("https://bridge.danalockservices.com/bridge/v1/execute")
                .post(requestBody)
                .addHeader("Authorization", "Bearer $token1")
                .build()
        // enqueue runs the call on OkHttp's worker threads. Everything in these callbacks,
        // including the poll chain, therefore runs off the main thread.
        okHttpClient2.newCall(request2).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException) {
                sendnotification("remotelockunlock()","Failed $e",true,(System.currentTimeMillis()/1000).toInt())
            }

            override fun onResponse(call: Call?, response: Response?) {
                if (response?.code() == 401) {
                    sendnotification("remotelockunlock()","Failed ${response?.code()}",true,(System.currentTimeMillis()/1000).toInt())
                }
                else if (response?.code() == 200) {
                    val responseString = response?.body()?.string()
                    var id = ""
                    try {
                        // Scans the top-level keys of the reply for "id". If the body is not JSON
                        // or has no id, id stays empty and the empty check below reports the
                        // failure.
                        val jObject = JSONObject(responseString)
                        val keys = jObject.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            if (key == "id")
                                id = jObject.get(key) as String
                        }

                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    catch (e: NullPointerException) {
                        e.printStackTrace()
                    }
                    if (id == ""){
                        sendnotification("remotelockunlock()","Failed id == null",true,(System.currentTimeMillis()/1000).toInt())
                        return
                    }
                    // The timestamp is taken here, just before the first poll, so the timeout
                    // window counts from the moment the operate request was accepted.
                    timePollStarted = Calendar.getInstance().timeInMillis
                    pollRemoteExecution(id, argument,alias,lock)

                }
                else{
                    sendnotification("remotelockunlock()","Failed ${response?.code()}",true,(System.currentTimeMillis()/1000).toInt())
                }
            }
        })
    }


    /**
     * Polls recursively through callbacks with no delay between requests. Any unsuccessful poll,
     * whether an HTTP error or an IOException, triggers the next poll at once until the elapsed
     * time passes 49,999 ms. For example, a start of 100,000 and a current time of 150,000 give
     * 50,000, which stops polling with a timeout notification.
     */
    fun pollRemoteExecution(id: String, argument: String, alias: String?, serial: String) {
        val timePollRunning = Calendar.getInstance().timeInMillis - timePollStarted
        println("DEBUG: pollRunningSince $timePollRunning")
        if (timePollRunning > 49999){
            sendnotification("pollRemoteExecution()","Failed Timeout",true,(System.currentTimeMillis()/1000).toInt())
            return
        }
        pollRemoteExecutionStep2(id) { success, message ->
            if (success) {
                // The title is the alias, or the lock serial when no alias was passed. The text is
                // the operation word followed by the raw poll reply body.
                sendnotification(alias ?: serial, "$argument $message", false, (System.currentTimeMillis()/1000).toInt())
            } else {
                // not finished yet, poll again until the timeout above is reached
                pollRemoteExecution(id, argument, alias, serial)
            }
        }
    }

    /**
     * Invokes callback once per request. If the username or token is missing, it returns without
     * ever calling callback, so the polling chain stops silently.
     */
    fun pollRemoteExecutionStep2(id: String, callback: (success: Boolean,message: String)->Unit){

        val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username= sharedPref.getString("com.gallanor.danalockde.userusername","") ?: ""
        if (username.isNullOrEmpty()){
            return
        }
        val token = sharedPref.getString("com.gallanor.danalockde.usertoken","") ?: ""
        if (token.isEmpty()) return


        var s1 = SoularCustomClass2.mContext!!.resources.getString(R.string.dana_blue)
        s1 = s1.reversed()
        s1 = s1.removeRange(0,5)
        val rest = s1.removeRange(0,5)
        s1 = s1.removeRange(5,s1.length)
        s1 = s1.reversed()

        val secretKeys1 = AesCbcWithIntegrity.keys("LnzPr$s1$rest")
        val token1 = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token),secretKeys1)

        // The poll body is just {"id": id}, the execution id that the operate request returned.
        val jsonObject = JSONObject(mapOf("id" to id))

        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
        val okHttpClient2 = OkHttpClient()
        val request2 = Request.Builder()
                .url("https://bridge.danalockservices.com/bridge/v1/poll")
                .post(requestBody)
                .addHeader("Authorization", "Bearer $token1")
                .build()

        okHttpClient2.newCall(request2).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException) {
                callback(false, "Failed $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                if (response?.code() == 200) {
                    // Any 200 reply counts as finished, whatever its body says. The body string
                    // becomes the message shown to the user.
                    callback(true, response.body()?.string() ?: "")
                } else {
                    callback(false, "Failed ${response?.code()}")
                }
            }
        })

    }

    /**
     * Unlocks the given lock over BLE with the user's stored keys. Every failure point posts a
     * notification and returns.
     */
    fun unlocklock(lock: String) {
        val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val debugOn = sharedPref.getBoolean("com.gallanor.danalockde.debugOn",false)
        if (debugOn) {
            // The debug notification uses the fixed id 23, so repeated debug messages replace each
            // other.
            sendnotification("LocationTrackingService","unlocklock()",true,23)
        }

        val gson = Gson()
        val AllowedKeys = ArrayList<DLKey>()

        val userkeys = sharedPref.getString("com.gallanor.danalockde.userkeys", "") ?: ""
        if (userkeys.isEmpty()) {
            sendnotification("unlocklock()","userkeys.isEmpty",true, (System.currentTimeMillis()/1000).toInt())
            return
        }
        var s1 = SoularCustomClass2.mContext!!.resources.getString(R.string.dana_blue)
        s1 = s1.reversed()
        s1 = s1.removeRange(0,5)
        val rest = s1.removeRange(0,5)
        s1 = s1.removeRange(5,s1.length)
        s1 = s1.reversed()

        val secretKeys1 = AesCbcWithIntegrity.keys("LnzPr$s1$rest")
        // The decrypted text is JSON that may hold a "PLCIRS" array of V2 keys, a "keys" array of
        // V3 keys, or both. Each parse has its own try, so a missing array leaves the keys from
        // the other one in place.
        val lockkeysdecrypt1 = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userkeys),secretKeys1)

        //convert lockkeysdecrypt1 to DLKey objects
        val array = ArrayList<DLKey>()
        try {
            array.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(lockkeysdecrypt1).getJSONArray("PLCIRS")))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            array.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(lockkeysdecrypt1).getJSONArray("keys")))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val returnedkeys = array

        // Drops keys whose deviceId equals BLOCKEDLOCK, ignoring case. These keys are never chosen
        // for an unlock.
        for (dlKey in returnedkeys) {
            if (dlKey.deviceId.toUpperCase() != "BLOCKEDLOCK") {
                AllowedKeys.add(dlKey)
            }
        }



        // A Gson-serialised map from upper-cased device id to MAC address. If it is empty, no
        // device can be reached, and the else branch below reports the problem.
        val mAllDevices_MacAddressString = sharedPref.getString("com.gallanor.danalockde.mAllDevices_MacAddress", "") ?: ""
        if (mAllDevices_MacAddressString.isNotEmpty()) {
            val type = object : TypeToken<HashMap<String, String>>() {

            }.type
            val mAllDevices_MacAddress: HashMap<String, String> = gson.fromJson(mAllDevices_MacAddressString, type)

            var KeyToExecute: DLKey? = null
            // The comparison ignores case by upper-casing both sides. If several keys match, the
            // last one in the list is used.
            for (dlKey in AllowedKeys) {
                if (dlKey.deviceId.toUpperCase() == lock.toUpperCase()) {
                    KeyToExecute = dlKey
                }
            }
            if (KeyToExecute == null) {
                sendnotification("unlocklock()","Key == null",true, (System.currentTimeMillis()/1000).toInt())
                return
            }


            val mDevice = DLDevice.getDevice(KeyToExecute)
            // Looks up the MAC with the upper-cased device id. If the map has no entry, touch
            // receives null.
            mDevice.touch(null, -70, mAllDevices_MacAddress[KeyToExecute.deviceId.toUpperCase()])


            if (SoularCustomClass2.mBluetoothAdapter == null){
                sendnotification("unlocklock()","mBluetoothAdapter == null",true, (System.currentTimeMillis()/1000).toInt())
                return
            }
            // A disabled adapter is reported with the same text as a missing adapter.
            if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false){
                sendnotification("unlocklock()","mBluetoothAdapter == null",true, (System.currentTimeMillis()/1000).toInt())
                return
            }
            // The shared busy flag refuses a second unlock while a connection attempt is in
            // progress. It is set before bleConnect so that a concurrent receiver sees it.
            if (SoularCustomClass2.bluetoothLeEkeyService_busy){
                sendnotification("unlocklock()","Service Busy. App is still trying to connect to a lock",true, (System.currentTimeMillis()/1000).toInt())
                return
            }
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            val bleservice = SoularCustomClass2.bleService?: return
            // Connects to the device MAC with the key's type and the argument 2. The lambda
            // receives the resulting connection status.
            bleservice.bleConnect(mDevice.macAddress, KeyToExecute.type, 2)
            { status ->
                if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                    // Any status other than Connected disconnects and reports, so no unlock is
                    // attempted on a half-open link.
                    bleservice.bleDisconnect()
                    sendnotification("unlocklock()","could not connect $status",true, (System.currentTimeMillis()/1000).toInt())
                    return@bleConnect
                }
                // Only devices implementing LockableDevice are unlocked. The link is closed as
                // soon as the unlock result arrives, before that result is checked.
                if (mDevice is LockableDevice) {
                    mDevice.unlock {  status ->
                        bleservice.bleDisconnect()
                        if (status != DanaDevice.Status.OKAY) {
                            sendnotification("unlocklock()","unlock failed, $status",true, (System.currentTimeMillis()/1000).toInt())
                        } else {

                            sendnotification(SoularCustomClass2.mContext!!.getString(R.string.autounlock),
                                    SoularCustomClass2.mContext!!.getString(R.string.autounlocksuccess1) + " " + KeyToExecute.alias + " " + SoularCustomClass2.mContext!!.getString(R.string.autounlocksuccess2),false,
                                    (System.currentTimeMillis()/1000).toInt())
                            // A successful unlock is logged as event 3 with battery fallback 100,
                            // zero counters and the current epoch seconds as locktime, and a push
                            // event "UNLOCK" is then requested for the lock.
                            sendlog(KeyToExecute.deviceId.toUpperCase(), 3, 100, 0, 0, 0, (System.currentTimeMillis()/1000).toInt())
                            sendpushevent(KeyToExecute.deviceId.toUpperCase(), KeyToExecute.alias, "UNLOCK")
                        }
                    }
                }
            }
        }
        else {

            sendnotification("unlocklock()","error deserialize mAllDevices_MacAddress",true, (System.currentTimeMillis()/1000).toInt())
            return
        }
    }
    /**
     * Posts a notification under the given id. When withTime is set, the local time is appended,
     * so "Failed 500" becomes, for example, "Failed 500, 14:03:27". Before API 26 it plays the
     * default notification sound. From API 26 it posts to the channel whose id is
     * GROUP_KEY_WORK_EMAIL, which the platform does not display unless that channel has been
     * created.
     */
    fun sendnotification(Title: String, Text: String, withTime: Boolean, id: Int) {
        val time = SimpleDateFormat("HH:mm:ss").format(Date())

        val Text2 = if (withTime) {
            "$Text, $time"
        } else Text

        val GROUP_KEY_WORK_EMAIL = "com.gallanor.danalockde.news"
        var notification: Notification? = null
        if (Build.VERSION.SDK_INT < 26) {

            val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            notification = Notification.Builder(SoularCustomClass2.mContext!!)
                    .setContentTitle(Title)
                    .setContentText(Text2)
                    .setSmallIcon(R.mipmap.ic_launcher_pelratro_round)
                    .setColor(R.attr.colorAccent)
                    .setSound(sound)
                    .build()

            val notificationManager = SoularCustomClass2.mContext!!.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(id, notification)
        } else {

            notification = Notification.Builder(SoularCustomClass2.mContext!!, GROUP_KEY_WORK_EMAIL)
                    .setContentTitle(Title)
                    .setContentText(Text2)
                    .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                    .setChannelId(GROUP_KEY_WORK_EMAIL)
                    .build()

            SoularCustomClass2.notificationManager?.notify(id, notification)

        }
    }
    /**
     * Posts an activity log entry for the lock whose id is mac. The battery level comes from the
     * in-memory MainActivity map, or from the map stored in preferences, or finally from the
     * batterylevel argument.
     */
    fun sendlog(mac: String, eventid: Int, batterylevel: Int, errorcount: Int, latchcount: Int, unlatchcount: Int, locktime: Int) {

        val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val tempusername = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if ((tempusername == null) || (tempusername.isEmpty())) {
            return
        }
        val token = sharedPref.getString("com.gallanor.danalockde.usertoken", "") ?: ""
        if (token.isEmpty()) return

        var s1 = SoularCustomClass2.mContext!!.resources.getString(R.string.dana_blue)
        s1 = s1.reversed()
        s1 = s1.removeRange(0, 5)
        val rest = s1.removeRange(0, 5)
        s1 = s1.removeRange(5, s1.length)
        s1 = s1.reversed()

        val secretKeys1 = AesCbcWithIntegrity.keys("LnzPr$s1$rest")
        val token1 = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token), secretKeys1)

        val battery: Int
        if (MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()] != null) {
            battery = MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()] ?: return
        } else {
            // Fills the in-memory map from the stored string-to-string JSON map, converting each
            // value with parseInt. A non-numeric value throws NumberFormatException. For example,
            // {"AB12":"57"} with mac "ab12" yields battery 57.
            val gson = Gson()
            val sharedPref2 = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            var mAllDevices_BatteryLevel_String: String
            var mAllDevices_BatteryLevel_HashMapString: Map<String, String>
            mAllDevices_BatteryLevel_String = sharedPref2.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "") ?: ""
            if (mAllDevices_BatteryLevel_String.isNotEmpty()) {
                val type = object : TypeToken<HashMap<String, String>>() {

                }.type
                mAllDevices_BatteryLevel_HashMapString = gson.fromJson(mAllDevices_BatteryLevel_String, type)
            } else {
                mAllDevices_BatteryLevel_HashMapString = HashMap()
            }
            for ((myKey, myValue) in mAllDevices_BatteryLevel_HashMapString) {
                MainActivity.mAllDevices_BatteryLevel[myKey] = Integer.parseInt(myValue)
            }
            battery = MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()] ?: batterylevel
        }
        // The JSON body is {"log": {...}} with the seven fields. locktime is in epoch seconds as
        // passed by the caller.
        val pelraTroLog = mapOf("mac" to mac, "eventid" to eventid, "batterylevel" to battery, "errorcount" to errorcount, "latchcount" to latchcount, "unlatchcount" to unlatchcount, "locktime" to locktime)
        val jsonObject = JSONObject(mapOf("log" to pelraTroLog))
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
        val okHttpClient2 = OkHttpClient()
        // mac is inserted into the URL path as given. The reply content is ignored apart from
        // closing its body.
        val serverUrl = "$danaserver/ekey/v3/devices/$mac/activities"
        val request2 = Request.Builder()
                .url(serverUrl)
                .post(requestBody)
                .addHeader("Authorization", "Bearer $token1")
                .build()
        okHttpClient2.newCall(request2).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call?, response: Response?) {
                // Closing the body releases the connection back to OkHttp's pool even though the
                // reply is not read.
                response?.body()?.close()
            }
        })
    }
    /**
     * Asks a push server to announce an event for a lock. Unlike the other requests, the decrypted
     * token travels in the JSON body and no Authorization header is sent.
     */
    fun sendpushevent(lock:String, lockname:String?, event:String) {
        val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String
        val tempusername = sharedPref.getString("com.gallanor.danalockde.userusername", "") ?: ""
        if (tempusername.isEmpty()){
            return
        } else {
            username = tempusername
        }
        val token = sharedPref.getString("com.gallanor.danalockde.usertoken", "") ?: ""
        if (token.isEmpty()) return

        var s1 = SoularCustomClass2.mContext!!.resources.getString(R.string.dana_blue)
        s1 = s1.reversed()
        s1 = s1.removeRange(0, 5)
        val rest = s1.removeRange(0, 5)
        s1 = s1.removeRange(5, s1.length)
        s1 = s1.reversed()

        val secretKeys1 = AesCbcWithIntegrity.keys("LnzPr$s1$rest")
        val token1 = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token), secretKeys1)

        val usernameS = username.replace(".", "%2E").toUpperCase()
        val testparams = mapOf("username" to usernameS, "token" to token1, "lock" to lock, "lockname" to lockname, "event" to event)

        val jsonObject2 = JSONObject(testparams)

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val bodyparams = RequestBody.create(JSON, jsonObject2.toString())

        val okHttpClient2 = OkHttpClient()

        val request2 = Request.Builder()
                .url(firebaseserver+ "sendpushevent")
                .post(bodyparams)
                .build()
        okHttpClient2.newCall(request2).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call?, response: Response?) {
                response?.body()?.close()
            }
        })
    }
}
