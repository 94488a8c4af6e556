/*
 * Lets the user choose a time zone for the selected lock, save it to the server and then write it
 * to the lock over Bluetooth. onCreate fills a NumberPicker from the server's time zone list,
 * which is kept in three collections: an ordered list of display names and two maps between zone
 * names and display names. Saving sends a PUT, refreshes the token and retries on 401, and after
 * success on a DMIDevice fetches the zone details by serial number, connects over BLE and calls
 * setTimeZoneInformation. The selected lock comes from MainActivity's shared rVkeys,
 * rVkeys_selected, mKeys and mAllDevices, and the BLE steps use SoularCustomClass2's shared
 * service and busy flag. A single loading dialog is shown and hidden across these asynchronous
 * callbacks.
 */
package com.gallanor.danalockde.locksettings

import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelratro.webservices.danaserver.ApiException
import com.pelratro.webservices.danaserver.api.DevicesV1Api
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DMIDevice
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity.Companion.mAllDevices
import com.gallanor.danalockde.MainActivity.Companion.mAllDevices_DLBleScanData
import com.gallanor.danalockde.MainActivity.Companion.mAllDevices_MacAddress
import com.gallanor.danalockde.MainActivity.Companion.mKeys
import com.gallanor.danalockde.MainActivity.Companion.rVkeys
import com.gallanor.danalockde.MainActivity.Companion.rVkeys_selected
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver

import java.io.IOException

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
 * The time zone lists live in instance fields, so each new instance of this activity loads them
 * again through getAcceptedTimezones.
 */
class LocksettingsTimezone : AppCompatActivity() {

    /**
     * Set from SoularCustomClass2.bleService just before connecting, and used by the connect
     * callbacks to disconnect afterwards.
     */
    var mService: BluetoothLeEkeyService? = null
    /**
     * Holds only the most recently created loading dialog; hideloading acts on this reference
     * alone.
     */
    private var progressDialog: Dialog? = null

