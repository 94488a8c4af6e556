/*
 * Reads each auto-unlock control's state from the "myprefs" preferences when the screen opens, and
 * writes it back as soon as the control changes, keyed by the selected lock's id in upper case.
 * Every control gets its stored value before its listener is attached, so filling the screen
 * writes nothing. Changes that move or resize geofences raise settingschanged, and onPause turns
 * that flag into a single ResetGeofences start, however many changes came before. Turning the
 * lock's geofence on depends on currentlocation, which may return nothing and ask for the location
 * permission instead.
 */
package com.gallanor.danalockde.locksettings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.location.LocationServices
import com.gallanor.danalockde.AC_GeofenceRadiusDefault
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.ResetGeofences

/**
 * The auto-unlock settings of the selected lock: its geofence at the phone's current place
 * (currentAUlocks "id;lat;lon"), tap-to-unlock instead of unlocking (currentAUlocks_ttu), and the
 * settings all geofences share: radius, how long the unlock is tried, the geofence notifications
 * and the background location mode (oreobooster). When the screen is left after a change,
 * ResetGeofences sets the geofences again.
 */
class LocksettingsAutounlockActivity : AppCompatActivity() {

    /**
     * Only the active switch, the radius bar and the background mode set this; the tap-to-unlock,
     * timeout and notification controls never start ResetGeofences on their own.
     */
    var settingschanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsautounlock)
        findViewById<TextView>(R.id.autounlock_header).typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<ImageButton>(R.id.btn_back_autounlock).setOnClickListener { finish() }

        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // The same id is the first field of a currentAUlocks entry, the whole entry in
        // currentAUlocks_ttu, and the request id of the geofence removed when the switch goes off.
        val lockID = MainActivity.rVkeys[MainActivity.rVkeys_selected].toUpperCase()

        val switchactive = findViewById<Switch>(R.id.switch_autounlock_active)
        // On when any "id;lat;lon" entry has this lock's id as its first field.
        switchactive.isChecked = (prefs.getStringSet("com.gallanor.danalockde.currentAUlocks", HashSet()) ?: HashSet()).any { it.split(";")[0] == lockID }
        switchactive.setOnCheckedChangeListener { _, isChecked ->
            val aulocks = HashSet(prefs.getStringSet("com.gallanor.danalockde.currentAUlocks", HashSet()) ?: HashSet())
            // Any old entry for the lock is dropped first, so turning the switch on again replaces
            // the stored place instead of adding a second entry.
            aulocks.removeAll { it.split(";")[0] == lockID }
            if (isChecked) {
                val here = currentlocation()
                if (here == null) {
                    // Setting the switch back calls this listener again with false, which removes
                    // the lock's entry and geofence and saves the set; this outer call then
                    // returns without saving.
                    switchactive.isChecked = false
                    return@setOnCheckedChangeListener
                }
                aulocks.add(lockID + ";" + here.latitude + ";" + here.longitude)
            } else {
                LocationServices.getGeofencingClient(this).removeGeofences(listOf(lockID))
            }
            prefs.edit().putStringSet("com.gallanor.danalockde.currentAUlocks", aulocks).apply()
            settingschanged = true
        }

        val switchttu = findViewById<Switch>(R.id.switch_autounlock_ttu)
        switchttu.isChecked = (prefs.getStringSet("com.gallanor.danalockde.currentAUlocks_ttu", HashSet()) ?: HashSet()).contains(lockID)
        switchttu.setOnCheckedChangeListener { _, isChecked ->
            val ttulocks = HashSet(prefs.getStringSet("com.gallanor.danalockde.currentAUlocks_ttu", HashSet()) ?: HashSet())
            if (isChecked) ttulocks.add(lockID) else ttulocks.remove(lockID)
            prefs.edit().putStringSet("com.gallanor.danalockde.currentAUlocks_ttu", ttulocks).apply()
        }

        // radius 100 m to 1000 m in steps of 50 m; 0 stored means the default radius
        val radius = prefs.getInt("com.gallanor.danalockde.geofenceradius", 0).takeIf { it != 0 } ?: AC_GeofenceRadiusDefault.toInt()
        val seekradius = findViewById<SeekBar>(R.id.seekbar_autounlock_radius)
        // Converts metres to bar steps: 100 m is step 0, 300 m is (300 - 100) / 50 = 4, and 1000 m
        // is step 18.
        seekradius.progress = (radius - 100) / 50
        findViewById<TextView>(R.id.txt_autounlock_radius).text = getString(R.string.autounlock_radius, radius)
        seekradius.setOnSeekBarChangeListener(seekbarlistener { progress ->
            prefs.edit().putInt("com.gallanor.danalockde.geofenceradius", 100 + progress * 50).apply()
            findViewById<TextView>(R.id.txt_autounlock_radius).text = getString(R.string.autounlock_radius, 100 + progress * 50)
            settingschanged = true
        })

        // how long LocationTrackingService tries to unlock: 1 to 60 minutes, stored in ms
        val seektimeout = findViewById<SeekBar>(R.id.seekbar_autounlock_timeout)
        // The default of 1,200,000 ms is 20 minutes, which is shown as step 20 - 1 = 19; the label
        // adds the 1 back.
        seektimeout.progress = prefs.getInt("com.gallanor.danalockde.AU_timeout", 1_200_000) / 60000 - 1
        findViewById<TextView>(R.id.txt_autounlock_timeout).text = getString(R.string.autounlock_timeout, seektimeout.progress + 1)
        seektimeout.setOnSeekBarChangeListener(seekbarlistener { progress ->
            prefs.edit().putInt("com.gallanor.danalockde.AU_timeout", (progress + 1) * 60000).apply()
            findViewById<TextView>(R.id.txt_autounlock_timeout).text = getString(R.string.autounlock_timeout, progress + 1)
        })

        val switchnotifications = findViewById<Switch>(R.id.switch_autounlock_notifications)
        // The preference stores the opposite of the switch: on means notifications are not turned
        // off.
        switchnotifications.isChecked = !prefs.getBoolean("com.gallanor.danalockde.GeoNotificationsOff", false)
        switchnotifications.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("com.gallanor.danalockde.GeoNotificationsOff", !isChecked).apply()
        }

        // OreoGeofenceService: 0 off, 1 normal, 2 frequent location updates
        val boosterbuttons = arrayOf(R.id.radio_oreobooster_off, R.id.radio_oreobooster_normal, R.id.radio_oreobooster_high)
        val radiobooster = findViewById<RadioGroup>(R.id.radiogroup_oreobooster)
        // coerceIn keeps a stored value outside 0..2 from indexing past the array; with nothing
        // stored, the normal mode is checked.
        radiobooster.check(boosterbuttons[prefs.getInt("com.gallanor.danalockde.oreobooster", 1).coerceIn(0, 2)])
        radiobooster.setOnCheckedChangeListener { _, checkedId ->
            prefs.edit().putInt("com.gallanor.danalockde.oreobooster", boosterbuttons.indexOf(checkedId)).apply()
            settingschanged = true
        }
    }

    override fun onPause() {
        super.onPause()
        if (settingschanged) {
            // Clearing the flag first means a later pause with no new change does not start the
            // service again.
            settingschanged = false
            startService(Intent(this, ResetGeofences::class.java))
        }
    }

    /** Where the phone is now, the place of the lock's geofence; null (and asked for) without the location permission. */
    fun currentlocation(): Location? {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Uses request code 1. Below Android 11, background location is asked for together
            // with fine location; from Android 11 on, only fine location is asked for.
            requestPermissions(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) arrayOf(Manifest.permission.ACCESS_FINE_LOCATION) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION), 1)
            // The answer to the permission request arrives later, so the caller gets null now and
            // the user has to turn the switch on again.
            return null
        }
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Takes the last fix kept by the GPS provider, or else the network provider's; either may
        // be old, and neither call starts a new fix.
        val here = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (here == null) Toast.makeText(this, getString(R.string.autounlock_nolocation), Toast.LENGTH_LONG).show()
        return here
    }

    fun seekbarlistener(changed: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        // fromUser is ignored, so progress set from code also reaches the lambda; this is why
        // onCreate sets progress before it attaches the listener.
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { changed(progress) }
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }
}
