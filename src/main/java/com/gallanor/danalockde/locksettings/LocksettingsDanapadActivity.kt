/*
 * Shows and edits the PIN codes and two PIN settings of the selected lock's pad. It talks to the
 * lock over Bluetooth when the lock has a last-seen time, and through a remote bridge service when
 * it has none. Each Bluetooth operation connects, makes one lock call, disconnects and sets a
 * flag. The disconnect broadcast then reads those flags in a fixed order and starts the next step,
 * so a PIN change runs as delete, then add into a free slot, then rewrite the saved time rule.
 * Bridge operations post a job, receive a job id and poll it until it succeeds, fails or times
 * out, then update mPinCodesArray locally. The edit target, the rule and the pad keys live in
 * companion fields that other classes can read and write.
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
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelratro.webservices.danaserver.api.DevicesV1Api
import com.pelratro.webservices.danaserver.model.LoginToken
import com.welviro.dmi.models.PinCode
import com.welviro.dmi.models.PinCodeSettings
import com.welviro.dmi.models.PinCodeTimeRestrictionRule
import com.welviro.dmi.models.PinCodes
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.PinCodeAccessSupported
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaPadV3
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.prirevel.keys.DLV3LoginToken
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver

import java.io.IOException
import java.util.Calendar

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
 * Every Bluetooth method here runs the same guards in order. There must be a selected id in
 * MainActivity.rVkeys and a key in MainActivity.mKeys with the same device id, compared
 * upper-cased. The device must be known, and the adapter must exist and be on.
 * LocationTrackingService must not be running, and the shared busy flag must be clear. Any failed
 * guard shows a toast and returns before the loading dialog opens, so nothing is left pending.
 */
class LocksettingsDanapadActivity : AppCompatActivity() {

    /**
     * Companion fields belong to the class rather than to an instance, so they keep their values
     * after the screen closes and while it is reopened. onCreate resets only some of them.
     */
    companion object {
        /**
         * Read in onStart: when it is true, changePin runs once and the flag is then cleared. This
         * class itself only ever sets it to false.
         */
        var pinWasChanged = false
        /**
         * getDanapadKeys fills both collections from the server's login tokens. The pad map is
         * keyed by the upper-cased device id, so a repeated id replaces the earlier pad.
         */
        var danapadkeysarray = ArrayList<DLV3Key>()
        val mDanaPadsV3 = HashMap<String, DLDevice>()
        /**
         * JSON text of the first time rule the bridge returned for the PIN being edited, or empty.
         * bridgeGetPinRules clears it before each request, so a failed request leaves no old rule
         * behind.
         */
        var danapadPinToEditRuleBridge: String = ""
        /**
         * Slot id of the PIN being edited on the bridge path, stored at the start of
         * bridgeGetPinRules before any check can return.
         */
        var danapadPinToEditId: Int? = null
        /**
         * Rule read over Bluetooth for the PIN being edited. During a change, addnewPINcode tests
         * it: when non-null the flow continues into changePinStep2, which writes this rule to the
         * new slot; when null the change ends with a plain refresh.
         */
        var mRule : PinCodeTimeRestrictionRule? = null
        /**
         * The PinCode at the edited list position. When a change completes, its pinCodeString is
         * the value written into the free slot.
         */
        var pinToEdit: PinCode? = null
        /**
         * List index of the edited PIN. changePin passes it to deletePINcode, so it must still
         * point at the same entry when the change starts.
         */
        var pinPositionToEdit: Int? = null
        var danapadPinToEditString: String = ""
    }