    /**
     * Both buttons guard against an empty list because the list is fetched asynchronously at the
     * end of onCreate and may not have arrived when they are tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timezone)

        if("pelratro" != "gerdalock"){
            // The custom font is applied only to the header text view.
            val typeface: Typeface? =
                Typeface.createFromAsset(applicationContext.getAssets(), "fonts/Maven-Pro-Light-200-Regular.ttf")
            val headerText = findViewById<TextView>(R.id.locksettings_lockname_header)
            headerText.setTypeface(typeface)
        }

        // Going back records the picked zone in LocksettingsActivity.newtimezone without
        // contacting the server; with no list loaded it just closes.
        findViewById<ImageButton>(R.id.btn_back_locksettings_lockname).setOnClickListener { //Close this window, return to locksettings
            if (display_nameArray.isEmpty()) { finish(); return@setOnClickListener }
            // The picker value works as an index into display_nameArray because displayedValues is
            // built from the same list in the same order.
            val displayname = display_nameArray[findViewById<NumberPicker>(R.id.locksettings_timezone_picker).value]!!
            // Maps the shown label back to the zone name, for example "Berlin" to "Europe/Berlin"
            // if the server paired them that way.
            val timezonetosave:String? = timezonesNamesHashMap[displayname]

            println("DEBUG body timeszones timezone to save: ${timezonetosave}")
            LocksettingsActivity.newtimezone = timezonetosave
            finish()
        }

        findViewById<Button>(R.id.btn_save_locksettings_lockname).setOnClickListener { //Save new timezone information to server
            updateTimeZoneOnServer()
        }

        //Register Disconnected Receiver
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))

        // Started last, after the listeners and the disconnect receiver are in place.
        getAcceptedTimezones()
    }

    override fun onDestroy() {

        super.onDestroy()
        // Unregister disconnectReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }


    /**
     * Loads the accepted zones with an unauthenticated GET and builds the picker from them. It
     * shows the loading dialog first, and each callback path hides it.
     */
    fun getAcceptedTimezones(){
        val devServervalue = "${danaserver}/.meta/v1/timezones"

        val okHttpClient = OkHttpClient()
        val requestFirst = Request.Builder()
            .url(devServervalue)
            .get()
            .build()
        showloading()
        okHttpClient.newCall(requestFirst)
            .enqueue(object : Callback {
                // A network failure hides the loading dialog and shows the error; the picker stays unfilled.
                override fun onFailure(call: Call?, e: IOException?) {
                    runOnUiThread {
                        hideloading()
                        Toast.makeText(this@LocksettingsTimezone, "ERROR $e", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(
                    call: Call?,
                    response: Response?
                ) {
                    // The body is read here on OkHttp's background thread before switching to the
                    // UI thread, since it can be consumed only once.
                    val textresponse = response?.body()?.string()
                    runOnUiThread {
                        // The dialog is hidden whatever the status code turns out to be.
                        hideloading()
                    }
                    // Only an exact 200 is parsed; any other code shows a toast with that code and
                    // leaves the picker empty.
                    if(response?.code() == 200){ //Success
                        runOnUiThread {
                            try {
                                val json: JSONArray = JSONArray(textresponse)
                                // Each element must be an object; entries lacking either "name" or
                                // "display_name" are skipped and leave no trace in the three
                                // collections.
                                for (i in 0..(json.length() - 1)) {
                                    val timezoneEntry = json.getJSONObject(i)
                                    if(timezoneEntry.has("name")){
                                        val name = timezoneEntry.getString("name")
                                        if(timezoneEntry.has("display_name")){
                                            val display_name = timezoneEntry.getString("display_name")
                                            // Example:
                                            // {"name":"Europe/Berlin","display_name":"Berlin"}
                                            // appends "Berlin" to the list, sets
                                            // timezonesHashMap["Europe/Berlin"] = "Berlin" and
                                            // timezonesNamesHashMap["Berlin"] = "Europe/Berlin".
                                            // If two entries share a display name, the list holds
                                            // it twice but the reverse map keeps only the later
                                            // name.
                                            display_nameArray.add(display_name)
                                            timezonesHashMap[name] = display_name
                                            timezonesNamesHashMap[display_name] = name
                                        }
                                    }
                                }
                                val maxlengthDisplayname: Int = display_nameArray.size
                                // These labels keep the server's order, so picker position i is
                                // display_nameArray[i].
                                val nameArray: Array<String?> = display_nameArray.toTypedArray()

                                //Start NumberPicker
                                findViewById<NumberPicker>(R.id.locksettings_timezone_picker).minValue = 0
                                findViewById<NumberPicker>(R.id.locksettings_timezone_picker).maxValue = maxlengthDisplayname - 1;
                                findViewById<NumberPicker>(R.id.locksettings_timezone_picker).displayedValues = nameArray;


                                // Selecting Value
                                if(LocksettingsActivity.newtimezone != null){
                                    val existingtimezone= timezonesHashMap[LocksettingsActivity.newtimezone]
                                    val position = nameArray.indexOf(existingtimezone)
                                    findViewById<NumberPicker>(R.id.locksettings_timezone_picker).value = position
                                }else{ //Default Berlin
                                    // With no zone chosen yet, the picker starts on the label the
                                    // server gave for "Europe/Berlin".
                                    val existingtimezone= timezonesHashMap["Europe/Berlin"]
                                    val position = nameArray.indexOf(existingtimezone)
                                    findViewById<NumberPicker>(R.id.locksettings_timezone_picker).value = position
                                }
                                //finish NumberPicker

                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                        }
                    }else{
                        runOnUiThread {
                            Toast.makeText(
                                this@LocksettingsTimezone,
                                "ERROR ${response?.code()}", Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })
    }

    /**
     * Saves the picked zone for the selected lock on the server. On a 401 it refreshes the token
     * and calls itself again. After a successful save it continues to getTimezoneInformation for
     * DMI devices.
     */
    fun updateTimeZoneOnServer(){
        // Returns without saving if the picker is used before the list has loaded, since
        // display_nameArray is still empty.
        if (display_nameArray.isEmpty()) return
        val displayname = display_nameArray[findViewById<NumberPicker>(R.id.locksettings_timezone_picker).value]!!
        val timezonetosave:String? = timezonesNamesHashMap[displayname]

        println("DEBUG body timeszones timezone to save: ${timezonetosave}")
        // Set before any request, so the shared field holds the picked name even if the save later
        // fails, and the PUT body below reads it from there.
        LocksettingsActivity.newtimezone = timezonetosave

        var dlKey: DLKey? = null
        if (rVkeys.isEmpty()) {
            //should not happen
            Toast.makeText(
                this,
                "rVKey.isEmpty", Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }
        // rVkeys_selected is taken as an index into rVkeys, which yields the selected device id.
        val rVselected_deviceid = rVkeys[rVkeys_selected]

        // Device ids are compared case-insensitively; if several keys match, the last one wins.
        for (k in mKeys) {
            if (k.deviceId.toUpperCase() == rVselected_deviceid.toUpperCase()) {
                dlKey = k
            }
        }
        if (dlKey == null) {
            //should not happen
            Toast.makeText(
                this,
                "Key == null", Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }

        // Every branch of the response callback below hides this dialog; getTimezoneInformation
        // shows its own.
        showloading()

        //Read User access_token from SharedPrefs
        val prefs: SharedPreferences =
            getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // A missing token is read as "" so that the length check below can skip the request.
        val retrieved_UserToken: String = prefs.getString("com.gallanor.danalockde.usertoken", "")
            ?: ""

        //Entschlüssle token
        if (retrieved_UserToken.length > 0) { //Token is vorhanden

            val blueDanaBackend = resources.getString(R.string.dana_blue)
            var fivecharsdeletedPW = blueDanaBackend.reversed()
            fivecharsdeletedPW = fivecharsdeletedPW.removeRange(0,5) //delete first 5 characters
            var clearPassword = fivecharsdeletedPW.removeRange(0,5)
            clearPassword = "LnzPr${fivecharsdeletedPW.removeRange(5,fivecharsdeletedPW.length).reversed()}${clearPassword}"

            val password = clearPassword

            val encrypted =
                AesCbcWithIntegrity.CipherTextIvMac(retrieved_UserToken)
            val keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(password)
            // The stored token is encrypted, so it is decrypted here; the clear token is then sent
            // as the Bearer credential.
            val retrieved_token = AesCbcWithIntegrity.decryptString(encrypted, keys)

            // Example body: {"timezone":"Europe/Berlin"}.
            val body = JSONObject(
                mapOf(
                    "timezone" to LocksettingsActivity.newtimezone
                )
            )

            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val requestBody = RequestBody.create(mediaType, body.toString())

            // The lock is addressed by the key's device id as it is stored, not upper-cased.
            val LauncherJSonLoginReq = "${danaserver}/ekey/v2/locks/${dlKey.deviceId}"
            val okHttpClient = OkHttpClient()
            val requestFirst = Request.Builder()
                .url(LauncherJSonLoginReq)
                .put(requestBody)
                .addHeader("Authorization", "Bearer $retrieved_token") //User Login Token
                .build()
            okHttpClient.newCall(requestFirst)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        val logthis = "onFailure editlockname. Error $e"
                        println(logthis)
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(
                                this@LocksettingsTimezone,
                                "updateTimeZoneOnServer onFailure Error $e", Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    override fun onResponse(
                        call: Call?,
                        response: Response?
                    ) {
                        //Begin try again loop
                        runOnUiThread {
                            hideloading()
                            // A 401 asks SDUhelperclass for a new access token; its callback runs
                            // asynchronously, so the result is handled on the UI thread again.
                            if (response?.code() == 401) {
                                SDUhelperclass.getnewuseraccesstoken("updateTimeZoneOnServer"){success,errortext->
                                    //This will run AFTER getnewuseraccesstoken has a result - this is asyncron
                                    runOnUiThread {
                                        if(success){
                                            // The retry re-runs this whole method, which reads the
                                            // picker and the stored token afresh.
                                            updateTimeZoneOnServer() //Retry with new Token
                                        }else{
                                            Toast.makeText(this@LocksettingsTimezone, "$errortext", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            } else if (response?.isSuccessful != true) {
                                Toast.makeText(
                                    this@LocksettingsTimezone,
                                    "ERROR ${response?.code()}", Toast.LENGTH_SHORT
                                ).show()
                            } else { //Normal Result
                                runOnUiThread {
                                    // Only successful replies take this path, so the lock is
                                    // reconfigured after the server accepted the change.
                                    val dlDevice: DLDevice = mAllDevices[dlKey.deviceId.toUpperCase()]
                                        ?: run {
                                            Toast.makeText(
                                                this@LocksettingsTimezone,
                                                "dlDevice == null", Toast.LENGTH_SHORT
                                            ).show()
                                            return@runOnUiThread
                                        }
                                    // Only DMI devices go on to the lock update; for other device
                                    // types the flow ends after the server save.
                                    if (dlDevice is DMIDevice) {
                                        getTimezoneInformation()
                                    }
                                    return@runOnUiThread
                                }
                            }
                        }
                    }
                })
        }
    }

    /**
     * Fetches the zone details for the selected lock from the server, then connects over BLE and
     * writes those details to the lock. Key lookup and token decryption repeat the steps in
     * updateTimeZoneOnServer. Every guard failure shows a toast and stops.
     */
    fun getTimezoneInformation(){
        //GET Timezone Information from the Lock - so we can set the Lock to the modified Timezone
        println("DEBUG: getTimezoneInformation")
        var dlKey: DLKey? = null
        if (rVkeys.isEmpty()) {
            //should not happen
            Toast.makeText(
                this,
                "rVKey.isEmpty", Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }
        val rVselected_deviceid = rVkeys[rVkeys_selected]

        for (k in mKeys) {
            if (k.deviceId.toUpperCase() == rVselected_deviceid.toUpperCase()) {
                dlKey = k
            }
        }
        if (dlKey == null) {
            Toast.makeText(
                this,
                "Key == null", Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }

        //Read User access_token from SharedPrefs
        val prefs: SharedPreferences =
            getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val retrieved_UserToken: String = prefs.getString("com.gallanor.danalockde.usertoken", "")
            ?: ""

        if (retrieved_UserToken.length > 0) { //Token is vorhanden

            val blueDanaBackend = resources.getString(R.string.dana_blue)
            var fivecharsdeletedPW = blueDanaBackend.reversed()
            fivecharsdeletedPW = fivecharsdeletedPW.removeRange(0,5) //delete first 5 characters
            var clearPassword = fivecharsdeletedPW.removeRange(0,5)
            clearPassword = "LnzPr${fivecharsdeletedPW.removeRange(5,fivecharsdeletedPW.length).reversed()}${clearPassword}"

            val password = clearPassword

            val encrypted =
                AesCbcWithIntegrity.CipherTextIvMac(retrieved_UserToken)
            val keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(password)
            val retrieved_token = AesCbcWithIntegrity.decryptString(encrypted, keys)



            //******************************************************+
            //Begin try with new swagger

            DevicesV1Api().apiClient.accessToken = retrieved_token //the new token from LODIN
            DevicesV1Api().apiClient.basePath = danaserver
            showloading()
            // The lock is queried by the selected id from rVkeys; the returned result is what gets
            // written to the lock later.
            DevicesV1Api().getDeviceTimezoneInformationBySerialNumberAsync(rVselected_deviceid).done { result ->
                runOnUiThread {
                    hideloading()
                    val dlDevice: DLDevice = mAllDevices[dlKey.deviceId.toUpperCase()]
                        ?: run {
                            Toast.makeText(
                                this@LocksettingsTimezone,
                                "dlDevice == null", Toast.LENGTH_SHORT
                            ).show()
                            return@runOnUiThread
                        }

                    // touch is given the cached scan data and MAC address for this device, both
                    // looked up by upper-case id.
                    dlDevice.touch(
                        mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
                        -70,
                        mAllDevices_MacAddress[dlKey.deviceId.toUpperCase()]
                    )

                    // Each of the following guards stops before the busy flag is set, so an early
                    // exit leaves the shared BLE state unchanged.
                    if (SoularCustomClass2.mBluetoothAdapter == null) {
                        Toast.makeText(
                            this@LocksettingsTimezone,
                            "mBluetoothAdapter == null", Toast.LENGTH_SHORT
                        ).show()
                        return@runOnUiThread
                    }//mBluetoothAdapter == null

                    //BT is turned off
                    if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                        Toast.makeText(
                            this@LocksettingsTimezone,
                            "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT
                        ).show()
                        return@runOnUiThread
                    }//mBluetoothAdapter?.isEnabled == false


                    // The connection is refused while LocationTrackingService is running.
                    if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
                        //Autounlock in progress - please be patient
                        Toast.makeText(
                            this@LocksettingsTimezone,
                            "Can´t load lock settings. AutoUnlock is in progress",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@runOnUiThread
                    }//if isMyServiceRunning



                    //mBluetoothService has a Problem - indicate with OnscreenAlert
                    if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
                        Toast.makeText(
                            this@LocksettingsTimezone,
                            "Service Busy. App is still trying to connect to a lock",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@runOnUiThread
                    }//mService_busy

                    //Connect to the Lock - then set settings
                    showloading() //for the connecting until lock settings are loaded
                    SoularCustomClass2.bluetoothLeEkeyService_busy = true
                    mService = SoularCustomClass2.bleService
                    if (mService != null) {
                        //Connect Here
                        mService!!.bleConnect(
                            dlDevice.macAddress,
                            dlKey.type,
                            2
                        ) {
                            if(it != BluetoothLeEkeyService.BleStatus.Connected){
                                mService?.bleDisconnect()
                                runOnUiThread {
                                    Toast.makeText(
                                        this,
                                        "could not connect " + it,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }else{ //Connected. Now we can set timezone.
                                if (dlDevice is DMIDevice) {
                                    // On a DMI device the server's timezone information is written
                                    // over the open connection. Success and failure both
                                    // disconnect before the UI is updated.
                                    dlDevice.setTimeZoneInformation(result)
                                        .done {
                                            mService?.bleDisconnect()
                                            runOnUiThread {
                                                hideloading()
                                                Toast.makeText(
                                                    applicationContext,
                                                    getString(R.string.ok),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                        .fail {
                                            mService?.bleDisconnect()
                                            runOnUiThread {
                                                hideloading()
                                                Toast.makeText(
                                                    this,
                                                    "setTimeZoneInformation DMI Exception: " + it.dmiError,
                                                    Toast.LENGTH_SHORT
                                                ).show() //Toast short
                                            }
                                        }
                                }
                            }
                        }
                    }

                    return@runOnUiThread

                }
            }.fail { error ->
                runOnUiThread { // Stuff that updates the UI
                    hideloading()
                    val logthis =
                        "DEBUG: getLoginTokensAsync .fail called ${(error as ApiException).code} ${(error as ApiException).responseBody}"
                    println(logthis)
                    // A 401 from this call shows the loginTokens401 message; it does not refresh
                    // the token and retry.
                    if ((error as ApiException).code == 401) {
                        Toast.makeText(
                            this,
                            "${resources.getString(R.string.loginTokens401)}",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            this,
                            "ERROR ${(error as ApiException).code} ${(error as ApiException).responseBody}",
                            Toast.LENGTH_SHORT
                        ).show() //Toast short
                    }

                }
            }
            //End try with new swagger
            //******************************************************+

        }//retrieved_UserToken.length > 0

    }


    /**
     * Creates a new non-cancelable dialog on each call and replaces the stored reference. Each
     * call therefore needs to be followed by hideloading before the next one, or the earlier
     * dialog can no longer be dismissed.
     */
    fun showloading() {
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        val window: Window? = progressDialog?.getWindow()
        // A transparent window background leaves only the dialog layout visible.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * Does nothing when no dialog exists or it is already dismissed, so the many callbacks above
     * can call it freely.
     */
    fun hideloading() {
        if (progressDialog?.isShowing() == true) {
            progressDialog?.dismiss()
        }
    }

    /**
     * Searches the running services for an exact match on the fully qualified class name and
     * returns true on the first match.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Display labels in server order; the picker indices map straight onto this list.
     */
    val display_nameArray: ArrayList<String?> = ArrayList()
    /**
     * Maps zone name to display label, e.g. "Europe/Berlin" to "Berlin"; used to preselect a
     * stored zone.
     */
    val timezonesHashMap = HashMap<String, String?>() //Berlin, Europe/Berlin
    /**
     * Maps display label back to zone name; this is how the picked label becomes the value that is
     * saved.
     */
    val timezonesNamesHashMap = HashMap<String, String?>() //Hier sind die Schlüssel länderdetail sprachen spezifisch

    /**
     * Listens for the local "action_ble_disconnected" broadcast and only hides the loading dialog.
     * It is registered in onCreate and unregistered in onDestroy.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context:Context, intent:Intent) {
            hideloading()
        }
    }//End of BroadcastReceiver()
}//class
