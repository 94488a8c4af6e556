/*
 * Shows and edits the signed-in user's account on the lock server. It loads the account when the
 * screen opens, saves a new email address and optionally a new password, and deletes the account.
 * Each network method reads the username and an encrypted token from the "myprefs" shared
 * preferences, decrypts the token with a key built from a string resource, and sends an
 * authenticated request asynchronously with OkHttp. Before a change or a delete, the current
 * password the user typed is compared with the stored encrypted copy. Replies arrive on a
 * background thread, so UI work is posted with runOnUiThread. A 401 asks SDUhelperclass for a new
 * token and, on success, runs the same method again. showloading and hideloading surround each
 * request through one shared dialog field.
 */
package com.gallanor.danalockde.useraccount

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.ua_userinfo

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Activity behind the account screen; every server call is started from onCreate or a button and
 * finishes in an OkHttp callback.
 */
class useraccount : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_useraccount)

        // Only flavors other than gerdalock swap in the bundled font for the header; gerdalock
        // keeps the typeface from the layout.
        if(BuildConfig.FLAVOR != "gerdalock"){
            val custom_font = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.useraccount_header).typeface = custom_font
        }

        // Runs after setContentView, so the views that the reply fills already exist; the call
        // only enqueues the request and returns at once.
        getuseraccount()

        findViewById<ImageButton>(R.id.btn_back_useraccount).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btn_save_useraccount).setOnClickListener { save() }
        findViewById<Button>(R.id.btn_delete_useraccount).setOnClickListener {
            // Deleting needs a typed current password; an empty field stops here before any
            // request. Whether it matches the stored password is checked inside
            // delete_useraccount.
            if(findViewById<EditText>(R.id.tf_currentpassword_useraccount).text.toString() == "") {
                Toast.makeText(this,R.string.nooldpassword,Toast.LENGTH_LONG).show()
            }
            else {
                delete_useraccount()
            }
        }
        findViewById<Button>(R.id.btn_usersindomain_useraccount).setOnClickListener {
            startActivity(Intent(this,usersindomain::class.java))
        }
        findViewById<Button>(R.id.btn_usergroups_useraccount).setOnClickListener {
            startActivity(Intent(this,usergroups::class.java))
        }
    }

    /**
     * Deletes the account on the server with HTTP DELETE and then clears the local credentials. It
     * returns silently, with no message, when the stored username or token is missing or empty.
     * Network work runs through the callback; this method itself returns right after enqueueing.
     */
    fun delete_useraccount(){
        var prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var username = prefs.getString("com.gallanor.danalockde.userusername", "")
        if (username != null) {
            if(username.length > 0) {
                var token = prefs.getString("com.gallanor.danalockde.usertoken", "")
                if (token != null) {
                    if(token.length > 0) {
                        //password check
                        var password = prefs.getString("com.gallanor.danalockde.userpassword", "")
                        if (password != null) {
                            if(password.length > 0) {
                                // The resource text is reversed and its first five characters
                                // dropped. The key source is a fixed prefix, then the first five
                                // remaining characters in reverse order, then the rest. For a
                                // 20-character resource, 15 characters remain, giving prefix + 5 +
                                // 10 characters. Every copy of this derivation in the class must
                                // stay identical, because savewithpassword encrypts with it and
                                // the other methods decrypt with it.
                                var simplekey = resources.getString(R.string.dana_blue).reversed().removeRange(0,5)
                                var danakey = AesCbcWithIntegrity.keys("LnzPr" + simplekey.removeRange(5,simplekey.length).reversed() + simplekey.removeRange(0,5))

                                // The preference holds the string form of a CipherTextIvMac, the
                                // same form savewithpassword writes with toString, so it can be
                                // parsed back here before decrypting.
                                var cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(password)
                                var savepass = AesCbcWithIntegrity.decryptString(cipherTextIvMac, danakey)

                                // A mismatch shows a message and returns before the token is
                                // decrypted or any request is built.
                                if(savepass != findViewById<EditText>(R.id.tf_currentpassword_useraccount).text.toString()){
                                    Toast.makeText(this,resources.getString(R.string.wrongpassword),Toast.LENGTH_SHORT).show()
                                    return
                                }
                            }
                        }

                        // The resource URL is the server base plus the stored username, not the
                        // email shown on screen.
                        var deleteurl = danaserver + "/ekey/v2/users/" + username

                        //get usertoken
                        var simplekey = resources.getString(R.string.dana_blue).reversed().removeRange(0,5)
                        var danakey = AesCbcWithIntegrity.keys("LnzPr" + simplekey.removeRange(5,simplekey.length).reversed() + simplekey.removeRange(0,5))
                        var cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(token)
                        var danatoken = AesCbcWithIntegrity.decryptString(cipherTextIvMac,danakey)

                        //call rest api
                        val client = OkHttpClient.Builder()
                            .readTimeout(60, TimeUnit.SECONDS)
                            .build()

                        // This request uses the client built just above with a 60-second read
                        // timeout; the other methods use a default OkHttpClient.
                        val request = Request.Builder()
                            .url(deleteurl)
                            .delete()
                            .addHeader("Authorization", "Bearer " + danatoken)
                            .build()

                        // The spinner goes up before enqueue, and each callback branch takes it
                        // down again.
                        showloading()
                        client.newCall(request).enqueue(object : Callback {
                            // OkHttp calls this on a background thread, so the dialog and the
                            // toast are posted to the UI thread.
                            override fun onFailure(call: Call, e: IOException) {
                                runOnUiThread {
                                    hideloading()
                                    Toast.makeText(this@useraccount,"ERROR failed to execute request",Toast.LENGTH_LONG).show()
                                }
                            }
                            override fun onResponse(call: Call, response: Response) {
                                // The body is read once, before the status is checked, because an
                                // OkHttp body can be consumed only once; the error toast below
                                // reuses this string.
                                val str_response = response.body()?.string()
                                runOnUiThread { hideloading() }
                                // An expired token gives 401. The helper is asked for a new token,
                                // and on success the whole method runs again. That rerun reads the
                                // token from preferences and the password field afresh, and it
                                // repeats for every further 401 that follows a successful refresh.
                                if(response.code() == 401){
                                    //get new token
                                    SDUhelperclass.getnewuseraccesstoken(caller = "delete_useraccount") { success, errortext ->
                                        runOnUiThread{
                                            if(success){
                                                delete_useraccount()
                                            }else{
                                                Toast.makeText(this@useraccount,errortext,Toast.LENGTH_LONG).show()
                                            }
                                        }
                                    }
                                    return
                                }
                                // Only a 200 counts as deleted; any other code falls through to
                                // the error toast and leaves the local credentials in place.
                                if(response.code() == 200) {
                                    var prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                                    var editor = prefs.edit()
                                    editor.remove("com.gallanor.danalockde.userusername")
                                    editor.remove("com.gallanor.danalockde.usertoken")
                                    editor.remove("com.gallanor.danalockde.userpassword")
                                    // commit writes synchronously on this background thread, so
                                    // the keys are gone before the screen closes.
                                    editor.commit()
                                    runOnUiThread {
                                        // The OK text comes from SoularCustomClass2.mContext; the
                                        // !! throws if that context has not been set.
                                        Toast.makeText(this@useraccount,SoularCustomClass2.mContext!!.resources.getString(R.string.ok),Toast.LENGTH_SHORT).show()   //OK
                                        finish()
                                    }
                                }
                                else {
                                    runOnUiThread {
                                        // Shows the HTTP code together with the raw server body.
                                        Toast.makeText(this@useraccount,"ERROR ${response.code()} $str_response",Toast.LENGTH_LONG).show()
                                    }
                                    return
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Validates the form in a fixed order. First the email must be valid. Then, if a new password
     * is typed, it must equal the confirmation, be at least 7 characters and come with a current
     * password. Without a new password, only a current password is required. The first failed rule
     * shows its message and stops.
     */
    fun save(){
        if (!isValidEmail(findViewById<EditText>(R.id.tf_username_useraccount).text.toString())){
            Toast.makeText(this,resources.getString(R.string.invalidemail), Toast.LENGTH_SHORT).show()
            return
        }
        // A non-empty new-password field selects the password-change path; an empty one saves the
        // email alone.
        if(findViewById<EditText>(R.id.tf_newpassword_useraccount).text.toString() != ""){
            if(findViewById<EditText>(R.id.tf_newpassword_useraccount).text.toString() != findViewById<EditText>(R.id.tf_newpasswordconfirm_useraccount).text.toString()){
                Toast.makeText(this,resources.getString(R.string.passwordnotmatch), Toast.LENGTH_SHORT).show()
                return
            }
            // count() is the length in characters: "abc1234" has 7 and passes, while "abc123" has
            // 6 and is rejected.
            if(findViewById<EditText>(R.id.tf_newpassword_useraccount).text.toString().count() < 7){
                Toast.makeText(this,resources.getString(R.string.passwordmin7char), Toast.LENGTH_SHORT).show()
                return
            }
            if(findViewById<EditText>(R.id.tf_currentpassword_useraccount).text.toString() == "") {
                Toast.makeText(this,R.string.nooldpassword,Toast.LENGTH_LONG).show()
                return
            }
            // Only the email and the new password are passed on; the current password is read
            // again from its field inside savewithpassword.
            savewithpassword(findViewById<EditText>(R.id.tf_username_useraccount).text.toString(),findViewById<EditText>(R.id.tf_newpassword_useraccount).text.toString())
        }
        else{
            // Even an email-only change needs the current password, which saveonlyemail compares
            // with the stored copy.
            if(findViewById<EditText>(R.id.tf_currentpassword_useraccount).text.toString() != "") {
                saveonlyemail(findViewById<EditText>(R.id.tf_username_useraccount).text.toString())
            }
            else{
                Toast.makeText(this,R.string.nooldpassword,Toast.LENGTH_LONG).show()
                return
            }
        }
    }

    /**
     * Sends a PUT with only the new email to the same user URL used by the other methods. It
     * follows the same guards as delete_useraccount: missing credentials return silently, and a
     * wrong current password stops before the request.
     */
    fun saveonlyemail(mail:String){
        var prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var username = prefs.getString("com.gallanor.danalockde.userusername", "")
        if (username != null) {
            if(username.length > 0) {
                var token = prefs.getString("com.gallanor.danalockde.usertoken", "")
                if (token != null) {
                    if(token.length > 0) {
                        //password check
                        var password = prefs.getString("com.gallanor.danalockde.userpassword", "")
                        if (password != null) {
                            if(password.length > 0) {
                                var simplekey = resources.getString(R.string.dana_blue).reversed().removeRange(0,5)
                                var danakey = AesCbcWithIntegrity.keys("LnzPr" + simplekey.removeRange(5,simplekey.length).reversed() + simplekey.removeRange(0,5))

                                var cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(password)
                                var savepass = AesCbcWithIntegrity.decryptString(cipherTextIvMac, danakey)

                                // Same comparison as in delete_useraccount; the request is only
                                // built when it passes or when no password is stored.
                                if(savepass != findViewById<EditText>(R.id.tf_currentpassword_useraccount).text.toString()){
                                    Toast.makeText(this,resources.getString(R.string.wrongpassword),Toast.LENGTH_SHORT).show()
                                    return
                                }
                            }
                        }

                        //get usertoken
                        var simplekey = resources.getString(R.string.dana_blue).reversed().removeRange(0,5)
                        var danakey = AesCbcWithIntegrity.keys("LnzPr" + simplekey.removeRange(5,simplekey.length).reversed() + simplekey.removeRange(0,5))
                        var cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(token)
                        var danatoken = AesCbcWithIntegrity.decryptString(cipherTextIvMac,danakey)

                        //put json string
                        var newJSON = JSONObject()
                        // Sends a body such as {"mail":"<new address>"}; the password is left out,
                        // so the server is asked to change the email only.
                        newJSON.put("mail",mail)
                        val JSON = MediaType.parse("application/json; charset=utf-8")
                        val requestBody = RequestBody.create(JSON,newJSON.toString())

                        //create url
                        var url = danaserver + "/ekey/v2/users/" + username

                        //call rest api
                        val client = OkHttpClient()
                        val request = Request.Builder()
                            .url(url)
                            .put(requestBody)
                            .addHeader("Authorization", "Bearer" + " " + danatoken)
                            .build()

                        showloading()
                        client.newCall(request).enqueue(object : Callback {
                            // A network failure only removes the spinner; no message is shown on
                            // this path.
                            override fun onFailure(call: Call, e: IOException) {
                                runOnUiThread { hideloading() }
                            }
                            override fun onResponse(call: Call, response: Response) {
                                val str_response = response.body()?.string()
                                runOnUiThread { hideloading() }
                                if(response.code() == 401){
                                    //get new token
                                    SDUhelperclass.getnewuseraccesstoken(caller = "saveonlyemail") { success, errortext ->
                                        runOnUiThread{
                                            if(success){
                                                saveonlyemail(mail)
                                            }else{
                                                Toast.makeText(this@useraccount,errortext,Toast.LENGTH_LONG).show()
                                            }
                                        }
                                    }
                                    return
                                }
                                // Success only shows OK; no preference is changed here.
                                if(response.code() == 200) {
                                    runOnUiThread {
                                        Toast.makeText(this@useraccount,SoularCustomClass2.mContext!!.resources.getString(R.string.ok),Toast.LENGTH_SHORT).show()   //OK
                                    }
                                }
                                else {
                                    runOnUiThread {
                                        Toast.makeText(this@useraccount,"ERROR ${response.code()} $str_response",Toast.LENGTH_SHORT).show()
                                    }
                                    return
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Sends a PUT with both the email and the new password. After a 200, it re-encrypts the new
     * password into preferences, so later current-password checks compare against it. The guards
     * and the 401 retry work as in saveonlyemail.
     */
    fun savewithpassword(mail:String,newpassword:String){
        var prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var username = prefs.getString("com.gallanor.danalockde.userusername", "")
        if (username != null) {
            if(username.length > 0) {
                var token = prefs.getString("com.gallanor.danalockde.usertoken", "")
                if (token != null) {
                    if(token.length > 0) {
                        //password check
                        var oldpassword = prefs.getString("com.gallanor.danalockde.userpassword", "")
                        if (oldpassword != null) {
                            if(oldpassword.length > 0) {
                                var simplekey = resources.getString(R.string.dana_blue).reversed().removeRange(0,5)
                                var danakey = AesCbcWithIntegrity.keys("LnzPr" + simplekey.removeRange(5,simplekey.length).reversed() + simplekey.removeRange(0,5))

                                var cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(oldpassword)
                                var savepass = AesCbcWithIntegrity.decryptString(cipherTextIvMac, danakey)

                                if(savepass != findViewById<EditText>(R.id.tf_currentpassword_useraccount).text.toString()){
                                    Toast.makeText(this,resources.getString(R.string.wrongpassword),Toast.LENGTH_SHORT).show()
                                    return
                                }
                            }
                        }

                        //get usertoken
                        var simplekey = resources.getString(R.string.dana_blue).reversed().removeRange(0,5)
                        var danakey = AesCbcWithIntegrity.keys("LnzPr" + simplekey.removeRange(5,simplekey.length).reversed() + simplekey.removeRange(0,5))
                        var cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(token)
                        var danatoken = AesCbcWithIntegrity.decryptString(cipherTextIvMac,danakey)

                        //put json string
                        var newJSON = JSONObject()
                        newJSON.put("mail",mail)
                        // The body carries both fields, such as
                        // {"mail":"<address>","password":"<new password>"}.
                        newJSON.put("password",newpassword)
                        val JSON = MediaType.parse("application/json; charset=utf-8")
                        val requestBody = RequestBody.create(JSON,newJSON.toString())

                        //create url
                        var url = danaserver + "/ekey/v2/users/" + username

                        //call rest api
                        val client = OkHttpClient()
                        val request = Request.Builder()
                            .url(url)
                            .put(requestBody)
                            .addHeader("Authorization", "Bearer" + " " + danatoken)
                            .build()

                        showloading()
                        client.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                // As in saveonlyemail, a failure shows nothing beyond removing the
                                // spinner.
                                runOnUiThread { hideloading() }
                            }
                            override fun onResponse(call: Call, response: Response) {
                                val str_response = response.body()?.string()
                                runOnUiThread { hideloading() }
                                if(response.code() == 401){
                                    //get new token
                                    SDUhelperclass.getnewuseraccesstoken(caller = "savewithpassword") { success, errortext ->
                                        runOnUiThread{
                                            if(success){
                                                savewithpassword(mail,newpassword)
                                            }else{
                                                Toast.makeText(this@useraccount,errortext,Toast.LENGTH_LONG).show()
                                            }
                                        }
                                    }
                                    return
                                }
                                // The local copy is replaced only after the server accepts the
                                // change; with any other code the old stored password stays valid
                                // for the next check.
                                if(response.code() == 200) {
                                    runOnUiThread {
                                        Toast.makeText(this@useraccount,SoularCustomClass2.mContext!!.resources.getString(R.string.ok),Toast.LENGTH_SHORT).show()   //OK
                                    }
                                    //save new password
                                    var simplekey2 = resources.getString(R.string.dana_blue).reversed().removeRange(0,5)
                                    var danakey2 = AesCbcWithIntegrity.keys("LnzPr" + simplekey2.removeRange(5,simplekey2.length).reversed() + simplekey2.removeRange(0,5))
                                    // Encrypts with the same derived key; toString produces the
                                    // string form that the CipherTextIvMac(String) calls above
                                    // parse back.
                                    var cipherTextIvMac2 = AesCbcWithIntegrity.encrypt(newpassword,danakey2)
                                    var encrypt2string = cipherTextIvMac2.toString()
                                    var prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                                    var editor = prefs.edit()
                                    editor.putString("com.gallanor.danalockde.userpassword", encrypt2string)
                                    // commit runs on the OkHttp thread, so the write has finished
                                    // before this callback returns.
                                    editor.commit()
                                }
                                else {
                                    runOnUiThread {
                                        Toast.makeText(this@useraccount,"ERROR ${response.code()} $str_response",Toast.LENGTH_SHORT).show()
                                    }
                                    return
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Fetches the account with GET and fills the screen. It runs from onCreate and reruns itself
     * after a successful token refresh. It needs no password check because nothing is changed.
     */
    fun getuseraccount(){
        var prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var username = prefs.getString("com.gallanor.danalockde.userusername", "")
        if (username != null) {
            if(username.length > 0) {
                var token = prefs.getString("com.gallanor.danalockde.usertoken", "")
                if (token != null) {
                    if(token.length > 0) {
                        //get usertoken
                        var simplekey = resources.getString(R.string.dana_blue).reversed().removeRange(0,5)
                        var danakey = AesCbcWithIntegrity.keys("LnzPr" + simplekey.removeRange(5,simplekey.length).reversed() + simplekey.removeRange(0,5))
                        var cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(token)
                        var danatoken = AesCbcWithIntegrity.decryptString(cipherTextIvMac,danakey)

                        //get user
                        var geturl = danaserver + "/ekey/v2/users/" + username

                        //call rest api
                        val client = OkHttpClient()
                        val request = Request.Builder()
                            .url(geturl)
                            .get()
                            .addHeader("Authorization", "Bearer" + " " + danatoken)
                            .build()

                        showloading()
                        client.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                runOnUiThread {
                                    hideloading()
                                }
                            }
                            override fun onResponse(call: Call, response: Response) {
                                val str_response = response.body()?.string()
                                // The spinner is hidden before the status is checked, so it is
                                // gone on every branch below.
                                runOnUiThread { hideloading() }
                                if(response.code() == 401){
                                    //get new token
                                    SDUhelperclass.getnewuseraccesstoken(caller = "getuseraccount") { success, errortext ->
                                        runOnUiThread{
                                            if(success){
                                                getuseraccount()
                                            }else{
                                                Toast.makeText(this@useraccount,errortext,Toast.LENGTH_LONG).show()
                                            }
                                        }
                                    }
                                    return
                                }
                                // Gson maps the JSON body onto ua_userinfo. The user field becomes
                                // the heading, and mail is pre-filled in the editable field, so
                                // save sends it back unchanged unless the user edits it.
                                if(response.code() == 200) {
                                    val mygson = GsonBuilder().create()
                                    var useracc = mygson.fromJson(str_response, ua_userinfo::class.java)
                                    runOnUiThread {
                                        findViewById<TextView>(R.id.useraccount_username).text = useracc.user
                                        findViewById<EditText>(R.id.tf_username_useraccount).setText(useracc.mail)
                                    }
                                } else {
                                    runOnUiThread {
                                        // Unlike the other methods, the error toast shows only the
                                        // status code and not the body.
                                        Toast.makeText(this@useraccount,"ERROR ${response.code()}",Toast.LENGTH_SHORT).show()
                                    }
                                    return
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Holds the most recently created loading dialog; hideloading can only reach this one.
     */
    private var progressDialog: Dialog? = null
    fun showloading() {
        // Each call builds a new dialog and overwrites the reference to the one before it.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        // Not cancelable, so the user cannot dismiss it; it stays until hideloading runs.
        progressDialog?.setCancelable(false)
        // The transparent window background leaves only the content of R.layout.dialog visible
        // over the screen.
        progressDialog?.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // Does nothing when no dialog was ever created or the current one is already dismissed.
        if ((progressDialog != null) && progressDialog!!.isShowing()) {
            progressDialog!!.dismiss()
        }
    }

    fun isValidEmail(target: CharSequence): Boolean {
        // The empty check runs first, so "" returns false without reaching the pattern; text with
        // no domain part after the @ also fails the Android email pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }
}