    /**
     * Holds only the most recent dialog made by showloading; hideloading dismisses this one.
     */
    private var progressDialog: Dialog? = null
    /**
     * Reassigned from SoularCustomClass2.bleService right before each connect.
     */
    var mService: BluetoothLeEkeyService? = null
    /**
     * Last PinCodes result read from the lock. The list on screen is built from mPinCodesArray
     * instead.
     */
    var mPinCodes : PinCodes? = null
    /**
     * Set once the old slot of a PIN change has been cleared. On Bluetooth the disconnect receiver
     * consumes it; on the bridge the Cleared poll result consumes it. In both cases the next step
     * adds pinToEdit's PIN into a free slot.
     */
    var changePinProgressGlobal = false
    /**
     * Set when the new slot was written and a rule still has to follow. The receiver then calls
     * changePinStep2, which reads the slot id and nulls it on both done and fail.
     */
    var changePinProgressGlobalStep2 = false
    var changePinProgressGlobalStep2PinCodeId : Int? = null
    /**
     * Set after the initial Bluetooth PIN read, so the disconnect that follows goes on to load the
     * two settings switches.
     */
    var loadPINcodesPart2AfterDisconnect = false
    /**
     * Asks the next handled disconnect to reread every PIN from the lock with refreshPINCodes.
     */
    var refreshPINCodesTrigger = false
    /**
     * Backing list of the RecyclerView. Positions sent by the delete and edit broadcasts index
     * into it. loadPINcodes and the bridge merge append to it, while refreshPINCodes clears it
     * first.
     */
    var mPinCodesArray = ArrayList<PinCode>()
    /**
     * Millisecond time stored by each caller just before its first pollRemoteExecution. The
     * roughly 50 s limit is measured from this value.
     */
    var timePollStarted: Long = 0
    /**
     * True between onStart and onStop. While it is false the disconnect receiver ignores
     * broadcasts, so pending flags stay set until a later disconnect arrives while the screen is
     * visible.
     */
    var activity_is_visible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsdanapad)

        if(! ("pelratro" == "gerdalock")) {
            val fontDew:Typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.danapad_header).typeface = fontDew
        }

        // Clears shared state left by an earlier instance, because companion fields persist.
        // pinToEdit, pinPositionToEdit, danapadPinToEditId and pinWasChanged are not reset here.
        danapadkeysarray.clear()
        mDanaPadsV3.clear()
        mRule = null
        danapadPinToEditRuleBridge = ""
        findViewById<ImageButton>(R.id.btn_back_danapad).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.btn_danapad_pairedpad).setOnClickListener{
            val LockSettingsDanapadPairingActivity = Intent(this, LockSettingsDanapadPairingActivity::class.java)
            startActivity(LockSettingsDanapadPairingActivity)
        }

        // The dialog's field accepts numbers only. The typed text goes to addnewPINcode as a
        // string, and the 4 to 10 length rule is enforced there.
        findViewById<ImageButton>(R.id.btn_danapad_newpin).setOnClickListener{
            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            dialog.setTitle(resources.getString(R.string.addpin))
            dialog.setIcon(R.drawable.icon_pincode)
            dialog.setMessage(resources.getString(R.string.addpin_body))
            val input = EditText(this)
            input.inputType = InputType.TYPE_CLASS_NUMBER
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            input.layoutParams = lp
            input.isSingleLine = true
            input.hint = resources.getString(R.string.addpin_hint)
            dialog.setView(input)
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel)) { dialog, which -> }
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.ok)) { dialog, which ->
                addnewPINcode(input.text.toString(), false)
            }
            dialog.show()
        }

        // Both switches call the same method, and it reads the current state of both switches.
        // Toggling either one therefore writes both settings to the lock.
        findViewById<Switch>(R.id.switch_danapad_active).setOnClickListener{
             updatePinCodeSettings()
        }

        findViewById<Switch>(R.id.switch_danapad_lockwithoutcode).setOnClickListener{
               updatePinCodeSettings()
        }

        // The delete and edit receivers take a list position from the "value" extra.
        // action_ble_disconnected drives the next step after each Bluetooth operation. All three
        // receivers are removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(DANAPAD_DELETEPIN,
            IntentFilter("DANAPAD_DELETEPIN"))
        LocalBroadcastManager.getInstance(this).registerReceiver(DANAPAD_EDITPIN,
            IntentFilter("DANAPAD_EDITPIN"))
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver,
            IntentFilter("action_ble_disconnected"))

        // Starts the load chain: first the login tokens, then loadPINcodes(true), which also reads
        // the settings once its disconnect arrives.
        getDanapadKeys()
    }

    override fun onStart() {
        super.onStart()
        activity_is_visible = true
        // Starting the change here means it runs when the user comes back to this screen with the
        // flag set. The flag is cleared after changePin returns, even if changePin stopped at a
        // guard, so a later onStart does not repeat the change.
        if(pinWasChanged) {
            changePin()
            pinWasChanged = false
        }
    }

    override fun onStop() {
        super.onStop()
        activity_is_visible = false
    }

    /**
     * Writes both switch states to the lock over Bluetooth. For example, active on and
     * lock-without-code off gives STATUS 1 and EASY_LOCK 0, while active off gives STATUS 2. On
     * success the only action is the disconnect, and the disconnect receiver then closes the
     * loading dialog.
     */
    fun updatePinCodeSettings() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        // The loop does not stop at the first hit, so if several keys in MainActivity.mKeys match
        // the selected id ignoring case, the last one is used.
        val selectedRVkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var rVKey : DLKey? = null
        for (entry in MainActivity.mKeys) {
            if (entry.deviceId.uppercase() == selectedRVkey.uppercase()) rVKey = entry
        }
        if (rVKey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val dlDevice = MainActivity.mAllDevices[rVKey.deviceId.uppercase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val macAddress_touch = MainActivity.mAllDevices_MacAddress[rVKey.deviceId.uppercase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.uppercase()], -70, macAddress_touch)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Check if BLE is enabled on the device
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´t load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        // The busy flag is shared with the rest of the app. Each Bluetooth method in this class
        // sets it to true before connecting and refuses to start while it is set; this class never
        // clears it.
        if(SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService

        // Everything after connecting happens inside the status callback. UI work in that callback
        // is posted with runOnUiThread.
        mService?.bleConnect(
            dlDevice.macAddress,
            rVKey.type,
            2
        ) { status ->
            if (status == BluetoothLeEkeyService.BleStatus.Connected) {
                if (dlDevice is PinCodeAccessSupported) {
                    val pinSettings = HashMap<PinCodeSettings.PinCodeSetting, Int>()
                    // The switch states are read inside the callback, at write time, not when the
                    // user clicked.
                    if(findViewById<Switch>(R.id.switch_danapad_lockwithoutcode).isChecked) {
                        pinSettings[PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_EASY_LOCK] = 1
                    } else {
                        pinSettings[PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_EASY_LOCK] = 0
                    }
                    // Inactive is written as 2, not 0. loadPINcodesPart2 treats any value other
                    // than 1 as off, so a 2 reads back as off.
                    if(findViewById<Switch>(R.id.switch_danapad_active).isChecked) {
                        pinSettings[PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_STATUS] = 1
                    } else {
                        pinSettings[PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_STATUS] = 2
                    }

                    // On success the lock is only disconnected and the switches already show the
                    // values that were written. Only the failure branch closes the loading dialog
                    // and shows the lock error code.
                    dlDevice.setPinCodeSettings(pinSettings).done { dmiStatus ->
                        mService?.bleDisconnect()
                    }.fail { dError ->
                        mService?.bleDisconnect()
                        println("DEBUG: pinCode DMI Exception: ${dError.dmiError}")
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(
                                this,
                                "writing pin code settings DMI Exception: ${dError.dmiError}",
                                Toast.LENGTH_SHORT
                            ).show()
                            if (dError.dmiError == 8) {
                                println("DEBUG: pin code settings write refused by lock (DMI 8)")
                            }
                        }
                    }
                } else {

                    println("Lock seems like it is not PinCodeAccessSupported")
                    mService?.bleDisconnect()
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "Lock seems like it is not PinCodeAccessSupported",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                mService?.bleDisconnect()
                runOnUiThread {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    /**
     * Decrypts the stored user token and asks the server for the account's login tokens. Tokens
     * whose device type contains "danapad" are kept as V3 keys and pad devices, and then the PINs
     * are loaded. With no stored token it only logs, and the screen stays empty.
     */
    fun getDanapadKeys() {
        //retrieve user token from shared preferences
        val prefs = getSharedPreferences("myprefs", MODE_PRIVATE)
        val userToken = prefs?.getString("com.gallanor.danalockde.usertoken", "") ?: ""

            if (!userToken.isEmpty())
            {
                //reverse user token and retrieve key
                val ch_1: String = resources.getString(R.string.dana_blue)
                // The key string is built from the dana_blue resource. The resource is reversed
                // and its first five characters are dropped. The next five characters are reversed
                // again and placed right after the fixed salt, followed by the rest. For a
                // 40-character resource that gives the salt plus 5 plus 30 characters. The other
                // bridge methods repeat the same steps, so they must stay identical everywhere.
                val user_ch_1 = ch_1.reversed().toString().removeRange(0, 5).toString()
                val user_ch_2 = user_ch_1.removeRange(0, 5).toString()
                val user_ch_3 = user_ch_1.removeRange(5, user_ch_1.length).toString()
                val user_ch_4 = user_ch_3.reversed().toString()
                val thisissaltforkey = "LnzPr"
                val key = AesCbcWithIntegrity.keys(thisissaltforkey + user_ch_4 + user_ch_2)
                var reversedCipherTextIvMac = userToken

                // The stored token is in the library's combined IV, MAC and ciphertext string
                // form. decryptString checks the MAC with the derived keys and returns the plain
                // bearer token. If the MAC does not match the library throws, and this method does
                // not catch it.
                reversedCipherTextIvMac = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(reversedCipherTextIvMac),
                    key
                )

                // The decrypted token and the server base path are set on the API client before
                // the login-token request is made.
                DevicesV1Api().apiClient.setAccessToken(reversedCipherTextIvMac)
                DevicesV1Api().apiClient.setBasePath(danaserver)
                showloading()

                // The done branch runs on the UI thread. It rebuilds danapadkeysarray from scratch
                // but only adds to mDanaPadsV3, which was cleared in onCreate. loadPINcodes(true)
                // then starts whether or not any pad was found.
                DevicesV1Api().getLoginTokensAsync(0)
                    .done { result ->
                        runOnUiThread {
                        hideloading()
                        val loginTokens =  result as List<LoginToken>
                        danapadkeysarray.clear()
                        loginTokens.forEach {
                            val type = it.device.deviceType as String
                            // This is a case-sensitive substring test, so any device type
                            // containing the lower-case word qualifies.
                            if(type.contains("danapad")) {
                                val danapadkey = DLV3LoginToken.getInstance(it)
                                danapadkeysarray.add(danapadkey)

                                val danapad = DanaPadV3.getDevice(danapadkey as DLKey)
                                mDanaPadsV3.put(danapad.deviceId.uppercase(), danapad)

                            }
                        }
                            loadPINcodes(true)
                        }
                    }
                    .fail { err ->
                        runOnUiThread {
                            hideloading()
                            println("DEBUG: getLoginTokensAsync .fail called ${err.code} ${err.responseBody}")
                            // A 401 gets the localized login message; every other failure shows
                            // the raw code and response body.
                            if(err.code == 401) {
                                Toast.makeText(
                                    this,
                                    resources.getString(R.string.loginTokens401),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Toast.makeText(this, "ERROR ${err.code} ${err.responseBody}", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    }
            } else {
                println("usertoken isEmpty $userToken")
            }
    }

    /**
     * Reads every PIN through the bridge. Only a V3 key with a paired device can use it; for any
     * other key a dialog says the pad is not reachable, and its OK button closes the screen. It
     * needs both a stored username and a stored token; if either is empty the method returns
     * without a request or a message.
     */
    fun loadPINcodesBridge(Key : DLKey) {
        if(Key.type != DLKey.DLKeyType.V3 || (Key as DLV3Key).pairedDevice == null) {
            val whatstextshow =resources.getString(R.string.danapad_notreachable)
            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            dialog.setTitle(resources.getString(R.string.attention))
            dialog.setMessage(whatstextshow)
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.ok)) { dialog, which -> this.finish() }
            dialog.show()
            return
        }
        // The selected device id string is sent as the job's "device" value.
        val device = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val prefs = getSharedPreferences("myprefs", MODE_PRIVATE)
        val userusernamefinal= prefs?.getString("com.gallanor.danalockde.userusername", "")?:""
        if (userusernamefinal.isNotEmpty())
        {
            val userToken = prefs?.getString("com.gallanor.danalockde.usertoken", "") ?: ""
            if (!userToken.isEmpty()) {

                val ch_1: String = resources.getString(R.string.dana_blue)
                val user_ch_1 = ch_1.reversed().toString().removeRange(0, 5).toString()
                val user_ch_2 = user_ch_1.removeRange(0, 5).toString()
                val user_ch_3 = user_ch_1.removeRange(5, user_ch_1.length).toString()
                val user_ch_4 = user_ch_3.reversed().toString()
                val thisissaltforkey = "LnzPr"
                val key = AesCbcWithIntegrity.keys(thisissaltforkey + user_ch_4 + user_ch_2)
                var reversedCipherTextIvMac = userToken

                reversedCipherTextIvMac = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(reversedCipherTextIvMac),
                    key
                )

                val jo = JSONArray()
                jo.put(20)

                // The execute call only creates a job and returns its id. The PIN codes arrive
                // later in the poll result, under pin_codes.
                val map = mapOf("device" to device,
                    "operation" to "afi.pin-codes.get-pin-codes",
                    "arguments" to jo)
                val jsonbody = JSONObject(map)
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val body: RequestBody = RequestBody.create(JSON, jsonbody.toString())
                val client = OkHttpClient()
                val baseurl = "https://bridge.danalockservices.com/bridge/v1/execute"
                val request = Request.Builder()
                    .url(baseurl)
                    .post(body)
                    .addHeader("Authorization", "Bearer $reversedCipherTextIvMac")
                    .build()
                showloading()
                // OkHttp runs these callbacks on a background thread, so every UI touch goes
                // through runOnUiThread.
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response?) {
                        // The loading dialog closes on any response and reopens below only if a
                        // job id came back.
                        this@LocksettingsDanapadActivity.runOnUiThread {
                            hideloading()
                        }
                        if(response?.code()==401) {
                            this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                                Toast.makeText(this@LocksettingsDanapadActivity, "ERROR ${response?.code()}", Toast.LENGTH_SHORT).show()
                            })
                        } else if(response?.code()==200) {
                            // If reading the body fails, resString is null. JSONObject(null) then
                            // throws a NullPointerException, which is caught, so id stays empty
                            // and the toast shows "ERROR null".
                            val resString: String? = try {
                                response?.body()?.string()
                            } catch (ex: IOException) {
                                ex.printStackTrace()
                                null
                            }
                            this@LocksettingsDanapadActivity.runOnUiThread {
                                val myjsonKey = "id"
                                var id = ""
                                try {
                                    val jsonObj = JSONObject(resString)
                                    val keysItr: Iterator<String> = jsonObj.keys()
                                    while (keysItr.hasNext()) {
                                        val key: String = keysItr.next()
                                        if (key == myjsonKey) {
                                            id = jsonObj[key] as String
                                        }
                                    }
                                } catch (ex: IOException) {
                                    ex.printStackTrace()
                                } catch (ex: JSONException) {
                                    ex.printStackTrace()
                                } catch (ex: NullPointerException) {
                                    ex.printStackTrace()
                                }
                                // An empty id means no job was created, so the raw body is shown.
                                // Otherwise polling starts with pid "", which only merges the
                                // returned pin codes into the list.
                                if(id == "") {
                                    Toast.makeText(this@LocksettingsDanapadActivity, "ERROR $resString", Toast.LENGTH_SHORT).show()
                                } else {
                                    showloading()
                                    timePollStarted = Calendar.getInstance().timeInMillis
                                    pollRemoteExecution(id,"",0,"")
                                }
                            }
                        } else {
                            this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                                Toast.makeText(this@LocksettingsDanapadActivity, "ERROR ${response?.code()}", Toast.LENGTH_SHORT).show()
                            })
                        }
                    }
                    // A network failure closes the loading dialog and shows the exception. No poll
                    // starts.
                    override fun onFailure(call: Call, e: IOException) {
                        this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                            hideloading()
                            Toast.makeText(this@LocksettingsDanapadActivity, "ERROR " + e, Toast.LENGTH_SHORT).show()
                        })
                    }
                })
            }
        }
    }

    /**
     * Writes one PIN slot through the remote bridge, with arguments [identifier, status, digits].
     * status is "Enabled" to add or "Cleared" to remove (no digits). The digits go as typed, as a
     * string, so leading zeros stay. The returned job id is then polled with the same status so
     * the local list follows.
     */
    fun bridgeSetPin(identifier: Int, digits: String, status: String) {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        // device and selectedRVkey hold the same selected id: device is sent to the bridge, and
        // selectedRVkey is used to find the key.
        val device = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        val selectedRVkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var rVKey : DLKey? = null
        for (entry in MainActivity.mKeys) {
            if (entry.deviceId.uppercase() == selectedRVkey.uppercase()) rVKey = entry
        }
        if (rVKey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }
        // A bridge write needs a V3 key with a paired device; otherwise the dialog's OK button
        // finishes the activity.
        if(rVKey.type != DLKey.DLKeyType.V3 || (rVKey as DLV3Key).pairedDevice == null) {
            val whatstextshow =resources.getString(R.string.danapad_notreachable)
            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            dialog.setTitle(resources.getString(R.string.attention))
            dialog.setMessage(whatstextshow)
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.ok)) { dialog, which -> this.finish() }
            dialog.show()
            return
        }
        val prefs = getSharedPreferences("myprefs", MODE_PRIVATE)
        val userusernamefinal= prefs?.getString("com.gallanor.danalockde.userusername", "")?:""
        if (userusernamefinal.isNotEmpty())
        {
            val userToken = prefs?.getString("com.gallanor.danalockde.usertoken", "") ?: ""
            // Same token decryption as in getDanapadKeys. If the username or the token is empty,
            // nothing is sent.
            if (!userToken.isEmpty()) {

                val ch_1: String = resources.getString(R.string.dana_blue)
                val user_ch_1 = ch_1.reversed().toString().removeRange(0, 5).toString()
                val user_ch_2 = user_ch_1.removeRange(0, 5).toString()
                val user_ch_3 = user_ch_1.removeRange(5, user_ch_1.length).toString()
                val user_ch_4 = user_ch_3.reversed().toString()
                val thisissaltforkey = "LnzPr"
                val key = AesCbcWithIntegrity.keys(thisissaltforkey + user_ch_4 + user_ch_2)
                var reversedCipherTextIvMac = userToken

                reversedCipherTextIvMac = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(reversedCipherTextIvMac),
                    key
                )

                val jo = JSONArray()
                jo.put(identifier)
                jo.put(status)
                jo.put(digits)

                val map = mapOf("device" to device,
                    "operation" to "afi.pin-codes.set-pin-code",
                    "arguments" to jo)
                val jsonbody = JSONObject(map)
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val body: RequestBody = RequestBody.create(JSON, jsonbody.toString())
                val client = OkHttpClient()
                val baseurl = "https://bridge.danalockservices.com/bridge/v1/execute"
                val request = Request.Builder()
                    .url(baseurl)
                    .post(body)
                    .addHeader("Authorization", "Bearer $reversedCipherTextIvMac")
                    .build()
                showloading()
                // The job id handling is the same as in loadPINcodesBridge.
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response?) {
                        this@LocksettingsDanapadActivity.runOnUiThread {
                            hideloading()
                        }
                        if(response?.code()==401) {
                            this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                                Toast.makeText(this@LocksettingsDanapadActivity, "ERROR ${response?.code()}", Toast.LENGTH_SHORT).show()
                            })
                        } else if(response?.code()==200) {
                            val resString: String? = try {
                                response?.body()?.string()
                            } catch (ex: IOException) {
                                ex.printStackTrace()
                                null
                            }
                            this@LocksettingsDanapadActivity.runOnUiThread {
                                val myjsonKey = "id"
                                var id = ""
                                try {
                                    val jsonObj = JSONObject(resString)
                                    val keysItr: Iterator<String> = jsonObj.keys()
                                    while (keysItr.hasNext()) {
                                        val key: String = keysItr.next()
                                        if (key == myjsonKey) {
                                            id = jsonObj[key] as String
                                        }
                                    }
                                } catch (ex: IOException) {
                                    ex.printStackTrace()
                                } catch (ex: JSONException) {
                                    ex.printStackTrace()
                                } catch (ex: NullPointerException) {
                                    ex.printStackTrace()
                                }
                                if(id == "") {
                                    Toast.makeText(this@LocksettingsDanapadActivity, "ERROR $resString", Toast.LENGTH_SHORT).show()
                                } else {
                                    showloading()
                                    timePollStarted = Calendar.getInstance().timeInMillis
                                    // identifier and digits travel with the poll because the
                                    // SUCCEEDED branch builds the new PinCode from them, not from
                                    // the bridge reply.
                                    pollRemoteExecution(id,status,identifier,digits)
                                }
                            }
                        } else {
                            this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                                Toast.makeText(this@LocksettingsDanapadActivity, "ERROR ${response?.code()}", Toast.LENGTH_SHORT).show()
                            })
                        }
                    }
                    // A failed request closes the dialog and shows the exception. No local change
                    // is made and a PIN change does not continue.
                    override fun onFailure(call: Call, e: IOException) {
                        this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                            hideloading()
                            Toast.makeText(this@LocksettingsDanapadActivity, "ERROR " + e, Toast.LENGTH_SHORT).show()
                        })
                    }
                })
            }
        }
    }

    /**
     * Polls a bridge job until its status contains SUCCEEDED, a request fails, or about 50 s (over
     * 49999 ms) have passed since timePollStarted. pid selects the follow-up: "Enabled" adds the
     * new PIN locally, "Cleared" removes it, "EditPin" opens the editor, and "" only merges
     * returned PIN codes. A status containing INPROGRESS polls again at once, with no delay between
     * requests; any other non-succeeded status ends the polling and is reported.
     */
    fun pollRemoteExecution(id: String, pid: String, pidIdentifier: Int, pidDigits: String) {
        // Example: with a start at 10 000 ms, a check at 59 999 gives 49 999 and polling goes on,
        // while a check at 60 000 gives 50 000 and polling stops. The check runs before each
        // request, so a request already in flight can still complete after the limit.
        if((Calendar.getInstance().timeInMillis - timePollStarted) > 49999) {
            hideloading()
            Toast.makeText(this, "The remote operation was sent but the response timed out. We are not sure if the operation was successful.", Toast.LENGTH_SHORT).show()
            return
        }

        // The callback's second value is the job status string, because pollRemoteExecutionStep2
        // passes status in that position. pinCodes and rules are JSON text or empty.
        pollRemoteExecutionStep2(id) { success,result, pinCodes,rules ->
            runOnUiThread {

                if(success) {
                    // Matching is upper-cased and by substring, so "succeeded" or "JOB_SUCCEEDED"
                    // also count as success.
                    val uppercaseresult = result.uppercase()
                    if(uppercaseresult.contains("SUCCEEDED")) {
                        hideloading()
                        when(pid) {
                            "Enabled" -> {
                                // Each character becomes its numeric value, so "0417" gives the
                                // bytes 0, 4, 1, 7 and the leading zero survives. The entry gets
                                // status 2, the value the free-slot search treats as enabled.
                                val pinCodeByte: ByteArray = pidDigits.toCharArray().map {
                                    Character.getNumericValue(it).toByte()
                                }.toByteArray()
                                mPinCodesArray.add(PinCode(pidIdentifier, 2, pinCodeByte))
                                createPINlist()
                            }
                            "EditPin" -> {
                                // If the reply carries no rules, the editor does not open and no
                                // message is shown. The loading dialog is already closed at this
                                // point.
                                if(rules != "") {
                                    try {
                                        val rulesJsonArray = JSONArray(rules)
                                        // Only the first rule is kept. An empty array throws a
                                        // JSONException, which is caught, and the editor still
                                        // opens with the rule text left empty.
                                        val ruleObject = rulesJsonArray.getJSONObject(0)
                                        danapadPinToEditRuleBridge = ruleObject.toString()
                                    } catch (ex: IOException) {
                                        ex.printStackTrace()
                                    } catch (ex: JSONException) {
                                        ex.printStackTrace()
                                    } catch (ex: NullPointerException) {
                                        ex.printStackTrace()
                                    }

                                    val LocksettingsDanapadEditpin = Intent(this, LocksettingsDanapadEditpin::class.java)
                                    startActivity(LocksettingsDanapadEditpin)
                                }
                            }

                            "Cleared" -> {
                                // Matching is by slot id, not by position. If several entries
                                // share the id, only the last one found is removed.
                                var entryFoundToRemove : PinCode? = null
                                for (entry in mPinCodesArray) {
                                    if(entry.id == pidIdentifier) {
                                        entryFoundToRemove = entry
                                    }
                                }
                                if(entryFoundToRemove != null) mPinCodesArray.remove(entryFoundToRemove)

                                createPINlist()
                                // A PIN change goes on as over Bluetooth: the edited PIN into a free slot.
                                if(changePinProgressGlobal) {
                                    changePinProgressGlobal = false
                                    // pinToEdit was set by editPINcode before the change began.
                                    // addnewPINcode takes the bridge path again, and the slot just
                                    // removed from the list counts as free, so clearing slot 3 can
                                    // put the PIN back into slot 3.
                                    addnewPINcode(pinToEdit!!.pinCodeString, true)
                                }
                            }
                        }

                        // The merge runs for any pid whenever the reply has pin_codes. Entries are
                        // appended, not replaced, and the list is rebuilt after each one. Objects
                        // without identifier or digits, or with empty digits, are skipped, so
                        // [{"identifier":1,"digits":"1234"},{"identifier":2,"digits":""}] adds
                        // only slot 1.
                        if(pinCodes != "") {
                            try {
                                val pincodesJsonArray = JSONArray(pinCodes)
                                val len = pincodesJsonArray.length()
                                var i = 0
                                while (i < len) {
                                    val pincodesObject = pincodesJsonArray.getJSONObject(i)
                                    if(pincodesObject.has("identifier")) {
                                        val pinIdentify = pincodesObject.getInt("identifier")
                                        if(pincodesObject.has("digits")) {
                                            val pinDigits = pincodesObject.getString("digits")
                                            if(pinDigits != "") {
                                                val pinCodeByte: ByteArray =
                                                    pinDigits.toCharArray().map {
                                                        Character.getNumericValue(it).toByte()
                                                    }.toByteArray()
                                                mPinCodesArray.add(
                                                    PinCode(
                                                        pinIdentify,
                                                        2,
                                                        pinCodeByte
                                                    )
                                                )
                                                createPINlist()
                                            }
                                        }
                                    }
                                    i++
                                }
                            } catch (ex: IOException) {
                                ex.printStackTrace()
                            } catch (ex: JSONException) {
                                ex.printStackTrace()
                            } catch (ex: NullPointerException) {
                                ex.printStackTrace()
                            }
                        }

                    } else {
                        val uppercaseresultFailed = result.uppercase()
                        // An unfinished job is polled again at once. The time check at the top of
                        // the method is what ends the loop.
                        if(uppercaseresultFailed.contains("INPROGRESS")) {
                            pollRemoteExecution(id,pid,pidIdentifier,pidDigits)
                        } else {
                            hideloading()
                            Toast.makeText(this, "The remote operation failed (${result}).", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Here the poll itself failed. result holds the HTTP code or the exception
                    // text, not a job status.
                    hideloading()
                    Toast.makeText(this, "The remote operation was sent but the response got an error (${result}). We are not sure if the operation was successful.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Posts the job id to the bridge's poll endpoint once and reports back on the UI thread. On
     * HTTP 200 it passes true, the job status, and any pin_codes and rules text from the job's
     * result object. Otherwise it passes false with the HTTP code or exception text. Without a
     * stored username and token no request is made and the callback never runs.
     */
    fun pollRemoteExecutionStep2(id: String,callback: (success: Boolean,result:String,pinCodes:String,rules:String)-> Unit) {

        val prefs = getSharedPreferences("myprefs", MODE_PRIVATE)
        val userusernamefinal= prefs?.getString("com.gallanor.danalockde.userusername", "")?:""
        if (userusernamefinal.isNotEmpty())
        {
            val userToken = prefs?.getString("com.gallanor.danalockde.usertoken", "") ?: ""
            if (!userToken.isEmpty()) {

                val ch_1: String = resources.getString(R.string.dana_blue)
                val user_ch_1 = ch_1.reversed().toString().removeRange(0, 5).toString()
                val user_ch_2 = user_ch_1.removeRange(0, 5).toString()
                val user_ch_3 = user_ch_1.removeRange(5, user_ch_1.length).toString()
                val user_ch_4 = user_ch_3.reversed().toString()
                val thisissaltforkey = "LnzPr"
                val key = AesCbcWithIntegrity.keys(thisissaltforkey + user_ch_4 + user_ch_2)
                var reversedCipherTextIvMac = userToken

                reversedCipherTextIvMac = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(reversedCipherTextIvMac),
                    key
                )

                val map = mapOf("id" to id)
                val jsonbody = JSONObject(map)


                val JSON = MediaType.parse("application/json; charset=utf-8")

                val body: RequestBody = RequestBody.create(JSON, jsonbody.toString())
                val client = OkHttpClient()

                val baseurl = "https://bridge.danalockservices.com/bridge/v1/poll"

                val request = Request.Builder()
                    .url(baseurl)
                    .post(body)
                    .addHeader("Authorization", "Bearer $reversedCipherTextIvMac")
                    .build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response?) {
                        if(response?.code()==200) {
                            // The body is read outside any try block here, unlike in the execute
                            // calls above.
                            val resString: String? =  response?.body()?.string()
                            val myjsonKeyStatus = "status"
                            val myjsonKeyResult = "result"
                            var status = ""
                            var result = ""
                            var pincodes = ""
                            var rules = ""
                            try {
                                // Keys are matched while iterating. result is parsed again as an
                                // object; if it is not an object, the JSONException ends the loop,
                                // and keys after it are not read.
                                val jsonObj = JSONObject(resString)
                                val keysItr: Iterator<String> = jsonObj.keys()
                                while (keysItr.hasNext()) {
                                    val key: String = keysItr.next()
                                    if (key == myjsonKeyStatus) {
                                        status = jsonObj[key] as String
                                    }
                                    if(key == myjsonKeyResult) {
                                        result = jsonObj[key].toString()
                                        val resultObj = JSONObject(result)
                                        if(resultObj.has("pin_codes")) {
                                            pincodes = resultObj["pin_codes"].toString()
                                        }
                                        if(resultObj.has("rules")) {
                                            rules = resultObj["rules"].toString()
                                        }
                                    }
                                }
                            } catch (ex: IOException) {
                                ex.printStackTrace()
                            } catch (ex: JSONException) {
                                ex.printStackTrace()
                            } catch (ex: NullPointerException) {
                                ex.printStackTrace()
                            }
                            this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                                // true is passed even when parsing failed, with empty strings.
                                // pollRemoteExecution then finds neither SUCCEEDED nor INPROGRESS
                                // in the empty status and reports "The remote operation failed
                                // ()".
                                callback(true,status,pincodes,rules)
                            })
                        } else {
                            this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                                callback(false,response?.code().toString(),"","")
                            })
                        }
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                            callback(false,e.toString(),"","")
                        })
                    }
                })
            }
        }
    }

    /**
     * Loads the PINs when the screen opens. A lock without an entry in mAllDevices_lastseen is
     * treated as out of Bluetooth range: the two switches are made invisible and the bridge read
     * runs instead. Otherwise it reads every PIN over Bluetooth and appends the non-empty ones
     * without clearing the list. With loadSettingsAfterwards set, it asks the following disconnect
     * to read the settings.
     */
    fun loadPINcodes(loadSettingsAfterwards: Boolean) {

        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedRVkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var rVKey : DLKey? = null
        for (entry in MainActivity.mKeys) {
            if (entry.deviceId.uppercase() == selectedRVkey.uppercase()) rVKey = entry
        }
        if (rVKey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val timestamp_lastseen = MainActivity.mAllDevices_lastseen[rVKey.deviceId.uppercase()]
        if(timestamp_lastseen == null) {
            // Alpha 0 only hides the switches. The bridge path has no call that reads or writes
            // these settings.
            findViewById<Switch>(R.id.switch_danapad_active).alpha = 0f
            findViewById<Switch>(R.id.switch_danapad_lockwithoutcode).alpha = 0f
            loadPINcodesBridge(rVKey)
            return
        }

        val dlDevice = MainActivity.mAllDevices[rVKey.deviceId.uppercase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val macAddress_touch = MainActivity.mAllDevices_MacAddress[rVKey.deviceId.uppercase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.uppercase()], -70, macAddress_touch)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Check if BLE is enabled on the device
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´t load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService

        mService?.bleConnect(
            dlDevice.macAddress,
            rVKey.type,
            2
        ) { status ->
            if (status == BluetoothLeEkeyService.BleStatus.Connected) {
                if (dlDevice is PinCodeAccessSupported) {
                    // The loading dialog is left open here. The disconnect receiver closes it and,
                    // when the flag is set, chains loadPINcodesPart2.
                    dlDevice.pinCodes.done { result ->
                        mService?.bleDisconnect()
                        mPinCodes = result
                        mPinCodes?.pinCodes?.forEach { value ->
                            if(value.pinCodeString != "")
                            mPinCodesArray.add(value)
                        }

                        runOnUiThread {
                            createPINlist()
                            if(loadSettingsAfterwards) {
                                loadPINcodesPart2AfterDisconnect = true
                            }
                        }
                    }
                        .fail { dError ->
                            mService?.bleDisconnect()
                            println("DEBUG: pinCode DMI Exception: ${dError.dmiError}")
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(
                                    this,
                                    "get pin codes DMI Exception: ${dError.dmiError}",
                                    Toast.LENGTH_SHORT
                                ).show()
                                if (dError.dmiError == 8) {
                                    println("DEBUG: pin code operation refused by lock (DMI 8)")
                                }
                            }
                        }
                } else {
                    println("Lock seems like it is not PinCodeAccessSupported")
                    mService?.bleDisconnect()
                    runOnUiThread {
                        hideloading()
                        Toast.makeText(
                            this,
                            "Lock seems like it is not PinCodeAccessSupported",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                mService?.bleDisconnect()
                runOnUiThread {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    /**
     * Second half of the initial load, started only from the disconnect receiver. It reads the PIN
     * settings over Bluetooth and sets both switches. It has no bridge branch, because it only
     * ever follows a Bluetooth read.
     */
    fun loadPINcodesPart2() {

        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedRVkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var rVKey : DLKey? = null
        for (entry in MainActivity.mKeys) {
            if (entry.deviceId.uppercase() == selectedRVkey.uppercase()) rVKey = entry
        }
        if (rVKey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val dlDevice = MainActivity.mAllDevices[rVKey.deviceId.uppercase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val macAddress_touch = MainActivity.mAllDevices_MacAddress[rVKey.deviceId.uppercase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.uppercase()], -70, macAddress_touch)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Check if BLE is enabled on the device
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´t load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService

        mService?.bleConnect(
            dlDevice.macAddress,
            rVKey.type,
            2
        ) { status ->
            if (status == BluetoothLeEkeyService.BleStatus.Connected) {
                if (dlDevice is PinCodeAccessSupported) {

                    // On success the loading dialog stays open until the disconnect receiver
                    // closes it. With no flag set at that point, the receiver starts no further
                    // step.
                    dlDevice.pinCodeSettings.done { result ->
                        mService?.bleDisconnect()
                        runOnUiThread {
                            // Only the value 1 turns a switch on; a missing setting or any other
                            // value turns it off. Setting isChecked from code does not fire the
                            // click listeners, so this read does not write the settings back.
                            val easyLockStatus: Int? = result.pinCodeSettings?.get(PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_EASY_LOCK)
                            val disableSettings: Int? = result.pinCodeSettings?.get(PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_STATUS)
                            if (easyLockStatus == 1) {
                                findViewById<Switch>(R.id.switch_danapad_lockwithoutcode).isChecked = true
                            } else {
                                findViewById<Switch>(R.id.switch_danapad_lockwithoutcode).isChecked = false
                            }
                            if (disableSettings == 1) {
                                findViewById<Switch>(R.id.switch_danapad_active).isChecked = true
                            } else {
                                findViewById<Switch>(R.id.switch_danapad_active).isChecked = false
                            }
                        }
                    }
                        .fail { dError ->
                            mService?.bleDisconnect()
                            println("DEBUG: pinCode DMI Exception: ${dError.dmiError}")
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(
                                    this,
                                    "get pin code settings DMI Exception: ${dError.dmiError}",
                                    Toast.LENGTH_SHORT
                                ).show()
                                if (dError.dmiError == 8) {
                                    println("DEBUG: pin code operation refused by lock (DMI 8)")
                                }
                            }
                        }

                } else {
                    println("Lock seems like it is not PinCodeAccessSupported")
                    mService?.bleDisconnect()
                    runOnUiThread {
                        hideloading()
                        Toast.makeText(this, "Lock seems like it is not PinCodeAccessSupported", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                mService?.bleDisconnect()
                runOnUiThread {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    /**
     * Puts a PIN into a free slot between 1 and 20: through the bridge when the lock has no
     * last-seen time, over Bluetooth otherwise. changePinProgress marks this call as the second
     * step of a PIN change. The length checks count characters, so "123" is rejected, "0000"
     * passes, and 11 digits are rejected.
     */
    fun addnewPINcode(pinCode: String, changePinProgress: Boolean) {

        if(pinCode.length > 10) {
            Toast.makeText(this, R.string.pinmax10, Toast.LENGTH_SHORT).show()
            return
        }

        if(pinCode.length < 4) {
            Toast.makeText(this, R.string.pinmin4, Toast.LENGTH_SHORT).show()
            return
        }

        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedRVkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var rVKey : DLKey? = null
        for (entry in MainActivity.mKeys) {
            if (entry.deviceId.uppercase() == selectedRVkey.uppercase()) rVKey = entry
        }
        if (rVKey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val timestamp_lastseen = MainActivity.mAllDevices_lastseen[rVKey.deviceId.uppercase()]
        if(timestamp_lastseen == null) {
            // The map is used as a set of slot numbers; its values are never read. Every slot that
            // holds an enabled entry in the local list is removed, so the result is only as
            // current as mPinCodesArray. Entries with any other status do not block a slot.
            val identifiers = hashMapOf(
                1 to "",
                2 to "",
                3 to "",
                4 to "",
                5 to "",
                6 to "",
                7 to "",
                8 to "",
                9 to "",
                10 to "",
                11 to "",
                12 to "",
                13 to "",
                14 to "",
                15 to "",
                16 to "",
                17 to "",
                18 to "",
                19 to "",
                20 to ""
            )

            for (entry in mPinCodesArray) {
                if(entry.status==2) { //2 is for enabled
                    identifiers.remove(entry.id)
                }
            }

            // With all 20 slots enabled the map is empty, so no write is made.
            if(identifiers.isEmpty()) {
                Toast.makeText(this, "No free slot. Max 20 pin codes possible", Toast.LENGTH_SHORT).show()
            } else {
                // Takes the first key the map yields and sends the PIN to bridgeSetPin with status
                // "Enabled".
                val firstKey = identifiers.keys.toIntArray().first()
                bridgeSetPin(firstKey, pinCode,"Enabled")
            }
            return
        }

        val dlDevice = MainActivity.mAllDevices[rVKey.deviceId.uppercase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val macAddress_touch = MainActivity.mAllDevices_MacAddress[rVKey.deviceId.uppercase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.uppercase()], -70, macAddress_touch)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Check if BLE is enabled on the device
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´t load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService

        mService?.bleConnect(
            dlDevice.macAddress,
            rVKey.type,
            2
        ) { status ->
            if (status == BluetoothLeEkeyService.BleStatus.Connected) {

                // Same character-to-digit conversion as in pollRemoteExecution: "0417" gives 0, 4,
                // 1, 7.
                val pinCodeByte: ByteArray = pinCode.toCharArray().map {
                    Character.getNumericValue(it).toByte()
                }.toByteArray()

                // Same free-slot search as the bridge path, run after the connection is up, so the
                // list is checked at write time.
                val identifiers = hashMapOf(
                    1 to "",
                    2 to "",
                    3 to "",
                    4 to "",
                    5 to "",
                    6 to "",
                    7 to "",
                    8 to "",
                    9 to "",
                    10 to "",
                    11 to "",
                    12 to "",
                    13 to "",
                    14 to "",
                    15 to "",
                    16 to "",
                    17 to "",
                    18 to "",
                    19 to "",
                    20 to ""
                )
                for (entry in mPinCodesArray) {
                    if(entry.status==2) { //2 is for enabled
                        identifiers.remove(entry.id)
                    }
                }

                // No free slot: the method disconnects, closes the dialog and reports.
                if(identifiers.isEmpty()) {
                    mService?.bleDisconnect()
                    println("DEBUG: no free slot. Max 20 pin codes possible")
                    runOnUiThread {
                        hideloading()
                        Toast.makeText(this, "No free slot. Max 20 pin codes possible", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val firstKey = identifiers.keys.toIntArray().first()
                    val pin = PinCode(firstKey, 2, pinCodeByte)

                    if(dlDevice is PinCodeAccessSupported) {
                        // The PIN is written with no rule (null). The follow-up depends on the
                        // flags. During a change where a rule was read over Bluetooth, the
                        // receiver will run changePinStep2 for this slot. Otherwise it will reread
                        // the PINs. Either way the loading dialog stays open until the disconnect.
                        dlDevice.setPinAndRuleForPinCode(pin, null).done { result ->

                            mService?.bleDisconnect()
                            runOnUiThread {
                                if(changePinProgress) {
                                    if(mRule != null) {
                                        changePinProgressGlobalStep2 = true
                                        changePinProgressGlobalStep2PinCodeId = firstKey
                                    } else {
                                        refreshPINCodesTrigger = true
                                    }
                                } else {
                                    refreshPINCodesTrigger = true
                                }
                            }
                        }
                            .fail { dError ->
                                mService?.bleDisconnect()
                                println("DEBUG: pinCode DMI Exception: ${dError.dmiError}")
                                runOnUiThread {
                                    hideloading()
                                    Toast.makeText(
                                        this,
                                        "write pin codes DMI Exception: ${dError.dmiError}",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    if (dError.dmiError == 8) {
                                        println("DEBUG: pin code operation refused by lock (DMI 8)")
                                    }
                                }
                            }
                    }
                }
            } else {
                mService?.bleDisconnect()
                runOnUiThread {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    /**
     * A missing "value" extra gives 0, so the first row is edited. The null check only fails when
     * the intent itself is null.
     */
    val DANAPAD_EDITPIN: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val value = intent?.getIntExtra("value", 0)
            if (intent?.action == "DANAPAD_EDITPIN" && value!=null) {
                editPINcode(value)
            }
        }
    }

    /**
     * Asks the bridge for the time rules of one slot and, once the job succeeds, opens the editor
     * through the "EditPin" branch. It stores the slot id and clears the old rule text before any
     * guard can return.
     */
    fun bridgeGetPinRules(identifier:Int) {
        danapadPinToEditId = identifier
        danapadPinToEditRuleBridge = ""

        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val device = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        val selectedRVkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var rVKey : DLKey? = null
        for (entry in MainActivity.mKeys) {
            if (entry.deviceId.uppercase() == selectedRVkey.uppercase()) rVKey = entry
        }
        if (rVKey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }
        // Like the other bridge calls, this needs a V3 key with a paired device; otherwise the
        // dialog's OK button closes the screen.
        if(rVKey.type != DLKey.DLKeyType.V3 || (rVKey as DLV3Key).pairedDevice == null) {
            val whatstextshow =resources.getString(R.string.danapad_notreachable)
            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            dialog.setTitle(resources.getString(R.string.attention))
            dialog.setMessage(whatstextshow)
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.ok)) { dialog, which -> this.finish() }
            dialog.show()
            return
        }
        val prefs = getSharedPreferences("myprefs", MODE_PRIVATE)
        val userusernamefinal= prefs?.getString("com.gallanor.danalockde.userusername", "")?:""
        if (userusernamefinal.isNotEmpty())
        {
            val userToken = prefs?.getString("com.gallanor.danalockde.usertoken", "") ?: ""
            if (!userToken.isEmpty()) {

                val ch_1: String = resources.getString(R.string.dana_blue)
                val user_ch_1 = ch_1.reversed().toString().removeRange(0, 5).toString()
                val user_ch_2 = user_ch_1.removeRange(0, 5).toString()
                val user_ch_3 = user_ch_1.removeRange(5, user_ch_1.length).toString()
                val user_ch_4 = user_ch_3.reversed().toString()
                val thisissaltforkey = "LnzPr"
                val key = AesCbcWithIntegrity.keys(thisissaltforkey + user_ch_4 + user_ch_2)
                var reversedCipherTextIvMac = userToken

                reversedCipherTextIvMac = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(reversedCipherTextIvMac),
                    key
                )

                val jo = JSONArray()
                jo.put(identifier)

                val map = mapOf("device" to device,
                    "operation" to "afi.pin-codes.get-time-restriction-rules",
                    "arguments" to jo)
                val jsonbody = JSONObject(map)
           val JSON = MediaType.parse("application/json; charset=utf-8")
                val body: RequestBody = RequestBody.create(JSON, jsonbody.toString())
                val client = OkHttpClient()
                val baseurl = "https://bridge.danalockservices.com/bridge/v1/execute"
                val request = Request.Builder()
                    .url(baseurl)
                    .post(body)
                    .addHeader("Authorization", "Bearer $reversedCipherTextIvMac")
                    .build()
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response?) {
                        this@LocksettingsDanapadActivity.runOnUiThread {
                            hideloading()
                        }
                        if(response?.code()==401) {
                            this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                                Toast.makeText(this@LocksettingsDanapadActivity, "ERROR ${response?.code()}", Toast.LENGTH_SHORT).show()
                            })
                        } else if(response?.code()==200) {
                            val resString: String? = try {
                                response?.body()?.string()
                            } catch (ex: IOException) {
                                ex.printStackTrace()
                                null
                            }
                            this@LocksettingsDanapadActivity.runOnUiThread {
                                val myjsonKey = "id"
                                var id = ""
                                try {
                                    val jsonObj = JSONObject(resString)
                                    val keysItr: Iterator<String> = jsonObj.keys()
                                    while (keysItr.hasNext()) {
                                        val key: String = keysItr.next()
                                        if (key == myjsonKey) {
                                            id = jsonObj[key] as String
                                        }
                                    }
                                } catch (ex: IOException) {
                                    ex.printStackTrace()
                                } catch (ex: JSONException) {
                                    ex.printStackTrace()
                                } catch (ex: NullPointerException) {
                                    ex.printStackTrace()
                                }
                                if(id == "") {
                                    Toast.makeText(this@LocksettingsDanapadActivity, "ERROR $resString", Toast.LENGTH_SHORT).show()
                                } else {
                                    showloading()
                                    timePollStarted = Calendar.getInstance().timeInMillis
                                    // pidDigits is empty because the EditPin branch only uses the
                                    // returned rules.
                                    pollRemoteExecution(id,"EditPin",identifier,"")
                                }
                            }
                        } else {
                            this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                                Toast.makeText(this@LocksettingsDanapadActivity, "ERROR ${response?.code()}", Toast.LENGTH_SHORT).show()
                            })
                        }
                    }
                    override fun onFailure(call: Call, e: IOException) {
                        this@LocksettingsDanapadActivity.runOnUiThread(java.lang.Runnable {
                            hideloading()
                            Toast.makeText(this@LocksettingsDanapadActivity, "ERROR " + e, Toast.LENGTH_SHORT).show()
                        })
                    }
                })
            }
        }
    }

    /**
     * position indexes mPinCodesArray as shown in the list. The PIN, its text and its position are
     * published before any check, so the edit screen and the change have them on both the BLE and
     * the bridge path.
     */
    fun editPINcode(position: Int) {
        // position must be a valid index of mPinCodesArray. The entry is read before the key
        // checks, so the edit screen sees the PIN even if a guard then stops this method.
        val pinCodeStringToTransmit = mPinCodesArray[position].pinCodeString
        danapadPinToEditString = pinCodeStringToTransmit
        pinToEdit = mPinCodesArray[position]
        pinPositionToEdit = position

        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedRVkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var rVKey : DLKey? = null
        for (entry in MainActivity.mKeys) {
            if (entry.deviceId.uppercase() == selectedRVkey.uppercase()) rVKey = entry
        }
        if (rVKey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val timestamp_lastseen = MainActivity.mAllDevices_lastseen[rVKey.deviceId.uppercase()]
        if(timestamp_lastseen == null) {
            // The bridge is addressed by slot id, not by list position.
            bridgeGetPinRules(mPinCodesArray[position].id)
            return
        }

        val dlDevice = MainActivity.mAllDevices[rVKey.deviceId.uppercase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val macAddress_touch = MainActivity.mAllDevices_MacAddress[rVKey.deviceId.uppercase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.uppercase()], -70, macAddress_touch)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Check if BLE is enabled on the device
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´t load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        // mRule is cleared before the read. A lock that returns no rules therefore leaves it null,
        // and a later change ends with a refresh instead of changePinStep2.
        mRule = null
        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService

        mService?.bleConnect(
            dlDevice.macAddress,
            rVKey.type,
            2
        ) { status ->
            if (status == BluetoothLeEkeyService.BleStatus.Connected) {

                if(dlDevice is PinCodeAccessSupported) {

                    val pinCodeToEdit = mPinCodesArray[position].id

                    // Reads the rules of this slot id. On success the loading dialog closes here
                    // and the editor opens, whether or not any rule came back.
                    dlDevice.getRulesForPinCode(pinCodeToEdit).done { result ->

                        mService?.bleDisconnect()
                        runOnUiThread {
                            hideloading()
                            // the last returned rule is kept for the edit screen
                            result.rules?.forEach { rule ->
                                mRule = rule
                            }
                            val LocksettingsDanapadEditpin = Intent(this, LocksettingsDanapadEditpin::class.java)
                            startActivity(LocksettingsDanapadEditpin)
                        }
                    }.fail { dError ->
                        mService?.bleDisconnect()
                        println("DEBUG: pinCode DMI Exception: ${dError.dmiError}")
                        runOnUiThread {
                            hideloading()
                            // Error 18 gets its own long message about firmware and the timezone;
                            // other codes show the raw number.
                            if(dError.dmiError == 18) {
                                Toast.makeText(this, "Please make sure the Firmware of all Devices are up to date and the Timezone is stored on the lock.", Toast.LENGTH_LONG).show()
                            } else {
                                if (dError.dmiError == 8) {
                                    println("DEBUG: pin code operation refused by lock (DMI 8)")
                                }
                                Toast.makeText(this, "getRulesForPinCode DMI Exception: ${dError.dmiError}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            } else {
                mService?.bleDisconnect()
                runOnUiThread {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT).show()
                    hideloading()
                }
            }

        }
    }

    /**
     * First step of a PIN change: deletes the old slot with changePinProgress true. Over
     * Bluetooth, for example, slot 3 is cleared. The receiver then adds pinToEdit.pinCodeString
     * into the first free slot. If mRule was read, changePinStep2 writes it to that slot, and the
     * PINs are refreshed.
     */
    fun changePin() {
        pinPositionToEdit?.let {
            deletePINcode(it,true)
        } ?: run {
            // return here leaves changePin; without a stored position nothing is deleted.
            Toast.makeText(this, "pinPositionToEdit == null", Toast.LENGTH_SHORT).show()
            return
        }
    }

    /**
     * Third step of a Bluetooth PIN change: writes mRule to the slot that addnewPINcode just
     * filled. After the usual guards it also requires pinToEdit,
     * changePinProgressGlobalStep2PinCodeId and mRule to be set.
     */
    fun changePinStep2() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedRVkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var rVKey : DLKey? = null
        for (entry in MainActivity.mKeys) {
            if (entry.deviceId.uppercase() == selectedRVkey.uppercase()) rVKey = entry
        }
        if (rVKey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val dlDevice = MainActivity.mAllDevices[rVKey.deviceId.uppercase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val macAddress_touch = MainActivity.mAllDevices_MacAddress[rVKey.deviceId.uppercase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.uppercase()], -70, macAddress_touch)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Check if BLE is enabled on the device
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´t load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        // The empty let block returns Unit, which is not null. The elvis branch therefore runs
        // only when the value is null, and its return leaves changePinStep2.
        pinToEdit?.let {

        } ?: run {
            Toast.makeText(this, "pinToEdit == null", Toast.LENGTH_SHORT).show()
            return
        }

        changePinProgressGlobalStep2PinCodeId?.let {

        } ?: run {
            Toast.makeText(this, "changePinProgressGlobalStep2PinCodeId == null", Toast.LENGTH_SHORT).show()
            return
        }

        mRule?.let {

        } ?: run {
            Toast.makeText(this, "mRule == null", Toast.LENGTH_SHORT).show()
            return
        }


        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService

        mService?.bleConnect(
            dlDevice.macAddress,
            rVKey.type,
            2
        ) { status ->
            if (status == BluetoothLeEkeyService.BleStatus.Connected) {

                if(dlDevice is PinCodeAccessSupported) {
                    // The slot id is cleared on both done and fail, so a later changePinStep2
                    // stops at the id check until a new add sets it again.
                    changePinProgressGlobalStep2PinCodeId?.let { it1 ->
                        dlDevice.setRuleForPinCode(it1, mRule).done { result ->
                            mService?.bleDisconnect()
                            changePinProgressGlobalStep2PinCodeId = null
                            runOnUiThread {
                                hideloading()
                                refreshPINCodesTrigger = true
                            }
                        }.fail { dError ->
                            mService?.bleDisconnect()
                            changePinProgressGlobalStep2PinCodeId = null
                            println("DEBUG: pinCode DMI Exception: ${dError.dmiError}")
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(this, "write pin codes DMI Exception: ${dError.dmiError}", Toast.LENGTH_SHORT).show()
                                if (dError.dmiError == 8) {
                                    println("DEBUG: pin code operation refused by lock (DMI 8)")
                                }
                            }
                        }
                    }
                }
            } else {
                mService?.bleDisconnect()
                runOnUiThread {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT).show()
                    hideloading()
                }
            }

        }
    }

    /**
     * A list row delete, never part of a change. A missing "value" extra gives position 0.
     */
    val DANAPAD_DELETEPIN: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val value = intent?.getIntExtra("value", 0)
            if (intent?.action == "DANAPAD_DELETEPIN" && value!=null) {
                deletePINcode(value,false)
            }
        }
    }
    /**
     * Drives the next step after each Bluetooth operation. Only one pending step runs per
     * disconnect, in this priority: settings load, PIN refresh, adding the PIN of a change, then
     * writing its rule. Each flag is cleared before its step starts, so a step that fails is not
     * retried.
     */
    private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context, intent: Intent) {
            if(activity_is_visible) {
                // Closes the loading dialog left open by the finished operation; the next step
                // opens its own.
                hideloading()
                if(loadPINcodesPart2AfterDisconnect) {
                    loadPINcodesPart2AfterDisconnect = false
                    loadPINcodesPart2()
                } else {

                    if(refreshPINCodesTrigger) {
                        refreshPINCodesTrigger = false
                        refreshPINCodes()
                    } else {
                        if(changePinProgressGlobal) {
                            changePinProgressGlobal = false
                            pinToEdit?.let {
                                val pinStatusElement = it
                                addnewPINcode(pinStatusElement.pinCodeString, true)
                            } ?: run {
                                Toast.makeText(contxt, "pinToEdit == null", Toast.LENGTH_SHORT).show()
                                // return exits onReceive, so the disconnect-code toast below is
                                // skipped.
                                return
                            }

                        } else {
                            if(changePinProgressGlobalStep2) {
                                changePinProgressGlobalStep2 = false
                                changePinStep2()
                            }
                        }
                    }
                }


                // A missing extra gives 0. Codes 0 and 19 are not shown, and any other disconnect
                // status is.
                val errorCode = intent.getIntExtra("extra_disconnected_status", 0)
                if(errorCode!=0 && errorCode!=19) {
                    Toast.makeText(contxt, "Disconnect $errorCode", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Clears the slot at list index position. On the bridge path it stores changePinProgress in
     * changePinProgressGlobal and sends a "Cleared" write; the poll result then removes the entry
     * and continues a change. On the Bluetooth path it writes that slot with status 1 and no
     * digits, then sets a flag for the disconnect receiver.
     */
    fun deletePINcode(position: Int,changePinProgress: Boolean) {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedRVkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var rVKey : DLKey? = null
        for (entry in MainActivity.mKeys) {
            if (entry.deviceId.uppercase() == selectedRVkey.uppercase()) rVKey = entry
        }
        if (rVKey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val timestamp_lastseen = MainActivity.mAllDevices_lastseen[rVKey.deviceId.uppercase()]
        if(timestamp_lastseen == null) {
            // Stored before the request, because the Cleared poll branch reads it after the job
            // succeeds.
            changePinProgressGlobal = changePinProgress
            bridgeSetPin(mPinCodesArray[position].id, "","Cleared")
            return
        }

        val dlDevice = MainActivity.mAllDevices[rVKey.deviceId.uppercase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val macAddress_touch = MainActivity.mAllDevices_MacAddress[rVKey.deviceId.uppercase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.uppercase()], -70, macAddress_touch)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Check if BLE is enabled on the device
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´t load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService

        mService?.bleConnect(
            dlDevice.macAddress,
            rVKey.type,
            2
        ) { status ->
            if (status == BluetoothLeEkeyService.BleStatus.Connected) {

                // Mapping an empty string gives an empty byte array, so the slot is written with
                // no digits.
                val pinCodeByte: ByteArray = "".toCharArray().map {
                    Character.getNumericValue(it).toByte()
                }.toByteArray()

                val pin = PinCode(mPinCodesArray[position].id, 1, pinCodeByte)

                if(dlDevice is PinCodeAccessSupported) {
                    // The flag is set before bleDisconnect is called, so it is already in place
                    // when the receiver handles that disconnect. During a change the receiver adds
                    // the PIN; otherwise it refreshes the list.
                    dlDevice.setPinAndRuleForPinCode(pin, null).done { result ->
                        if(changePinProgress) {
                            changePinProgressGlobal = true
                        } else {
                            refreshPINCodesTrigger = true
                        }
                        mService?.bleDisconnect()
                    }.fail { dError ->
                        mService?.bleDisconnect()
                        println("DEBUG: pinCode DMI Exception: ${dError.dmiError}")
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(this, "write pin codes DMI Exception: ${dError.dmiError}", Toast.LENGTH_SHORT).show()
                            if (dError.dmiError == 8) {
                                println("DEBUG: pin code operation refused by lock (DMI 8)")
                            }
                        }
                    }
                }

            } else {
                mService?.bleDisconnect()
                runOnUiThread {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    /**
     * Rereads every PIN over Bluetooth and replaces the list. Unlike loadPINcodes it clears
     * mPinCodesArray first, so slots cleared on the lock disappear from the screen. It has no
     * bridge branch and sets no follow-up flag.
     */
    fun refreshPINCodes() {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedRVkey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var rVKey : DLKey? = null
        for (entry in MainActivity.mKeys) {
            if (entry.deviceId.uppercase() == selectedRVkey.uppercase()) rVKey = entry
        }
        if (rVKey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val dlDevice = MainActivity.mAllDevices[rVKey.deviceId.uppercase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        val macAddress_touch = MainActivity.mAllDevices_MacAddress[rVKey.deviceId.uppercase()]
        dlDevice.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.uppercase()], -70, macAddress_touch)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Check if BLE is enabled on the device
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can´t load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService

        mService?.bleConnect(
            dlDevice.macAddress,
            rVKey.type,
            2
        ) { status ->
            if (status == BluetoothLeEkeyService.BleStatus.Connected) {
                if (dlDevice is PinCodeAccessSupported) {
                    dlDevice.pinCodes.done { result ->
                        mService?.bleDisconnect()
                        mPinCodes = result
                        mPinCodesArray.clear()
                        mPinCodes?.pinCodes?.forEach { value ->
                            if(value.pinCodeString != "")
                                mPinCodesArray.add(value)
                        }
                        runOnUiThread {
                            createPINlist()
                        }
                    }
                        .fail { dError ->
                            mService?.bleDisconnect()
                            println("DEBUG: pinCode DMI Exception: ${dError.dmiError}")
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(
                                    this,
                                    "get pin codes DMI Exception: ${dError.dmiError}",
                                    Toast.LENGTH_SHORT
                                ).show()
                                if (dError.dmiError == 8) {
                                    println("DEBUG: pin code operation refused by lock (DMI 8)")
                                }
                            }
                        }
                }
            } else {
                mService?.bleDisconnect()
                runOnUiThread {
                    Toast.makeText(this, "could not connect $status", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    /**
     * Builds a new adapter and layout manager over the same mPinCodesArray on every call, so the
     * view always shows the list's current contents. It touches views, and every caller here runs
     * it on the UI thread.
     */
    fun createPINlist() {
        val adapterfordanapadpins = LocksettingsDanapadPINSAdapter(mPinCodesArray)
        val mLayoutManager: RecyclerView.LayoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.DanapadPINSRecyclerView).adapter = adapterfordanapadpins
        findViewById<RecyclerView>(R.id.DanapadPINSRecyclerView).layoutManager = mLayoutManager
    }

    /**
     * Removes the three receivers registered in onCreate, so later broadcasts no longer reach this
     * instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_DELETEPIN)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_EDITPIN)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    /**
     * Looks for a running service whose class name equals serviceClass.name. On current Android
     * versions getRunningServices lists only the calling app's own services, and
     * LocationTrackingService is one of them.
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
     * Non-cancelable dialog with a transparent background. Each call builds a new dialog and
     * replaces the stored reference.
     */
    fun showloading() {
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        progressDialog?.show()
    }

    /**
     * Dismisses only the dialog held in progressDialog, and only while it is showing, so a second
     * call does nothing.
     */
    fun hideloading() {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

}
