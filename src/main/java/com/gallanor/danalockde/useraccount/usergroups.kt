/*
 * Shows the signed-in user's groups of type "users" in a list, and lets the user create, edit and
 * delete them. Each server call reads the username and the encrypted token from the "myprefs"
 * preferences and decrypts the token. It then sends an authenticated OkHttp request
 * asynchronously, with a progress dialog covering the screen until the answer arrives. A 401
 * answer asks SDUhelperclass for a new access token and, if that works, makes the same call again.
 * Any other answer to a create or delete leads to getusergroups, which rebuilds the list and the
 * RecyclerView. Edit and delete requests arrive as local broadcasts, registered in onCreate and
 * removed in onDestroy, and the list reloads on every onStart.
 */
package com.gallanor.danalockde.useraccount

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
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
import com.gallanor.danalockde.serverresponsehelperclasses.ug_groupsindomain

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
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class usergroups : AppCompatActivity() {
    /**
     * Only one loading dialog is tracked at a time: showloading replaces it and hideloading
     * dismisses it.
     */
    private var progressDialog: Dialog? = null
    /**
     * This is the list handed to the adapter in createtable. It changes only on the UI thread,
     * where getusergroups clears and refills it.
     */
    var groupsindomain_array = ArrayList<ug_groupsindomain>()

    /**
     * Handles local broadcasts with action USERGROUPS_EDIT_GROUP and opens the edit screen for the
     * group named in extra "value". A missing extra becomes the text "null", because toString on a
     * null String gives that.
     */
    val USERGROUPS_EDIT_GROUP: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val s = intent?.getStringExtra("value")
            // A null intent makes this comparison false, so nothing happens.
            if (intent?.action.equals("USERGROUPS_EDIT_GROUP")) {
                editgroup(s.toString())
            }
        }
    }

    /**
     * Works like the edit receiver, but sends a DELETE for the named group straight away, with no
     * confirmation step in this class.
     */
    val USERGROUPS_DELETE_GROUP: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val s = intent?.getStringExtra("value")
            if (intent?.action.equals("USERGROUPS_DELETE_GROUP")) {
                deletegroup(s.toString())
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usergroups)
        if ("pelratro" != "gerdalock") {
            // The header text uses a font loaded from the app assets.
            val typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.usergroups_header).typeface = typeface
        }

        findViewById<ImageButton>(R.id.btn_back_usergroups).setOnClickListener {
            finish()
        }

        // Asks for a new group name. OK passes the text exactly as typed to creategroup, even when
        // it is empty or blank. Cancel only closes the dialog.
        findViewById<Button>(R.id.btn_add_usergroups).setOnClickListener {
            val alertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            alertDialog.setTitle(resources.getString(R.string.createusergroup))
            alertDialog.setMessage(resources.getString(R.string.createusergrouplong))
            val input = EditText(this)
            input.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            input.setSingleLine(true)
            input.hint = resources.getString(R.string.createusergroupname)
            alertDialog.setView(input)
            alertDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, which -> })
            alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.ok),
                DialogInterface.OnClickListener { dialog, which -> creategroup(input.text.toString()) })
            alertDialog.show()
        }

        // Both receivers stay registered from onCreate until onDestroy, so broadcasts are handled
        // even while the activity is stopped.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(USERGROUPS_DELETE_GROUP, IntentFilter("USERGROUPS_DELETE_GROUP"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(USERGROUPS_EDIT_GROUP, IntentFilter("USERGROUPS_EDIT_GROUP"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(USERGROUPS_DELETE_GROUP);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(USERGROUPS_EDIT_GROUP);
    }

    override fun onStart() {
        super.onStart()
        // Reloading on every onStart means that returning from the edit screen shows fresh data.
        getusergroups()
    }

    fun editgroup(grouptoedit: String) {
        // The edit screen receives the group name as extra GROUPNAME.
        val i = Intent(this, editusergroup::class.java).apply {
            putExtra("GROUPNAME", grouptoedit)
        }.also {
            startActivity(it)
        }

    }

    /**
     * Creates a group by POSTing {"type":"users"} to the group's own path. It does nothing when no
     * username or no stored token exists.
     */
    fun creategroup(grouptocreate: String) {
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val danausername = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (!danausername.isNullOrEmpty()) {
            val danausertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "") ?: ""
            if (danausertoken != "") {
                // Builds the key text from a string resource in four steps. First it reverses the
                // text and drops its first five characters. Then it moves the first five remaining
                // characters, reversed, in front of the rest, and finally adds a fixed prefix. For
                // the sample text "abcdefghijkl", the steps give "lkjihgfedcba", then "gfedcba",
                // then "cdefg" + "ba" = "cdefgba". deletegroup and getusergroups repeat these same
                // steps, and all three must stay identical or the stored token will not decrypt.
                var skey = getString(R.string.dana_blue)
                skey = skey.reversed().toString()
                skey = skey.removeRange(0, 5).toString()
                skey = skey.removeRange(5, skey.length).toString().reversed().toString() + skey.removeRange(
                    0,
                    5
                )
                    .toString()
                skey = "LnzPr" + skey
                // The key pair decrypts the stored user token into the bearer token sent in the
                // Authorization header.
                val keys = AesCbcWithIntegrity.keys(skey)
                val token = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(danausertoken),
                    keys
                )

                val json = JSONObject(mapOf("type" to "users"))
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    json.toString()
                )
                // The group name goes into the path percent-encoded, so an empty name posts to the
                // groups collection itself.
                val url = danaserver + "/ekey/v2/groups/" + Uri.encode(grouptocreate)

                // A new client is built for each call and keeps OkHttp's default timeouts, unlike
                // the 60 second read timeout in deletegroup.
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + token)
                    .build()
                // The dialog appears before enqueue, and both callbacks hide it again on the UI
                // thread.
                showloading()

                // OkHttp runs these callbacks on a worker thread, so all UI work goes through
                // runOnUiThread.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            hideloading()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val result = response.body()?.string()
                        runOnUiThread {
                            hideloading()
                        }
                        // On 401 the token is refreshed, and if that works the whole create runs
                        // again, decrypting the newly stored token. If the refresh fails, its
                        // message is shown and the list is not reloaded.
                        if (response.code() == 401) {
                            SDUhelperclass.getnewuseraccesstoken("creategroup") { succes: Boolean, message: String ->
                                runOnUiThread {
                                    if (succes) {
                                        creategroup(grouptocreate)
                                    } else {
                                        Toast.makeText(
                                            this@usergroups,
                                            message,
                                            Toast.LENGTH_LONG
                                        )
                                            .show()
                                    }
                                }
                            }
                            return
                        }

                        // Any other status, error codes included, only reloads the list. A
                        // rejected create therefore shows up as an unchanged list with no message.
                        runOnUiThread {
                            getusergroups()
                        }
                    }
                })


            }
        }
    }

    /**
     * Deletes the named group with an HTTP DELETE to its encoded path. For example, "My Group"
     * goes to /ekey/v2/groups/My%20Group.
     */
    fun deletegroup(grouptodelete: String) {
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val danausername = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (!danausername.isNullOrEmpty()) {
            val danausertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "") ?: ""
            if (danausertoken != "") {
                var skey = getString(R.string.dana_blue)
                skey = skey.reversed().toString()
                skey = skey.removeRange(0, 5).toString()
                skey = skey.removeRange(5, skey.length).toString().reversed().toString() + skey.removeRange(
                    0,
                    5
                )
                    .toString()
                skey = "LnzPr" + skey
                val keys = AesCbcWithIntegrity.keys(skey)
                val token = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(danausertoken),
                    keys
                )

                val url = danaserver + "/ekey/v2/groups/" + Uri.encode(grouptodelete)
                // Reads may wait up to 60 seconds here, while the other calls keep OkHttp's
                // defaults.
                val client = OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()
                val request: Request = Request.Builder()
                    .url(url)
                    .delete()
                    .addHeader("Authorization", "Bearer " + token)
                    .build()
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

                        // Follows the same refresh-and-retry pattern as creategroup, here retrying
                        // the delete.
                        if (response.code() == 401) {
                            SDUhelperclass.getnewuseraccesstoken("deletegroup") { succes: Boolean, message: String ->
                                runOnUiThread {
                                    if (succes) {
                                        deletegroup(grouptodelete)
                                    } else {
                                        Toast.makeText(
                                            this@usergroups,
                                            message,
                                            Toast.LENGTH_LONG
                                        )
                                            .show()
                                    }
                                }
                            }
                            return
                        }

                        // The list reloads after any answer other than 401, whether or not the
                        // delete worked.
                        runOnUiThread {
                            getusergroups()
                        }
                    }
                })


            }
        }
    }

    fun getusergroups() {
        // Each refresh replaces the list rather than appending to it; onStart and every
        // successful create or delete call this again.
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val danausername = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (!danausername.isNullOrEmpty()) {
            val danausertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "") ?: ""
            if (danausertoken != "") {
                var skey = getString(R.string.dana_blue)
                skey = skey.reversed().toString()
                skey = skey.removeRange(0, 5).toString()
                skey = skey.removeRange(5, skey.length).toString().reversed().toString() + skey.removeRange(
                    0,
                    5
                )
                    .toString()
                skey = "LnzPr" + skey
                val keys = AesCbcWithIntegrity.keys(skey)
                val token = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(danausertoken),
                    keys
                )

                // The list comes from the groups collection path, with no name segment.
                val url = danaserver + "/ekey/v2/groups"

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + token)
                    .build()
                showloading()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        hideloading()
                    }

                    override fun onResponse(call: Call, response: Response) {

                        runOnUiThread {
                            hideloading()
                        }

                        // On 401 a successful refresh runs the whole load again, and a failed
                        // refresh only shows its message.
                        if (response.code() == 401) {
                            SDUhelperclass.getnewuseraccesstoken("getusergroups") { succes: Boolean, message: String ->
                                runOnUiThread {
                                    if (succes) {
                                        getusergroups()
                                    } else {
                                        Toast.makeText(
                                            this@usergroups,
                                            message,
                                            Toast.LENGTH_LONG
                                        )
                                            .show()
                                    }
                                }
                            }
                            return
                        }

                        // The body is read only after the 401 check, so a rejected call never
                        // parses its payload; the list keeps its previous contents.
                        val result = response.body()?.string()
                        // Results first go into a separate list, so the shown list changes only on
                        // the UI thread.
                        val fetched = ArrayList<ug_groupsindomain>()

                        val gson = GsonBuilder().create()
                        try {

                            // The body is a JSON object whose keys are ignored and whose values
                            // each describe one group. getString turns a nested object back into
                            // JSON text for Gson. For {"a":{"type":"users"},"b":{"type":"x"}},
                            // only the group under "a" is kept.
                            val jsonObject = JSONObject(result)
                            val keysItr: Iterator<String> = jsonObject.keys()
                            while (keysItr.hasNext()) {
                                val key = keysItr.next()
                                val value = jsonObject.getString(key)
                                // A value that Gson cannot map is skipped without a message, and
                                // the other groups are unaffected.
                                try {
                                    val ug_groupsindomain = gson.fromJson(value, ug_groupsindomain::class.java)
                                    if (ug_groupsindomain.type == "users") {
                                        fetched.add(ug_groupsindomain)
                                    }
                                } catch (e: java.lang.Exception) {
                                }
                            }
                        } catch (e: IOException) {
                            // A null or malformed body stops parsing here. Whatever was gathered
                            // so far still replaces the list, so an unreadable answer can empty
                            // the table.
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }

                        runOnUiThread {
                            // Clearing and refilling in place keeps the same list object that the
                            // adapter holds.
                            groupsindomain_array.clear()
                            groupsindomain_array.addAll(fetched)
                            createtable()
                        }
                    }
                })


            }
        }
    }

    fun createtable() {
        // Each call builds a new adapter and layout manager over the same list, rather than
        // notifying an existing adapter.
        findViewById<RecyclerView>(R.id.usergroups_recyclerView).adapter = usergroupsAdapter(groupsindomain_array)
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.usergroups_recyclerView).layoutManager = mLayoutManager
    }

    fun showloading() {
        // A dialog still shown, from a call that has not answered yet, makes way for the new one.
        hideloading()
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        // The dialog cannot be cancelled, so the back key cannot close it; only hideloading does.
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // Does nothing when no dialog exists or it is already closed, so every callback path can
        // call it.
        if (progressDialog != null && progressDialog!!.isShowing()) {
            progressDialog?.dismiss()
        }
    }
}
