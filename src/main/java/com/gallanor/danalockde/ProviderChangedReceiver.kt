/*
 * Reacts to location-provider changes by re-registering stored geofences once GPS is on again.
 * onReceive debounces the broadcast through a shared timestamp, then calls setupregions. That
 * method parses each stored "id;lat;lon" entry into a Geofence through creategeofencestep1 and
 * submits the collected list in creategeofencestep2. On success, API 26 and above also starts
 * OreoGeofenceService when it is not already running. Debug notifications, shown only when the
 * debug preference is on, trace each step.
 */
package com.gallanor.danalockde

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.Uri

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class ProviderChangedReceiver : BroadcastReceiver() {

    var mContext : Context? = null

    var mGeofencingClient: GeofencingClient? = null
    /**
     * Collects fences across creategeofencestep1 calls on this instance; getGeofencingRequest
     * submits all of them together.
     */
    var mGeofenceList: MutableList<Geofence> = ArrayList()
    private var mGeofencePendingIntent: PendingIntent? = null

    /**
     * A null intent or action throws here. Only a whole-string regex match on the provider-change
     * action proceeds, and only while GPS is enabled.
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        val mIntent = intent!!
        val action = mIntent.action!!
        if(Regex("android.location.PROVIDERS_CHANGED").matches(action)) {

            mContext = context

            val locManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if(location) {

                //check Debounce
                if (SoularCustomClass2.lastTimeProviderChanged != null) {
                    val diffsec = (System.currentTimeMillis() / 1000).toInt() - SoularCustomClass2.lastTimeProviderChanged!!
                    SoularCustomClass2.lastTimeProviderChanged = (System.currentTimeMillis() / 1000).toInt()
                    if (diffsec >= 2) {
                        println("##### setupregions")
                        setupregions()
                    }
                } else {
                    SoularCustomClass2.lastTimeProviderChanged = (System.currentTimeMillis() / 1000).toInt()
                    setupregions()
                }

            }

        }

    }

    /**
     * When no locks are stored, r is the empty regions set, so nothing is parsed and step 2 is
     * skipped.
     */
    fun setupregions() {
        val regions = mutableSetOf<String>()
        val sharedpref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val locksArray : MutableSet<String> = sharedpref.getStringSet("com.gallanor.danalockde.currentAUlocks", mutableSetOf<String>()) ?: mutableSetOf<String>()
        val r = (if (locksArray.isEmpty()) { regions } else { locksArray })
        r.forEach {
            sendnotification("ProviderChangedReceiver",
                    "Region to add: $it",
                    true, (System.currentTimeMillis()/1000).toInt())

            val locksplit = it.split(";")
            if (locksplit.size > 2) {
                //send to step 1
                creategeofencestep1(locksplit[0], locksplit[1].toDouble(), locksplit[2].toDouble())
            }else{
                // The return exits setupregions itself, not just this forEach iteration. Later
                // entries and step 2 are then skipped, though earlier fences stay in
                // mGeofenceList.
                sendnotification("ProviderChangedReceiver",
                        "locksplit.size >= 2",
                        true, (System.currentTimeMillis()/1000).toInt())
                return
            }
        }

        //send to step2, but only if at least 1
        if (!r.isEmpty()) {
            mGeofencingClient = LocationServices.getGeofencingClient(SoularCustomClass2.mContext!!)
            creategeofencestep2()
        }
    }

    /**
     * A stored radius of 0 means the preference is unset and the default applies; for example, 150
     * becomes a radius of 150f. An expiration of -1 means the fence never expires.
     */
    fun creategeofencestep1(id: String, lat: Double, lon: Double) {

        var radius = AC_GeofenceRadiusDefault

        val prefs = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val r = prefs.getInt("com.gallanor.danalockde.geofenceradius", 0)
        if (r != 0) { radius = r.toFloat() }

        mGeofenceList.add(Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(lat, lon, radius)
                .setExpirationDuration(-1)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(0)
                .build())

    }

    fun creategeofencestep2() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // checkSelfPermission returns 0 when a permission is granted and -1 when it is denied,
            // so the sum is 0 only when both fine and coarse location are granted.
            if (SoularCustomClass2.mContext!!.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) + SoularCustomClass2.mContext!!.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {
                mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())?.run {
                    addOnSuccessListener {
                        sendnotification("Success",
                                "Geofence added again.",
                                true, (System.currentTimeMillis() / 1000).toInt())
                        // Only this API 23+ success path starts the service; the branch below API
                        // 23 adds the fences without starting it.
                        startOreoGeofenceService()
                    }
                    addOnFailureListener {
                        val errorstring = SoularCustomClass2.mContext?.resources
                                ?.getString(R.string.reboot_noau_locationoff)
                        sendnotification("ERROR",
                                errorstring.toString(),
                                false, (System.currentTimeMillis() / 1000).toInt())
                    }
                }
            }else{
                val errorstring = SoularCustomClass2.mContext?.resources
                        ?.getString(R.string.reboot_noau_nopermission)
                sendnotification("ERROR",
                        errorstring.toString(),
                        false, (System.currentTimeMillis() / 1000).toInt())
            }
        }else{
            mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())?.run {
                addOnSuccessListener {
                    sendnotification("Success",
                            "Geofence added again.",
                            true, (System.currentTimeMillis() / 1000).toInt())
                }
                addOnFailureListener {
                    val errorstring = SoularCustomClass2.mContext?.resources
                            ?.getString(R.string.reboot_noau_locationoff)
                    sendnotification("ERROR",
                            errorstring.toString(),
                            false, (System.currentTimeMillis() / 1000).toInt())
                }
            }
        }
    }

    /**
     * Initial trigger 0 means no event fires just because the device is already inside a fence
     * when it is added.
     */
    private fun getGeofencingRequest(): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            setInitialTrigger(0)
            addGeofences(mGeofenceList)
        }.build()
    }

    /**
     * Request code 0 with the same component yields the same broadcast PendingIntent each time.
     * From API 31 it must be mutable so the geofencing service can attach the transition details.
     */
    private fun getGeofencePendingIntent(): PendingIntent {
        // Reuse the PendingIntent if we already have it.
        mGeofencePendingIntent?.let { return it }
        val intent = Intent(mContext, GeofenceReceiver::class.java)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE)
        }else{
            return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * Returns without posting unless the debug preference is on. Otherwise it formats and posts
     * like the service's version, but uses the shared context from SoularCustomClass2.
     */
    fun sendnotification(Title: String, Text: String, showtime: Boolean, id : Int) {

        val sharedpref = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        if (!sharedpref.getBoolean("com.gallanor.danalockde.debugOn", false)) { return }

        val timeStamp = SimpleDateFormat("HH:mm:ss").format(Date())
        val textD = if (showtime) { "$Text, $timeStamp" } else { Text }

        if (android.os.Build.VERSION.SDK_INT < 26) {

            val alarmSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notification = Notification.Builder(SoularCustomClass2.mContext)
                    .setContentTitle(Title)
                    .setContentText(textD)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setColor(R.attr.colorAccent)
                    .setSound(alarmSound)
                    .build()

            val notificationmanager = SoularCustomClass2.mContext?.getSystemService(Context.NOTIFICATION_SERVICE)
            (notificationmanager as NotificationManager).notify(id, notification)

        } else {

            val notification = Notification.Builder(SoularCustomClass2.mContext, "com.gallanor.danalockde.news")
                    .setContentTitle(Title)
                    .setContentText(textD)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setChannelId("com.gallanor.danalockde.news")
                    .build()

            SoularCustomClass2.notificationManager?.notify(id, notification)

        }

    }

    /**
     * Starts the service only on API 26 and above, and only when no running service has
     * OreoGeofenceService's class name.
     */
    fun startOreoGeofenceService() {
        if(!isMyServiceRunning(OreoGeofenceService::class.java, mContext!!)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val serviceIntent = Intent(mContext, OreoGeofenceService::class.java)
                if (mContext != null) {
                    mContext!!.startForegroundService(serviceIntent)
                }
            }
        }
    }

    /**
     * Matches by fully qualified class name against the services the ActivityManager reports as
     * running.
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
