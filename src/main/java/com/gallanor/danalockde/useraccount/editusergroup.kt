/*
 * Keeps one user group's member list in step with the server's /ekey/v2/groups endpoints. onStart
 * calls getgroupmembers, which sends an OkHttp request off the main thread, parses the answer into
 * groupmembers_array and lets createtable build a new adapter. A local broadcast from a row leads
 * to deleteuser, which ends by calling getgroupmembers again. Both requests read the token through
 * usertoken and send it as a Bearer header; on a 401 they ask SDUhelperclass.getnewuseraccesstoken
 * for a new token and then call themselves again. The receiver must be registered in onCreate and
 * removed in onDestroy, and each answer or failure hides the shared progressDialog that
 * showloading opened.
 */
package com.gallanor.danalockde.useraccount

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.widget.Button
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
import com.gallanor.danalockde.serverresponsehelperclasses.ug_groupmembers
import com.gallanor.danalockde.serverresponsehelperclasses.ug_members

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

/**
 * The members of one group (extra "GROUPNAME"): lists them, removes one when its row sends
 * EDITUSERGROUP_DELETE_USER, and opens addusertogroup to add more.
 */
class editusergroup : AppCompatActivity() {
    /**
     * The one loading dialog shared by both requests; showloading replaces it, and hideloading
     * dismisses whichever dialog it holds at that moment.
     */
    private var progressDialog: Dialog? = null
    /**
     * Set once in onCreate from the GROUPNAME extra, used as the group's path segment in every
     * request, and passed on to addusertogroup.
     */
    var mgrouptoedit = ""
    /**
     * Changed only on the UI thread after a successful load; createtable hands this same list
     * object to each new adapter.
     */
    var groupmembers_array = ArrayList<ug_members>()

