/*
 * Reacts to geofence enter and exit broadcasts whose request ids are lock device ids. For each
 * triggering geofence it decrypts the key list stored in the "myprefs" preferences, drops blocked
 * entries and looks up the lock's alias to build the notification text. On enter it asks the
 * server for a fresh key list and starts LocationTrackingService for that lock. On exit it stops
 * the service if that lock is the one being tracked. refreshKeys writes the downloaded list back,
 * encrypted, under the same preference key the receiver reads, and runs again after a token
 * renewal on 401.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent) ?: return
        if (geofencingEvent.hasError()) {
            return
        }
        val geofenceTransition = geofencingEvent.geofenceTransition
        // 1 and 2 are the Geofence enter and exit transition values, so dwell events and any other
        // value are ignored.
        if (geofenceTransition != 1 && geofenceTransition != 2) {
            return
        }
        val triggeringGeofences = geofencingEvent.triggeringGeofences ?: return
        // Built once for all triggering geofences, e.g. "Entering lockA, lockB", and used as the
        // notification text only when no key alias matches.
        val geofenceTransitionDetails = getGeofenceTrasitionDetails(
            geofenceTransition,
            triggeringGeofences
        )
        // Each geofence is handled on its own, so the key list is decrypted again for each one and
        // each one posts its own notification.
        for (i in triggeringGeofences.indices) {
            val triggeredLock = triggeringGeofences[i].requestId

            //filter keylist
            val sp: SharedPreferences = context!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val keys = ArrayList<DLKey>()

            // An empty value means no keys were saved; keys then stays empty, no alias is found
            // and the fallback text is used.
            val userkeysString: String = sp.getString("com.gallanor.danalockde.userkeys", "") ?: ""
            if (userkeysString.isNotEmpty()) {

                // The password is built from a string resource by reversing and cutting it, in the
                // same way at every decrypt and encrypt here; all three places must stay identical
                // or the stored list can no longer be read back.
                val encryptionpw = "LnzPr" +
                        context.resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                    .removeRange(5, context.resources.getString(R.string.dana_blue).reversed()
                        .removeRange(0, 5).length).reversed().toString() +
                        context.resources.getString(R.string.dana_blue).reversed()
                    .removeRange(0, 5).removeRange(0, 5).toString()

                // decrypt
                val plainText = AesCbcWithIntegrity.CipherTextIvMac(userkeysString)
                // The stored value is the string form of AesCbcWithIntegrity's cipher text, IV and
                // MAC, as written by refreshKeys.
                val keysJsonString = AesCbcWithIntegrity.decryptString(plainText, AesCbcWithIntegrity.keys(encryptionpw))


                val modellist = ArrayList<DLKey>()

                // Both parses run on their own, so a payload with only one of the two arrays makes
                // the other getJSONArray throw; that exception is caught and the keys of the other
                // format are still collected.
                try {
                    val os1 = JSONObject(keysJsonString)
                    val keysjsonarray = os1.getJSONArray("PLCIRS")

                    modellist.addAll(DLV2Key.parseJson2DLKeysList(keysjsonarray))

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                try {
                    val os1 = JSONObject(keysJsonString)
                    val keysjsonarray = os1.getJSONArray("keys")

                    modellist.addAll(DLV3Key.parseJson3DLKeysList(keysjsonarray))

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Entries whose device id is BLOCKEDLOCK, in any case, are left out of the alias
                // lookup.
                for (i in modellist.indices) {
                    if (modellist[i].deviceId.toUpperCase() != "BLOCKEDLOCK") {

                        keys.add(modellist[i])
                    }
                }
            }
            // The geofence request id is matched to the device id without regard to case. With
            // duplicates the last match wins, and V3 keys come after V2 ones in the list. The
            // result is null when nothing matches.
            val triggeredLockAlias: String? = keys.lastOrNull {
                it.deviceId.toUpperCase() ==
                        triggeredLock.toUpperCase()
            }?.alias


            when (geofenceTransition) {
                //ENTERING
                1 -> {

                    // The refresh runs asynchronously, and the alias below comes from the list
                    // already read, so a refreshed list only affects later events.
                    refreshKeys(context)

                    if (triggeredLockAlias != null) {

                        // Notifications are skipped only when GeoNotificationsOff is stored as
                        // true; a missing flag counts as notifications on.
                        if (sp.getBoolean("com.gallanor.danalockde.GeoNotificationsOff", false) == false
                        ) sendnotification(
                            context.resources.getString(R.string.entergeofence) + " " + triggeredLockAlias,
                            triggeredLock,
                            context
                        )

                    } else {
                        if (sp.getBoolean("com.gallanor.danalockde.GeoNotificationsOff", false) == false
                        ) {
                            context.resources.getString(R.string.entergeofence)
                            sendnotification(
                                geofenceTransitionDetails, triggeredLock,
                                context
                            )
                        }
                    }


                    var intent = Intent(context, LocationTrackingService::class.java)

                    // The lock id goes in the "lock" extra so the service knows which lock to
                    // follow.
                    intent.putExtra("lock", triggeredLock)

                        // From API 26 a background start needs startForegroundService, and the
                        // service must then call startForeground promptly.
                        if (Build.VERSION.SDK_INT < 26) {
                            context.startService(intent)
                        } else {

                            context.startForegroundService(intent)
                        }

                }
                // EXITING
                Geofence.GEOFENCE_TRANSITION_EXIT ->

                {
                    if (triggeredLockAlias != null) {
                        if (sp.getBoolean("com.gallanor.danalockde.GeoNotificationsOff", false) == false
                        ) sendnotification(
                            context.resources.getString(R.string.exitgeofence) + " " + triggeredLockAlias,
                            triggeredLock,
                            context
                        )
                    } else {
                        if (sp.getBoolean("com.gallanor.danalockde.GeoNotificationsOff", false) == false
                        ) {
                            context.resources.getString(R.string.exitgeofence)
                            sendnotification(
                                geofenceTransitionDetails,
                                triggeredLock, context
                            )
                        }
                    }

                    // The service is stopped only if it is running and its current lock equals
                    // this geofence's id, so leaving one lock's area does not end tracking for
                    // another lock.
                    if (isMyServiceRunning(
                            LocationTrackingService::class.java,
                            context
                        )
                    ) if (LocationTrackingService.currentAUlockinLocationTrackingService == triggeredLock) {
                        context.stopService(
                            Intent(
                                context,
                                LocationTrackingService::class.java
                            )
                        )
                    }
                }
            }
        }
    }


    /**
     * It scans the running services for a matching class name. From API 26 this call lists only
     * the app's own services, which is enough for this check.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    fun sendnotification(msg: String, lock: String, context: Context?) {
        // The id is the current epoch second cut to Int, so two notifications in the same second
        // share an id and the later one replaces the earlier.
        val notificationId = (System.currentTimeMillis() / 1000).toInt()
        val currentTime: String = java.text.SimpleDateFormat("HH:mm:ss").format(java.util.Date())
        val notification: android.app.Notification.Builder




        // Below API 26 the sound is set on the builder. From 26 the channel
        // "com.gallanor.danalockde.news" decides sound and importance.
        notification = if (Build.VERSION.SDK_INT < 26) {
            val defaultSound: Uri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            android.app.Notification.Builder(context)
                .setContentTitle(msg)
                .setSmallIcon(R.mipmap.ic_launcher_pelratro_round)
                .setColor(R.attr.colorAccent)
                .setSound(defaultSound)
        } else {

            android.app.Notification.Builder(context, "com.gallanor.danalockde.news")
                .setContentTitle(msg)
                .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                .setChannelId("com.gallanor.danalockde.news")
        }

        val notificationManager =
            if (Build.VERSION.SDK_INT < 26) {
                context
                    ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            } else {
                // From API 26 the manager held by SoularCustomClass2 is used; if it is null,
                // nothing is posted.
                SoularCustomClass2.notificationManager
            }

        notificationManager?.notify(notificationId, notification.build())
    }

    /**
     * Produces text such as "Entering lockA, lockB" from the request ids. onReceive only passes 1
     * or 2, so status is never null there.
     */
    private fun getGeofenceTrasitionDetails(
        geoFenceTransition: Int,
        triggeringGeofences: List<Geofence>
    ): String {
        val status: String? = when (geoFenceTransition) {
            1 -> "Entering "
            2 -> "Exiting "
            else -> null
        }
        val triggerGeofenceList = ArrayList<String>()
        for (geofence in triggeringGeofences) {
            triggerGeofenceList.add(geofence.requestId)
        }
        return status!! + TextUtils.join(", ", triggerGeofenceList)
    }

    fun refreshKeys(context: Context) {

        val sp: SharedPreferences = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = sp.getString("com.gallanor.danalockde.userusername", "") ?: ""

        // Nothing is requested unless both a username and a token are saved.
        if (username.length > 0) {

            var usertoken: String = sp.getString("com.gallanor.danalockde.usertoken", "") ?: ""


            if (usertoken.length > 0) {
                val encryptionpw = "LnzPr" +
                        context.resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                    .removeRange(5, context.resources.getString(R.string.dana_blue).reversed()
                        .removeRange(0, 5).length).reversed().toString() +
                        context.resources.getString(R.string.dana_blue).reversed()
                    .removeRange(0, 5).removeRange(0, 5).toString()

                // decrypt
                val plainText = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                usertoken = AesCbcWithIntegrity.decryptString(plainText, AesCbcWithIntegrity.keys(encryptionpw))



                // Seconds since boot, sent as the "time" field of the JSON body next to grant_type
                // client_credentials.
                var elapsedRealtime = SystemClock.elapsedRealtime() / 1000

                val JSON: MediaType? =
                    MediaType.parse("application/json; charset=utf-8")

                var js = JSONObject(
                    mapOf(
                        Pair("grant_type", "client_credentials"),
                        Pair("time", elapsedRealtime)
                    )
                )

                var body = RequestBody.create(JSON, js.toString())

                // All whitespace is removed before URL-encoding, so "a b@c" becomes "ab%40c" in
                // the path.
                var usernamenorm: String = username.replace("\\s".toRegex(), "")

                usernamenorm = URLEncoder.encode(usernamenorm, "UTF-8")
                val url = danaserver + "/ekey/v2/users/" + usernamenorm + "/keys"
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + usertoken)
                    .build()
                // The callbacks run on an OkHttp background thread after onReceive has returned.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response) {

                        // The body is read once here; if it is absent, res is null.
                        val res = response.body()?.string()
                        when (response.code()) {
                            200 -> {


                                val encryptionpw = "LnzPr" +
                                        context.resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
                                    .removeRange(5, context.resources.getString(R.string.dana_blue).reversed()
                                        .removeRange(0, 5).length).reversed().toString() +
                                        context.resources.getString(R.string.dana_blue).reversed()
                                    .removeRange(0, 5).removeRange(0, 5).toString()

                                // encrypt

                                val plainText = AesCbcWithIntegrity.encrypt(res, AesCbcWithIntegrity.keys(encryptionpw))



                                //save encrypted keys
                                val sp: SharedPreferences =
                                    context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

                                val et = sp.edit()
                                // The list is saved under the same key onReceive decrypts, in the
                                // string form that CipherTextIvMac parses back.
                                et.putString("com.gallanor.danalockde.userkeys", plainText.toString())
                                // commit writes synchronously, which does not block the main
                                // thread because this code runs on the callback thread.
                                et.commit()
                                println("_:_:_ KEYS DOWNLOADED AFTER GEO ENTER")
                            }

                            401 -> {


                                // On 401 a new access token is requested and, if that succeeds,
                                // the whole refresh runs again, reading the token from preferences
                                // anew.
                                SDUhelperclass.getnewuseraccesstoken("refreshKeys") { b, error ->
                                    if (b) {
                                        refreshKeys(context)
                                    }
                                }

                            }
                        }
                    }
                })

            }
        }
    }
}
