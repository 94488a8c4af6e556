/*
 * Shows and edits the settings of the lock selected in MainActivity. It finds that lock's key by
 * matching MainActivity.rVkeys[rVkeys_selected] against each key's deviceId, ignoring case. If the
 * device has a last-seen entry, the screen connects over Bluetooth LE, reads the settings,
 * reconnects for device info and builds a full list; otherwise it builds a reduced list from the
 * key alone. Rows are strings in locksettings_values, and taps come back as LOCKSETTINGS_BR
 * broadcasts that open sub-screens. Companion fields hold the loaded settings and any pending name
 * or timezone, which onStart uses to rebuild the list and the back button sends to the lock or
 * server.
 */
package com.gallanor.danalockde.locksettings

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.BluetoothLeEkeyService.BleStatus
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DMIDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.ekey.User
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.LocksettingsAdapter
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SimpleSectionedRecyclerViewAdapter
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.latestV3FW

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class LocksettingsActivity : AppCompatActivity() {

    /**
     * Set from SoularCustomClass2.bleService just before each bleConnect, so the connect callbacks
     * disconnect through the same service instance.
     */
    var mService: BluetoothLeEkeyService? = null

    /**
     * Holds the settings from the first read until the lock disconnects. The disconnect receiver
     * then passes them to loadsettingsfromlockSTEP2 and sets this back to null. In this class it
     * is only read and cleared, never filled.
     */
    var waitingForDisconnectSettings: Map<LockSetting, Int>? = null
    /**
     * Set to true by each goto method whose screen edits a lock setting, even if nothing is
     * changed there. When true, onStart rebuilds the list and the back button writes msettings to
     * the lock through savesettings.
     */
    var locksettingwaschanged = false
    /**
     * In this class it is only reset to false. While it is false, a disconnect with an error
     * status makes the disconnect receiver fall back to the reduced list.
     */
    var loadsettingswassuccessful = false
    /**
     * Set once in onCreate from islockinrange. It decides which delete dialog deletelock shows and
     * whether testrefresh adds the firmware and lock-type rows.
     */
    var lockwasinrangewhenenteredsettings = false

    /**
     * Row data for LocksettingsAdapter. Each entry is "flag;action" or "flag;action;value", for
     * example "1;autolock;30". The flag is 1 or 0, and the action matches a value the row receiver
     * dispatches. The builders only append, so a rebuild needs clear() first, as onStart does.
     */
    val locksettings_values: ArrayList<String> = ArrayList()

    /**
     * The loading dialog that showloading created most recently; hideloading dismisses only this
     * one.
     */
    private var progressDialog: Dialog? = null

    /**
     * These live in the companion, so they outlive this activity instance and other classes can
     * reach them without a reference to it. onCreate resets newlockname, newtimezone and
     * firmwarejustupgraded but not msettings or mlocktype, which keep the values from the last
     * in-range load.
     */
    companion object {
        /**
         * Mutable copy of the settings read from the lock, made in showsettings_step2. testrefresh
         * rebuilds rows from it and savesettings writes it back. While it is null, onStart takes
         * the reduced-list path.
         */
        var msettings: MutableMap<LockSetting, Int>? = null
        /**
         * One of lockV3, lockV2, umV3, umV2 or umV1. showsettings_withlockinrange picks it from
         * the setting keys the lock returned. It stays empty until the first in-range load.
         */
        var mlocktype = ""
        /**
         * A non-null value means a name change is pending. gotolockname seeds it with the current
         * alias, so it is non-null after the name screen even if the name did not change. The back
         * button then sends it to the server.
         */
        var newlockname: String? = null
        /**
         * Follows the same rule as newlockname, for the timezone; gototimezone seeds it.
         */
        var newtimezone: String? = null

        /**
         * onStart checks and clears it. When it is set and the type is lockV3, the calibrate
         * screen opens.
         */
        var firmwarejustupgraded = false
        /**
         * Download address from the latest-firmware reply. checklatestFW stores it alongside
         * latestV3FW.
         */
        var latestFWURL = ""
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettings)
        // custom header font for every product except gerdalock
        if ("pelratro" != "gerdalock") {
            val myCustomFont = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.locksettings_header).typeface = myCustomFont
        }

        // Resets the per-visit flags. Without this, companion values from an earlier visit could
        // trigger a save or a server update on back.
        firmwarejustupgraded = false
        locksettingwaschanged = false
        loadsettingswassuccessful = false
        newlockname = null
        newtimezone = null

        // Both receivers use local broadcasts and are unregistered in onDestroy. The first reports
        // BLE disconnects; the second reports row taps.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mGattDisconnectReceiver, IntentFilter("action_ble_disconnected"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadCastReceiver, IntentFilter("LOCKSETTINGS_BR"))

        // The back button checks in order. Pending lock settings are saved first; otherwise a
        // pending name or timezone goes to the server; with nothing pending it finishes at once.
        // The name and timezone branches both call change_lockname_and_finish, which sends
        // whichever of the two is set.
        findViewById<ImageButton>(R.id.btn_back_locksettings).setOnClickListener {
            if(locksettingwaschanged) {
                savesettings()
            } else if (newlockname != null) {
                change_lockname_and_finish()
            } else if (newtimezone != null) {
                change_lockname_and_finish()
            } else {
                finish()
            }
        }

        // Chooses the path once per visit. In range here only means a last-seen entry exists, so
        // loadsettingsfromlock falls back to the reduced list when its own checks fail.
        if (islockinrange()) {
            lockwasinrangewhenenteredsettings = true
            loadsettingsfromlock()

        } else {
            lockwasinrangewhenenteredsettings = false
            showsettings_withoutlockinrange()

        }
    }

    /**
     * Unregisters exactly the two receivers registered in onCreate, so the local broadcast manager
     * stops delivering to this finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattDisconnectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
    }

    /**
     * Runs on each BLE disconnect. It hides the loading dialog first. If settings from the first
     * read are waiting, it then starts the second connection, so that connection begins only after
     * the first link is down. Status 0 and 19 are silent. Any other status is shown, and the
     * reduced list is built while no load has succeeded.
     */
    private val mGattDisconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // disconnect
            val status = intent.getIntExtra(
                "extra_disconnected_status",
                0
            )
            hideloading()
            if (waitingForDisconnectSettings != null) {
                // The field is cleared after the call, so the disconnect that ends the second
                // connection does not start another read.
                loadsettingsfromlockSTEP2(waitingForDisconnectSettings)
                waitingForDisconnectSettings = null
            }
            // 19: connection terminated by the remote device
            if (status != 0 && status != 19) {
                Toast.makeText(context, "Disconnect $status", Toast.LENGTH_SHORT).show()
                if (!loadsettingswassuccessful) {
                    showsettings_withoutlockinrange()
                }


            }

        }
    }


    /**
     * Dispatches row taps. The string extra "value" carries the row's action, which is the second
     * field of a locksettings_values entry. Missing or unknown values are ignored.
     * "brake_and_go_back" opens the spring screen, and "deletelock" shows a dialog instead of a
     * screen.
     */
    val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val action = intent?.getStringExtra("value")
            if (intent?.action == "LOCKSETTINGS_BR") {
                if (action != null) {
                    if (action == "airbnb") {
                        gotoairbnb()
                    } else if (action == "brake_and_go_back") {
                        gotospring()
                    } else if (action == "relay1") {
                        gotorelaistime1()
                    } else if (action == "speed") {
                        gotospeed()
                    } else if (action == "blocked_to_blocked") {
                        gotoblockedtoblocked()
                    } else if (action == "autolock") {
                        gotoautolock()
                    } else if (action == "relay2") {
                        gotorelaistime2()
                    } else if (action == "relay2_delay") {
                        gotorelaistime2_delay()
                    } else if (action == "danabridge") {
                        gotodanabridge()
                    } else if (action == "danapad") {
                        gotodanapad()
                    } else if (action == "autounlock") {
                        gotoautounlock()
                    } else if (action == "nfcunlock") {
                        gotonfcunlock()
                    } else if (action == "calibrate") {
                        gotocalibrate()
                    } else if (action == "deletelock") {
                        deletelock()
                    } else if (action == "widget") {
                        gotowidget()
                    } else if (action == "firmware") {
                        gotofirmware()
                    } else if (action == "lockname") {
                        gotolockname()
                    } else if (action == "timezone") {
                        gototimezone()
                    }
                }
            }
        }
    }


    /**
     * First connection of the in-range path. The key needs configure permission, and the device
     * must be known. The adapter must be enabled, LocationTrackingService must not be running, and
     * the shared BLE service must be free. Any failed check shows a toast and builds the reduced
     * list. Otherwise it marks the service busy, connects, and asks a ConfigurableDevice for all
     * valid settings; the reply goes to LoadSettingsFromLockCallback.
     */
    fun loadsettingsfromlock() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        var key: DLKey? = null
        // The loop keeps the last key whose deviceId matches, ignoring case. Every method in this
        // class repeats this lookup.
        val lock_deviceID = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId.toUpperCase() == lock_deviceID.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }
        // A key without configure permission gets the reduced list. The !! throws if permissions
        // is null.
        if(key?.permissions?.canLockConfigure()!!){
            //Key with Permission to Locksettings
        } else {
            //Key without Permission to Locksettings
            showsettings_withoutlockinrange()
            return
        }
        // mAllDevices, mAllDevices_MacAddress and mAllDevices_DLBleScanData are all keyed by the
        // upper-cased device id.
        val dlDevice: DLDevice? = MainActivity.mAllDevices[key?.deviceId!!.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            showsettings_withoutlockinrange()
            return
        }
        val macAddress = MainActivity.mAllDevices_MacAddress[key?.deviceId!!.toUpperCase()]
        // Gives the device its cached scan data and MAC address, with the fixed value -70, before
        // connecting. The same call comes before every bleConnect in this class.
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice?.deviceId?.toUpperCase()], -70, macAddress)

        if(SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            showsettings_withoutlockinrange()
            return
        } else if(SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {

            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            showsettings_withoutlockinrange()
            return
        }

        // While LocationTrackingService runs, the toast reports auto-unlock in progress and no
        // connection is attempted.
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            showsettings_withoutlockinrange()
            return
        }
        // bluetoothLeEkeyService_busy is shared through SoularCustomClass2. When it is already
        // true, this call backs off instead of starting a second connection.
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            showsettings_withoutlockinrange()
            return
        }
        showloading()

        // Marked busy before connecting, so other callers of the shared service back off.
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        // Every connect in this class passes the third argument 2 unchanged. The callback gets a
        // BleStatus. Any value other than Connected disconnects and posts a toast to the UI
        // thread. This branch does not call hideloading; that call is in the disconnect receiver.
        mService?.bleConnect(dlDevice.macAddress,
            key?.type,
            2) {
            if (it != BleStatus.Connected) {
                mService?.bleDisconnect()
                val status = it
                runOnUiThread(Runnable {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT)
                        .show()
                })
            } else if (dlDevice is ConfigurableDevice) {
                val actualDevice = dlDevice as ConfigurableDevice
                // Requests every setting the device reports as valid, so which keys come back
                // depends on the model. showsettings_withlockinrange later infers the lock type
                // from those keys.
                val validSettings = actualDevice.validLockSettings
                actualDevice.getLockSettings(validSettings, LoadSettingsFromLockCallback(this, dlDevice))

            }
        }
    }

    /**
     * Second connection of the in-range path, started by the disconnect receiver with the settings
     * from the first read. It repeats the checks of loadsettingsfromlock. When the adapter,
     * auto-unlock or busy check fails, it only shows a toast and builds no list. Once connected, a
     * DMIDevice is asked for device info, and any other device is disconnected at once.
     */
    fun loadsettingsfromlockSTEP2(settings: Map<LockSetting, Int>?) {
        println("SDUDEBUG loadsettingsfromlockSTEP2")
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }
        if(key?.permissions?.canLockConfigure()!!){
            //Key with Permission to Locksettings
        } else {
            //Key without Permission to Locksettings
            showsettings_withoutlockinrange()
            return
        }
        val dlDevice = MainActivity.mAllDevices[key?.deviceId!!.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            showsettings_withoutlockinrange()
            return
        }
        val macAddress = MainActivity.mAllDevices_MacAddress[key?.deviceId!!.toUpperCase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice?.deviceId?.toUpperCase()], -70, macAddress)


        if(SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        } else if(SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {

            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }
        showloading()

        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        mService?.bleConnect(dlDevice.macAddress,
            key?.type,
            2) {
            if (it != BleStatus.Connected) {
                mService?.bleDisconnect()
                val status = it
                runOnUiThread(Runnable {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT)
                        .show()
                })
            } else {

                if(dlDevice is DMIDevice) {
                    println("NEWFWDEBUG is DMI Device")

                    // LoadSettingsFromLockStep2Callback gets the serial wrapped in a Ref.ObjectRef
                    // and a mutable copy of the settings. When the settings are null, null is
                    // passed.
                    dlDevice.getDeviceInfo(LoadSettingsFromLockStep2Callback(this@LocksettingsActivity, kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = serial }, settings?.toMutableMap()))

                } else {
                    mService?.bleDisconnect()
                }
            }
        }
    }

    /**
     * For V3 keys, fetches the newest firmware for the serial number with an asynchronous GET;
     * non-V3 keys make no request. On HTTP 200 it copies "version" into the package-level
     * latestV3FW and "url" into latestFWURL. It then redraws the list so the firmware rows can
     * pick up the new values. Other codes and network failures are only logged.
     */
    fun checklatestFW() {
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }


        if (key?.type == DLKey.DLKeyType.V3) {
            // The cast throws ClassCastException if a V3 key is not a DLV3Key.
            val V3Key = key as DLV3Key
            println("checklatestFW V3Key.product.firmware.pcb_version " + V3Key.product.firmware.pcb_version)
            val xurl = "https://firmware-upgrade.danalockservices.com/Firmware/v1/by-serial-number/" + serial + "/latest"
            println("checklatestFW url $xurl")
            val client = OkHttpClient()
            val request2 = Request.Builder()
                .url(xurl)
                .get()
                .build()
            client.newCall(request2).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    println("checklatestFW failed to execute request")
                }
                override fun onResponse(call: Call, response: Response?) {
                    if (response?.code() == 200) {
                        // string() reads the whole body, and OkHttp allows that only once per
                        // response.
                        val body = response?.body()?.string()

                        println("checklatestFW code " + response?.code())
                        println("checklatestFW body " + body)

                        try {
                            val json1 = JSONObject(body)
                            // The loop variable key hides the outer DLKey. A reply without version
                            // or url leaves the earlier values in place.
                            for (key in json1.keys()) {
                                if (key == "version") {
                                    val xversion = json1.get(key)
                                    latestV3FW = xversion.toString()

                                    println("checklatestFW version " + xversion)
                                }
                                if (key == "url") {
                                    val xurl = json1.get(key)
                                    latestFWURL = xurl.toString()
                                }
                            }
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }

                            // This also runs after a parse error, so the list is redrawn with
                            // whatever values are current. OkHttp callbacks run off the main
                            // thread, hence runOnUiThread.
                            runOnUiThread { findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter?.notifyDataSetChanged() }

                    } else {
                        println("checklatestFW error " + response?.code())
                    }

                }
        })}

    }

    /**
     * Builds the reduced list when the lock is out of range, the load failed, or the key may not
     * configure the lock. It counts rows per group while appending, so the section headers land on
     * the right indices. The groups are general (name, firmware, timezone), extension
     * (auto-unlock, NFC, widget, and pad and bridge for V3), integration, then delete when the key
     * may delete. Timezone rows carry flag 0 here.
     */
    fun showsettings_withoutlockinrange() {
        println("jonas showsettings_withoutlockinrange")
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        var general_settings = 0;
        var extension_settings = 0;
        var integration_settings = 0;

        locksettings_values.add("1;lockname;${key?.alias}")
        general_settings++

        if(key?.type == DLKey.DLKeyType.V3) {
            // In this class, only showsettings_step2 assigns mlocktype, and onCreate does not
            // reset it. The firmware row therefore appears only if an earlier in-range load found
            // lockV3 or umV3. It shows NOINFO until checklatestFW answers.
            if(mlocktype == "lockV3" || mlocktype == "umV3"){
                locksettings_values.add("1;firmware;NOINFO")
                checklatestFW()

                general_settings++
            }
        }
        try {
            // The timezone is read from the key JSON, both at top level and inside the nested
            // "link" JSON string. Each one present adds a row and a general count, so a key with
            // both gives two timezone rows. An empty value shows NOINFO. Parse errors are logged
            // and leave the timezone out.
            val json1 = JSONObject(key?.jsonObjectAsString)
            if (json1.has("timezone") == true) {
                val timezone = json1.getString("timezone")
                if(timezone == "") {
                    locksettings_values.add("0;timezone;NOINFO")
                } else {
                    locksettings_values.add("0;timezone;${timezone.toString()}")
                }
                general_settings++
            }
            if (json1.has("link") == true) {
                val link = json1.getString("link")
                val json = JSONObject(link)
                if (json.has("timezone") == true) {
                    val timezone = json.getString("timezone")
                    if(timezone == "") {
                        locksettings_values.add("0;timezone;NOINFO")
                    } else {
                        locksettings_values.add("0;timezone;${timezone.toString()}")
                    }
                    general_settings++
                }
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }


        // Auto-unlock, NFC and widget rows are added for every key; the pad and bridge rows follow
        // only for V3 keys.
        locksettings_values.add("1;autounlock")
        extension_settings++

        locksettings_values.add("1;nfcunlock")
        extension_settings++

        locksettings_values.add("1;widget")
        extension_settings++


        if (key?.type == DLKey.DLKeyType.V3) {
            locksettings_values.add("1;danapad")
            extension_settings++

            locksettings_values.add("0;danabridge")
            extension_settings++

        }


        locksettings_values.add("0;airbnb")
        integration_settings++


        if(key?.permissions?.canDelete!!){
                locksettings_values.add("0;deletelock")
        }


        // A plain LinearLayoutManager lays the rows out vertically, top to bottom.
        findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter = LocksettingsAdapter(locksettings_values)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.locksettingsrecyclerView).layoutManager = layoutManager

        // population the sections
        val position_general = 0
        // Example: a V3 key with mlocktype lockV3 and one timezone gives general 3 (name,
        // firmware, timezone), extension 5 and integration 1. The headers then sit at 0, 3 and 8.
        // With delete rights, the delete header sits at 9, on the delete row.
        val position_extension = general_settings
        val position_integration = general_settings + extension_settings
        val position_deletelock = general_settings + extension_settings + integration_settings
        val sections: MutableList<SimpleSectionedRecyclerViewAdapter.Section> =
            ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(position_general, resources.getString(R.string.general)))
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(position_extension, resources.getString(R.string.extension)))
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(position_integration, resources.getString(R.string.integration)))
        if(key?.permissions?.canDelete!!)
            // The delete section has an empty title and is added only together with the delete
            // row.
            sections.add(SimpleSectionedRecyclerViewAdapter.Section(position_deletelock, ""))

        //Add your adapter to the sectionAdapter
        val dummy = arrayOfNulls<SimpleSectionedRecyclerViewAdapter.Section>(sections.size)
        // Wraps the plain adapter: SimpleSectionedRecyclerViewAdapter gets the header layout, its
        // text view id and the current adapter, and then replaces that adapter on the
        // RecyclerView.
        val sectionedAdapter = SimpleSectionedRecyclerViewAdapter(this@LocksettingsActivity, R.layout.section, R.id.section_text, findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter)
        sectionedAdapter.setSections(sections.toTypedArray())

        //Apply this adapter to the RecyclerView
        findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter = sectionedAdapter

    }



    /**
     * Picks the lock type from the keys in the settings map and hands off to showsettings_step2.
     * The checks run in order. BRAKE_AND_GO_BACK means lockV3 or lockV2; otherwise
     * RELAY_2_TIME_ACTIVE means umV3 or umV2; otherwise RELAY_1_TIME_ACTIVE means umV1. V3 versus
     * V2 comes from the key type name. A null map, or a map with none of these keys, gets the
     * reduced list.
     */
    fun showsettings_withlockinrange(settings: Map<LockSetting, Int>?) {
        if(settings == null) {
            Toast.makeText(applicationContext, "Settings received are empty", Toast.LENGTH_SHORT).show()
            showsettings_withoutlockinrange()
            return
        }
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }
        if (settings.containsKey(LockSetting.BRAKE_AND_GO_BACK)) {
            if(key?.type?.name == "V3") {
                showsettings_step2(settings, "lockV3")
            } else {
                showsettings_step2(settings,"lockV2")
            }
            return
        }
        // Example: a V3 key whose settings hold RELAY_1_TIME_ACTIVE and RELAY_2_TIME_ACTIVE but no
        // BRAKE_AND_GO_BACK becomes umV3.
        if (settings.containsKey(LockSetting.RELAY_2_TIME_ACTIVE)) {
            if(key?.type?.name == "V3") {
                showsettings_step2(settings, "umV3")
            } else {
                showsettings_step2(settings, "umV2")
            }
            return
        }
        if (settings.containsKey(LockSetting.RELAY_1_TIME_ACTIVE)) {
            showsettings_step2(settings, "umV1")
            return
        }
        showsettings_withoutlockinrange()
    }

    /**
     * Builds the full list from settings read off the lock. It stores those settings and the type
     * in the companion for later rebuilds and for saving. The order is general rows (name,
     * battery, timezone, firmware), type rows, extension, integration, then delete. Each header
     * index is the list size at that boundary. It appends without clearing, so any rows already in
     * the list stay in front.
     */
    fun showsettings_step2(settings: Map<LockSetting, Int>, locktype: String) {
        println("jonas showsettings_step2")

        mlocktype = locktype
        // toMutableMap makes a new map, so later edits to msettings do not touch the caller's map.
        msettings= settings.toMutableMap()

        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        locksettings_values.add("1;lockname;${key?.alias}")

        // The battery row shows for every type except umV3 and umV2. If the in-memory map has no
        // entry for this serial, the map is refilled from the JSON saved in shared preferences and
        // checked again.
        if(MainActivity.mAllDevices_BatteryLevel[serial.toUpperCase()] != null) {
            if (locktype == "umV3" || locktype == "umV2") {
            } else {
                locksettings_values.add("1;batterylevel;${MainActivity.mAllDevices_BatteryLevel[serial.toUpperCase()].toString()}")
            }
        } else {
            val gson = Gson()
            val mSettingsJson = getSharedPreferences("myprefs", MODE_PRIVATE).getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "")
            var map2 = HashMap<String, String>()
            if ((mSettingsJson ?: "").length > 0) {
                val type = object : TypeToken<HashMap<String, String>>() {}.type
                // Gson reads a String-to-String map. Each value goes through toInt, which throws
                // NumberFormatException on a non-numeric string. A missing or empty preference
                // leaves the map empty.
                map2 = gson.fromJson<HashMap<String, String>>(mSettingsJson, type)
            }
            map2.forEach { (k, v) ->
                MainActivity.mAllDevices_BatteryLevel[k] = v.toInt()            }
            if(MainActivity.mAllDevices_BatteryLevel!![serial.toUpperCase()] != null) {
                if (locktype == "umV3" || locktype == "umV2") {
                } else {
                    locksettings_values.add("1;batterylevel;${MainActivity.mAllDevices_BatteryLevel[serial.toUpperCase()].toString()}")
                }
            }
        }




        // Here timezone rows carry flag 1. A top-level timezone and a link timezone can each add a
        // row.
        try {
            val json1 = JSONObject(key?.jsonObjectAsString)
            if (json1.has("timezone") == true) {
                val timezone = json1.getString("timezone")
                if(timezone == "") {
                    locksettings_values.add("1;timezone;NOINFO")
                } else {
                    locksettings_values.add("1;timezone;${timezone.toString()}")
                }
            }
            if (json1.has("link") == true) {
                val link = json1.getString("link")
                val json = JSONObject(link)
                if (json.has("timezone") == true) {
                    val timezone = json.getString("timezone")
                    if(timezone == "") {
                        locksettings_values.add("1;timezone;NOINFO")
                    } else {
                        locksettings_values.add("1;timezone;${timezone.toString()}")
                    }
                }
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }




            // A firmware row appears only for lockV3 and umV3, and only when MainActivity already
            // has a version for this serial.
            if(MainActivity.mAllDevices_FirmwareVersion[serial.toUpperCase()] != null) {

                if (locktype == "lockV3") {
                    locksettings_values.add("1;firmware;" + MainActivity.mAllDevices_FirmwareVersion[serial.toUpperCase()].toString())
                } else if(locktype == "umV3") {
                    locksettings_values.add("1;firmware;" + MainActivity.mAllDevices_FirmwareVersion[serial.toUpperCase()].toString())
                }
            }

        // Records the list size right after the type rows, which is where the extension header
        // goes. For an unrecognised type it stays 0.
        var extension_position = 0
        when (locktype) {
            "umV3" -> {

                val x = settings.get(LockSetting.RELAY_1_TIME_ACTIVE)
                if(x != null) {
                    val xx = x
                    // The stored value is divided by 1000 before display, so 5000 becomes 5. Any
                    // value from 2147483000 up to Int.MAX_VALUE gives 2147483 and is shown as 0. A
                    // missing key adds no row.
                    var y = (xx / 1000)
                    if(y == 2147483) {
                        y = 0
                    }
                    locksettings_values.add("1;relay1;${y}")
                }
                val x2 = settings.get(LockSetting.RELAY_2_TIME_ACTIVE)
                if(x2 != null) {
                    val xx2 = x2
                    var y2 = (xx2 / 1000)
                    if(y2 == 2147483) {
                        y2 = 0
                    }

                    locksettings_values.add("1;relay2;${y2}")
                }
                val x3 = settings.get(LockSetting.RELAY_2_TIME_DELAY)
                if(x3 != null) {
                    // The delay is also divided by 1000 but has no special case; a missing value
                    // adds no row.
                    locksettings_values.add("0;relay2_delay;${x3/1000}")
                } else {

                }
                extension_position = locksettings_values.size
            }
            "lockV3" -> {


                locksettings_values.add("1;calibrate")

                val x4 = settings.get(LockSetting.BLOCKED_TO_BLOCKED)
                // In this branch and in the lockV2, umV2 and umV1 branches, values are inserted
                // unconverted. A missing key shows as the text null.
                locksettings_values.add("1;blocked_to_blocked;${x4}")


                val x5 = settings.get(LockSetting.AUTO_LOCK_TIMER)
                locksettings_values.add("1;autolock;${x5}")

                val x6 = settings.get(LockSetting.BRAKE_AND_GO_BACK)
                locksettings_values.add("0;brake_and_go_back;${x6}")
                extension_position = locksettings_values.size

            }
            "umV2" -> {

                val x = settings.get(LockSetting.RELAY_1_TIME_ACTIVE)
                locksettings_values.add("0;relay1;${x}")


                val x3 = settings.get(LockSetting.RELAY_2_TIME_ACTIVE)
                locksettings_values.add("0;relay2;${x3}")


                val x5 = settings.get(LockSetting.RELAY_2_TIME_DELAY)
                locksettings_values.add("0;relay2_delay;${x5}")
                extension_position = locksettings_values.size


            }
            "lockV2" -> {

                locksettings_values.add("1;calibrate")

                val x5 = settings.get(LockSetting.AUTO_LOCK_TIMER)
                locksettings_values.add("1;autolock;${x5}")

                val x6 = settings.get(LockSetting.SPEED)
                locksettings_values.add("1;speed;${x6}")

                val x4 = settings.get(LockSetting.BRAKE_AND_GO_BACK)
                locksettings_values.add("0;brake_and_go_back;${x4}")
                extension_position = locksettings_values.size

            }
            "umV1" -> {
                val x = settings.get(LockSetting.RELAY_1_TIME_ACTIVE)
                locksettings_values.add("0;relay1;${x}")
                extension_position = locksettings_values.size


            } else -> {
            //pass
        }
        }
        locksettings_values.add("1;autounlock")
        locksettings_values.add("1;nfcunlock")
        locksettings_values.add("1;widget")
        if(key?.type == DLKey.DLKeyType.V3) {
            locksettings_values.add("1;danapad")
            locksettings_values.add("0;danabridge")
        }

        // Example for lockV3 with battery, one timezone and firmware known: rows 0 to 3 are
        // general and rows 4 to 7 are calibrate, blocked, autolock and brake, so extension starts
        // at 8. A V3 key adds five extension rows, which puts integration at 13 and delete at 14.
        val integration_position = locksettings_values.size
        locksettings_values.add("0;airbnb")
        val deletelock_position = locksettings_values.size
        if(key?.permissions?.canDelete!!)
            locksettings_values.add("0;deletelock")
        findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter = LocksettingsAdapter(locksettings_values)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.locksettingsrecyclerView).layoutManager = layoutManager


        // population the sections
        val position_general = 0
        val position_extension = extension_position
        val position_integration = integration_position
        val position_deletelock = deletelock_position
        val sections: MutableList<SimpleSectionedRecyclerViewAdapter.Section> =
            ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()


        sections.add(SimpleSectionedRecyclerViewAdapter.Section(position_general, resources.getString(R.string.general)))
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(position_extension, resources.getString(R.string.extension)))
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(position_integration, resources.getString(R.string.integration)))
        // This delete header is added whether or not a delete row follows.
        sections.add(SimpleSectionedRecyclerViewAdapter.Section(position_deletelock, ""))

        //Add your adapter to the sectionAdapter
        val dummy = arrayOfNulls<SimpleSectionedRecyclerViewAdapter.Section>(sections.size)
        val sectionedAdapter = SimpleSectionedRecyclerViewAdapter(this@LocksettingsActivity, R.layout.section, R.id.section_text, findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter)
        sectionedAdapter.setSections(sections.toTypedArray())

        //Apply this adapter to the RecyclerView
        findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter = sectionedAdapter
    }

    /**
     * Runs after onCreate and each time a sub-screen closes. With no settings loaded, it rebuilds
     * the reduced list only when a name or timezone is pending. Otherwise it rebuilds through
     * testrefresh when a setting, name or timezone is pending. The list is cleared first because
     * both refresh methods append. setSections is not called again, so the header indices from the
     * first build stay.
     */
    override fun onStart() {
        super.onStart()
        if (findViewById<RecyclerView>(R.id.locksettingsrecyclerView) != null) {
            if (msettings == null) {
                if (newlockname != null) {
                    locksettings_values.clear()
                    refresh_withoutlockinrange()
                } else if (newtimezone != null) {
                    locksettings_values.clear()
                    refresh_withoutlockinrange()
                }
                return
            }
            if (locksettingwaschanged) {
                locksettings_values.clear()
                testrefresh()

            } else if (newlockname != null) {

                locksettings_values.clear()
                testrefresh()
            } else if (newtimezone != null) {
                locksettings_values.clear()

                testrefresh()
            }
        }

        // The flag is cleared before acting, so the calibrate screen opens once per upgrade, and
        // only for lockV3.
        if(firmwarejustupgraded) {
            firmwarejustupgraded = false

            println("SDU DEBUG: mlocktype = " + mlocktype)

            if(mlocktype == "lockV3") {
                gotocalibrate()
            }
        }
    }

    /**
     * Rebuilds the full list from msettings and mlocktype. A pending newlockname or newtimezone
     * replaces the key's alias or stored timezone, so edits show before they reach the server.
     * Firmware and type rows are added only if the lock was in range on entry. It ends with
     * notifyDataSetChanged on the current adapter instead of building new adapters.
     */
    fun testrefresh() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        // msettings?.equals(null) is null only when msettings is null, so both branches return
        // when no settings are loaded.
        if(msettings?.equals(null) == null) {
            //no settings loaded from the lock
            return
        } else {
            if (msettings == null) {
                return
            }
        }

        if(newlockname == null) {
            locksettings_values.add("1;lockname;${key?.alias}")
        } else {
            locksettings_values.add("1;lockname;${newlockname}")
        }


        // The same battery logic as showsettings_step2, with the type taken from the companion
        // mlocktype.
        if(MainActivity.mAllDevices_BatteryLevel[serial.toUpperCase()] != null) {
            if (mlocktype == "umV3" || mlocktype == "umV2") {
            } else {
                locksettings_values.add("1;batterylevel;${MainActivity.mAllDevices_BatteryLevel[serial.toUpperCase()].toString()}")
            }
        } else {
            val gson = Gson()
            val mSettingsJson = getSharedPreferences("myprefs", MODE_PRIVATE).getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "")
            var map2 = HashMap<String, String>()
            if ((mSettingsJson ?: "").length > 0) {
                val type = object : TypeToken<HashMap<String, String>>() {}.type
                map2 = gson.fromJson<HashMap<String, String>>(mSettingsJson, type)
            }
            map2.forEach { (k, v) ->
                MainActivity.mAllDevices_BatteryLevel[k] = v.toInt()
            }
            if(MainActivity.mAllDevices_BatteryLevel!![serial.toUpperCase()] != null) {
                if (mlocktype == "umV3" || mlocktype == "umV2") {
                } else {
                    locksettings_values.add("1;batterylevel;${MainActivity.mAllDevices_BatteryLevel[serial.toUpperCase()].toString()}")
                }
            }
        }


        if(newtimezone == null) {
            try {
                val json1 = JSONObject(key?.jsonObjectAsString)
                if (json1.has("timezone") == true) {
                    val timezone = json1.getString("timezone")
                    if (timezone == "") {
                        locksettings_values.add("1;timezone;NOINFO")
                    } else {
                        locksettings_values.add("1;timezone;${timezone.toString()}")
                    }
                }
                if (json1.has("link") == true) {
                    val link = json1.getString("link")
                    val json = JSONObject(link)
                    if (json.has("timezone") == true) {
                        val timezone = json.getString("timezone")
                        if (timezone == "") {
                            locksettings_values.add("1;timezone;NOINFO")
                        } else {
                            locksettings_values.add("1;timezone;${timezone.toString()}")
                        }
                    }
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        } else {
            locksettings_values.add("1;timezone;${newtimezone}")
        }


        // The lock was out of range on entry, so no firmware or type rows are added.
        if(!lockwasinrangewhenenteredsettings) {

        } else {

            if(MainActivity.mAllDevices_FirmwareVersion[serial.toUpperCase()] != null) {
                if (mlocktype == "lockV3") {
                    locksettings_values.add("1;firmware;" + MainActivity.mAllDevices_FirmwareVersion[serial.toUpperCase()].toString())
                } else if (mlocktype == "umV3") {
                    locksettings_values.add("1;firmware;" + MainActivity.mAllDevices_FirmwareVersion[serial.toUpperCase()].toString())
                }
            }

            if (mlocktype == "lockV3") {
                locksettings_values.add("1;calibrate")

                // The !! on msettings holds here because the null case returned earlier.
                val x4 = msettings!!.get(LockSetting.BLOCKED_TO_BLOCKED)
                locksettings_values.add("1;blocked_to_blocked;${x4}")


                val x5 = msettings!!.get(LockSetting.AUTO_LOCK_TIMER)
                locksettings_values.add("1;autolock;${x5}")

                val x6 = msettings!!.get(LockSetting.BRAKE_AND_GO_BACK)
                locksettings_values.add("0;brake_and_go_back;${x6}")
            } else if (mlocktype == "lockV2") {
                locksettings_values.add("1;calibrate")

                val x5 = msettings!!.get(LockSetting.AUTO_LOCK_TIMER)
                locksettings_values.add("1;autolock;${x5}")

                val x6 = msettings!!.get(LockSetting.SPEED)
                locksettings_values.add("1;speed;${x6}")

                val x4 = msettings!!.get(LockSetting.BRAKE_AND_GO_BACK)
                locksettings_values.add("0;brake_and_go_back;${x4}")

            } else if (mlocktype == "umV3") {
                val x = msettings!!.get(LockSetting.RELAY_1_TIME_ACTIVE)
                if (x != null) {
                    val xx = x
                    var y = (xx / 1000)
                    if (y == 2147483) {
                        y = 0
                    }
                    locksettings_values.add("1;relay1;${y}")
                }
                val x2 = msettings!!.get(LockSetting.RELAY_2_TIME_ACTIVE)
                if (x2 != null) {
                    val xx2 = x2
                    var y2 = (xx2 / 1000)
                    if (y2 == 2147483) {
                        y2 = 0
                    }

                    locksettings_values.add("1;relay2;${y2}")
                }
                val x3 = msettings!!.get(LockSetting.RELAY_2_TIME_DELAY)
                if (x3 != null) {
                    locksettings_values.add("0;relay2_delay;${x3 / 1000}")
                } else {

                }
            } else if (mlocktype == "umV2") {
                val x = msettings!!.get(LockSetting.RELAY_1_TIME_ACTIVE)
                locksettings_values.add("0;relay1;${x}")


                val x3 = msettings!!.get(LockSetting.RELAY_2_TIME_ACTIVE)
                locksettings_values.add("0;relay2;${x3}")


                val x5 = msettings!!.get(LockSetting.RELAY_2_TIME_DELAY)
                locksettings_values.add("0;relay2_delay;${x5}")
            } else if (mlocktype == "umV1") {
                val x = msettings!!.get(LockSetting.RELAY_1_TIME_ACTIVE)
                locksettings_values.add("0;relay1;${x}")
            }
        }
        locksettings_values.add("1;autounlock")
        locksettings_values.add("1;nfcunlock")
        locksettings_values.add("1;widget")
        if (key?.type == DLKey.DLKeyType.V3) {
            locksettings_values.add("1;danapad")
            locksettings_values.add("0;danabridge")
        }


        locksettings_values.add("0;airbnb")
        if(key?.permissions?.canDelete!!){
            locksettings_values.add("0;deletelock")
        }
        if(findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter != null)
            findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter!!.notifyDataSetChanged()
    }

    /**
     * Rebuilds the reduced list after a name or timezone edit when no settings were loaded, and
     * shows the pending values. It restarts checklatestFW for lockV3 and umV3, which redraws the
     * list again when the reply arrives. It adds no section headers and only notifies the existing
     * adapter. Timezone rows carry flag 1 here.
     */
    fun refresh_withoutlockinrange() {
        println("jonas showsettings_withoutlockinrange")
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(newlockname == null) {
            locksettings_values.add("1;lockname;${key?.alias}")
        } else {
            locksettings_values.add("1;lockname;${newlockname}")
        }

        if(key?.type == DLKey.DLKeyType.V3) {
            if(mlocktype == "lockV3"){
                locksettings_values.add("1;firmware;NOINFO")
                checklatestFW()
            } else if(mlocktype == "umV3"){
                locksettings_values.add("1;firmware;NOINFO")
                checklatestFW()
            }
        }

        if(newtimezone == null) {
            try {
                val json1 = JSONObject(key?.jsonObjectAsString)
                if (json1.has("timezone") == true) {
                    val timezone = json1.getString("timezone")
                    if(timezone == "") {
                        locksettings_values.add("1;timezone;NOINFO")
                    } else {
                        locksettings_values.add("1;timezone;${timezone.toString()}")
                    }
                }
                if (json1.has("link") == true) {
                    val link = json1.getString("link")
                    val json = JSONObject(link)
                    if (json.has("timezone") == true) {
                        val timezone = json.getString("timezone")
                        if(timezone == "") {
                            locksettings_values.add("1;timezone;NOINFO")
                        } else {
                            locksettings_values.add("1;timezone;${timezone.toString()}")
                        }
                    }
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        } else {
            locksettings_values.add("1;timezone;${newtimezone}")
        }

        locksettings_values.add("1;autounlock")
        locksettings_values.add("1;nfcunlock")
        locksettings_values.add("1;widget")
        if (key?.type == DLKey.DLKeyType.V3) {
            locksettings_values.add("1;danapad")
            locksettings_values.add("0;danabridge")
        }

        locksettings_values.add("0;airbnb")

        if(key?.permissions?.canDelete!!){
            locksettings_values.add("0;deletelock")
        }
        if(findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter != null)
            findViewById<RecyclerView>(R.id.locksettingsrecyclerView).adapter!!.notifyDataSetChanged()
    }

    /**
     * Builds a new non-cancelable dialog with a transparent window on each call. A second call
     * replaces the reference to any dialog still showing, so each call needs its own hideloading
     * first.
     */
    fun showloading() {
        progressDialog = Dialog(this@LocksettingsActivity, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window
            ?.setBackgroundDrawableResource(android.R.color.transparent)
        if (progressDialog != null) {
            progressDialog?.show()
        }
    }
    /**
     * Does nothing when no dialog was created or the current one is already dismissed.
     */
    fun hideloading() {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    /**
     * Compares the class name of each running service with the given class. On current Android
     * versions, getRunningServices reports only the calling app's own services, which covers
     * LocationTrackingService from this package.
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

    /**
     * Returns true when the selected key's device has any entry in
     * MainActivity.mAllDevices_lastseen; the entry's value is not compared with a time. It returns
     * false for an empty key list or when no key matches.
     */
    fun islockinrange(): Boolean {
        if (MainActivity.rVkeys.isEmpty()) {
            return false
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            return  false
        }
        val lastseen = MainActivity.mAllDevices_lastseen[key!!.deviceId!!.toUpperCase()]
        if(lastseen != null) {
            return true
        }
        return false
    }

    /**
     * With configure permission, it seeds newlockname with the current alias before opening the
     * name screen, so the back button sends a name update afterwards. Without permission it only
     * shows a message.
     */
    fun gotolockname() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }
        if(key?.permissions?.canLockConfigure()!!){
            newlockname = key?.alias
            val myintent = Intent(this, LocksettingsLocknameActivity::class.java)
            startActivity(myintent)
        } else {
            //Key without Permission to change LockName
            Toast.makeText(this, resources.getString(R.string.nopermission_change_lockname), Toast.LENGTH_LONG).show()
        }
    }

    fun gotoautounlock() {
        val myintent = Intent(this, LocksettingsAutounlockActivity::class.java)
        startActivity(myintent)
    }

    fun gotonfcunlock() {
        val myintent = Intent(this, LocksettingsNfcUnlockActivity::class.java)
        startActivity(myintent)
    }

    /**
     * Seeds newtimezone from the key JSON before opening the timezone screen. The top-level value
     * is read first, then the link value, which wins when both are non-empty. Empty values leave
     * newtimezone unchanged. The screen opens whenever the key may configure the lock, even if no
     * timezone was found.
     */
    fun gototimezone() {
        println("DEBUG body timeszones gototimezone")

        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }
        if(key?.permissions?.canLockConfigure()!!){
            try {
                val json1 = JSONObject(key?.jsonObjectAsString)
                if (json1.has("timezone") == true) {
                    println("DEBUG body timeszones hast timezone")

                    val timezone = json1.getString("timezone")
                    if(timezone != "") {
                        newtimezone = timezone
                        println("DEBUG body timeszones timezone set: " + timezone)
                    }
                }
                if (json1.has("link") == true) {
                    println("DEBUG body timeszones has link")

                    val link = json1.getString("link")
                    val json = JSONObject(link)
                    if (json.has("timezone") == true) {
                        val ltimezone = json.getString("timezone")
                        if(ltimezone != "") {
                            newtimezone = ltimezone
                            println("DEBUG body timeszones timezone set: " + ltimezone)

                        }
                    }
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            val myintent = Intent(this, LocksettingsTimezone::class.java)
            startActivity(myintent)
        } else {
            //Key without Permission to change Timezone
            Toast.makeText(this, resources.getString(R.string.nopermission_change_timezone), Toast.LENGTH_LONG).show()
        }
    }

    fun gotodanapad() {
        val myintent = Intent(this, LocksettingsDanapadActivity::class.java)
        startActivity(myintent)
    }
    fun gotodanabridge() {
        val myintent = Intent(this, LocksettingsDanabridgeActivity::class.java)
        startActivity(myintent)
    }

    /**
     * Each setting screen below sets locksettingwaschanged before it opens. Returning then
     * rebuilds the list, and the back button writes msettings to the lock even without an edit.
     */
    fun gotoautolock() {
        locksettingwaschanged = true
        val myintent = Intent(this, LocksettingsAutoLockActivity::class.java)
        startActivity(myintent)
    }
    fun gotospring() {
        locksettingwaschanged = true
        val myintent = Intent(this, LocksettingsSpringActivity::class.java)
        startActivity(myintent)
    }
    fun gotorelaistime1() {
        locksettingwaschanged = true
        val myintent = Intent(this, LocksettingsRelaisTime1::class.java)
        startActivity(myintent)
    }
    fun gotorelaistime2() {
        locksettingwaschanged = true
        val myintent = Intent(this, LocksettingsRelaisTime2::class.java)
        startActivity(myintent)
    }
    fun gotorelaistime2_delay() {
        locksettingwaschanged = true
        val myintent = Intent(this, LocksettingsRelaisTime2Delay::class.java)
        startActivity(myintent)
    }
    fun gotospeed() {
        locksettingwaschanged = true
        val myintent = Intent(this, LocksettingsSpeedActivity::class.java)
        startActivity(myintent)
    }
    fun gotoblockedtoblocked() {
        locksettingwaschanged = true
        val myintent = Intent(this, LocksettingsBlockedToBlockedActivity::class.java)
        startActivity(myintent)
    }
    /**
     * The calibrate, widget, integration, firmware, pad, bridge, auto-unlock and NFC screens leave
     * locksettingwaschanged untouched.
     */
    fun gotocalibrate() {
        val myintent = Intent(this, LocksettingsCalibrateActivity::class.java)
        startActivity(myintent)
    }
    fun gotowidget() {
        val myintent = Intent(this, LocksettingsWidget::class.java)
        startActivity(myintent)
    }
    fun gotoairbnb() {
        val myintent = Intent(this, LocksettingsAirbnb::class.java)
        startActivity(myintent)
    }

    fun gotofirmware() {
        val myintent = Intent(this, LocksettingsFirmwareupgrade::class.java)
        startActivity(myintent)
    }

    /**
     * Offers two confirmation paths. A lock that was in range on entry is reset over BLE before
     * removal; otherwise the user is warned and only the server entry is deleted. The cancel
     * buttons just close the dialog.
     */
    fun deletelock() {
        if(lockwasinrangewhenenteredsettings) {
            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            dialog.setTitle(resources.getString(R.string.attention))
            dialog.setMessage((resources.getString(R.string.deletequestion)))
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel)) { dialog, _ ->

            }
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.confirmdelete)) { dialog, _ ->
                resetanddeletelock()
            }
            dialog.show()
        } else {
            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            dialog.setTitle(resources.getString(R.string.attention))
            dialog.setMessage((resources.getString(R.string.deletelocknotinrange)))
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel)) { dialog, _ ->

            }
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.deleteanyway)) { dialog, _ ->
                deletelock_final()
            }
            dialog.show()

        }

    }

    /**
     * Resets the lock over BLE before the server delete; V3 keys skip the BLE step and go straight
     * to deletelock_final. For other keys, after the usual checks, it stores the decrypted user
     * token with User before connecting and clears it again if the connection fails. Once
     * connected, DanaDevice.deleteMe runs with ResetAndDeleteLockCallback.
     */
    fun resetanddeletelock() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(key?.type == DLKey.DLKeyType.V3) {
            deletelock_final()
            return
        }


        val dlDevice: DLDevice? = MainActivity.mAllDevices[key?.deviceId!!.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val macAddress = MainActivity.mAllDevices_MacAddress[key?.deviceId!!.toUpperCase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice?.deviceId?.toUpperCase()], -70, macAddress)

        if(SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        } else if(SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {

            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }


        // An empty or missing stored token skips the decryption and the
        // User.saveAuthenticationToken call; the connection is still made.
        val userAccessToken = getSharedPreferences("myprefs", MODE_PRIVATE).getString(
            "com.gallanor.danalockde.usertoken", ""
        ) ?: ""
        // The stored token is encrypted. Its key string is built from the dana_blue string
        // resource by reversing, cutting and reordering it, with a fixed prefix added.
        // deletelock_final and change_lockname_and_finish repeat these steps, and all three copies
        // must match for decryption to work.
        if (userAccessToken.length > 0) {
            // key for the stored token is derived from the dana_blue resource
            val alias = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
            val key_01 = alias.removeRange(5, alias.length).reversed() + alias.removeRange(0, 5)
            val hashkey = ("LnzPr" + key_01).toString()
            val decryptedValue = AesCbcWithIntegrity.decryptString(
                AesCbcWithIntegrity.CipherTextIvMac(userAccessToken),
                AesCbcWithIntegrity.keys(hashkey)
            )

            // The plain token is saved through User before connecting, so it is in place when
            // deleteMe runs.
            User.saveAuthenticationToken(
                this@LocksettingsActivity,
                decryptedValue
            )
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        mService?.bleConnect(dlDevice.macAddress,
            key?.type,
            2) {
            if (it != BleStatus.Connected) {
                mService?.bleDisconnect()
                val status = it
                runOnUiThread(Runnable {
                    // A failed connection removes the token saved above again.
                    User.clearAuthenticationToken(this@LocksettingsActivity)
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT)
                        .show()
                })
            } else if (dlDevice is ConfigurableDevice) {
                // The cast to DanaDevice throws ClassCastException if a configurable device is not
                // a DanaDevice.
                val actualDevice = dlDevice as ConfigurableDevice
                (actualDevice as DanaDevice).deleteMe(this@LocksettingsActivity, ResetAndDeleteLockCallback(this@LocksettingsActivity))
            }

        }

    }

    /**
     * Shows the deletelockfailtoreset message and offers a server-only delete; confirming calls
     * deletelock_final.
     */
    fun resetfailed_deleteanyway() {
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        dialog.setTitle(resources.getString(R.string.attention))
        dialog.setMessage((resources.getString(R.string.deletelockfailtoreset)))
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel)) { dialog, _ ->

        }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.deleteanyway)) { dialog, _ ->
            deletelock_final()
        }
        dialog.show()
    }

    /**
     * Deletes the lock entry on the server with an authorized DELETE on /ekey/v2/locks/<serial>.
     * Here an empty key list or a missing key finishes the screen. A 2xx reply clears
     * MainActivity.mAllDevices and finishes. A 401 hands over to
     * SDUhelperclass.getnewuseraccesstoken with the tag deletelock_final and a
     * DeleteLockFinalResponse. Any other code is shown. Every reply and every failure hides the
     * loading dialog.
     */
    fun deletelock_final() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        showloading()



        val userAccessToken = getSharedPreferences("myprefs", MODE_PRIVATE).getString(
            "com.gallanor.danalockde.usertoken", ""
        ) ?: ""
        if (userAccessToken.length > 0) {
            // key for the stored token is derived from the dana_blue resource
            val alias = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
            val key_01 = alias.removeRange(5, alias.length).reversed() + alias.removeRange(0, 5)
            val hashkey = ("LnzPr" + key_01).toString()
            val decryptedValue = AesCbcWithIntegrity.decryptString(
                AesCbcWithIntegrity.CipherTextIvMac(userAccessToken),
                AesCbcWithIntegrity.keys(hashkey)
            )

            // The path uses the selected serial as it stands in rVkeys, appended to the danaserver
            // base.
            val url = danaserver + "/ekey/v2/locks/" + serial

            val client = OkHttpClient()
            val request2 = Request.Builder()
                .url(url)
                .delete()
                .addHeader("Authorization", "Bearer " + decryptedValue)
                .build()

            client.newCall(request2).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    println("onFailure deletelock" + ". Error " + e)
                    runOnUiThread {
                        hideloading()
                        Toast.makeText(this@LocksettingsActivity,
                            "onFailure deletelock" + ". Error " + e, Toast.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(call: Call, response: Response?) {
                    runOnUiThread {
                        hideloading()
                    }
                    if (response != null) {
                        // Reading the body consumes and closes it; the text itself is discarded.
                        response?.body()?.string()
                    }

                    // A null response gives a null code, which is not in the range, so it falls
                    // through to the later branches.
                    if (response?.code() in 200..299) {

                        runOnUiThread {
                            MainActivity.mAllDevices.clear()
                            finish()
                        }
                    }  else if (response != null && response.code() == 401) {
                        SDUhelperclass.getnewuseraccesstoken("deletelock_final", DeleteLockFinalResponse(this@LocksettingsActivity))
                    } else {
                        println("Could not delete lock. Error " + response?.code())
                        runOnUiThread {
                            Toast.makeText(this@LocksettingsActivity,
                                "Could not delete lock. Error " + response?.code(), Toast.LENGTH_LONG).show()
                        }


                    }

                }

            })
        }
    }

    /**
     * Writes the companion msettings to the lock over BLE, after the same checks as
     * loadsettingsfromlock. A failed check only shows a toast and leaves the screen open. The
     * result goes to SaveSettingsCallback; this method does not finish the activity itself.
     */
    fun savesettings() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val dlDevice = MainActivity.mAllDevices[key?.deviceId!!.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val macAddress = MainActivity.mAllDevices_MacAddress[key?.deviceId!!.toUpperCase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice?.deviceId?.toUpperCase()], -70, macAddress)


        if(SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        } else if(SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {

            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }
        showloading()

        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        mService?.bleConnect(dlDevice.macAddress,
            key?.type,
            2) {
            if (it != BleStatus.Connected) {
                mService?.bleDisconnect()
                val status = it
                runOnUiThread(Runnable {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT)
                        .show()
                })
            } else if (dlDevice is ConfigurableDevice) {
                val actualDevice = dlDevice as ConfigurableDevice
                // saveLockSettings gets the companion map itself, not a copy.
                actualDevice.saveLockSettings(msettings, SaveSettingsCallback(this))
            }
        }
    }

    /**
     * The back button's logic without the save step: a pending name or timezone goes to the
     * server, otherwise the screen finishes.
     */
    fun check_if_lockname_should_be_changed() {
        if (newlockname != null) {
            change_lockname_and_finish()
        } else if (newtimezone != null) {
            change_lockname_and_finish()
        } else {
            finish()
        }
    }

    /**
     * Sends a pending name and/or timezone to the server with an authorized PUT on
     * /ekey/v2/locks/<deviceId>, then finishes. A network failure, or any reply except 401, also
     * finishes. A 401 hands over to SDUhelperclass.getnewuseraccesstoken with the tag
     * change_lockname_and_finish. An empty key list or a missing key finishes at once.
     */
    fun change_lockname_and_finish() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val serial = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var key: DLKey? = null
        MainActivity.mKeys.forEach()
        {
            if (it.deviceId!!.toUpperCase() == serial.toUpperCase()) {
                key = it
            }
        }
        if(key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        showloading()

        val userAccessToken = getSharedPreferences("myprefs", MODE_PRIVATE).getString(
            "com.gallanor.danalockde.usertoken", ""
        ) ?: ""
        if (userAccessToken.length > 0) {
            // key for the stored token is derived from the dana_blue resource
            val alias = resources.getString(R.string.dana_blue).reversed().removeRange(0, 5)
            val key_01 = alias.removeRange(5, alias.length).reversed() + alias.removeRange(0, 5)
            val hashkey = ("LnzPr" + key_01).toString()
            val decryptedValue = AesCbcWithIntegrity.decryptString(
                AesCbcWithIntegrity.CipherTextIvMac(userAccessToken),
                AesCbcWithIntegrity.keys(hashkey)
            )


            var payload = JSONObject(mapOf("name" to newlockname))
            // The payload holds only the fields that are set. For example, newlockname "Front
            // door" with no timezone gives {"name":"Front door"}, and when both are set the
            // payload carries name and timezone.
            if(newlockname != null && newtimezone != null) {
                payload = JSONObject(mapOf("name" to newlockname, "timezone" to newtimezone))
            } else if(newlockname != null) {
                payload = JSONObject(mapOf("name" to newlockname))
            } else if(newtimezone != null) {
                payload = JSONObject(mapOf("timezone" to newtimezone))
            }



            val JSON = MediaType.parse("application/json; charset=utf-8")
            // The JSON text is sent as the request body with an application/json UTF-8 media type.
            val body = RequestBody.create(JSON, payload.toString())
            // This uses key.deviceId, while deletelock_final uses the selected serial; the two
            // match only ignoring case.
            val url = danaserver + "/ekey/v2/locks/" + key!!.deviceId

            val client = OkHttpClient()
            val request2 = Request.Builder()
                .url(url)
                .put(body)
                .addHeader("Authorization", "Bearer " + decryptedValue)
                .build()

            client.newCall(request2).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    println("onFailure editlockname" + ". Error " + e)
                    runOnUiThread {
                        hideloading()
                        finish()
                    }
                }

                override fun onResponse(call: Call, response: Response?) {
                    // The dialog is hidden and the next step chosen on the UI thread, because
                    // OkHttp calls back on its own thread.
                    runOnUiThread {
                        hideloading()
                        if (response != null && response.code() == 401) {
                            SDUhelperclass.getnewuseraccesstoken("change_lockname_and_finish", ChangeLocknameAndFinishResponse(this@LocksettingsActivity))
                        } else {
                            finish()
                        }
                    }

                }

            })
        }
    }



}
