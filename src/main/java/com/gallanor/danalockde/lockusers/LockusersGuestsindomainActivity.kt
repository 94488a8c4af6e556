/*
 * Shows the guest users of the signed-in user's domain. On start it fetches the users list from
 * the server, keeps the entries whose role is U behind a fixed dummy first entry, and hands the
 * list to a RecyclerView adapter. The request runs only when both a stored username and an
 * encrypted access token exist; the token is decrypted with a key built from a string resource and
 * sent as a Bearer header. A 401 triggers a token refresh and, on success, a full retry. Other
 * replies are parsed on the OkHttp thread and the table is built on the UI thread.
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

class LockusersGuestsindomainActivity : AppCompatActivity() {

    /**
     * Filled on the OkHttp callback thread, then passed to the adapter on the UI thread; a 401
     * reply adds nothing to it.
     */
    var usersindomain_array = ArrayList<mc_userindomain>()
    /**
     * Replaced on every showloading call, so hideloading can only dismiss the latest dialog.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersguestsindomain)

        if ("pelratro" != "gerdalock") {
            val typeface = Typeface.createFromAsset(this.applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf");
            findViewById<TextView>(R.id.lockusers_guestsindomain_header).typeface = typeface
        }

        getusersindomain()

        findViewById<ImageButton>(R.id.btn_back_lockusers_guestsindomain).setOnClickListener { finish() }

    }

    /**
     * Returns silently, with no request and no message, when either stored value is missing or
     * empty.
     */
    fun getusersindomain(){
        val sharedPref = this.getSharedPreferences(
            "myprefs", Context.MODE_PRIVATE)
        var usertoken = sharedPref.getString("com.gallanor.danalockde.userusername", "")

        // The variable first holds the username only to test that someone is signed in; it is then
        // reused for the encrypted token.
        if ((usertoken ?: "").length > 0){
            usertoken = sharedPref.getString("com.gallanor.danalockde.usertoken", "") ?: ""

            if (usertoken.length > 0){

                // derive the token decryption key from the stored resource string
                val ibglength = resources.getString(R.string.dana_blue)

                val key1 = ibglength.reversed().removeRange(0, 5).toString()
                var key2 = key1.removeRange(5, key1.length).toString()
                key2 = key2.reversed().toString()
                var key3 = key1.removeRange(0, 5).toString()
                key3 = key2 + key3

                val key = "LnzPr" + key3
                val danakey = AesCbcWithIntegrity.keys(key)
                // CipherTextIvMac splits the stored string into IV, MAC and ciphertext;
                // decryptString throws if the MAC check fails, and this runs on the main thread.
                val message = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken), danakey)

                val url = danaserver + "/ekey/v2/users"
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + message)
                    .build()

                // Shown before enqueueing, so the non-cancelable dialog blocks input until a reply
                // or a failure closes it.
                showloading()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {

                        // A network failure only closes the dialog; no list is built and no
                        // message is shown.
                        hideloading()

                    }

                    override fun onResponse(call: Call, response: Response) {

                        runOnUiThread{
                            hideloading()
                        }

                        // On 401 the refresh result is handled on the UI thread: success restarts
                        // the whole fetch with the newly stored token, and failure shows retMsg as
                        // a toast.
                        if (response.code() == 401){

                            SDUhelperclass.getnewuseraccesstoken(caller = "getusersindomain") { success, retMsg ->

                                runOnUiThread{
                                    if (success){
                                        getusersindomain()
                                    }
                                    else{

                                        Toast.makeText(this@LockusersGuestsindomainActivity, retMsg.toString(), Toast.LENGTH_LONG).show()

                                    }
                                }

                            }

                        }
                        else{

                            // Everything from here until createtable still runs on the OkHttp
                            // thread.
                            val responseresult = response.body()?.string()

                            val gson = GsonBuilder().create()

                            // the list always starts with a fixed dummy entry
                            val dummyuser = "{\"user\":\"DUMMY.USER\",\"role\":\"U\"}"

                            val user1 = gson.fromJson(dummyuser, mc_userindomain::class.java)

                            usersindomain_array.add(user1)

                            try {

                                // Each value of the reply object is one user, read back as JSON
                                // text; values that fail to parse are skipped. For example, two U
                                // users and one user with another role give three rows, counting
                                // the dummy.
                                val obj = JSONObject(responseresult)
                                val iter = obj.keys()
                                while (iter.hasNext()) {
                                    val key = iter.next() as String
                                    val value = obj.getString(key)
                                    try {
                                        val user2 = gson.fromJson(value, mc_userindomain::class.java)

                                        if (user2.role == "U"){
                                            usersindomain_array.add(user2)
                                        }

                                    } catch (e: Exception) {

                                    }
                                }

                            } catch (ex: IOException) {
                                // A null or unparsable body leaves only the dummy entry, and the
                                // table is still built.
                                ex.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }

                            runOnUiThread{
                                createtable()
                            }

                        }

                    }
                })

            }

        }

    }

    fun createtable(){

        // A new adapter is set on each call, so the view shows the whole current list.
        findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView).adapter = LockusersGuestsindomainAdapter(usersindomain_array)
        findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

    }

    fun showloading(){
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading(){
        if (progressDialog?.isShowing == true)
            progressDialog?.dismiss()
    }
}
