/*
 * Lists the entries from the server's /ekey/v2/groups endpoint whose type is "users", using the
 * same screen layout as the guest list. onCreate applies the header font, starts getusersindomain
 * and makes the back button finish the activity. getusersindomain decrypts the stored access token
 * and performs an authorized GET in the background while a loading dialog is shown. Each value of
 * the returned JSON object is parsed into mc_userindomain, and matching ones are kept in
 * usersindomain_array. createtable then binds that list to a LockusersGroupsindomainAdapter on the
 * UI thread, and a 401 triggers a token refresh and a repeat of the fetch.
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

class LockusersGroupsindomainActivity : AppCompatActivity() {

    private var progressDialog: Dialog? = null

    /**
     * Shared by the network callback, which appends accepted entries, and createtable, which gives
     * the same list to the adapter.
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
        getusersindomain()

        findViewById<ImageButton>(R.id.btn_back_lockusers_guestsindomain).setOnClickListener { finish() }
    }

    fun getusersindomain() {
        val sp = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val sp_usr_name = sp.getString("com.gallanor.danalockde.userusername", "")
        // Both stored values must be non-empty; otherwise the method returns without sending a
        // request or showing a dialog.
        sp_usr_name?.let {
            if (it.length > 0) {
                val sp_usr_tkn = sp.getString("com.gallanor.danalockde.usertoken", "")
                sp_usr_tkn?.let {
                    if (it.length > 0) {
                        val key1 = resources.getString(R.string.dana_blue)
                        // Reversing and then dropping ten leading characters leaves key1's first
                        // n-10 characters backwards; for example, "ABCDEFGHIJKL" gives "BA".
                        val key2 = key1.reversed().removeRange(0, 5).removeRange(0, 5)
                        // Keeps reversed positions 5 to 9 and reverses them back, which gives
                        // key1's characters n-10 to n-6 in order ("CDEFG" in the same example); a
                        // key1 shorter than 10 characters makes removeRange throw.
                        val key3 = key1.reversed().removeRange(0, 5).removeRange(5, key1.length - 5).reversed()
                        val key = AesCbcWithIntegrity.keys("LnzPr" + key3 + key2)
                        // Recovers the plain access token from the stored ciphertext; the key must
                        // match the one the token was encrypted with, or the integrity check
                        // fails.
                        val con = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(it), key)

                        val url = danaserver + "/ekey/v2/groups"
                        val client = OkHttpClient()
                        val request = Request.Builder().url(url).get().addHeader(
                            "Authorization", "Bearer $con"
                        ).build()
                        // Opened before the call is queued and closed at the start of either
                        // callback.
                        showloading()
                        client.newCall(request).enqueue(object : Callback {
                            // On a connection error only the dialog is closed; the list and table
                            // are left untouched.
                            override fun onFailure(call: Call, e: IOException) {
                                hideloading() }

                            override fun onResponse(call: Call, response: Response) {
                                runOnUiThread { hideloading() }
                                // For a rejected token, the helper refreshes it and this method
                                // runs again so the new token is read from preferences; a failed
                                // refresh shows the helper's error as a long toast. No table is
                                // built on this path.
                                if (response.code() == 401) {
                                    SDUhelperclass.getnewuseraccesstoken("getusersindomain") { isSuccess, error ->
                                        runOnUiThread {
                                            if (isSuccess) {
                                                getusersindomain()
                                            } else {
                                                Toast.makeText(this@LockusersGroupsindomainActivity, error, Toast.LENGTH_LONG).show()
                                            } } } }
                                else {
                                    val response_str = response.body()?.string()
                                    val gson = GsonBuilder().create()
                                    try {
                                        // Each value of the top-level object is one candidate
                                        // entry; the object's keys are not used.
                                        val `object` = JSONObject(response_str)
                                        val jsonIterator: Iterator<String> = `object`.keys()
                                        while (jsonIterator.hasNext()) {
                                            val key = jsonIterator.next()
                                            // getString turns a nested object back into JSON text
                                            // so Gson can parse each entry separately; one bad
                                            // entry is skipped without stopping the others.
                                            val value = `object`.getString(key)
                                            try {
                                                val arr = gson.fromJson(value, mc_userindomain::class.java)
                                                // An entry is kept only when its type equals
                                                // "users"; for example, values typed "users", "x"
                                                // and "users" add two entries.
                                                if (arr.type.equals("users")) {
                                                    usersindomain_array.add(arr) }
                                            } catch (e: Exception) {
                                                // entries that cannot be parsed are skipped
                                            } }
                                    } catch (e: IOException) {
                                        // Errors on the whole body are printed and fall through,
                                        // so the table still shows any entries parsed before the
                                        // failure, or none.
                                        e.printStackTrace()
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    } catch (e: NullPointerException) {
                                        e.printStackTrace()
                                    }
                                    // Runs on the UI thread after every non-401 response.
                                    runOnUiThread { createtable() }
                                }
                            } })
                    } } } } }

    fun createtable() {
        // The adapter is re-created on each call and bound to the current list.
        findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView).adapter = LockusersGroupsindomainAdapter(usersindomain_array)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(
            this, RecyclerView.VERTICAL,
            false
        )
        findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView).layoutManager = layoutManager
    }

    fun showloading() {
        // A fresh dialog is created every time; the field keeps only the latest one.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        // Back presses cannot close it; hideloading is the only way to close it.
        progressDialog?.setCancelable(false)

        // The transparent window background means only the dialog layout is visible.
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // The isShowing check covers both a null field and a dialog that is already dismissed.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

}
