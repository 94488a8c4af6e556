package com.gallanor.danalockde

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Switch
import com.gallanor.danalockde.locksettings.LocksettingsAutounlockActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import play.GeofencingStandIn
import server.DanaServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeofencingStandIn::class])
class GeofenceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val lock = "AA:BB:CC:DD:EE:01"
    private val atTheDoor = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.40 }
    private lateinit var server: DanaServerStandIn

    @Before
    fun setUp() {
        server = freshServer()
        server.addV2Lock(USER, lock, "Front door", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })
        SoularCustomClass2.lastTimeProviderChanged = null
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, atTheDoor)
    }

    /** The intent that last started the service (Robolectric records starts; the test then runs the service). */
    private fun started(service: Class<*>): Intent {
        var found: Intent? = null
        waitFor(service.simpleName) { found = shadowOf(app).allStartedServices.lastOrNull { it.component?.className == service.name }; found != null }
        shadowOf(app).clearStartedServices()
        return found!!
    }

    /** At the door, the user switches auto-unlock on with a 150 m radius; leaving the screen has the geofences set. */
    private fun switchAutoUnlockOn() {
        logInWithKeys()
        val settings = Robolectric.buildActivity(LocksettingsAutounlockActivity::class.java).setup()
        settings.get().findViewById<Switch>(R.id.switch_autounlock_active).performClick()
        settings.get().findViewById<SeekBar>(R.id.seekbar_autounlock_radius).progress = 1
        settings.get().findViewById<ImageButton>(R.id.btn_back_autounlock).performClick()
        settings.pause().stop().destroy()
        Robolectric.buildService(ResetGeofences::class.java, started(ResetGeofences::class.java)).create().startCommand(0, 1)
    }

    private fun notificationTitles() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { shadowOf(it).contentTitle.toString() }

    @Test
    fun theGeofenceOfTheSettingsStartsTheTrackingOnEntryAndStopsItOnExit() {
        switchAutoUnlockOn()
        waitFor("the geofence") { GeofencingStandIn.fences().containsKey(lock) }
        val fence = GeofencingStandIn.fences()[lock]!!
        assertEquals(52.52, fence.latitude, 1e-9)
        assertEquals(150f, fence.radius)
        started(OreoGeofenceService::class.java)

        GeofencingStandIn.enter(lock, atTheDoor)
        val tracking = started(LocationTrackingService::class.java)
        assertEquals(lock, tracking.getStringExtra("lock"))
        assertTrue(notificationTitles().contains(app.getString(R.string.entergeofence) + " Front door"))

        val tracker = Robolectric.buildService(LocationTrackingService::class.java, tracking).create().startCommand(0, 1)
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, LocationTrackingService::class.java) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        GeofencingStandIn.exit(lock, atTheDoor)
        waitFor("the stop") { shadowOf(app).nextStoppedService?.component?.className == LocationTrackingService::class.java.name }
        tracker.destroy()
    }

    @Test
    fun bootAndALocationProviderChangeSetTheGeofencesAgain() {
        switchAutoUnlockOn()
        waitFor("the geofence") { GeofencingStandIn.fences().containsKey(lock) }
        started(OreoGeofenceService::class.java)

        GeofencingStandIn.reset()   // Play services forgets the geofences when the phone restarts
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor("the geofence after boot") { GeofencingStandIn.fences().containsKey(lock) }
        assertEquals(150f, GeofencingStandIn.fences()[lock]!!.radius)
        started(OreoGeofenceService::class.java)

        GeofencingStandIn.reset()
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        waitFor("the geofence after the provider change") { GeofencingStandIn.fences().containsKey(lock) }
    }

    @Test
    fun withoutTheLocationPermissionNoGeofenceIsSet() {
        switchAutoUnlockOn()
        waitFor("the geofence") { GeofencingStandIn.fences().containsKey(lock) }
        GeofencingStandIn.reset()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        prefs.edit().putBoolean("com.gallanor.danalockde.debugOn", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor("the message") { notificationTitles().contains("ERROR") }
        assertTrue(GeofencingStandIn.fences().isEmpty())
    }
}