    /**
     * Registered for the local action EDITUSERGROUP_DELETE_USER; the "value" extra names the user
     * to remove from the group.
     */
    val EDITUSERGROUP_DELETE_USER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val s = intent?.getStringExtra("value")
            if (intent?.action == "EDITUSERGROUP_DELETE_USER") {
                deleteuser(s.toString())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editusergroup)
        if ("pelratro" != "gerdalock") {
            val typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.editusergroup_header).typeface = typeface
        }

        mgrouptoedit = intent.getStringExtra("GROUPNAME").toString()
        findViewById<TextView>(R.id.editusergroup_header).text = mgrouptoedit

        findViewById<ImageButton>(R.id.btn_back_editusergroup).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_add_editusergroup).setOnClickListener {
            startActivity(Intent(this, addusertogroup::class.java).putExtra("GROUPNAME", mgrouptoedit))
        }

        // Registered here and removed in onDestroy, so deletions are handled for the whole life of
        // the activity, even while addusertogroup is on top of it.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(EDITUSERGROUP_DELETE_USER, IntentFilter("EDITUSERGROUP_DELETE_USER"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(EDITUSERGROUP_DELETE_USER)
    }

    /**
     * Loaded in onStart, so the list shows the users added on the addusertogroup screen.
     */
    override fun onStart() {
        super.onStart()
        // Runs on every return to the screen, so two quick returns start two loads; the
        // hide-then-show in showloading keeps that from leaving a dialog on screen.
        getgroupmembers()
    }

    // the stored access token, or null when no user is logged in
    fun usertoken(): String? {
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // Both lookups default to "", and a null from getString also becomes "", so a missing
        // entry and an empty one both lead to the null return.
        val danausername = sharedPreferences.getString("com.gallanor.danalockde.userusername", "") ?: ""
        val danausertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "") ?: ""
        if (danausername.isEmpty() || danausertoken.isEmpty()) return null
        var skey = getString(R.string.dana_blue).reversed().removeRange(0, 5)
        skey = "LnzPr" + skey.removeRange(5, skey.length).reversed() + skey.removeRange(0, 5)
        return AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(danausertoken), AesCbcWithIntegrity.keys(skey))
    }

    fun getgroupmembers() {
        // With no stored login the method returns before showloading, so there is no dialog left
        // to hide.
        val token = usertoken() ?: return
        // Uri.encode keeps the group name a single path segment, so "Home/Office" is sent as
        // "Home%2FOffice".
        val request = Request.Builder()
            .url(danaserver + "/ekey/v2/groups/" + Uri.encode(mgrouptoedit) + "/members")
            .get()
            .addHeader("Authorization", "Bearer " + token)
            .build()
        showloading()
        // enqueue runs the callback on an OkHttp worker thread, which is why each UI change below
        // goes through runOnUiThread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { hideloading() }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body and closes it, so it is read once here and each
                // branch below works from result.
                val result = response.body()?.string()
                // Hidden before the status is checked, so a 401, an error code and a success all
                // clear the dialog.
                runOnUiThread { hideloading() }
                if (response.code() == 401) {
                    // If the refresh succeeds, the whole load runs again with the new token and
                    // shows its own dialog; if it fails, its message is shown instead.
                    SDUhelperclass.getnewuseraccesstoken("getgroupmembers") { succes: Boolean, message: String ->
                        runOnUiThread {
                            if (succes) getgroupmembers()
                            else Toast.makeText(this@editusergroup, message, Toast.LENGTH_LONG).show()
                        }
                    }
                    return
                }
                // Any status other than 200 and 401 stops here with its code in a toast, for
                // example "ERROR 404", and the list on screen stays as it was.
                if (response.code() != 200) {
                    runOnUiThread { Toast.makeText(this@editusergroup, "ERROR ${response.code()}", Toast.LENGTH_LONG).show() }
                    return
                }
                // "members" is itself a JSON text: the array of the members' user and role
                val gson = GsonBuilder().create()
                val members = gson.fromJson(gson.fromJson(result, ug_groupmembers::class.java).members, Array<ug_members>::class.java)
                runOnUiThread {
                    // The list is cleared and refilled on the UI thread, so the list an adapter
                    // holds is never changed from the worker thread.
                    groupmembers_array.clear()
                    groupmembers_array.addAll(members)
                    createtable()
                }
            }
        })
    }

    fun deleteuser(usertodelete: String) {
        val token = usertoken() ?: return
        // Uses the same auth header and group segment as getgroupmembers, with the user appended
        // after "/members/".
        val request = Request.Builder()
            .url(danaserver + "/ekey/v2/groups/" + Uri.encode(mgrouptoedit) + "/members/" + usertodelete)
            .delete()
            .addHeader("Authorization", "Bearer " + token)
            .build()
        showloading()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { hideloading() }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is not read, so it is closed at once to release the connection.
                response.body()?.close()
                runOnUiThread { hideloading() }
                if (response.code() == 401) {
                    SDUhelperclass.getnewuseraccesstoken("deletegroupmember") { succes: Boolean, message: String ->
                        runOnUiThread {
                            // After a new token, the same user is deleted again; the list reloads
                            // only once that retry gets an answer other than 401.
                            if (succes) deleteuser(usertodelete)
                            else Toast.makeText(this@editusergroup, message, Toast.LENGTH_LONG).show()
                        }
                    }
                    return
                }
                // Every answer other than 401, error statuses included, leads to a new load, so
                // the list shows what the server holds now instead of removing the row locally.
                runOnUiThread { getgroupmembers() }
            }
        })
    }

    fun createtable() {
        // A new adapter over the shared list is set on each load, so the old adapter never needs a
        // change notification.
        findViewById<RecyclerView>(R.id.editusergroup_recyclerView).adapter = editusergroupAdapter(groupmembers_array)
        findViewById<RecyclerView>(R.id.editusergroup_recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    fun showloading() {
        // Dismissing the current dialog first means that with two loads in flight, the first
        // dialog is closed and only the second stays referenced; the first answer closes that one,
        // and the later hideloading finds nothing showing.
        hideloading()
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // isShowing on a null dialog yields null, not true, so calling this before any showloading
        // does nothing.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }
}
