/*
 * Lets the user add members of the domain to the group named in the GROUPNAME extra. On create it
 * fetches every user of the domain, using a bearer token decrypted from shared preferences. It
 * parses each JSON entry into mc_userindomain and hands the list to addusertogroupAdapter. A tap
 * on a row reaches this activity only as a local broadcast, and the receiver sends a PUT that adds
 * that user to the group. Both requests show a blocking progress dialog and, on a first 401, ask
 * SDUhelperclass for a new token and then run once more.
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
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain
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

/**
 * All network callbacks arrive on OkHttp's thread, so each dialog, Toast and table step is posted
 * back with runOnUiThread.
 */
class addusertogroup : AppCompatActivity() {

    /**
     * Group name from the launching intent; an absent extra becomes the text "null" through
     * toString, and the value is percent-encoded into the PUT path.
     */
    var mgrouptoedit = ""
    /**
     * Filled on the callback thread and then bound on the UI thread by createtable; it is cleared
     * at the start of each fetch so a repeated fetch does not duplicate rows.
     */
    var usersindomain_array = java.util.ArrayList<mc_userindomain>()
    /**
     * Holds only the most recent dialog; showloading replaces it without dismissing one that is
     * already open.
     */
    private var progressDialog: Dialog? = null
    /**
     * Limits the token refresh to one per add; the receiver resets it before each new add.
     */
    private var adduserretried = false
    /**
     * Never reset, so the users list is fetched again after a token refresh at most once for the
     * life of the activity.
     */
    private var getusersretried = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addusertogroup)

        if ("pelratro" != "gerdalock") {
            // The header text gets the bundled light font from the assets folder.
            val typeface: Typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.addusertogroup_header).setTypeface(typeface)
        }


        // Read before the fetch, since adduser later builds its URL from this value.
        mgrouptoedit = intent.getStringExtra("GROUPNAME").toString()
        getusersindomain()

        findViewById<ImageButton>(R.id.btn_back_addusertogroup).setOnClickListener {
            finish()
        }

        // Registered here and removed in onDestroy, so taps in the list reach adduser only while
        // this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(ADDUSERTOGROUP_ADD_USER, IntentFilter("ADDUSERTOGROUP_ADD_USER"))

    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ADDUSERTOGROUP_ADD_USER)
    }


    /**
     * Receives the user name that the adapter puts under "value" and starts a fresh add for it.
     */
    val ADDUSERTOGROUP_ADD_USER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {

            val thename = intent?.getStringExtra("value")
            if (intent?.action == "ADDUSERTOGROUP_ADD_USER") {

                // Clearing the flag here gives every tapped user its own single retry after a 401.
                adduserretried = false
                // A missing extra reaches adduser as the text "null".
                adduser(thename.toString())

            }


        }
    }

    //FUNCTION TO ADD A USER TO A GROUP BY PUT REQUEST
    fun adduser(usertoadd : String){

        // Nothing is sent unless both a stored username and an encrypted token are present;
        // otherwise the method returns without a dialog or message.
        val preferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = preferences.getString("com.gallanor.danalockde.userusername", "") ?: ""
        if (username.isNotEmpty()) {
            val usertoken = preferences.getString("com.gallanor.danalockde.usertoken", "") ?: ""
            if (usertoken.isNotEmpty()) {

                //DECRYPT THE STORED USER TOKEN THEN RUN PUT REQUEST

                var whitelabelalphaold : String = ""
                var whitelabelalphanew : String = ""
                var whitelabelbetaold : String = ""

                // The key comes from the dana_blue resource: the reversed text loses its first
                // five characters, beta drops five more, and alphanew is the five between them
                // turned back to their first order. The resource needs at least ten characters;
                // with n characters the key string is "LnzPr", five characters, then n minus ten.
                whitelabelalphaold = resources.getString(R.string.dana_blue).reversed().toString().removeRange(0, 5)
                whitelabelbetaold = whitelabelalphaold.removeRange(0, 5)

                whitelabelalphanew = whitelabelalphaold
                whitelabelalphanew = whitelabelalphanew.removeRange(5, whitelabelalphanew.length).reversed().toString()


                val smartlockkeycold = "LnzPr" + whitelabelalphanew + whitelabelbetaold
                val myworkscold = AesCbcWithIntegrity.keys(smartlockkeycold)
                // The stored token is parsed into its cipher parts and decrypted, and the plain
                // text becomes the bearer token.
                var secondllad = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken), myworkscold)

                        // The group name is appended to the path percent-encoded.
                        val posturl = danaserver + "/ekey/v2/groups/" + Uri.encode(mgrouptoedit) + "/members"
                        // The body is a JSON object whose "users" field holds the single name as a
                        // string, for example {"users":"name"}.
                        val json = JSONObject(mapOf("users" to usertoadd))
                        val requestbody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
                        val postclient = OkHttpClient()
                        val postrequest = Request.Builder()
                            .url(posturl)
                            .put(requestbody)
                            .addHeader("Authorization", "Bearer "+secondllad)
                            .build()

                        showloading()
                        postclient.newCall(postrequest).enqueue(object : Callback {

                            override fun onResponse(call: Call?, response: Response?) {
                                runOnUiThread {
                                    hideloading()
                                }

                                // After a successful token refresh, the same user is added again.
                                // This retries once per add request.
                                if (response?.code() == 401 && !adduserretried){
                                    adduserretried = true
                                    // The refresh reports back through a callback; the repeated
                                    // add is posted to the UI thread because adduser opens a
                                    // dialog.
                                    SDUhelperclass.getnewuseraccesstoken("adduser"){success, errormessage ->
                                        if (success){
                                            runOnUiThread{
                                                adduser(usertoadd)
                                            }

                                        } else{
                                            runOnUiThread {
                                                Toast.makeText(this@addusertogroup, errormessage, Toast.LENGTH_LONG).show()
                                            }
                                        }

                                    }
                                }


                                //200 OK
                                else if (response != null && response.code() == 200){

                                    runOnUiThread{
                                        Toast.makeText(this@addusertogroup, R.string.ok, Toast.LENGTH_LONG).show()
                                    }

                                } else{
                                    // Any other code, including a second 401, shows "ERROR" with
                                    // the code, and a null response shows "ERROR null".
                                    runOnUiThread{
                                        Toast.makeText(this@addusertogroup, "ERROR "+response?.code(), Toast.LENGTH_LONG).show()
                                    }

                                }

                            }

                            // A network failure only closes the dialog; no message is shown.
                            override fun onFailure(call: Call?, e: java.io.IOException?) {
                                runOnUiThread {
                                    hideloading()
                                }
                            }
                        })
            }
        }
    }



    //GET ALL USERS IN DOMAIN
    fun getusersindomain() {
        // Clearing first keeps a repeated fetch after a token refresh from adding every user
        // twice.
        usersindomain_array.clear()

        val preferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = preferences.getString("com.gallanor.danalockde.userusername", "") ?: ""
        if (username.isNotEmpty()) {
            val usertoken = preferences.getString("com.gallanor.danalockde.usertoken", "") ?: ""
            if (usertoken.isNotEmpty()) {

                var whitelabelalphaold : String = ""
                var whitelabelalphanew : String = ""
                var whitelabelbetaold : String = ""

                // This is the same key derivation as in adduser; both must match the key the
                // stored token was encrypted with.
                whitelabelalphaold = resources.getString(R.string.dana_blue).reversed().toString().removeRange(0, 5)
                whitelabelbetaold = whitelabelalphaold.removeRange(0, 5)

                whitelabelalphanew = whitelabelalphaold
                whitelabelalphanew = whitelabelalphanew.removeRange(5, whitelabelalphanew.length).reversed().toString()


                val smartlockkeycold = "LnzPr" + whitelabelalphanew + whitelabelbetaold
                val myworkscold = AesCbcWithIntegrity.keys(smartlockkeycold)
                var secondllad = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken), myworkscold)

                val posturl = "$danaserver/ekey/v2/users"

                val postclient = OkHttpClient()
                val postrequest = Request.Builder()
                    .url(posturl)
                    .get()
                    .addHeader("Authorization", "Bearer "+secondllad)
                    .build()

                showloading()

                postclient.newCall(postrequest).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread {
                            hideloading()
                        }



                        // On a first 401 the table is not built; the whole request is repeated once
                        // a new token arrives.
                        if (response?.code() == 401 && !getusersretried){
                            getusersretried = true



                            //get a new access token and try again
                            SDUhelperclass.getnewuseraccesstoken("getusersindomain"){success, errormessage ->
                                if (success){
                                    runOnUiThread {
                                        getusersindomain()
                                    }

                                } else{
                                    runOnUiThread {
                                        Toast.makeText(this@addusertogroup, errormessage, Toast.LENGTH_LONG).show()
                                    }
                                }

                            }

                        }

                        else{


                            //PARSE EVERY USER OF THE DOMAIN FROM THE RESPONSE

                            val bodystring = response?.body()?.string()
                            // A second 401, or any other status, falls through to parsing, so the
                            // table is built from whatever body came back.
                            val gson = GsonBuilder().create()

                            try {
                                // The body must be one JSON object, and each of its values is
                                // parsed on its own whatever its key. For example,
                                // {"k1":{...},"k2":{...}} yields two rows in key order. A null or
                                // non-object body throws here, and the table is then built empty.
                                val jsonObj = JSONObject(bodystring)
                                val jsonKeys = jsonObj.keys()
                                while (jsonKeys.hasNext()) {
                                    val key = jsonKeys.next()
                                    // getString returns a nested object as JSON text, which Gson
                                    // then maps to mc_userindomain.
                                    val valueJson = jsonObj.getString(key)
                                    try {

                                        val physicallocksonserveros = gson.fromJson(valueJson, mc_userindomain::class.java)

                                        usersindomain_array.add(physicallocksonserveros)


                                    }  catch (e: Exception) {
                                        //entries that cannot be parsed are skipped
                                    }
                                }
                            } catch (ex: IOException) {
                                ex.printStackTrace()
                            }  catch (ex: JSONException) {
                                ex.printStackTrace()
                            } catch (e: NullPointerException){
                                e.printStackTrace()
                            }


                        // Runs whether or not parsing succeeded, so a bad body shows an empty list
                        // instead of no table.
                        runOnUiThread{
                            createtable()
                        }


                    }

            }

            // Only the dialog is closed; the list stays unbuilt and no message is shown.
            override fun onFailure(call: Call?, e: IOException?) {
                hideloading()
            }
        })
            }
        }
    }

        //CREATE THE TABLE WITH ALL THE USERS IN THE DOMAIN
    fun createtable(){
        // A new adapter and layout manager are attached on each call, so the view shows the array
        // as it is at that moment.
        findViewById<RecyclerView>(R.id.addusertogroup_recyclerView).adapter = addusertogroupAdapter(usersindomain_array)
        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.addusertogroup_recyclerView).layoutManager = layoutManager
    }



    /**
     * The dialog is not cancelable, so it blocks the screen until hideloading runs.
     */
    fun showloading(){

        progressDialog = Dialog(this, R.style.progress_dialog)

        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)


        progressDialog?.show()
    }

    fun hideloading(){
        // The check skips a dialog that was never created or is already closed.
        if (progressDialog?.isShowing == true){
            progressDialog?.dismiss()
        }
    }



}
