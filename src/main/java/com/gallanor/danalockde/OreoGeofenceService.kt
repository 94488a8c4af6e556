/*
 * Runs a location-listening service, kept in the foreground with a low-importance notification on
 * API 26 and above. onCreate reads the "oreobooster" preference to choose the update interval and
 * distance (or to stop the service), then registers this object with the network and GPS
 * providers. Location callbacks ignore the fixes they receive. onDestroy removes the registration
 * and leaves the foreground state. sendnotification reports registration failures, and the destroy
 * event when debugging is on.
 */
package com.gallanor.danalockde

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import java.text.SimpleDateFormat
import java.util.Date

class OreoGeofenceService : Service(), LocationListener {

    val TAG = "OreoGeofenceService"
    /**
     * Fetched lazily in onCreate and read again in onDestroy to unregister; it stays null only if
     * onCreate never ran.
     */
    var locationManager : LocationManager? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * and its registrations again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        return Service.START_STICKY
    }

    override fun onCreate() {

        // On API 26 and above, a service started with startForegroundService must call
        // startForeground soon, so this runs before any other setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground()
        }

        if (locationManager == null) {
            locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        // These defaults also apply when the preference holds a value other than 0, 1 or 2,
        // because the when has no else branch.
        var timeinterval : Long = AC_OreoGeofenceService_INTERVAL
        var distanceinterval : Float = AC_OreoGeofenceService_DISTANCE

        val sharedpref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        when (sharedpref.getInt("com.gallanor.danalockde.oreobooster", 1)) {
            // Setting 0 only schedules stopSelf six seconds later, so the registrations below
            // still run with the default interval and distance until onDestroy removes them.
            0 -> stopthisservice()
            1 -> {
                timeinterval = AC_OreoGeofenceService_INTERVAL
                distanceinterval = AC_OreoGeofenceService_DISTANCE
            }
            2 -> {
                timeinterval = AC_OreoGeofenceService_INTERVAL_high
                distanceinterval = AC_OreoGeofenceService_DISTANCE_high
            }
        }

        //start location
        try {
            // Each provider has its own try, so a missing permission or missing network provider
            // does not block the GPS registration below.
            locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, timeinterval, distanceinterval, this)
        }catch (e: SecurityException) {
            Log.e(TAG, "Fail to request location update", e)
            sendnotification("Fail to request location update",
                    e.toString(),
                    true, (System.currentTimeMillis()/1000).toInt())
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Network provider does not exist", e)
            sendnotification("Network provider does not exist",
                    e.toString(),
                    true, (System.currentTimeMillis()/1000).toInt())
        }

        try {
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeinterval, distanceinterval, this)
        }catch (e: SecurityException) {
            Log.e(TAG, "Fail to request location update", e)
            sendnotification("Fail to request location update2",
                    e.toString(),
                    true, (System.currentTimeMillis()/1000).toInt())
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "GPS provider does not exist", e)
            sendnotification("Network provider does not exist2",
                    e.toString(),
                    true, (System.currentTimeMillis()/1000).toInt())
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("com.gallanor.danalockde.debugOn", false)) {
            sendnotification("OreoGeofenceService",
                    "onDestroy()",
                    true, (System.currentTimeMillis()/1000).toInt())
        }

        // removeUpdates needs the same listener object that was registered in onCreate, which is
        // this service.
        if (locationManager != null) {
            val listener = this
            if(locationManager != null) {
                try {
                    locationManager?.removeUpdates(listener)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to remove location listeners, Exception: " + e)
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }

    }

    /**
     * The Handler has no Looper argument, so it binds to the current thread's looper; from
     * onCreate that is the main thread, where stopSelf then runs after 6000 ms.
     */
    fun stopthisservice() {
        Handler().postDelayed({
            stopSelf()
        }, 6000)
    }

    /**
     * Fixes are requested but never read; nothing in this class uses the delivered Location.
     */
    override fun onLocationChanged(location: Location) {
        //do nothing
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    /**
     * id is the current epoch time in seconds, so two notifications posted in the same second
     * share an id and the second replaces the first.
     */
    fun sendnotification(Title: String, Text: String, showtime: Boolean, id : Int) {

        val timeStamp = SimpleDateFormat("HH:mm:ss").format(Date())
        var textD = Text
        // For example, Text "x" with showtime true becomes "x, 14:05:09".
        if (showtime) { textD = "$textD, $timeStamp" }

        // Below API 26 the notification carries the default notification sound; from 26 on it goes
        // to the "news" channel, and the safe call means nothing is posted while the shared
        // manager is null.
        if (android.os.Build.VERSION.SDK_INT < 26) {

            val alarmSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notification = Notification.Builder(applicationContext)
                    .setContentTitle(Title)
                    .setContentText(textD)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setColor(R.attr.colorAccent)
                    .setSound(alarmSound)
                    .build()

            val notificationmanager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationmanager.notify(id, notification)

        } else {

            val notification = Notification.Builder(this, "com.gallanor.danalockde.news")
                    .setContentTitle(Title)
                    .setContentText(textD)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setChannelId("com.gallanor.danalockde.news")
                    .build()

            SoularCustomClass2.notificationManager?.notify(id, notification)

        }

    }

    /**
     * Creates the channel, then promotes the service with a minimum-priority ongoing notification
     * under id 102.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun startForeground() {

        val channelId = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel()
        } else {
            // If earlier version channel ID is not used
            ""
        }

        val notification = NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_appsettings)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle("Oreo Geofence Service..")
                .build()

        startForeground(102, notification)

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String{

        val channelId = "com.gallanor.danalockde.geofenceservice"
        val channelName = "Oreo Geofence Service"
        // IMPORTANCE_LOW keeps this persistent notification silent; recreating a channel that
        // already has the same id does not duplicate it.
        val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(notificationChannel)
        return channelId
    }


}
