/*
 * Re-registers geofences around stored lock positions after the device boots, since registrations
 * with the location service do not survive a reboot. onReceive checks for BOOT_COMPLETED and calls
 * setupregions, which reads "id;lat;lon" strings from shared preferences. creategeofencestep1
 * turns each string into one Geofence in mGeofenceList, and creategeofencestep2 sends the whole
 * list in one request whose PendingIntent broadcasts to GeofenceReceiver. When that succeeds on
 * API 23 and up, OreoGeofenceService is started if it is not already running. A debug flag in the
 * same preferences file decides which notifications are shown, and both mContext and
 * SoularCustomClass2.mContext must be non-null, or the !! accesses throw.
 */
package com.gallanor.danalockde

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import java.text.SimpleDateFormat
import java.util.Date

class BootCompleteReceiver : BroadcastReceiver() {
    /**
     * Set in onReceive before any other method runs; every method reads it with !!, so calling
     * setupregions or sendnotification first throws.
     */
    var mContext: Context? = null

    var mGeofencingClient: GeofencingClient? = null
    /**
     * Filled by creategeofencestep1 and handed whole to getGeofencingRequest; nothing clears it,
     * so repeated setup on the same instance keeps adding entries.
     */
    var mGeofenceList: MutableList<Geofence> = mutableListOf()
    private var mGeofencePendingIntent: PendingIntent? = null



