/*
 * Lets the user link the selected lock with one of their Airbnb listings. On creation it fetches
 * the listings, then asks which listing the lock is linked with and keeps that answer in the
 * companion so the adapter can mark it. Only that second answer refreshes the list. Link and
 * unlink taps arrive as local broadcasts carrying the listing id. They are sent to the server as
 * associate or disassociate, after which the association is fetched again. Every server call goes
 * through airbnbcmd, which repeats the call once a new access token is obtained after a 401.
 */
package com.gallanor.danalockde.locksettings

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

import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity.Companion.rVkeys
import com.gallanor.danalockde.MainActivity.Companion.rVkeys_selected
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass.Companion.getnewuseraccesstoken
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.ab_appartment
import com.gallanor.danalockde.serverresponsehelperclasses.ab_isassociated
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
import java.util.concurrent.TimeUnit

/**
 * The Airbnb listings that can be linked with the selected lock (LocksettingsAirbnbAdapter rows,
 * which send LOCKSETTINGSAIRBNB_RESPONSE_LINK / _UNLINK). misassociated is the listing the lock
 * is linked with.
 */
class LocksettingsAirbnb : AppCompatActivity() {

    /**
     * Kept in the companion, so it outlives this screen and holds the last answer until the next
     * isassociated call overwrites it.
     */
    companion object {
        var misassociated: ab_isassociated? = null
    }

    /**
     * The adapter holds this same list, so clearing and refilling it in place changes what the
     * adapter shows after notifyDataSetChanged.
     */
    val appartments: MutableList<ab_appartment> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsairbnb)
        findViewById<TextView>(R.id.airbnb_header).typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<ImageButton>(R.id.btn_back_airbnb).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.AirbnbRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.AirbnbRecyclerView).adapter = LocksettingsAirbnbAdapter(appartments)

        // One receiver instance serves both actions; unregistering it once in onDestroy removes
        // both filters.
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKSETTINGSAIRBNB_RESPONSE, IntentFilter("LOCKSETTINGSAIRBNB_RESPONSE_LINK"))
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKSETTINGSAIRBNB_RESPONSE, IntentFilter("LOCKSETTINGSAIRBNB_RESPONSE_UNLINK"))

        airbnbcmd("airbnb.listings", "") { response ->
            appartments.clear()
            // The answer is expected to be a JSON array of listings, and its toString text is
            // handed to Gson.
            appartments.addAll(GsonBuilder().create().fromJson(response.toString(), Array<ab_appartment>::class.java))
            isassociated()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKSETTINGSAIRBNB_RESPONSE)
    }

    val LOCKSETTINGSAIRBNB_RESPONSE: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val listing_id = intent?.getStringExtra("value") ?: return
            // Any action other than the link action is treated as unlink.
            val cmd = if (intent.action == "LOCKSETTINGSAIRBNB_RESPONSE_LINK") "airbnb.associate" else "airbnb.disassociate"
            airbnbcmd(cmd, listing_id) { isassociated() }
        }
    }

    fun isassociated() {
        airbnbcmd("airbnb.isassociated", "") { response ->
            misassociated = GsonBuilder().create().fromJson(response.toString(), ab_isassociated::class.java)
            findViewById<RecyclerView>(R.id.AirbnbRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /** POST /?cmd=<cmd>&idu=&idp=&lock=[&listing_id=] as LockusersActivity sends them; done gets "response" on the UI thread. */
    fun airbnbcmd(cmd: String, listing_id: String, done: (Any) -> Unit) {
        // Precondition: rVkeys must not be empty and rVkeys_selected must be a valid index, or
        // this line throws.
        val key: String = rVkeys[rVkeys_selected]
        val settings = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = settings.getString("com.gallanor.danalockde.userusername", "") ?: ""
        val password: String = settings.getString("com.gallanor.danalockde.userpassword", "") ?: ""
        // Without a stored user name and password, the call is dropped and done never runs.
        if (username.isEmpty() || password.isEmpty()) return

        // Decrypt PW to login to server
        var danablue = resources.getString(R.string.dana_blue)
        danablue = danablue.reversed()
        val first = danablue.removeRange(0, 5)
        danablue = first.removeRange(0, 5)
        val second = first.removeRange(5, first.length)
        val third = second.reversed()
        val sendstring = "LnzPr$third$danablue"
        val keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(sendstring)
        val decrypted: String = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(password), keys)

        var url = danaserver + "/?cmd=" + cmd + "&idu=" + URLEncoder.encode(username, "UTF-8") +
                "&idp=" + URLEncoder.encode(decrypted, "UTF-8") + "&lock=" + URLEncoder.encode(key, "UTF-8")
        // listing_id is added only when it is not empty, as for the listings and isassociated
        // calls.
        if (listing_id != "") url += "&listing_id=" + URLEncoder.encode(listing_id, "UTF-8")
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject().toString())
        // Reads may take up to 60 seconds, longer than OkHttp's default of ten.
        val client: OkHttpClient = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
        client.newCall(Request.Builder().url(url).post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network failures are only logged; done is not called and nothing is shown.
                System.out.println("*_* $cmd onFailure $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // After a new token, the same command is sent again with the same callback.
                if (response.code() == 401) {
                    // Access rights have expired, login again to get new token and refresh token
                    getnewuseraccesstoken(cmd) { ishttp200, resbody ->
                        runOnUiThread {
                            if (ishttp200) {
                                airbnbcmd(cmd, listing_id, done)
                            } else {
                                Toast.makeText(this@LocksettingsAirbnb, resbody, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } else if (response.code() == 200) {
                    try {
                        val jObject = JSONObject(response.body()?.string())
                        // If the answer has no response field, done is not called. If the body is
                        // not JSON, the exception is only printed and done is not called either.
                        if (jObject.has("response")) {
                            val result: Any = jObject.get("response")
                            runOnUiThread { done(result) }
                        }
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@LocksettingsAirbnb, "Error $response", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }
}
