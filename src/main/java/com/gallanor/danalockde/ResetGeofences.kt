/*
 * Re-registers the app's saved unlock geofences with Google Play location services and then stops
 * itself. onStartCommand copies the shared SoularCustomClass2 context and calls setupregions.
 * setupregions reads "id;lat;lon" entries from preferences and has creategeofencestep1 turn each
 * one into a Geofence in mGeofenceList. creategeofencestep2 then submits the whole list in one
 * request, with a broadcast PendingIntent aimed at GeofenceReceiver. Each outcome sends a
 * debug-only notification and schedules stopSelf two seconds later; on Android O and later,
 * success also starts OreoGeofenceService.
 */
package com.gallanor.danalockde

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.text.SimpleDateFormat
import java.util.Date

class ResetGeofences : Service() {

    /**
     * Created in setupregions only when at least one entry exists, so creategeofencestep2 must run
     * after that assignment.
     */
    var mGeofencingClient: GeofencingClient? = null
    /**
     * Collects every geofence built in this run; getGeofencingRequest sends the whole list in a
     * single request.
     */
    var mGeofenceList: MutableList<Geofence> = mutableListOf()
    private var mGeofencePendingIntent: PendingIntent? = null

    /**
     * Assigned in onStartCommand, so creategeofencestep1, sendnotification and
     * startOreoGeofenceService, which use mContext!!, need onStartCommand to have run first.
     */
    var mContext: Context? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        mContext = SoularCustomClass2.mContext

        setupregions()

