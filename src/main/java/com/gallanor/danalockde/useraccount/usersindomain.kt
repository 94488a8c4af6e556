/*
 * Lists the users of the account's domain and lets one of them be deleted on the server. onCreate
 * starts a fetch with getusersindomain and registers a local broadcast receiver. The row adapter
 * sends a USERSINDOMAIN_DELETE_USER broadcast carrying a user name, and the receiver passes that
 * name to deleteuser. Both network methods read the stored username and encrypted token from the
 * myprefs preferences, decrypt the token, and call the server with a Bearer header. A 401 response
 * asks for a new token and retries the same method, and a finished delete reloads the list, which
 * rebuilds the adapter through createtable.
 */
package com.gallanor.danalockde.useraccount

import android.app.Dialog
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
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class usersindomain : AppCompatActivity() {

    /**
     * Shared by showloading and hideloading. Each showloading call replaces this reference, so
     * only the most recently created dialog can be dismissed through it.
     */
    private var progressDialog: Dialog? = null
    /**
     * Backing list for the adapter built in createtable. The adapter holds this same list
     * instance, so it is cleared and refilled in place rather than reassigned.
     */
    var usersindomain_array: ArrayList<mc_userindomain> = ArrayList<mc_userindomain>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_useraccountusersindomain)

        if ("pelratro" != "gerdalock"){
            val font = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val headlinetext = findViewById<TextView>(R.id.useraccount_usersindomain_header)
            headlinetext.setTypeface(font)
        }

        // The fetch is asynchronous, and its results are posted to the UI thread. They are
        // therefore applied only after onCreate has returned and the receiver below is registered.
        getusersindomain()

        val button_back = findViewById<ImageButton>(R.id.btn_back_useraccount_usersindomain)
        button_back.setOnClickListener{
            finish()
        }

        // The action in this filter must match the one the adapter's delete button broadcasts.
        // This registration is paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            USERSINDOMAIN_DELETE_USER,IntentFilter("USERSINDOMAIN_DELETE_USER"))

    }

    /**
     * Receives delete requests from the row adapter, with the user name in the value extra. The
     * action check repeats the filter, so only USERSINDOMAIN_DELETE_USER intents reach deleteuser.
     */
    val USERSINDOMAIN_DELETE_USER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val alias = intent?.getStringExtra("value") //Should contain the user to delete
            if (intent?.action == "USERSINDOMAIN_DELETE_USER") {
                deleteuser(alias.toString())
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(USERSINDOMAIN_DELETE_USER);
    }

    /**
     * Sends a DELETE for usertodelete to the users endpoint. Nothing happens when either the
     * stored username or the stored token is empty. A 401 refreshes the token and reruns this
     * method on the UI thread, and any other status code reloads the list. A network failure only
     * hides the loading dialog.
     */
    fun deleteuser(usertodelete: String){
        //=====Finding own user =============
        var usernameinkeystore = ""
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        usernameinkeystore = username ?: ""

        if (usernameinkeystore.length > 0){

            //====Finding User Token==============
            var usertoken = ""
            val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val usertokenpref = sharedPref.getString("com.gallanor.danalockde.usertoken", "")
            usertoken = usertokenpref ?: ""

            if (usertoken.length > 0) {

             //========Decrypting User Token-========================
            val uid: String = resources.getString(R.string.dana_blue)
            // Builds the token key from the dana_blue resource: the string is reversed and its
            // first five characters are dropped. The next five characters are reversed again and
            // joined with everything after them, behind a fixed prefix. The same steps appear in
            // getusersindomain and must stay identical there, or the stored token will not
            // decrypt.
            val uidreverse = uid.reversed()
            val uid111x = uidreverse.removeRange(0, 5)
            val uid1x112x = uid111x.removeRange(0, 5)
            val uid2x113x = uid111x.removeRange(5, uid111x.length)
            val uid12x114x = uid2x113x.reversed()

            val mkey = "LnzPr${uid12x114x.toString()}${uid1x112x}"
            // keys parses the built string into the cipher and integrity keys. CipherTextIvMac
            // parses the stored token from the library's string form, and decryptString checks its
            // MAC before returning the plain access token.
            val mkeys = AesCbcWithIntegrity.keys(mkey)
            val useraccesstoken = AesCbcWithIntegrity.decryptString(
                AesCbcWithIntegrity.CipherTextIvMac(usertoken), mkeys)

            val urlcheckpw= "${danaserver}/ekey/v2/users/${usertodelete}"
            // The delete call uses a 60-second read timeout, while getusersindomain uses a default
            // client.
            val client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
            val request = Request.Builder().url(urlcheckpw).delete().addHeader("Authorization", "Bearer $useraccesstoken").build()
            // OkHttp runs both callbacks on a worker thread. For that reason, hiding the dialog
            // and every UI call below go through runOnUiThread.
            showloading()
            client.newCall(request).enqueue(object: Callback {
                override fun onResponse(call: Call, response: Response) {
                    runOnUiThread(java.lang.Runnable {
                       hideloading()
                    })
                    // A 401 means the token was rejected. After a successful refresh, deleteuser
                    // starts over and re-reads and decrypts the stored token; on failure, the
                    // returned error text is shown.
                    if (response.code() ==401){
                        SDUhelperclass.getnewuseraccesstoken("deleteuser"){ state, error ->
                            if(state){
                                runOnUiThread(java.lang.Runnable {
                                    deleteuser(usertodelete)
                                })
                            }
                            else{
                                runOnUiThread(java.lang.Runnable {
                                    Toast.makeText(this@usersindomain, error, Toast.LENGTH_LONG).show()
                                })
                            }
                        }
                    }
                    else{
                        // Any status other than 401, whether success or error, reloads the list so
                        // that the rows match the server.
                        runOnUiThread(java.lang.Runnable {
                             getusersindomain()
                        })
                    }
                }
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread(java.lang.Runnable {
                        hideloading()
                    })
                }
            })
          }
        }


    }

    /**
     * Fetches the domain's users and shows them. The list and any adapter are emptied first, so
     * old rows vanish while the request runs. Each property value of the JSON response object is
     * mapped with Gson to one mc_userindomain. Values that fail to map are skipped, and a body
     * that is not a JSON object leaves the list empty. A 401 refreshes the token and reruns this
     * method.
     */
    fun getusersindomain(){
        usersindomain_array.clear()
        // The adapter is null until createtable has run once, so on the first load nothing is
        // notified.
        findViewById<RecyclerView>(R.id.useraccount_usersindomain_recyclerView).adapter?.notifyDataSetChanged()
        // ===== Finding own user  =============
        var usernameinkeystore = ""
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        usernameinkeystore = username ?: ""

        if (usernameinkeystore.length > 0){

            //====Finding User Token==============
            var usertoken = ""
            val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val usertokenpref = sharedPref.getString("com.gallanor.danalockde.usertoken", "")
            usertoken = usertokenpref ?: ""

            if (usertoken.length > 0) {

            //========Decrypting User Token -========================
            val uid: String = resources.getString(R.string.dana_blue)
            val uidreverse = uid.reversed()
            val uid111x = uidreverse.removeRange(0, 5)
            val uid1x112x = uid111x.removeRange(0, 5)
            val uid2x113x = uid111x.removeRange(5, uid111x.length)
            val uid12x114x = uid2x113x.reversed()

            val mkey = "LnzPr${uid12x114x.toString()}${uid1x112x}"
            val mkeys = AesCbcWithIntegrity.keys(mkey)
            val useraccesstoken = AesCbcWithIntegrity.decryptString(
                AesCbcWithIntegrity.CipherTextIvMac(usertoken), mkeys)

            val urlcheckpw= "${danaserver}/ekey/v2/users"
            val client = OkHttpClient()
            val request = Request.Builder().url(urlcheckpw).get().addHeader("Authorization", "Bearer $useraccesstoken").build()
            showloading()
            client.newCall(request).enqueue(object: Callback {
                override fun onResponse(call: Call, response: Response) {
                    runOnUiThread(java.lang.Runnable {
                        hideloading()
                    })
                    if (response.code() ==401){
                        // Same refresh-and-retry path as in deleteuser, but it reruns the fetch.
                        SDUhelperclass.getnewuseraccesstoken("getusersindomain"){ state, error ->
                            if(state){
                                runOnUiThread(java.lang.Runnable {
                                    getusersindomain()
                                })
                            }
                            else{
                                runOnUiThread(java.lang.Runnable {
                                    Toast.makeText(this@usersindomain, error, Toast.LENGTH_LONG).show()

                                })
                            }
                        }
                    }
                    else {
                        // The body is read and parsed on the worker thread. Only the finished
                        // result is handed to the UI thread below.
                        val body = response?.body()?.string()
                        val gson = GsonBuilder().create()
                        val parsed = ArrayList<mc_userindomain>()
                        try {
                            val obj = JSONObject(body)

                            // Property names are ignored and only the values become rows. For
                            // example, {"1":{"user":"u1","role":"AL"},"2":5} gives one row for u1,
                            // because Gson cannot map 5 and that entry is skipped.
                            val keys = obj.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                // getString returns a nested object as its JSON text, which Gson
                                // then maps to the class.
                                val value = obj.getString(key)
                                try {
                                    val jsonObject = gson.fromJson(value, mc_userindomain::class.java)
                                    parsed.add(jsonObject)
                                } catch (e: Exception) {
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException){
                            e.printStackTrace()
                        }
                        // The entries are parsed here on a worker thread, and the array is filled
                        // and the adapter built from it afterwards on the UI thread.
                        runOnUiThread(java.lang.Runnable {
                            // Clearing again here means each finished load replaces the list
                            // instead of appending, so overlapping loads do not leave duplicate
                            // rows.
                            usersindomain_array.clear()
                            usersindomain_array.addAll(parsed)
                            // Installs a new adapter and layout manager on every load rather than
                            // notifying the existing adapter.
                            createtable()
                        })
                    }
                }
                override fun onFailure(call: Call, e: IOException) {
                    hideloading()
                }
            })
            }
        }

    }

    /**
     * The new adapter wraps usersindomain_array itself, so the clear and notify at the start of
     * getusersindomain empty the visible list.
     */
    fun createtable(){
        val myAdapter = usersindomainAdapter(usersindomain_array)
        findViewById<RecyclerView>(R.id.useraccount_usersindomain_recyclerView).adapter = myAdapter
        val mlayout = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.useraccount_usersindomain_recyclerView).layoutManager = mlayout
    }


    /**
     * Each call creates and shows a new dialog that cannot be cancelled, so it stays up until
     * hideloading dismisses it.
     */
    fun showloading(){
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * Does nothing when no dialog was created or the latest one is already closed.
     */
    fun hideloading(){
        if (progressDialog != null && progressDialog!!.isShowing){
            progressDialog?.dismiss()
        }
    }
}
