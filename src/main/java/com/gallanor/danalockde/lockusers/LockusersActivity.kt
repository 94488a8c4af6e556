/*
 * Shows and manages the people and groups who hold keys to the lock selected in MainActivity, and
 * merges in upcoming guest reservations from the airbnb.* server commands. Each time the screen
 * starts, getLockUsers loads users, getGroups loads groups, and on success createuserstable draws
 * the list while isassociated looks up a listing id that getreservations uses to fetch
 * reservations and redraw. Edit, delete, invite and re-authentication requests reach the activity
 * as local broadcasts; a delete refreshes the list by restarting the chain. Every server call
 * decrypts a stored secret the same way, shows one shared loading dialog, and on HTTP 401 renews
 * the access token through getnewuseraccesstoken before repeating itself.
 */
package com.gallanor.danalockde.lockusers

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.MainActivity.Companion.mKeys
import com.gallanor.danalockde.MainActivity.Companion.rVkeys
import com.gallanor.danalockde.MainActivity.Companion.rVkeys_selected
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass.Companion.getnewuseraccesstoken
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.ab_isassociated
import com.gallanor.danalockde.serverresponsehelperclasses.ab_reservation
import com.gallanor.danalockde.serverresponsehelperclasses.ab_reservations
import com.gallanor.danalockde.serverresponsehelperclasses.lu_activity
import com.gallanor.danalockde.serverresponsehelperclasses.mc_lockuser
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The activity keeps the last server results in its fields, so a later callback can redraw the
 * list from data an earlier callback stored; all six receivers are created with the instance,
 * registered in onCreate and unregistered in onDestroy.
 */
class LockusersActivity : AppCompatActivity() {
    /**
     * Users of the selected lock as parsed by getLockUsers; createuserstable draws nothing while
     * this is null.
     */
    var mlockusers: mc_lockuser? = null
    /**
     * Groups of the selected lock; getGroups parses them into the same mc_lockuser type as the
     * users, and createuserstable reads its links as rows.
     */
    var mlockgroups: mc_lockuser? = null
    /**
     * Reservations from getreservations, or a single placeholder row after an expired-token reply;
     * it is never cleared, so a redraw before the next reply shows the reservations from the
     * previous load.
     */
    var mreservations: ab_reservations? = null

