/*
 * Shows the signed-in user's pending advertisements in a list and lets the user answer each one
 * with ok or cancel. getnotifications clears the shared mAdvertisments_array and fetches the user
 * record. If that record has no "advertisments" field, it falls back to getnotifications2. Both
 * fill the array and call createtable to bind it to the RecyclerView. Local broadcasts carrying an
 * advertisement token drive returnok and returncancel, which POST the answer and then reload the
 * list. Every request first decrypts the stored access token, and on a 401 asks SDUhelperclass for
 * a new token and repeats the same call.
 */
package com.gallanor.danalockde.notifications

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.adv_advertisment
import com.gallanor.danalockde.serverresponsehelperclasses.adv_advertisments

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
 * The activity owns the list data, the loading dialog and two broadcast receivers, and it runs all
 * network work through OkHttp's asynchronous enqueue.
 */
class notifications : AppCompatActivity() {

    /**
     * Each showloading call creates a new dialog and stores it here, so hideloading dismisses only
     * the most recently shown one.
     */
    private var progressDialog: Dialog? = null
    // holds the advertisments shown in the list
    var mAdvertisments_array = ArrayList<adv_advertisment>()

    /**
     * Receives an "ok" answer for one advertisement, with its token in the "value" extra. Because
     * toString is called on a nullable String, a missing extra reaches returnok as the text
     * "null".
     */
    val NOTIFICATION_RESPONSE_OK: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val intentvalue = intent?.getStringExtra("value")
            // The IntentFilter registered in onCreate already limits delivery to this action, and
            // this check keeps any other intent from triggering an answer.
            if (intent?.action == "NOTIFICATION_RESPONSE_OK") {
                returnok(intentvalue.toString())
            }
        }
    }

    /**
     * Mirror of the ok receiver, forwarding the token in the "value" extra to returncancel.
     */
    val NOTIFICATION_RESPONSE_CANCEL: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val intentvalue = intent?.getStringExtra("value")
            if (intent?.action == "NOTIFICATION_RESPONSE_CANCEL") {
                returncancel(intentvalue.toString())
            }
        }
    }

    /**
     * Starts loading the list before the receivers are registered, then wires the back button and
     * both local broadcast receivers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        if ("pelratro" != "gerdalock") {
            // The header text uses a font loaded from the app's assets folder.
            val face: Typeface =
                Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.notifications_header).typeface = face
        }

        // Clears the list and begins the asynchronous fetch, so rows appear later through
        // createtable on the UI thread.
        getnotifications()

        findViewById<ImageButton>(R.id.btn_back_notifications).setOnClickListener{
            finish()
        }

        // Registered on LocalBroadcastManager, so only broadcasts sent inside this app reach these
        // receivers. They are paired with the unregister calls in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver((NOTIFICATION_RESPONSE_OK), IntentFilter("NOTIFICATION_RESPONSE_OK"))
        LocalBroadcastManager.getInstance(this).registerReceiver((NOTIFICATION_RESPONSE_CANCEL), IntentFilter("NOTIFICATION_RESPONSE_CANCEL"))

    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregistering here stops broadcasts from reaching an activity that has been destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(NOTIFICATION_RESPONSE_OK)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(NOTIFICATION_RESPONSE_CANCEL)
    }

    /**
     * Sends an ok answer for the advertisement identified by adv_token. It does nothing unless
     * both the stored username and the stored encrypted token are non-empty.
     */
    fun returnok(adv_token: String){
        val prefs: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        val username: String = prefs.getString("com.gallanor.danalockde.userusername", "") ?: ""
        if(username.isNotEmpty()){
            val encryptedmsg = prefs.getString("com.gallanor.danalockde.usertoken", "") ?: ""

            if(encryptedmsg.isNotEmpty()){
                // Builds the decryption password from a fixed prefix and slices of the dana_blue
                // string resource. The same expression is repeated in returncancel,
                // getnotifications and getnotifications2, and all four copies must stay identical
                // to decrypt the same stored token.
                val userkey = "LnzPr" + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(5,resources.getString(R.string.dana_blue).reversed().removeRange(0,5).length).reversed() + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(0,5)
                val key: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(userkey) //generate the key from password
                // Checks the stored ciphertext's MAC and decrypts it into the access token that is
                // sent as the Bearer credential below.
                val decryptedmsg: String = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(encryptedmsg), key)

                val url = "$danaserver/ekey/v3/advertisments/$adv_token"
                // Serialised by JSONObject into the body {"response":{"ok":"ok"}}, which is posted
                // to the advertisement's own URL.
                val data = mapOf(
                    Pair(
                        "response", mapOf(
                            Pair("ok", "ok")))
                )

                // Uses the OkHttp 3 static factories, so the media type is parsed once and the
                // body is built from the JSON string.
                val mediaType = MediaType.parse("application/json; charset=utf-8")
                val jsonObj: JSONObject? = JSONObject(data)
                val requestBody = RequestBody.create(mediaType, jsonObj.toString())
                // A new OkHttpClient is created for each call, and nothing is shared between
                // requests.
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer $decryptedmsg")
                    .build()
                // The dialog is shown before enqueueing, and both onResponse and onFailure hide it
                // again.
                showloading()
                client.newCall(request).enqueue(object: Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // OkHttp callbacks run on a background thread, so every view or dialog
                        // change is posted through runOnUiThread.
                        runOnUiThread { hideloading() }
                        // On 401, a new access token is requested under the label "returnok". On
                        // success returnok runs again with the same adv_token and reads the stored
                        // token again. On failure the helper's error message is shown.
                        if (response.code() == 401) {
                            //the token timed out
                            SDUhelperclass.getnewuseraccesstoken("returnok") {
                                    response, errormessage ->
                                runOnUiThread {
                                    if(response){
                                        returnok(adv_token)
                                    } else {
                                        Toast.makeText(this@notifications, errormessage, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else {
                            // Any status other than 401, success or not, triggers a reload of the
                            // whole list from the server.
                            runOnUiThread {
                                getnotifications()
                            }
                        }
                    }
                    // A network failure only closes the loading dialog. No message is shown and
                    // the list is not reloaded.
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread { hideloading() }
                    }
                })
            }
        }
    }

    /**
     * Same flow as returnok, including the preconditions, the 401 retry and the reload afterwards,
     * but it sends a cancel answer.
     */
    fun returncancel(adv_token: String){
        val prefs: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = prefs.getString("com.gallanor.danalockde.userusername", "") ?: ""
        if(username.isNotEmpty()){
            val encryptedmsg = prefs.getString("com.gallanor.danalockde.usertoken", "") ?: ""

            if(encryptedmsg.isNotEmpty()){
                val userkey = "LnzPr" + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(5,resources.getString(R.string.dana_blue).reversed().removeRange(0,5).length).reversed() + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(0,5)
                val key: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(userkey) //generate the key from password
                val decryptedmsg: String = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(encryptedmsg), key)
                val url = "$danaserver/ekey/v3/advertisments/$adv_token"
                // Serialised into {"response":{"cancel":"cancel"}} and posted to the same
                // advertisement URL that returnok uses.
                val data = mapOf(
                    Pair(
                        "response", mapOf(
                            Pair("cancel", "cancel")))
                )

                val mediaType = MediaType.parse("application/json; charset=utf-8")
                val jsonObj: JSONObject? = JSONObject(data)
                val requestBody = RequestBody.create(mediaType, jsonObj.toString())
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer $decryptedmsg")
                    .build()
                showloading()
                client.newCall(request).enqueue(object: Callback {
                    override fun onResponse(call: Call, response: Response) {
                        runOnUiThread { hideloading() }
                        // On 401, the token is refreshed under the label "returncancel" and this
                        // cancel is repeated for the same adv_token.
                        if (response.code() == 401) {
                            //the token timed out
                            SDUhelperclass.getnewuseraccesstoken("returncancel") {
                                    response, errormessage ->
                                runOnUiThread {
                                    if(response){
                                        returncancel(adv_token)
                                    } else {
                                        Toast.makeText(this@notifications, errormessage, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else {
                            runOnUiThread {
                                getnotifications()
                            }
                        }
                    }
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread { hideloading() }
                    }
                })
            }
        }
    }

    /**
     * Loads the advertisement list. It first asks the v2 user endpoint, and if the response has no
     * "advertisments" field it hands over to getnotifications2.
     */
    fun getnotifications(){
        // The list is emptied and the adapter notified before the request, so old rows disappear
        // at once. getnotifications2 only appends, so it relies on this clearing.
        mAdvertisments_array.clear()
        findViewById<RecyclerView>(R.id.notifications_recyclerView).adapter?.notifyDataSetChanged()
        val prefs: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = prefs.getString("com.gallanor.danalockde.userusername", "") ?: ""

        if(username.isNotEmpty()){
            val encryptedmsg = prefs.getString("com.gallanor.danalockde.usertoken", "") ?: ""

            if(encryptedmsg.isNotEmpty()){
                val userkey = "LnzPr" + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(5,resources.getString(R.string.dana_blue).reversed().removeRange(0,5).length).reversed() + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(0,5)
                val key: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(userkey) //generate the key from password
                val jwt: String = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(encryptedmsg), key)
                // The username read from preferences goes straight into the path of the user
                // endpoint.
                val url = "$danaserver/ekey/v2/users/$username"

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer $jwt") // add request headers
                    .build()
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // The dialog is hidden as soon as any response arrives, including the 401
                        // path before the refresh finishes.
                        runOnUiThread { hideloading() }
                        if (response.code() == 401) {
                            //the token timed out
                            SDUhelperclass.getnewuseraccesstoken("getnotifications") {
                                    response, errormessage ->
                                runOnUiThread {
                                    if(response){
                                        getnotifications()
                                    } else {
                                        Toast.makeText(this@notifications, errormessage, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else {
                            if (response.code() == 200) {
                                // The body is read here on the background thread because OkHttp's
                                // string() performs I/O and can be consumed only once. The text is
                                // then handed to the UI block.
                                val resbody = response.body()?.string()

                                runOnUiThread {
                                    //create a gson object for later
                                    val gson = GsonBuilder().create()
                                    // Records whether the response object contains an
                                    // "advertisments" key. This decides whether the fallback
                                    // request in getnotifications2 runs.
                                    var fieldfound = false
                                    try {
                                        // For example, {"name":"x","advertisments":[{..},{..}]}
                                        // parses as an object, and the loop below finds the key
                                        // once.
                                        val json = JSONObject(resbody)
                                        val jsonobjectkeys = json.keys()
                                        while (jsonobjectkeys.hasNext()) {
                                            val key = jsonobjectkeys.next()
                                            // When the key matches, the whole body is parsed again
                                            // with Gson into adv_advertisments. In the example
                                            // above, both array rows are appended and the table is
                                            // built.
                                            if (key == "advertisments") {
                                                fieldfound = true
                                                //convert to class
                                                val advadvertisments = gson.fromJson(
                                                    resbody,
                                                    adv_advertisments::class.java
                                                )    //parse to data class
                                                // A null result from Gson skips the copy, but
                                                // createtable still runs and binds whatever the
                                                // array holds.
                                                if (advadvertisments != null) {
                                                    //get return array
                                                    for (row in advadvertisments.advertisments) {
                                                        mAdvertisments_array.add(row)
                                                    }
                                                }
                                                createtable()
                                            }
                                        }
                                    } catch (e: IOException) {
                                        // The JSONException catch covers, for example, a body that
                                        // is a top-level array. In that case fieldfound stays
                                        // false and the fallback runs.
                                        e.printStackTrace()
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    } catch (ex: NullPointerException) {
                                        ex.printStackTrace()
                                    }
                                    // For example, a 200 body of {"name":"x"} or an unparsable
                                    // body leaves fieldfound false, so the v3 list endpoint is
                                    // asked instead.
                                    if (!fieldfound) {
                                        getnotifications2()
                                    }
                                }
                            } else {
                                // Any status other than 200 or 401 shows a toast built from the
                                // Response's text form.
                                runOnUiThread {
                                    Toast.makeText(
                                        this@notifications,
                                        "Error $response",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                        }
                    }

                    // A network failure here only tries to close the loading dialog.
                    override fun onFailure(call: Call, e: IOException) {
                        hideloading()
                    }
                })
            }
        }
    }

    /**
     * Fallback loader that expects a top-level JSON array of advertisement objects. It shows no
     * loading dialog and appends to the array without clearing it first.
     */
    fun getnotifications2(){
        val prefs: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = prefs.getString("com.gallanor.danalockde.userusername", "") ?: ""
        if(username.isNotEmpty()) {
            val encryptedmsg = prefs.getString("com.gallanor.danalockde.usertoken", "") ?: ""

            if(encryptedmsg.isNotEmpty()) {
                val userkey = "LnzPr" + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(5,resources.getString(R.string.dana_blue).reversed().removeRange(0,5).length).reversed() + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(0,5)
                val key: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(userkey) //generate the key from password
                val token: String = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(encryptedmsg), key)

                // This endpoint path is spelled "advertisements", unlike the "advertisments" path
                // used to post answers.
                val url = "$danaserver/ekey/v3/advertisements"
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer $token") // add request headers
                    .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // On 401 the token is refreshed under the label "getnotifications2" and
                        // only this fallback request is repeated.
                        if (response.code() == 401) {
                            //the token timed out
                            SDUhelperclass.getnewuseraccesstoken("getnotifications2") {
                                    response, errormessage ->
                                runOnUiThread {
                                    if(response){
                                        getnotifications2()
                                    } else {
                                        Toast.makeText(this@notifications, errormessage, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else {
                            if (response.code() == 200) {
                                val resbody = response.body()?.string()
                                // The Gson instance is created on the background thread and
                                // captured by the UI block below.
                                val gson = GsonBuilder().create()
                                runOnUiThread {
                                    try {
                                        // A body that is not a JSON array throws a JSONException
                                        // here, and the catch skips all rows.
                                        val json = JSONArray(resbody)
                                        // The range runs from 0 to length minus 1. For example, an
                                        // array of 3 objects visits indices 0, 1 and 2, and an
                                        // empty array makes the range empty.
                                        for (i in 0..json.length() - 1) {
                                            val jsonObject = json.getJSONObject(i)
                                            // Each element is turned back into a string and parsed
                                            // separately into adv_advertisment.
                                            val advertisement =
                                                gson.fromJson(
                                                    jsonObject.toString(),
                                                    adv_advertisment::class.java
                                                )
                                            if (advertisement != null) {
                                                mAdvertisments_array.add(advertisement)
                                            }
                                        }
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    } catch (ex: NullPointerException) {
                                        ex.printStackTrace()
                                    }
                                    // Called after the try block, so the table is bound even when
                                    // parsing stopped early. It then shows the rows added before
                                    // the error, or none.
                                    createtable()
                                }
                            } else {
                                runOnUiThread {

                                }
                            }
                        }
                    }
                    override fun onFailure(call: Call, e: IOException){}
                })
            }
        }
    }

    /**
     * Attaches a new notificationsAdapter over the shared mAdvertisments_array each time it is
     * called, and sets a vertical, non-reversed linear layout.
     */
    fun createtable() {
        //create the table here
        findViewById<RecyclerView>(R.id.notifications_recyclerView).adapter = notificationsAdapter(mAdvertisments_array)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.notifications_recyclerView).layoutManager = layoutManager
    }

    /**
     * Shows a full-screen, non-cancelable progress dialog with a transparent window background.
     */
    fun showloading(){
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog!!.setCancelable(false)
        progressDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog!!.show()
    }

    /**
     * Dismisses the dialog only when one exists and is currently showing, so repeated calls are
     * harmless.
     */
    fun hideloading(){
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }
}