        // If we get killed, after returning from here, restart
        return START_STICKY
    }

    fun setupregions() {
        val sharedPrefs: SharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", MODE_PRIVATE)

        //Read unlock regions from preferences
        val ac_savedauareas: Set<String> = sharedPrefs.getStringSet("com.gallanor.danalockde.currentAUlocks", HashSet<String>()) ?: HashSet<String>()

        if (ac_savedauareas.isEmpty()) {
            stopthisservice()
        }

        for (currentelement in ac_savedauareas) {
            val notiftextregiondetails = "Region to add: $currentelement"
            // The notification id is the current time in seconds, so two notifications sent in the
            // same second share an id and the later one replaces the earlier.
            sendnotification("Reset Geofence", notiftextregiondetails, true, (System.currentTimeMillis() / 1000).toInt())
            val locksplit = ac_savedauareas.elementAt(ac_savedauareas.indexOf(currentelement)).split(";")
            if (locksplit.size > 2) {

                creategeofencestep1(locksplit[0], locksplit[1].toDouble(), locksplit[2].toDouble())
            } else {
                // An entry with fewer than three parts ends setup at once, so no geofence from
                // this run is submitted, including ones already built.
                sendnotification("Reset Geofence", "locksplit.size >= 2", true, (System.currentTimeMillis() / 1000).toInt())
                return
            }
        }

        if (!ac_savedauareas.isEmpty()) {
            mGeofencingClient = LocationServices.getGeofencingClient(SoularCustomClass2.mContext!!)
            creategeofencestep2()
        }
    }

    private fun getGeofencingRequest(): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        builder.setInitialTrigger(0) // No initial trigger for geofences the device is already in
        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList)
        // Return a GeofencingRequest.
        return builder.build()
    }

    /**
     * Returns the stored intent if one is set, otherwise a broadcast intent with request code 0.
     * On Android 12 (S) and later a mutability flag is required, and FLAG_MUTABLE lets the
     * location service add the transition data to the intent.
     */
    private fun getGeofencePendingIntent(): PendingIntent {
        return mGeofencePendingIntent?.let {
            return it
        } ?: run {
            val intent = Intent(mContext, GeofenceReceiver::class.java)
            val p: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            p
        }
    }

    fun creategeofencestep1(id: String, lat: Double, lon: Double) {
        val sharedPrefs = mContext!!.getSharedPreferences("myprefs", MODE_PRIVATE)
        val ac_geofenceradt = sharedPrefs.getInt("com.gallanor.danalockde.geofenceradius", 0)
        // A stored radius of 0 counts as unset and falls back to AC_GeofenceRadiusDefault. For
        // example, a stored 150 gives 150f metres.
        val ac_geofenceradf = if (ac_geofenceradt != 0) ac_geofenceradt.toFloat() else  AC_GeofenceRadiusDefault

        mGeofenceList.add(Geofence.Builder()
                // Set the key for this geofence in the List <Geofence> mGeofenceList.
                .setRequestId(id)

                // Set the circular region.
                .setCircularRegion(lat, lon, ac_geofenceradf)

                // Set the expiration duration of a geofence.
                // After the duration has passed, the geofencing service automatically removes the geofence from being monitored
                .setExpirationDuration(-1)

                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(0)

                // Build the geofence.
                .build())
    }

    fun creategeofencestep2() {

        if (Build.VERSION.SDK_INT >= 23) {

            // checkSelfPermission returns 0 for granted and -1 for denied, so the sum is 0 only
            // when both fine and coarse location are granted.
            if (SoularCustomClass2.mContext!!.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) + SoularCustomClass2.mContext!!.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {

                mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                        ?.addOnSuccessListener {
                            sendnotification("Success","Geofence added again.", true, (System.currentTimeMillis() / 1000).toInt())
                            // start the foreground geofence service on Oreo and higher
                            startOreoGeofenceService()

                            stopthisservice()
                        }
                        ?.addOnFailureListener {

                            val reboot_noau_locationoff = SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_locationoff)
                            sendnotification("ERROR", reboot_noau_locationoff.toString(), false, (System.currentTimeMillis() / 1000).toInt())

                            stopthisservice()

                        }

            } else {

                val reboot_noau_nopermission = SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_nopermission)

                sendnotification("ERROR", reboot_noau_nopermission.toString(), false, (System.currentTimeMillis() / 1000).toInt())
                stopthisservice()
                return
            }

        } else {

            // Before API 23 there are no runtime permissions, so the request is sent without a
            // check, and OreoGeofenceService is not started on this path.
            mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                    ?.addOnSuccessListener {
                        sendnotification("Success","Geofence added again.", true, (System.currentTimeMillis() / 1000).toInt())
                        stopthisservice()
                    }
                    ?.addOnFailureListener {
                        val reboot_noau_locationoff = SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_locationoff)
                        sendnotification("ERROR", reboot_noau_locationoff.toString(), false, (System.currentTimeMillis() / 1000).toInt())

                        stopthisservice()

                    }

        }
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    /**
     * Handler() uses the calling thread's Looper, and stopSelf runs 2000 ms after the call.
     */
    fun stopthisservice() {
        Handler().postDelayed({
           stopSelf()
        }, 2000)

    }

    /**
     * Posts a notification only when the "debugOn" preference is true. With withtime, the text
     * gets ", HH:mm:ss" appended, for example "Region to add: x, 14:03:27".
     */
    fun sendnotification(Title: String, Text: String, withtime: Boolean, notiid: Int) {

        val sharedPrefs: SharedPreferences = mContext!!.getSharedPreferences("myprefs", MODE_PRIVATE)
        val ac_debug = sharedPrefs.getBoolean("com.gallanor.danalockde.debugOn", false)

        if (!ac_debug) {
            return
        }

        val sdf = SimpleDateFormat("HH:mm:ss")
        val timestamp = sdf.format(Date())

        val notiftextminustime = Text

        var stringtosend = notiftextminustime
        if (withtime) { stringtosend += ", $timestamp" }

        // Below Android O, the notification is built without a channel and uses the default
        // notification sound. From O on, it must name the "news" channel and is posted through
        // SoularCustomClass2's shared manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { //the old build notification way

            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notification: Notification = Notification.Builder(SoularCustomClass2.mContext)
                    .setContentTitle(Title)
                    .setContentText(stringtosend)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setColor(R.attr.colorAccent)
                    .setSound(soundUri)
                    .build()
            val notificationManager = SoularCustomClass2.mContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notiid, notification)

        } else { ///oreo und neuer die Notifications Erstellung

            val notificationBuilder = Notification.Builder(SoularCustomClass2.mContext ,"com.gallanor.danalockde.news")
                    .setContentTitle(Title)
                    .setContentText(stringtosend)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setChannelId("com.gallanor.danalockde.news")
                    .build()

            val notificationManager = SoularCustomClass2.notificationManager
            notificationManager?.notify(notiid, notificationBuilder)

        }

    }

    /**
     * Starts the foreground service only on Android O or later, and only when ActivityManager does
     * not already list it as running.
     */
    fun startOreoGeofenceService() {
        if (!isMyServiceRunning(OreoGeofenceService::class.java, mContext!!)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(mContext, OreoGeofenceService::class.java)

                mContext?.let {
                    it.startForegroundService(intent)
                }
            }
        }
    }

    /**
     * Matches by fully qualified class name against the services that getRunningServices reports.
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