    /**
     * The single loading dialog shared by every request; showloading replaces it and hideloading
     * only dismisses it.
     */
    private var progressDialog: Dialog? = null
    /**
     * Unsorted rows gathered by createuserstable; it is cleared and rebuilt on each call, and the
     * adapter gets a sorted copy, not this list.
     */
    var lockuser_values: ArrayList<lu_activity> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusers)

        // Only flavors other than gerdalock load the custom font for the header; gerdalock keeps
        // the layout's font.
        if(BuildConfig.FLAVOR.toString() != "gerdalock") {
            val typeface: Typeface =
                    Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val header: TextView = findViewById(R.id.lockusers_header)
            header.typeface = typeface
        }

        // mKeys is asserted non-null here, so this throws if MainActivity has not filled it; an
        // empty list just leaves the lock name unset.
        if (mKeys!!.isNotEmpty()) {
            // rVkeys_selected indexes mKeys here but rVkeys in the other methods, so both lists
            // are expected to be in the same order.
            val aKey = mKeys!![rVkeys_selected]
            val name: TextView = findViewById<View>(R.id.lockusers_lockname) as TextView
            name.text = aKey.alias
        }

        val btn_back: ImageButton = findViewById<View>(R.id.btn_back_lockusers) as ImageButton
        // Closing the screen runs onDestroy, which unregisters the broadcast receivers.
        btn_back.setOnClickListener {
            finish()
        }

        // register the activity in the BroadCast Receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_EDIT_USER,
                IntentFilter("LOCKUSERS_EDIT_USER")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_DELETE_USER,
                IntentFilter("LOCKUSERS_DELETE_USER")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_EDIT_GROUP,
                IntentFilter("LOCKUSERS_EDIT_GROUP")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_DELETE_GROUP,
                IntentFilter("LOCKUSERS_DELETE_GROUP")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_AIRBNB_EXPIREDTOKEN,
                IntentFilter("LOCKUSERS_AIRBNB_EXPIREDTOKEN")
        )
        // Carries a guest's email and stay window from a reservation row into the invite screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_AIRBNB_GOINVITE,
                IntentFilter("LOCKUSERS_AIRBNB_GOINVITE")
        )

        val btn_inviteuser: ImageButton = findViewById<View>(R.id.btn_inviteuser_lockusers) as ImageButton
        // Returning from the invite screen calls onStart again, which reloads the list and so
        // shows the newly invited user.
        btn_inviteuser.setOnClickListener {
            startActivity(Intent(this, LockusersInviteActivity::class.java))
        }
    }

    override fun onStart() {
        super.onStart()

        // Reloading here rather than in onCreate makes the list refresh after every return from
        // the edit, invite or browser screens.
        getLockUsers()
    }

    override fun onDestroy() {
        super.onDestroy()
        // These calls must match the six registrations in onCreate; a receiver left registered
        // would keep this destroyed activity reachable and still receiving broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_EDIT_USER)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_DELETE_USER)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_EDIT_GROUP)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_DELETE_GROUP)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_AIRBNB_EXPIREDTOKEN)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_AIRBNB_GOINVITE)
    }

    /**
     * Forwards an invite request only if the action matches and all three extras are present; a
     * broadcast missing any of them is ignored.
     */
    val LOCKUSERS_AIRBNB_GOINVITE: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val email = intent?.getStringExtra("airbnbinvite_email")
            val start = intent?.getStringExtra("airbnbinvite_start")
            val end = intent?.getStringExtra("airbnbinvite_end")

            if (intent?.action == "LOCKUSERS_AIRBNB_GOINVITE" && email != null && start != null && end != null) {
                goinviteairbnb(email, start, end)
            }
        }
    }

    /**
     * Passes the three values under the same extra names to the invite screen, so that screen
     * reads the keys this receiver got.
     */
    fun goinviteairbnb(email: String, start: String, end: String) {
        val intent = Intent(this, LockusersInviteAirbnbActivity::class.java)
        intent.putExtra("airbnbinvite_email", email)
        intent.putExtra("airbnbinvite_start",start)
        intent.putExtra("airbnbinvite_end", end)
        startActivity(intent)
    }

    /**
     * Triggered when a row stands for an expired connection, so the user can reconnect the listing
     * account.
     */
    val LOCKUSERS_AIRBNB_EXPIREDTOKEN: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "LOCKUSERS_AIRBNB_EXPIREDTOKEN") {
                authenticateairbnb()
            }
        }
    }

    /**
     * Sends airbnb.authenticate for the selected lock with the stored username and decrypted
     * password; a reply holding a URL is opened in the browser, where the user finishes the
     * connection. Nothing is sent unless both preferences are non-empty.
     */
    fun authenticateairbnb() {
        // Throws IndexOutOfBoundsException if rVkeys is empty, since this method does not check it
        // the way deleteuser does.
        val key: String = rVkeys[rVkeys_selected]

        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = settings.getString("com.gallanor.danalockde.userusername","") ?: ""

        if (username.isNotEmpty()) {
            val password: String = settings.getString("com.gallanor.danalockde.userpassword","") ?: ""
            if (password.isNotEmpty()) {
                // Decrypt PW to login to server
                var danablue = resources.getString(R.string.dana_blue)
                // Rebuilds the decryption key string from a string resource: after reversing,
                // first drops the first five characters, danablue drops five more, and third is
                // the first five characters of first in reversed order. The resource must have at
                // least ten characters or removeRange throws.
                danablue = danablue.reversed()
                val first = danablue.removeRange(0, 5)
                danablue = first.removeRange(0, 5)
                val second = first.removeRange(5, first.length)
                val third = second.reversed()
                // The same derivation appears in every method that talks to the server; a change
                // here must be repeated in all of them or decryption fails in the rest.
                val sendstring = "LnzPr$third$danablue"
                // AesCbcWithIntegrity builds the key pair from the assembled string, then
                // decryptString checks the stored value's MAC before returning the plain text,
                // throwing if the keys or the stored value do not match.
                val keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(sendstring)
                val civ: AesCbcWithIntegrity.CipherTextIvMac =
                        AesCbcWithIntegrity.CipherTextIvMac(password)
                val decrypted: String = AesCbcWithIntegrity.decryptString(civ, keys)

                // The command and credentials travel in the query string; the POST only needs a
                // body, so an empty JSON object is sent.
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val jsonObject: JSONObject = JSONObject()
                val body = RequestBody.create(JSON, jsonObject.toString())
                // Each parameter is form-encoded, so spaces become "+" and "@" becomes "%40"
                // before reaching the server.
                val url =
                        danaserver + "/?cmd=airbnb.authenticate&idu=" + URLEncoder.encode(username, "UTF-8") +
                                "&idp=" + URLEncoder.encode(decrypted, "UTF-8") +
                                "&lock=" + URLEncoder.encode(key, "UTF-8")

                // Allows up to 60 seconds for the reply, since this command waits on the server's
                // call to the external service.
                val client: OkHttpClient = OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build()

                val request: Request =
                        Request.Builder().url(url).post(body).build()
                // Shown on the UI thread before enqueueing; every callback path hides it again.
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    // A network failure only hides the dialog; the user gets no message.
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            hideloading()
                        }
                    }

                    // OkHttp calls this on a background thread, so UI work is posted with
                    // runOnUiThread while the body is read here.
                    override fun onResponse(call: Call, response: Response) {
                        runOnUiThread {
                            hideloading()
                        }
                        // 401 means the access token has expired; after a successful renewal the
                        // whole method runs again, and a failed renewal shows the server's
                        // message.
                        if (response.code() == 401) {
                            // Access rights have expired, login again to get new token and refresh token
                            getnewuseraccesstoken("authenticateairbnb") { ishttp200, resbody ->
                                runOnUiThread {
                                    if (ishttp200) {
                                        authenticateairbnb()
                                    } else {
                                        val duration = Toast.LENGTH_LONG
                                        val toast = Toast.makeText(this@LockusersActivity, resbody.toString(), duration)
                                        toast.show()
                                    }
                                }
                            }
                        } else if (response.code() == 200) {
                            // The body can be read only once, so it is read before parsing; a null
                            // body makes JSONObject throw, which the catch blocks swallow.
                            val myResponse: String? = response.body()?.string()
                            try {
                                val jObject = JSONObject(myResponse)
                                // Only the top-level "response" key matters; other keys are
                                // skipped.
                                val keys: Iterator<*> = jObject.keys()
                                while (keys.hasNext()) {
                                    val currentDynamicKey: String = keys.next() as String
                                    if (currentDynamicKey == "response") {
                                        // This local value shadows the OkHttp response inside the
                                        // loop.
                                        val response: Any = jObject.get(currentDynamicKey)
                                        runOnUiThread {
                                            if (response.toString().uppercase(Locale.getDefault()) != "OK") {
                                                if (response.toString().contains("http")) {
                                                    var url: String = response.toString()
                                                    if (url != "") {
                                                        val browserIntent = Intent(
                                                                Intent.ACTION_VIEW,
                                                                Uri.parse(url)
                                                        )
                                                        startActivity(browserIntent)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (ex: IOException) {
                                // Parse failures are only printed, so a malformed reply leaves the
                                // screen unchanged.
                                ex.printStackTrace()
                            } catch (ex: JSONException) {
                                ex.printStackTrace()
                            } catch (ex: NullPointerException) {
                                ex.printStackTrace()
                            }
                        } else {
                            // Any other status code shows the OkHttp response, including its code
                            // and URL, in a short toast.
                            runOnUiThread {
                                val duration = Toast.LENGTH_SHORT
                                val toast =
                                        Toast.makeText(
                                                this@LockusersActivity, "Error $response", duration
                                        )
                                toast.show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Asks to edit a user; the name arrives in the "value" extra and a missing name means no
     * action.
     */
    val LOCKUSERS_EDIT_USER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val user = intent?.getStringExtra("value")

            if (intent?.action == "LOCKUSERS_EDIT_USER" && user != null) {
                edituser(user)
            }
        }
    }

    /**
     * Same as the user receiver, but opens the editor in group mode.
     */
    val LOCKUSERS_EDIT_GROUP: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val group = intent?.getStringExtra("value")

            if (intent?.action == "LOCKUSERS_EDIT_GROUP" && group != null) {
                editgroup(group)
            }
        }
    }

    /**
     * LockusersEdituserActivity tells users and groups apart by the "type" extra and receives the
     * name under "name".
     */
    fun edituser(user: String) {
        val intent = Intent(this, LockusersEdituserActivity::class.java)
        intent.putExtra("type","USER") // "USER" or "GROUP"
        intent.putExtra("name",user)
        startActivity(intent)
    }

    /**
     * Shares the editor with users; only the "type" extra differs.
     */
    fun editgroup(group: String) {
        val intent = Intent(this, LockusersEdituserActivity::class.java)
        intent.putExtra("type","GROUP") // "USER" or "GROUP"
        intent.putExtra("name",group)
        startActivity(intent)
    }


    /**
     * Asks for confirmation before deleting; the dialog is shown even without a "value" extra, but
     * confirming then does nothing.
     */
    val LOCKUSERS_DELETE_USER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val user = intent?.getStringExtra("value")

            if (intent?.action == "LOCKUSERS_DELETE_USER") {
                val alertDialog: AlertDialog = AlertDialog.Builder(this@LockusersActivity, R.style.CustomAlertDialog).create()
                alertDialog.setTitle(resources.getString(R.string.attention))
                alertDialog.setMessage(resources.getString(R.string.deletequestionlockuser))
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel)) { _, _ -> }
                // Only the positive button deletes; the negative button's empty handler just lets
                // the dialog close.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.confirmdelete)) { _, _ -> if (user != null) { deleteuser(user) } }

                alertDialog.show()
            }
        }
    }

    /**
     * Deletes a user from the selected lock with an authenticated DELETE request, then reloads the
     * whole list on success.
     */
    fun deleteuser(user: String) {
        // Unlike authenticateairbnb, this guards the rVkeys lookup and shows a toast instead of
        // throwing.
        if (rVkeys.isEmpty()) {
            val toast = Toast.makeText(this@LockusersActivity, "rVKey.isEmpty", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        val key: String = rVkeys[rVkeys_selected]

        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // The access token is stored encrypted; with no stored token nothing is sent and the
        // dialog never appears.
        val usertoken: String = settings.getString("com.gallanor.danalockde.usertoken", "") ?: ""

        if (usertoken.isNotEmpty()) {
            // Decrypt Usertoken to login to server
            var danablue = resources.getString(R.string.dana_blue)
            danablue = danablue.reversed()
            val first = danablue.removeRange(0, 5)
            danablue = first.removeRange(0, 5)
            val second = first.removeRange(5, first.length)
            val third = second.reversed()
            val sendstring = "LnzPr$third$danablue"
            val keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(sendstring)
            val civ: AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
            val decrypted: String = AesCbcWithIntegrity.decryptString(civ, keys)

            val username = user.replace("\\s".toRegex(), "")
            val encoded = URLEncoder.encode(username, "UTF-8")

            // The lock id from rVkeys goes into the path without encoding.
            val url = "$danaserver/ekey/v3/locks/$key/users/$encoded"

            // Default OkHttp timeouts apply here, unlike the longer read timeouts used for the
            // listing and reservation calls.
            val client: OkHttpClient = OkHttpClient()

            // The decrypted token authorizes the call as a Bearer token.
            val request: Request = Request.Builder()
                    .url(url)
                    .delete()
                    .addHeader("Authorization", "Bearer $decrypted")
                    .build()
            showloading()
            client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            runOnUiThread {
                                hideloading()
                            }
                            println("onFailure did not get NODE. Error $e")
                        }

                        // Unlike the other callbacks, all handling runs on the UI thread,
                        // including the token renewal call.
                        override fun onResponse(call: Call, response: Response) {
                            runOnUiThread {
                                hideloading()

                                // Success restarts the full load chain so the deleted user
                                // disappears and groups and reservations are redrawn.
                                if (response.code() == 200) {
                                    getLockUsers()
                                } else if (response.code() == 401) {
                                    // Access rights have expired, login again to get new token and refresh token
                                    getnewuseraccesstoken("deleteuser") { ishttp200, resbody ->
                                        runOnUiThread {
                                            // After a renewed token the same user is deleted
                                            // again; a further 401 would renew and retry once
                                            // more.
                                            if (ishttp200) {
                                                deleteuser(user)
                                            } else {
                                                val duration = Toast.LENGTH_LONG
                                                val toast = Toast.makeText(this@LockusersActivity, resbody.toString(), duration)
                                                toast.show()
                                            }
                                        }
                                    }
                                } else {
                                    // Other codes report the OkHttp response in a short toast.
                                    val duration = Toast.LENGTH_SHORT
                                    val toast = Toast.makeText(this@LockusersActivity, "Error $response", duration)
                                    toast.show()
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Confirmation dialog for deleting a group; it works like the user version but uses the group
     * message and calls deletegroup.
     */
    val LOCKUSERS_DELETE_GROUP: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val group = intent?.getStringExtra("value")

        if (intent?.action == "LOCKUSERS_DELETE_GROUP") {
            val alertDialog: AlertDialog = AlertDialog.Builder(this@LockusersActivity, R.style.CustomAlertDialog).create()
            alertDialog.setTitle(resources.getString(R.string.attention))
            alertDialog.setMessage(resources.getString(R.string.deletequestionlockgroup))
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel)) { _, _ -> }
            // The group name comes from the "value" extra; confirming with no name does nothing.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.confirmdelete)) { _, _ -> if (group != null) { deletegroup(group) } }

            alertDialog.show()
        }
    }
}

    /**
     * Deletes a group from the selected lock, then reloads the list on success; unlike deleteuser
     * it also needs a stored username.
     */
    fun deletegroup(group: String) {
        if (rVkeys.isEmpty()) {
            val toast = Toast.makeText(this@LockusersActivity, "rVKey.isEmpty", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        val key: String = rVkeys[rVkeys_selected]

        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = settings.getString("com.gallanor.danalockde.userusername","") ?: ""

        // Both the username and the encrypted token must be non-empty, or the method returns
        // without a request or dialog.
        if (username.isNotEmpty()) {

            val usertoken: String = settings.getString("com.gallanor.danalockde.usertoken", "") ?: ""

            if (usertoken.isNotEmpty()) {
                // Decrypt Usertoken to login to server
                var danablue = resources.getString(R.string.dana_blue)
                danablue = danablue.reversed()
                val first = danablue.removeRange(0, 5)
                danablue = first.removeRange(0, 5)
                val second = first.removeRange(5, first.length)
                val third = second.reversed()
                val sendstring = "LnzPr$third$danablue"
                val keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(sendstring)
                val civ: AesCbcWithIntegrity.CipherTextIvMac =
                        AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val decrypted: String = AesCbcWithIntegrity.decryptString(civ, keys)

                // Uri.encode keeps whitespace and encodes it as "%20", so "my group" becomes
                // "my%20group", unlike deleteuser, which strips spaces and uses form encoding.
                val url = "$danaserver/ekey/v3/locks/$key/groups/${Uri.encode(group)}"

                val client: OkHttpClient = OkHttpClient()

                val request: Request = Request.Builder()
                        .url(url)
                        .delete()
                        .addHeader("Authorization", "Bearer $decrypted")
                        .build()
                showloading()
                client.newCall(request)
                        .enqueue(object : Callback {
                            // A failure only hides the dialog without a message.
                            override fun onFailure(call: Call, e: IOException) {
                                runOnUiThread {
                                    hideloading()
                                }
                            }

                            override fun onResponse(call: Call, response: Response) {
                                runOnUiThread {
                                    hideloading()
                                }
                                // Success reloads the list on the UI thread; status codes other
                                // than 200 and 401 only hide the dialog.
                                if (response.code() == 200) {
                                    runOnUiThread {
                                        getLockUsers()
                                    }
                                } else if (response.code() == 401) {
                                    // Access rights have expired, login again to get new token and refresh token
                                    getnewuseraccesstoken("deletegroup") { ishttp200, resbody ->
                                        runOnUiThread {
                                            if (ishttp200) {
                                                // A renewed token repeats the delete for the same
                                                // group name.
                                                deletegroup(group)
                                            } else {
                                                val duration = Toast.LENGTH_LONG
                                                val toast =
                                                        Toast.makeText(this@LockusersActivity, resbody.toString(), duration)
                                                toast.show()
                                            }
                                        }
                                    }
                                }
                            }
                        })
            }
        }
    }

    /**
     * Starts the load chain: fetches the selected lock's users, stores them in mlockusers and then
     * calls getGroups. Needs a non-empty rVkeys, a matching DLKey in mKeys and a stored token, or
     * it stops early.
     */
    fun getLockUsers() {
        if (rVkeys.isEmpty()) {
            val toast = Toast.makeText(this@LockusersActivity, "rVKey.isEmpty", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        val key: String = rVkeys[rVkeys_selected]

        // Looks up the DLKey whose deviceId equals the selected id ignoring case; if several
        // match, the last one wins.
        var aKey: DLKey? = null
        for (key1 in mKeys) {
            if ((key1?.deviceId as String).uppercase(Locale.getDefault()) == (key).uppercase(Locale.getDefault())) {
                aKey = key1
            }
        }
        // No matching key means the lock list and the selection are out of step, so the user gets
        // a toast and nothing loads.
        if (aKey == null) {
            val toast = Toast.makeText(this@LockusersActivity, "Key == null", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val usertoken: String = settings.getString("com.gallanor.danalockde.usertoken", "") ?: ""

        if (usertoken.isNotEmpty()) {
            // Decrypt Usertoken to login to server
            var danablue = resources.getString(R.string.dana_blue)
            danablue = danablue.reversed()
            val first = danablue.removeRange(0, 5)
            danablue = first.removeRange(0, 5)
            val second = first.removeRange(5, first.length)
            val third = second.reversed()
            val sendstring = "LnzPr$third$danablue"
            val keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(sendstring)
            val civ: AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
            val decrypted: String = AesCbcWithIntegrity.decryptString(civ, keys)

            // The request uses the matched key's deviceId, not the rVkeys string, so their case
            // may differ from the lookup.
            val url = "$danaserver/ekey/v3/locks/${aKey.deviceId}/users"

            // A 20-second read timeout; OkHttp uses pingInterval only on HTTP/2 and web socket
            // connections, sending a ping every second.
            val client: OkHttpClient = OkHttpClient.Builder()
                    .readTimeout(20, TimeUnit.SECONDS)
                    .pingInterval(1, TimeUnit.SECONDS)
                    .build()

            val request: Request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer $decrypted")
                    .build()
            // The dialog stays visible across the chain only in steps, since each request hides it
            // and the next one shows it again.
            showloading()
            client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            runOnUiThread {
                                hideloading()
                            }
                            println("onFailure did not get NODE. Error $e")
                        }

                        override fun onResponse(call: Call, response: Response) {
                            runOnUiThread {
                                hideloading()
                            }
                            // Get the response node data
                            val resstring = response.body()?.string()

                            // The body was already read above, before the status check, because it
                            // can be read only once.
                            if (response.code() == 200) {
                                val gson = GsonBuilder().create()
                                // Assigned on the OkHttp thread; getGroups is then posted to the
                                // UI thread and reads the result there, after this write.
                                mlockusers = gson.fromJson(resstring, mc_lockuser::class.java)
                                runOnUiThread {
                                    // Groups are loaded only after users succeed, so
                                    // createuserstable never runs with users from a failed load.
                                    getGroups()
                                }
                            } else if (response.code() == 401) {
                                // Access rights have expired, login again to get new token and refresh token
                                getnewuseraccesstoken("getLockUsers") { ishttp200, resbody ->
                                    runOnUiThread {
                                        if (ishttp200) {
                                            getLockUsers()
                                        } else {
                                            val duration = Toast.LENGTH_LONG
                                            val toast =
                                                    Toast.makeText(this@LockusersActivity, resbody.toString(), duration)
                                            toast.show()
                                        }
                                    }
                                }
                            } else if (response.code() == 404) {
                                runOnUiThread {
                                    val duration = Toast.LENGTH_SHORT
                                    val toast = Toast.makeText(
                                        this@LockusersActivity,
                                        resources.getString(R.string.nopermission) + " (404)",
                                        duration)
                                    toast.show()
                                }
                            } else {
                                // Any other code reports the OkHttp response in a short toast and
                                // ends the chain.
                                runOnUiThread {
                                    val duration = Toast.LENGTH_SHORT
                                    val toast =
                                            Toast.makeText(this@LockusersActivity, "Error $response", duration)
                                    toast.show()
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Second step of the chain: fetches the lock's groups, stores them and then draws the table
     * and starts the reservation lookup.
     */
    fun getGroups() {
        if (rVkeys.isEmpty()) {
            val toast = Toast.makeText(this@LockusersActivity, "rVKey.isEmpty", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        val key: String = rVkeys[rVkeys_selected]

        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = settings.getString("com.gallanor.danalockde.userusername","") ?: ""

        // Needs both a stored username and token; otherwise the chain stops here and no table is
        // drawn.
        if (username.isNotEmpty()) {

            val usertoken: String = settings.getString("com.gallanor.danalockde.usertoken", "") ?: ""

            if (usertoken.isNotEmpty()) {
                // Decrypt Usertoken to login to server
                var danablue = resources.getString(R.string.dana_blue)
                danablue = danablue.reversed()
                val first = danablue.removeRange(0, 5)
                danablue = first.removeRange(0, 5)
                val second = first.removeRange(5, first.length)
                val third = second.reversed()
                val sendstring = "LnzPr$third$danablue"
                val keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(sendstring)
                val civ: AesCbcWithIntegrity.CipherTextIvMac =
                        AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val decrypted: String = AesCbcWithIntegrity.decryptString(civ, keys)

                // Uses the rVkeys string directly, where getLockUsers used the matched key's
                // deviceId.
                val url = "$danaserver/ekey/v3/locks/$key/groups"

                val client: OkHttpClient = OkHttpClient()

                val request: Request = Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Authorization", "Bearer $decrypted")
                        .build()
                showloading()
                client.newCall(request)
                        .enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                runOnUiThread {
                                    hideloading()
                                }
                            }

                            // Codes other than 200 and 401 only hide the dialog, leaving the
                            // previous table on screen.
                            override fun onResponse(call: Call, response: Response) {
                                runOnUiThread {
                                    hideloading()
                                }
                                // Get the response node data
                                val resstring = response.body()?.string()

                                if (response.code() == 200) {
                                    val gson = GsonBuilder().create()
                                    // Groups share the mc_lockuser shape, so createuserstable can
                                    // read both through their links.
                                    mlockgroups = gson.fromJson(resstring, mc_lockuser::class.java)
                                    runOnUiThread {
                                        // The table is drawn at once with users, groups and any
                                        // reservations kept from before, then redrawn when
                                        // getreservations replies.
                                        createuserstable()
                                        // Runs after createuserstable; it relies on getGroups
                                        // having checked that rVkeys is not empty.
                                        isassociated()
                                    }
                                } else if (response.code() == 401) {
                                    // Access rights have expired, login again to get new token and refresh token
                                    getnewuseraccesstoken("getGroups") { ishttp200, resbody ->
                                        runOnUiThread {
                                            if (ishttp200) {
                                                getGroups()
                                            } else {
                                                val duration = Toast.LENGTH_LONG
                                                val toast =
                                                        Toast.makeText(this@LockusersActivity, resbody.toString(), duration)
                                                toast.show()
                                            }
                                        }
                                    }
                                }
                            }
                        })
            }
        }
    }

    /**
     * Asks the server through airbnb.isassociated whether the selected lock is linked to a
     * listing, and fetches that listing's reservations if so. It uses the stored username and
     * decrypted password, like authenticateairbnb.
     */
    fun isassociated() {
        val key: String = rVkeys[rVkeys_selected]

        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = settings.getString("com.gallanor.danalockde.userusername","") ?: ""

        if (username.isNotEmpty()) {

            val password: String = settings.getString("com.gallanor.danalockde.userpassword","") ?: ""
            if (password.isNotEmpty()) {
                // Decrypt PW to login to server
                var danablue = resources.getString(R.string.dana_blue)
                danablue = danablue.reversed()
                val first = danablue.removeRange(0, 5)
                danablue = first.removeRange(0, 5)
                val second = first.removeRange(5, first.length)
                val third = second.reversed()
                val sendstring = "LnzPr$third$danablue"
                val keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(sendstring)
                val civ: AesCbcWithIntegrity.CipherTextIvMac =
                        AesCbcWithIntegrity.CipherTextIvMac(password)
                val decrypted: String = AesCbcWithIntegrity.decryptString(civ, keys)

                val JSON = MediaType.parse("application/json; charset=utf-8")
                val jsonObject: JSONObject = JSONObject()
                val body = RequestBody.create(JSON, jsonObject.toString())
                // Same query-string pattern as authenticateairbnb, only with the isassociated
                // command.
                val url =
                        danaserver + "/?cmd=airbnb.isassociated&idu=" + URLEncoder.encode(username, "UTF-8") +
                                "&idp=" + URLEncoder.encode(decrypted, "UTF-8") +
                                "&lock=" + URLEncoder.encode(key, "UTF-8")

                val client: OkHttpClient = OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build()

                val request: Request =
                        Request.Builder().url(url).post(body).build()
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            hideloading()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        runOnUiThread {
                            hideloading()
                        }
                        // A 401 renews the access token and repeats this lookup, even though the
                        // request itself sends a username and password rather than the token.
                        if (response.code() == 401) {
                            // Access rights have expired, login again to get new token and refresh token
                            getnewuseraccesstoken("isassociated") { ishttp200, resbody ->
                                runOnUiThread {
                                    if (ishttp200) {
                                        isassociated()
                                    } else {
                                        val duration = Toast.LENGTH_LONG
                                        val toast = Toast.makeText(this@LockusersActivity, resbody.toString(), duration)
                                        toast.show()
                                    }
                                }
                            }
                        } else if (response.code() == 200) {
                            val myResponse: String? = response.body()?.string()
                            val gson = GsonBuilder().create()
                            try {
                                // The "response" value is itself a JSON object, re-serialized and
                                // mapped by Gson onto ab_isassociated.
                                val jObject = JSONObject(myResponse)
                                val keys: Iterator<*> = jObject.keys()
                                while (keys.hasNext()) {
                                    val currentDynamicKey: String = keys.next() as String
                                    if (currentDynamicKey == "response") {
                                        val response: Any = jObject.get(currentDynamicKey)
                                        val ab_responses: ab_isassociated? = gson.fromJson(
                                                JSONObject(response.toString()).toString(),
                                                ab_isassociated::class.java
                                        )

                                        runOnUiThread {
                                            // Safe calls leave listingId null when the reply has
                                            // no airbnb section, so a missing link is treated like
                                            // an unlinked lock.
                                            val listingId = ab_responses?.airbnb?.listing_id
                                            // An empty id, "0" or null all mean no linked listing;
                                            // for example "0" skips getreservations and leaves
                                            // mreservations as it was.
                                            if (listingId != "" && listingId != "0" && listingId != null) {
                                                getreservations(listingId)
                                            }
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
                        } else {
                            // Other codes report the OkHttp response in a short toast.
                            runOnUiThread {
                                val duration = Toast.LENGTH_SHORT
                                val toast =
                                        Toast.makeText(
                                                this@LockusersActivity, "Error $response", duration
                                        )
                                toast.show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Fetches reservations for one listing through airbnb.reservations and redraws the table with
     * them; an expired external connection is shown as a single placeholder row instead.
     */
    fun getreservations(listing_id: String) {
        val key: String = rVkeys[rVkeys_selected]

        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = settings.getString("com.gallanor.danalockde.userusername","") ?: ""

        if (username.isNotEmpty()) {

            val password: String = settings.getString("com.gallanor.danalockde.userpassword","") ?: ""
            if (password.isNotEmpty()) {
                // Decrypt PW to login to server
                var danablue = resources.getString(R.string.dana_blue)
                danablue = danablue.reversed()
                val first = danablue.removeRange(0, 5)
                danablue = first.removeRange(0, 5)
                val second = first.removeRange(5, first.length)
                val third = second.reversed()
                val sendstring = "LnzPr$third$danablue"
                val keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(sendstring)
                val civ: AesCbcWithIntegrity.CipherTextIvMac =
                        AesCbcWithIntegrity.CipherTextIvMac(password)
                val decrypted: String = AesCbcWithIntegrity.decryptString(civ, keys)

                val JSON = MediaType.parse("application/json; charset=utf-8")
                val jsonObject: JSONObject = JSONObject()
                val body = RequestBody.create(JSON, jsonObject.toString())
                // Adds the listing id to the same username, password and lock parameters used by
                // the other server commands.
                val url =
                        danaserver + "/?cmd=airbnb.reservations&idu=" + URLEncoder.encode(username, "UTF-8") +
                                "&idp=" + URLEncoder.encode(decrypted, "UTF-8") +
                                "&lock=" + URLEncoder.encode(key, "UTF-8") +
                                "&listing_id=" + URLEncoder.encode(listing_id, "UTF-8")

                val client: OkHttpClient = OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build()

                val request: Request =
                        Request.Builder().url(url).post(body).build()
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            hideloading()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        runOnUiThread {
                            hideloading()
                        }
                        if (response.code() == 401) {
                            // Access rights have expired, login again to get new token and refresh token
                            getnewuseraccesstoken("getreservations") { ishttp200, resbody ->
                                runOnUiThread {
                                    if (ishttp200) {
                                        // A renewed token repeats the request for the same listing
                                        // id.
                                        getreservations(listing_id)
                                    } else {
                                        val duration = Toast.LENGTH_LONG
                                        val toast = Toast.makeText(this@LockusersActivity, resbody.toString(), duration)
                                        toast.show()
                                    }
                                }
                            }
                        } else if (response.code() == 200) {
                            val myResponse: String? = response.body()?.string()
                            // Set by the scan below; it stops the full reply from also being
                            // parsed as reservations once the expired-token row is built.
                            var goterror = false
                            try {
                                val jObject = JSONObject(myResponse)
                                var keys: Iterator<*> = jObject.keys()
                                while (keys.hasNext()) {
                                    val currentDynamicKey: String = keys.next() as String
                                    // Only an error_no found inside the top-level "result" object
                                    // counts; the iterator is reused for the inner keys, so the
                                    // outer loop ends after scanning "result".
                                    if (currentDynamicKey == "result") {
                                        val result: Any = jObject.get(currentDynamicKey)
                                        val jObject2 = JSONObject(result.toString())
                                        keys = jObject2.keys()
                                        while (keys.hasNext()) {
                                            val currentDynamicKey2: String = keys.next() as String
                                            if (currentDynamicKey2 == "error_no") { // expired token
                                                val error_no: Any = jObject2.get(currentDynamicKey2)
                                                // org.json returns a small JSON integer as Integer,
                                                // so this is true for a numeric 2 but false for the
                                                // string "2".
                                                goterror = error_no == 2   // read below, on this thread
                                                runOnUiThread {
                                                    // The placeholder has empty confirmation code and
                                                    // dates and the guest email "expired_token", which
                                                    // createuserstable keeps whatever the current time
                                                    // is.
                                                    if (error_no == 2) {
                                                        val reservation = ab_reservation("", "", "", "expired_token")
                                                        val reservations = ArrayList<ab_reservation>()
                                                        reservations.add(reservation)
                                                        mreservations = ab_reservations(reservations)
                                                        // This already runs on the UI thread, where
                                                        // runOnUiThread runs the block at once, so the table
                                                        // is redrawn right away.
                                                        runOnUiThread {
                                                            createuserstable()
                                                        }
                                                    }
                                                }
                                            }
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

                            // Without an expired-token error the whole body, not only "result", is
                            // parsed by Gson into ab_reservations.
                            if (goterror == false && myResponse != null) {
                                try {
                                    val gson = GsonBuilder().create()
                                    // Replaces any earlier reservations, including a previous
                                    // placeholder row.
                                    mreservations =
                                            gson.fromJson(myResponse, ab_reservations::class.java)

                                    runOnUiThread {
                                        createuserstable()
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
                            runOnUiThread {
                                val duration = Toast.LENGTH_SHORT
                                val toast =
                                        Toast.makeText(
                                                this@LockusersActivity, "Error $response", duration
                                        )
                                toast.show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Builds the rows from mlockusers, mlockgroups and mreservations, sorts them and installs a
     * new adapter. It runs on the UI thread after getGroups and again after getreservations.
     */
    fun createuserstable() {
        // Clearing first keeps rows from doubling when the table is rebuilt.
        lockuser_values.clear()

        // With no users loaded, the list is emptied but the adapter keeps its old rows.
        if (mlockusers == null)
            return

        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // The logged-in username decides which user row sorts first.
        val username: String = settings.getString("com.gallanor.danalockde.userusername","") ?: ""

        for (user in mlockusers!!.links) {
            if (username.uppercase(Locale.getDefault()) == user.user.uppercase(Locale.getDefault())) {
                user.sorting = "A"
            } else {
                user.sorting = "B"
            }
            lockuser_values.add(user)
        }

        // Asserted non-null, so this throws unless getGroups has stored groups; every shown caller
        // runs only after that has happened.
        for (group in mlockgroups!!.links) {
            // Groups always sort after every user.
            group.sorting = "C"
            lockuser_values.add(group)
        }

        // Add reservations
        if (mreservations != null) {
            // The response list may be null after Gson parsing, so it is checked before the loop.
            if (mreservations!!.response != null) {
                for (res in mreservations!!.response) {
                    // Get all reservations
                    // Check if not already in lockuser_values
                    var reservationisinlockusers = false
                    // A reservation is skipped when its guest email already equals a user's name
                    // exactly; the check is case-sensitive, unlike the signed-in user check above.
                    for (user in lockuser_values) {
                        if (user.user == res.guest_email) {
                            reservationisinlockusers = true
                        }
                    }
                    if (reservationisinlockusers == false) {
                        // Only look at reservations where end_date > now, and the expired connection's placeholder
                        val now = System.currentTimeMillis() / 1000L
                        // With now at 1000, an end_date of "1200" is kept and "900" or an empty
                        // one is dropped; the expired_token placeholder is kept with its empty
                        // dates.
                        if (res.guest_email == "expired_token" || (res.end_date != "" && res.end_date.toLong() > now)) {
                            // Reservation rows carry the "AIRBNB" marker and the "D" sorting
                            // value, which places them after groups.
                            val value = lu_activity(
                                    res.confirmation_code,
                                    "AIRBNB",
                                    res.start_date,
                                    "",
                                    res.guest_email,
                                    "",
                                    res.end_date,
                                    "",
                                    "",
                                    0,
                                    "",
                                    "D"
                            )
                            lockuser_values.add(value)
                        }
                    }
                }
            }
        }

        // Rows sort by group letter, then role, user and name, so the signed-in user comes first
        // whatever its role; the sorted copy goes to the adapter.
        val lockuser_values2 = lockuser_values.sortedWith(compareBy({ it.sorting }, { it.role }, { it.user }, { it.name} ))
        // A new adapter and layout manager are set on each call, which resets the scroll position
        // to the top.
        val adapter = LockusersAdapter(lockuser_values2)
        findViewById<RecyclerView>(R.id.setupbridgewifirecyclerView).adapter = adapter
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.setupbridgewifirecyclerView).layoutManager = layoutManager
    }

    /**
     * Hides any open dialog first so overlapping requests leave only one on screen; it cannot be
     * cancelled, so the user waits until the callback hides it.
     */
    fun showloading() {
        hideloading()
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * Dismisses only a showing dialog, and the reference is kept for the next showloading call to
     * replace.
     */
    fun hideloading() {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }
}
