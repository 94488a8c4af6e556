/*
 * Shows the domain users whose role is "AL", fetched from the server's /ekey/v2/users endpoint.
 * onCreate sets the layout and header font, starts getusersindomain, and makes the back button
 * finish the activity. getusersindomain reads the stored username and encrypted token, decrypts
 * the token with a key built from a string resource, and sends an authorized GET in the background
 * while a loading dialog is shown. On success the parsed entries go into usersindomain_array,
 * which createtable hands to the RecyclerView adapter on the UI thread. On a 401 the token is
 * refreshed and the whole fetch runs again.
 */
package com.gallanor.danalockde.lockusers

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class LockusersAdminsindomainActivity : AppCompatActivity() {

    private var progressDialog: Dialog? = null
    /**
     * Holds the accepted entries; the same list object is handed to the adapter in createtable.
     */
    var usersindomain_array: ArrayList<mc_userindomain> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersguestsindomain)
        // Brand check, fixed to this build's brand
        if ("pelratro" != "gerdalock") {
            val fontfamily =
                Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.lockusers_guestsindomain_header).typeface = fontfamily
        }
        // Starts the asynchronous fetch; until createtable runs, the screen shows only the header
        // and an empty list.
        getusersindomain()

        findViewById<ImageButton>(R.id.btn_back_lockusers_guestsindomain).setOnClickListener {
            finish() }
    }

    fun getusersindomain() {
        val sp = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val sp_usr_name = sp.getString("com.gallanor.danalockde.userusername", "")
        // No request is sent and no loading dialog appears unless both the stored username and
        // token are non-empty; a missing preference falls back to the empty default and stops
        // here.
        sp_usr_name?.let {
            if (it.length > 0) {
                val sp_usr_tkn = sp.getString("com.gallanor.danalockde.usertoken", "")
                sp_usr_tkn?.let {
                    if (it.length > 0) {
                        val key1 = resources.getString(R.string.dana_blue)
                        // key2 is the first n-10 characters of key1 in reverse order, where n is
                        // key1's length; for a 12-character key1 "ABCDEFGHIJKL" it is "BA".
                        val key2 = key1.reversed().removeRange(0, 5).removeRange(0, 5)
                        // key3 is key1's five characters at indices n-10 to n-6, in their original
                        // order ("CDEFG" in the same example); key1 needs at least 10 characters
                        // or removeRange throws.
                        val key3 = key1.reversed().removeRange(0, 5).removeRange(5, key1.length - 5).reversed()
                        // The fixed prefix, key3 and key2 are joined into the single string from
                        // which the cipher and integrity keys are built.
                        val key = AesCbcWithIntegrity.keys("LnzPr" + key3 + key2)
                        // The stored token is in CipherTextIvMac string form; decryptString checks
                        // its MAC and returns the plain access token that is sent as the bearer
                        // value.
                        val con = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(it), key)

                        val url = danaserver + "/ekey/v2/users"
                        val client = OkHttpClient()
                        val request = Request.Builder().url(url).get().addHeader(
                            "Authorization",
                            "Bearer $con"
                        ).build()
                        // Shown on the UI thread before the call is queued; both callbacks close
                        // it again.
                        showloading()
                        client.newCall(request)
                            .enqueue(object : Callback {
                                // A network error only closes the dialog; no message is shown and
                                // the list stays as it was.
                                override fun onFailure(call: Call, e: IOException) {
                                    hideloading()
                                }

                                // Runs on an OkHttp worker thread, so the parsing happens here and
                                // UI work is posted with runOnUiThread.
                                override fun onResponse(call: Call, response: Response) {
                                    runOnUiThread { hideloading() }
                                    if (response.code() == 401) {
                                        // A 401 means the bearer token was rejected. The helper is
                                        // asked for a new access token; on success the whole fetch
                                        // runs again and re-reads the token from preferences, and
                                        // on failure its error text is shown as a toast.
                                        SDUhelperclass.getnewuseraccesstoken("getusersindomain") { isSuccess, error ->
                                            runOnUiThread {
                                                if (isSuccess) { getusersindomain() }
                                                else { Toast.makeText(this@LockusersAdminsindomainActivity, error, Toast.LENGTH_LONG).show() }
                                            } }
                                    }
                                    else {
                                        val response_str = response.body()?.string()
                                        val gson = GsonBuilder().create()
                                        try {
                                            // The body is treated as a JSON object whose values
                                            // are the individual entries; its keys are not used.
                                            val `object` = JSONObject(response_str)
                                            val jsonIterator: Iterator<String> = `object`.keys()
                                            while (jsonIterator.hasNext()) {
                                                val key = jsonIterator.next()
                                                // getString returns a nested object as JSON text,
                                                // which Gson then maps onto mc_userindomain; a value
                                                // that cannot be parsed is skipped without stopping
                                                // the loop.
                                                val value = `object`.getString(key)
                                                try {
                                                    val arr = gson.fromJson(value, mc_userindomain::class.java)
                                                    // Only entries with role "AL" are kept; for example,
                                                    // of three entries with roles "AL", "X" and "AL",
                                                    // two are added.
                                                    if (arr.role.equals("AL")) {
                                                        usersindomain_array.add(arr)
                                                    }
                                                } catch (e: Exception) {
                                                    // entries that cannot be parsed are skipped
                                                }
                                            }

                                        } catch (e: IOException) {
                                            // An error on the whole body ends parsing but still
                                            // falls through to createtable, so entries collected
                                            // before the error are still shown.
                                            e.printStackTrace()
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        } catch (e: NullPointerException) {
                                            e.printStackTrace()
                                        }
                                        // Runs on the UI thread after every non-401 response, even
                                        // when nothing was collected, which gives an empty list.
                                        runOnUiThread { createtable() }
                                    }
                                }
                            })
                    }
                }
            }
        }
    }

    fun createtable() {
        // A new adapter wraps the shared list on each call.
        findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView).adapter = LockusersGuestsindomainAdapter(usersindomain_array)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(
            this, RecyclerView.VERTICAL,
            false
        )
        findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView).layoutManager = layoutManager
    }

    fun showloading() {
        // Each call creates a new dialog and replaces the reference, so hideloading can only
        // dismiss the most recent one.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        // Back presses cannot close it; only hideloading does.
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // Does nothing when no dialog has been created yet or it is already closed.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

}
