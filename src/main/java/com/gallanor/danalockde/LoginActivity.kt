/*
 * Drives sign-in for the app. It either goes straight to MainActivity when saved credentials
 * exist, or gets an access token from the server's OAuth endpoint and stores it before moving on.
 * Credentials come from three places: the username and password fields, a deep link parsed in
 * onCreate, and the companion fields checked in onStart. The last two both go through
 * loginfromsms. login and loginfromsms send the same request and handle the response the same way,
 * and on success both write the username, encrypted password and encrypted token under the
 * SharedPreferences keys that onCreate reads on the next launch. Every network call runs through
 * an OkHttp callback and uses runOnUiThread before touching views, dialogs or toasts.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.prirevel.ekey.User

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * These fields live for the whole process, not per activity instance. onStart uses them once
     * and resets both to empty, so setting them before this activity becomes visible again
     * triggers one automatic login.
     */
    companion object {
        var newaccount_username = ""
        var newaccount_password = ""
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        System.out.println("*_* onCreate LoginActivity")

        // The font is loaded from the app's assets and applied here only to the login button.
        val typeface: Typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Maven-Pro-Light-300-Regular.ttf");
        findViewById<Button>(R.id.btn_login).setTypeface(typeface);

        findViewById<Button>(R.id.btn_login).setOnClickListener {
            login()
        }

        findViewById<Button>(R.id.btn_newaccount).setOnClickListener {
            startActivity(Intent(this, CreateAccountActivity::class.java))
        }

        // Asks for a username in a single-line field. OK passes the raw text to resetPassword,
        // which strips whitespace and sends the request, while Cancel only closes the dialog.
        findViewById<Button>(R.id.btn_passwordreset).setOnClickListener {
            val context: Context = this
            val alertDialog: AlertDialog = AlertDialog.Builder(context, R.style.CustomAlertDialog).create()
            alertDialog.setTitle(resources.getString(R.string.forgotpassword))
            alertDialog.setMessage(resources.getString(R.string.resetpassword_body))
            val input = EditText(context)
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            input.layoutParams = lp
            input.setSingleLine(true)
            input.setHint(resources.getString(R.string.resetpassword_textfield))
            alertDialog.setView(input)
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel), DialogInterface.OnClickListener { dialog, which -> })
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.ok), DialogInterface.OnClickListener { dialog, which ->
                this.resetPassword(input.getText().toString())
            })
            alertDialog.show()
        }

        // These stay empty unless the deep link has both parts, so an empty string means no
        // autologin data in the checks below.
        var myusername = ""
        var mypassword = ""
        val appLinkData: Uri? = intent.data
        val urlScheme = resources.getString(R.string.appurlscheme)

        // deep link of the form <scheme>://login/?username&%20password
        if ((appLinkData != null) && (appLinkData.getScheme() == urlScheme)) {
            // if someone clicks the link to open the app we have to check first if we got some values (username&password) for autologin
            val appLinkString: String? = appLinkData.toString()
            // Splitting on the literal text turns "<scheme>://login/?user1&%20pw1" into
            // ["<scheme>://", "user1&%20pw1"], and the second split gives ["user1", "pw1"]. The
            // parts are used as they stand, without URL decoding, and anything after a second
            // "&%20" is ignored.
            val parray:Array<String> = appLinkString!!.split("login/?").toTypedArray()
            if(parray.size >= 2) {
                val temppa: Array<String> = parray[1].split("&%20").toTypedArray()
                if(temppa.size >= 2) {
                    myusername = temppa[0]
                    mypassword = temppa[1]
                }
            }
        }

        // look if we already logged in earlier --> if yes skip the login page and start the main application
        val sharedpreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // The saved username is plain text and the password is the encrypted string written after
        // a successful login. Only emptiness is checked here; nothing is decrypted or sent to the
        // server.
        val useremail = sharedpreferences.getString("com.gallanor.danalockde.userusername", "") ?: ""
        // If a username is saved but the password is empty, neither the inner block nor the
        // else-if below runs, so the login screen is simply shown.
        if(!useremail.isEmpty()) {
            val userpassword = sharedpreferences.getString("com.gallanor.danalockde.userpassword", "") ?: ""
            if(!userpassword.isEmpty()) {
                // With a saved session, the link's credentials are never sent. If both parts are
                // non-empty the user is told and sent to MainActivity, and if only the username
                // part is non-empty nothing happens and the login screen stays.
                if(myusername != "") { // if user is already logged in we must not start the application with any further deep link data username/password
                    if(mypassword != "") {
                        val alertDialog: AlertDialog = AlertDialog.Builder(this@LoginActivity, R.style.CustomAlertDialog).create()
                        alertDialog.setTitle(resources.getString(R.string.attention))
                        alertDialog.setMessage(resources.getString(R.string.alreadyloggedin))
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.ok), DialogInterface.OnClickListener { dialog, which ->
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        })
                        alertDialog.show()
                    }
                } else {
                    // if there is an macID in the dynamic link we must pass it on and start the main activity
                    var macValue = ""
                    // Here `intent` is still the activity's launching intent; the local val of the
                    // same name below shadows it only from its declaration on.
                    val uri: String? = intent.dataString
                    // Only links whose full text contains that marker are searched for a mac query
                    // parameter. Otherwise macValue stays empty and MainActivity gets an empty
                    // extra.
                    if (uri != null && uri.contains("deeplinks.example")) {
                        val data = intent.data
                        if (data != null) {
                            val mac = data.getQueryParameter("mac")
                            if (!mac.isNullOrEmpty()) {
                                System.out.println("*_* macValue:, " + mac)
                                macValue = mac
                            }
                        }
                    }

                    val intent = Intent(this, MainActivity::class.java)
                    // CLEAR_TOP removes activities above an existing MainActivity in the task, and
                    // finish() takes this screen off the back stack so Back does not return to it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("macFromNfc", macValue)
                    startActivity(intent)
                    finish()
                }
            }
        } else if((myusername != "") && (mypassword != "")) { // if user is not yet logged in we allow to start the login process via an sms link contaning username and password
            loginfromsms(myusername,mypassword)
        }
    }

    /**
     * This only logs. The link handling in onCreate does not run for intents delivered here, and
     * getIntent keeps returning the earlier intent because setIntent is not called.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        System.out.println("*_* onNewIntent LoginActivity")
    }

    /**
     * onStart runs after onCreate and again each time the activity becomes visible, so companion
     * credentials set while another screen was on top are picked up when this one returns.
     */
    override fun onStart() {
        super.onStart()
        if(newaccount_username != "" && newaccount_password != "") {
            loginfromsms(newaccount_username, newaccount_password)
            // Cleared right after the request starts so the next onStart does not send the same
            // login again; the request already holds its own copies of the strings.
            newaccount_username = ""
            newaccount_password = ""
        }
    }
    /**
     * Holds only the most recently created loading dialog. hideloading dismisses that one and does
     * nothing when it is null or already hidden.
     */
    private var progressDialog: Dialog? = null
    /**
     * A new non-cancelable dialog is built on every call, so each showloading must be paired with
     * a hideloading on every outcome of the request, as the callbacks below do.
     */
    fun showloading() {
        progressDialog = Dialog(this@LoginActivity, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        if(progressDialog?.isShowing == true) progressDialog?.dismiss()
    }

    /**
     * Sends the form values to the token endpoint. On HTTP 200 it stores the session and opens
     * MainActivity; 401 shows a dialog, and any other status or a network failure shows a toast.
     */
    fun login() {
        var myusername = findViewById<EditText>(R.id.tf_username).text.toString()
        var mypassword = findViewById<EditText>(R.id.tf_password).text.toString()
        // All whitespace is removed, not only at the ends, so " user 1 " becomes "user1". These
        // stripped values are both sent and stored.
        myusername = myusername.replace("\\s".toRegex(), "")
        mypassword = mypassword.replace("\\s".toRegex(), "")

        // The JSON body is fixed; the user's credentials go only in the Authorization header,
        // built from the stripped username and password.
        val json = JSONObject(mapOf("grant_type" to "client_credentials", "client_id" to "YOUR_CLIENT_ID"))
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, json.toString())

        val baseurl = danaserver + "/oauth/v2/user/token"
        val httpClient = OkHttpClient()
        val request = Request.Builder()
            .url(baseurl)
            .post(body)
            .addHeader("Authorization", myBase64encoder.getAuthenticationToken(username = myusername, password = mypassword))
            .build()

        showloading()
        // enqueue returns at once and runs the callbacks on an OkHttp worker thread, which is why
        // every UI change below is wrapped in runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { hideloading()
                    Toast.makeText(this@LoginActivity, "ERROR $e", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read here, on the worker thread, because it can be read only once
                // and reading it does I/O. If it is null or not valid JSON, parsing fails inside
                // the try below, the token stays empty and a toast reports it.
                val responseObject = response.body()?.string()
                runOnUiThread { hideloading() }
                // Only 401 and 200 are told apart; every other status, including other 2xx codes,
                // ends in the generic error toast.
                if(response.code() == 401) { // wrong username or password
                    runOnUiThread {
                        val alertDialog: AlertDialog =  AlertDialog.Builder(this@LoginActivity, R.style.CustomAlertDialog).create()
                        alertDialog.setTitle(resources.getString(R.string.attention))
                        alertDialog.setMessage(resources.getString(R.string.nouserorpassword))
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.ok), DialogInterface.OnClickListener { dialog, which -> })
                        alertDialog.show()
                    }
                } else if(response.code() == 200) { // OK Value
                    // The fields are cleared as soon as the server answers 200, before the token
                    // is checked, so a response without a token still leaves the form empty.
                    runOnUiThread {
                        findViewById<EditText>(R.id.tf_username).text.clear()
                        findViewById<EditText>(R.id.tf_password).text.clear()
                        // from the JSON response we get a token with big information infos
                        // we need extract the token value from the response for further actions
                        var theToken = ""
                        // Walking all keys and keeping the one named access_token gives the same
                        // result as reading that key directly; when it is absent theToken stays
                        // empty.
                        try {
                            val theMainJSON = JSONObject(responseObject)
                            val iterator: Iterator<String> = theMainJSON.keys()
                            while (iterator.hasNext()) { // look for the token inside of the json
                                val key = iterator.next() as String
                                if (key.equals("access_token")) {
                                    theToken = theMainJSON.get(key).toString()
                                }
                            }
                        } catch (e: IOException) { // in case of exception print the error to the output
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }

                        // An empty token stops here, whether the key was missing, its value was
                        // empty or parsing failed. Nothing is stored and the user stays on this
                        // screen.
                        if(theToken == "") {
                            Toast.makeText(this@LoginActivity, "ERROR token empty", Toast.LENGTH_SHORT).show()
                        } else {
                            // save theToken in secure as well as encrypted way
                            User.saveAuthenticationToken(this@LoginActivity, theToken)

                            // The key string comes from a string resource in two steps. For a
                            // resource "abcdefghijkl", the reversal gives "lkjihgfedcba" and
                            // dropping the first five characters leaves "gfedcba". The resource
                            // must be at least ten characters long, or one of the removeRange
                            // calls throws.
                            val reversedkey: String = resources.getString(R.string.dana_blue).reversed().toString().removeRange(0,5)
                            // Continuing the example, the first five characters "gfedc" reversed
                            // give "cdefg", and the remainder "ba" is appended, so encryptkey is
                            // "cdefgba".
                            val encryptkey: String = reversedkey.removeRange(5, reversedkey.length).reversed().toString() + reversedkey.removeRange(0,5)
                            // The fixed prefix plus encryptkey is passed to
                            // AesCbcWithIntegrity.keys. loginfromsms builds the same string, so
                            // values stored by either method need the same keys to decrypt.
                            val cipherkey = AesCbcWithIntegrity.keys("LnzPr" + encryptkey)
                            // What gets stored is the string form of each encrypted result;
                            // onCreate only checks the stored password for emptiness.
                            val encryptedPassword = AesCbcWithIntegrity.encrypt(mypassword, cipherkey).toString()
                            val encryptedtoken = AesCbcWithIntegrity.encrypt(theToken, cipherkey).toString()
                            // These three keys are the ones onCreate reads; the username is stored
                            // unencrypted.
                            var sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                            var mysaveUserdata: SharedPreferences.Editor = sharedPreferences.edit()
                            mysaveUserdata.putString("com.gallanor.danalockde.userusername", myusername)
                            mysaveUserdata.putString("com.gallanor.danalockde.userpassword", encryptedPassword)
                            mysaveUserdata.putString("com.gallanor.danalockde.usertoken", encryptedtoken)
                            // commit writes synchronously before MainActivity is started, so the
                            // saved session is already written when the next screen opens.
                            mysaveUserdata.commit()

                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "ERROR ${response.code()}", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }

    /**
     * Posts an empty JSON object to the user's password path with no Authorization header. Both
     * 200 and 204 show the same success toast; other statuses show their code.
     */
    fun resetPassword(username: String) {
        val cleanusername = username.replace("\\s".toRegex(), "")

        val json = JSONObject()
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, json.toString())
        val baseurl = danaserver + "/ekey/v3/users/" + URLEncoder.encode(cleanusername, "UTF-8") + "/password"
        val httpClient = OkHttpClient()
        val request = Request.Builder()
            .url(baseurl)
            .post(body)
            .build()
        showloading()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    hideloading()
                    Toast.makeText(this@LoginActivity, "ERROR $e", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    hideloading()
                }
                if(response.code() == 200) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, resources.getString(R.string.resetpassword_ok), Toast.LENGTH_SHORT).show()
                    }
                } else if(response.code() == 204) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, resources.getString(R.string.resetpassword_ok), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "Error ${response.code()}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Uses the same request and response handling as login, but with credentials passed in from a
     * deep link or the companion fields instead of the form. No whitespace is stripped here, so
     * the values are sent and stored exactly as given, and the form fields are still cleared on
     * success.
     */
    fun loginfromsms(myusername: String, mypassword: String) {
        val json = JSONObject(mapOf("grant_type" to "client_credentials", "client_id" to "YOUR_CLIENT_ID"))
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, json.toString())

        val baseurl = danaserver + "/oauth/v2/user/token"
        val httpClient = OkHttpClient()
        val request = Request.Builder()
            .url(baseurl)
            .post(body)
            .addHeader("Authorization", myBase64encoder.getAuthenticationToken(username = myusername, password = mypassword))
            .build()

        showloading()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { hideloading()
                    Toast.makeText(this@LoginActivity, "ERROR $e", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseObject = response.body()?.string()
                runOnUiThread { hideloading() }
                if(response.code() == 401) { // wrong username or password
                    runOnUiThread {
                        val alertDialog: AlertDialog =  AlertDialog.Builder(this@LoginActivity, R.style.CustomAlertDialog).create()
                        alertDialog.setTitle(resources.getString(R.string.attention))
                        alertDialog.setMessage(resources.getString(R.string.nouserorpassword))
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.ok), DialogInterface.OnClickListener { dialog, which -> })
                        alertDialog.show()
                    }
                } else if(response.code() == 200) { // OK Value
                    runOnUiThread {
                        findViewById<EditText>(R.id.tf_username).text.clear()
                        findViewById<EditText>(R.id.tf_password).text.clear()
                        // from the JSON response we get a token with big information infos
                        // we need extract the token value from the response for further actions
                        var theToken = ""
                        try {
                            val theMainJSON = JSONObject(responseObject)
                            val iterator: Iterator<String> = theMainJSON.keys()
                            while (iterator.hasNext()) { // look for the token inside of the json
                                val key = iterator.next() as String
                                if (key.equals("access_token")) {
                                    theToken = theMainJSON.get(key).toString()
                                }
                            }
                        } catch (e: IOException) { // in case of exception print the error to the output
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }

                        if(theToken == "") {
                            Toast.makeText(this@LoginActivity, "ERROR token empty", Toast.LENGTH_SHORT).show()
                        } else {
                            // save theToken in secure as well as encrypted way
                            User.saveAuthenticationToken(this@LoginActivity, theToken)

                            // Same derivation as in login; the "$encryptkey" template below yields
                            // the same string as the concatenation there.
                            val reversedkey: String = resources.getString(R.string.dana_blue).reversed().toString().removeRange(0,5)
                            val encryptkey: String = reversedkey.removeRange(5, reversedkey.length).reversed().toString() + reversedkey.removeRange(0,5)
                            val cipherkey = AesCbcWithIntegrity.keys("LnzPr$encryptkey")
                            val encryptedPassword = AesCbcWithIntegrity.encrypt(mypassword, cipherkey).toString()
                            val encryptedtoken = AesCbcWithIntegrity.encrypt(theToken, cipherkey).toString()
                            var sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                            var mysaveUserdata: SharedPreferences.Editor = sharedPreferences.edit()
                            mysaveUserdata.putString("com.gallanor.danalockde.userusername", myusername)
                            mysaveUserdata.putString("com.gallanor.danalockde.userpassword", encryptedPassword)
                            mysaveUserdata.putString("com.gallanor.danalockde.usertoken", encryptedtoken)
                            mysaveUserdata.commit()

                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "ERROR ${response.code()}", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }
}