    override fun onReceive(context: Context?, intent: Intent?) {
        // bei Reboot
        if (Intent.ACTION_BOOT_COMPLETED == intent?.action) {
            mContext = context

            var sp = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE) //SharedPreferences
            val isDebugMode = sp.getBoolean("com.gallanor.danalockde.debugOn", false)

            if (isDebugMode) {
                // The id is the current Unix time in seconds as Int, so two notifications posted
                // within the same second replace each other.
                sendnotification("StartUpBootReceiver", "BOOT_COMPLETED", true, (System.currentTimeMillis() / 1000).toInt())
            }

            setupregions()

            // Reset as soon as the registration request is issued; the registration itself
            // completes later in the listeners of creategeofencestep2.
            SoularCustomClass2.widgetwasrunningafterreboot = false
        }
    }

    fun setupregions(){

        val currentregionslock: MutableSet<String> = mutableSetOf()
        val context = SoularCustomClass2.mContext!!
        var sp = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE) //SharedPreferences
        // Entries have the form "id;lat;lon", for example "door1;52.52;13.40"; a missing key or a
        // null result gives an empty set.
        var currentlockregionss = sp.getStringSet("com.gallanor.danalockde.currentAUlocks", HashSet()) ?: HashSet()

        // With an empty set both the loop and the registration below are skipped, so no geofence
        // is added.
        if (currentlockregionss.isEmpty()) {
            currentlockregionss = currentregionslock
        }

        for (entry in currentlockregionss) {

            var sp = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE) //SharedPreferences
            val isDebugMode = sp.getBoolean("com.gallanor.danalockde.debugOn", false)

            if (isDebugMode) {
                sendnotification("StartUpBootReceiver", "Region to add: $entry", true, (System.currentTimeMillis() / 1000).toInt())
            }

            val locksplit = entry.split(";")
            if (locksplit.size > 2 ) {
                creategeofencestep1(locksplit[0], locksplit[1].toDouble(), locksplit[2].toDouble())
            } else {
                sendnotification("StartUpBootReceiver", "locksplit.size >= 2", true, (System.currentTimeMillis() / 1000).toInt())
                // Returning here ends the whole setup, so geofences already collected from earlier
                // entries are not registered either.
                return
            }
        }

        //setup the geofences after we have all in the array
        if (currentlockregionss.isNotEmpty()) {

            val context2 = SoularCustomClass2.mContext!!
            // The client is created only after every entry has been parsed, just before the single
            // registration call.
            mGeofencingClient = LocationServices.getGeofencingClient(context2)
            creategeofencestep2()
        }

    }

    fun creategeofencestep1(id: String, lat: Double, lon: Double) {
        val GEOFENCE_RADIUS_in_METERS: Float = AC_GeofenceRadiusDefault
        val context = mContext!!
        var sp = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE) //SharedPreferences
        // A stored value of 0, or no stored value, keeps the 800 m default; a stored 250 gives a
        // circle of 250 m.
        val g_radius = sp.getInt("com.gallanor.danalockde.geofenceradius", 0)
        var theradius = GEOFENCE_RADIUS_in_METERS
        if (g_radius.compareTo(0) != 0) {
            theradius = g_radius.toFloat()
        }

        // Each geofence is keyed by the lock id, never expires, fires on both entry and exit, and
        // responsiveness 0 asks for alerts as soon as the service can deliver them.
        mGeofenceList.add(Geofence.Builder()
            // Set the request ID of the geofence. This is a string to identify this
            // geofence.
            .setRequestId(id)

            // Set the circular region of this geofence.
            .setCircularRegion(
                lat, lon, theradius
            )

            // Set the expiration duration of the geofence.
            .setExpirationDuration(Geofence.NEVER_EXPIRE)

            // Set the transition types of interest. Alerts are only generated for these
            // transition. We track entry and exit transitions.
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)

            .setNotificationResponsiveness(0)

            // Create the geofence.
            .build())
    }

    fun creategeofencestep2(){

        if (Build.VERSION.SDK_INT >= 23) {
            // checkSelfPermission returns 0 when granted and -1 when denied, so the sum is 0 only
            // when both fine and coarse location are granted.
            if (SoularCustomClass2.mContext!!.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) + SoularCustomClass2.mContext!!.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {
                mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                    ?.addOnSuccessListener {
                        var sp = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE) //SharedPreferences
                        val isDebugMode = sp.getBoolean("com.gallanor.danalockde.debugOn", false)

                        if (isDebugMode) {
                            sendnotification("Success", "Geofence added again.", true, (System.currentTimeMillis() / 1000).toInt())
                        }

                        // Only this API 23+ path starts the service; the older path below just
                        // reports success.
                        startOreoGeofenceService()

                    }
                    ?.addOnFailureListener {
                        // The title ERROR makes sendnotification show this message even with debug
                        // mode off.
                        sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_locationoff).toString(), false, (System.currentTimeMillis() / 1000).toInt())
                    }
            } else {
                sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_nopermission).toString(), false, (System.currentTimeMillis() / 1000).toInt())
            }
        } else {
            mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                ?.addOnSuccessListener {
                    var sp = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE) //SharedPreferences
                    val isDebugMode = sp.getBoolean("com.gallanor.danalockde.debugOn", false)

                    if (isDebugMode) {
                        sendnotification("Success", "Geofence added again.", true, (System.currentTimeMillis() / 1000).toInt())
                    }
                }
                ?.addOnFailureListener {
                    sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_locationoff).toString(), false, (System.currentTimeMillis() / 1000).toInt())
                }
        }
    }

    /** Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     *  Also specifies how the geofence notifications are initially triggered.
     */
    private fun getGeofencingRequest(): GeofencingRequest {
        // Initial trigger 0 means a device already inside a region at boot gets no entry event
        // until it leaves and enters again.
        val builder = GeofencingRequest.Builder()

        // No initial trigger when the geofences are added.
        builder.setInitialTrigger(0)

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList)

        // Return a GeofencingRequest.
        return builder.build()
    }

    /** A pending intent that delivers geofence transitions to GeofenceReceiver. */
    private fun getGeofencePendingIntent(): PendingIntent {
        // Reuse the PendingIntent if we already have it.
        mGeofencePendingIntent?.let { return it }

        val intent = Intent(mContext, GeofenceReceiver::class.java)
        // Request code 0 with a plain intent to GeofenceReceiver; FLAG_MUTABLE lets the geofencing
        // service add the transition data to the intent when it fires.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE)
    }

    fun sendnotification(Title: String, Text: String, addTime: Boolean, nid: Int) {
        var sp = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE) //SharedPreferences
        val isDebugMode = sp.getBoolean("com.gallanor.danalockde.debugOn", false)

        // Every notification from this receiver, except the ERROR ones, is shown only while
        // debug mode is on.
        if (!isDebugMode && Title != "ERROR") return

            // The time is appended as HH:mm:ss, so a message reads for example "Region to add:
            // door1;52.52;13.40, 14:05:09".
            val dateFormat = SimpleDateFormat("HH:mm:ss")
            val timeDate: String = dateFormat.format(Date())

            var notificationText = Text
            if (addTime) notificationText += ", $timeDate"

            // Below Android 8 there are no channels, so the default notification sound is set on
            // the notification itself; from Android 8 on, sound and importance come from the
            // "com.gallanor.danalockde.news" channel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                val myAUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                var myBuilder: Notification
                myBuilder = Notification.Builder(SoularCustomClass2.mContext)
                    .setContentTitle(Title)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setColor(R.attr.colorAccent)
                    .setSound(myAUri)
                    .build()

                val manager = SoularCustomClass2.mContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.notify(nid, myBuilder)

            } else {
                val myBuilder: Notification
                myBuilder = Notification.Builder(SoularCustomClass2.mContext, "com.gallanor.danalockde.news")
                    .setContentTitle(Title)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setChannelId("com.gallanor.danalockde.news")
                    .build()

                // If SoularCustomClass2.notificationManager is null, the notification is dropped
                // without an error.
                SoularCustomClass2.notificationManager?.notify(nid, myBuilder)
            }
    }

    fun startOreoGeofenceService() {
        // Started only when no instance is running and only on Android 8 and up, where
        // startForegroundService exists; the service must then call startForeground within the
        // platform's time limit.
        if (!isMyServiceRunning(OreoGeofenceService::class.java, mContext!!) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext?.startForegroundService(Intent(mContext, OreoGeofenceService::class.java))
        }
    }

    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for every running service visible to this app, and a match is
        // made on the fully qualified class name.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

}
