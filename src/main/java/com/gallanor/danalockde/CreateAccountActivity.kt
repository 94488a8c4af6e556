/*
 * Shows a sign-up form with email, password and confirmation fields, updating a feedback line
 * under each field as the user types. On button press it checks the input and posts the password
 * as JSON to a register endpoint that carries the email in its path. The request runs
 * asynchronously with OkHttp: showloading puts up a blocking progress dialog before the call, and
 * each callback hides it on the UI thread. On HTTP 200 the credentials are handed to
 * LoginActivity's newaccount fields and the activity closes; 409 shows a username-taken dialog,
 * and any other code shows a toast with the body and code.
 */
package com.gallanor.danalockde

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class CreateAccountActivity : AppCompatActivity() {
    /**
     * Holds the most recent loading dialog; null until showloading first runs and replaced on each
     * call, so hideloading only reaches the latest one.
     */
    private var progressDialog: Dialog? = null

    fun createaccount() {
        // any field empty ---> do nothing

        if (findViewById<EditText>(R.id.tf_username_createaccount).text.toString() == "")
            return
        if (findViewById<EditText>(R.id.tf_password_createaccount).text.toString() == "")
            return
        if (findViewById<EditText>(R.id.tf_passwordconfirm_createaccount).text.toString() == "")
            return
        // A mismatch aborts without a toast; the confirmation feedback line set by the watchers is
        // the only hint the user sees.
        if (findViewById<EditText>(R.id.tf_password_createaccount).text.toString() != findViewById<EditText>(R.id.tf_passwordconfirm_createaccount).text.toString())
            return

        // invalid email address
        if (!isValidEmail(findViewById<EditText>(R.id.tf_username_createaccount).text.toString())) {
            Toast.makeText(this,resources.getString(R.string.invalidemail),Toast.LENGTH_SHORT).show()
            return
        }
        // password too short
        if (findViewById<EditText>(R.id.tf_password_createaccount).text.toString().length < 7) {
            Toast.makeText(this,resources.getString(R.string.passwordmin7char),Toast.LENGTH_SHORT).show()
            return
        }

        val jsonObject = JSONObject()
        // Only the password goes in the JSON body; the username travels in the URL instead.
        jsonObject.put("password",findViewById<EditText>(R.id.tf_password_createaccount).text.toString())
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body: RequestBody = RequestBody.create(JSON, jsonObject.toString())

        var username = findViewById<EditText>(R.id.tf_username_createaccount).text.toString()

        var url = danaserver + "/ekey/v3/users/" + username + "/register"

        // A new client is created on every button press.
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        // Shown before enqueue so the dialog already exists when either callback calls
        // hideloading.
        showloading()
        client.newCall(request).enqueue(object : Callback {
            // A network failure only hides the dialog; no message is shown and the form keeps its
            // contents.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    hideloading()
                }
            }

            // OkHttp runs this on a background thread, which is why the dialog and message changes
            // below are posted with runOnUiThread.
            override fun onResponse(call: Call, response: Response?) {
                // The body can be read only once, so it is read here before branching; only the
                // toast for unexpected codes uses it.
                var response_body = response?.body()?.string()
                runOnUiThread {
                    hideloading()
                }
                if (response?.code() == 200) {
                    // set login data
                    LoginActivity.newaccount_username = username
                    // The password is read from the field when the reply arrives, so it is
                    // whatever the field holds at that moment, not necessarily what was sent.
                    LoginActivity.newaccount_password = findViewById<EditText>(R.id.tf_password_createaccount).text.toString()

                    finish()
                } else if (response?.code() == 409) {
                    runOnUiThread {
                        var dialog: AlertDialog = AlertDialog.Builder(
                            this@CreateAccountActivity,
                            R.style.CustomAlertDialog
                        ).create()
                        // The dialog strings come from SoularCustomClass2!!.mContext resources;
                        // either !! throws if that value is null.
                        dialog.setTitle(SoularCustomClass2!!.mContext!!.resources.getString(R.string.attention))
                        dialog.setMessage(SoularCustomClass2!!.mContext!!.resources.getString(R.string.usernametaken))

                        // The OK listener is empty, so pressing it just closes the dialog and
                        // leaves the form open for another username.
                        dialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            SoularCustomClass2!!.mContext!!.resources.getString(R.string.ok),
                            DialogInterface.OnClickListener { dialog, which ->
                            })

                        dialog.show()

                    }
                } else {
                    runOnUiThread {
                        // The leading "" makes this string concatenation, so a null body or code
                        // prints as "null" instead of failing.
                        Toast.makeText(this@CreateAccountActivity,"" + response_body + " " + response?.code(),Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }




    /**
     * Sets the layout and header font, wires the back and create buttons, and attaches three
     * TextWatchers that each act only in afterTextChanged and leave the other two callbacks empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_createaccount)
        // createFromAsset throws if the font file is not in the assets, which would stop onCreate.
        val typeface = Typeface.createFromAsset(this.applicationContext.assets, "fonts/Maven-Pro-Light-300-Regular.ttf")
        findViewById<TextView>(R.id.createaccount_header).typeface = typeface

        findViewById<ImageButton>(R.id.btn_back_createaccount).setOnClickListener {
            finish()

        }

        findViewById<Button>(R.id.btn_createaccount).setOnClickListener {
            createaccount()
        }

        // watcher for tf username
        findViewById<EditText>(R.id.tf_username_createaccount).addTextChangedListener(object : TextWatcher {
            // Re-reads the field rather than using p0; any text the platform email pattern
            // rejects, empty text included, shows invalidemail in red.
            override fun afterTextChanged(p0: Editable?) {
                if (!isValidEmail(findViewById<EditText>(R.id.tf_username_createaccount).text.toString())) {
                    findViewById<TextView>(R.id.tf_username_createaccount_feedback).text = resources.getString(R.string.invalidemail)
                    findViewById<TextView>(R.id.tf_username_createaccount_feedback).setTextColor(resources.getColor(R.color.dana_red))
                } else {
                    findViewById<TextView>(R.id.tf_username_createaccount_feedback).text = resources.getString(R.string.ok)
                    findViewById<TextView>(R.id.tf_username_createaccount_feedback).setTextColor(resources.getColor(R.color.colorAccent))
                }
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        // watcher for tf password
        findViewById<EditText>(R.id.tf_password_createaccount).addTextChangedListener(object : TextWatcher {
            // Updates two feedback lines, strength and confirmation match, because changing the
            // password can break or restore a match even though the confirmation field did not
            // change.
            override fun afterTextChanged(p0: Editable?) {
                if (findViewById<EditText>(R.id.tf_password_createaccount).text.toString().length < 7) {
                    findViewById<TextView>(R.id.tf_password_createaccount_feedback).text = resources.getString(R.string.min7char)
                    findViewById<TextView>(R.id.tf_password_createaccount_feedback).setTextColor(resources.getColor(R.color.dana_red))
                } else {
                    // Reached only for 7 or more characters. VeryWeak and Weak show red,
                    // Reasonable shows the medium text in a fixed colour, and Good or any other
                    // level shows the strong text in the accent colour.
                    var field_password_strength = PasswordUtil.calculatePasswordStrength(findViewById<EditText>(R.id.tf_password_createaccount).text.toString())
                    if (field_password_strength == PasswordUtil.PasswordStrength.Weak || field_password_strength == PasswordUtil.PasswordStrength.VeryWeak) {
                        findViewById<TextView>(R.id.tf_password_createaccount_feedback).text = resources.getString(R.string.passwordweak)
                        findViewById<TextView>(R.id.tf_password_createaccount_feedback).setTextColor(resources.getColor(R.color.dana_red))
                    } else if (field_password_strength == PasswordUtil.PasswordStrength.Reasonable) {
                        findViewById<TextView>(R.id.tf_password_createaccount_feedback).text = resources.getString(R.string.passwordmedium)
                        // An opaque colour given directly as ARGB components rather than as a
                        // colour resource.
                        findViewById<TextView>(R.id.tf_password_createaccount_feedback).setTextColor(Color.argb(255, 220,185, 0))
                    } else if (field_password_strength == PasswordUtil.PasswordStrength.Good) {
                        findViewById<TextView>(R.id.tf_password_createaccount_feedback).text = resources.getString(R.string.passwordstrong)
                        findViewById<TextView>(R.id.tf_password_createaccount_feedback).setTextColor(resources.getColor(R.color.colorAccent))
                    } else {
                        findViewById<TextView>(R.id.tf_password_createaccount_feedback).text = resources.getString(R.string.passwordstrong)
                        findViewById<TextView>(R.id.tf_password_createaccount_feedback).setTextColor(resources.getColor(R.color.colorAccent))
                    }

                }

                // An empty confirmation while the password has text counts as a mismatch and shows
                // passwordnomatch.
                if (findViewById<EditText>(R.id.tf_passwordconfirm_createaccount).text.toString() != findViewById<EditText>(R.id.tf_password_createaccount).text.toString()) {
                    findViewById<TextView>(R.id.tf_passwordconfirm_createaccount_feedback).text = resources.getString(R.string.passwordnomatch)
                    findViewById<TextView>(R.id.tf_passwordconfirm_createaccount_feedback).setTextColor(resources.getColor(R.color.dana_red))
                } else {
                    findViewById<TextView>(R.id.tf_passwordconfirm_createaccount_feedback).text = resources.getString(R.string.ok)
                    findViewById<TextView>(R.id.tf_passwordconfirm_createaccount_feedback).setTextColor(resources.getColor(R.color.colorAccent))
                }
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        // watcher for tf passwordconfirm
        findViewById<EditText>(R.id.tf_passwordconfirm_createaccount).addTextChangedListener(object : TextWatcher {
            // Same comparison as in the password watcher, so the match feedback is current
            // whichever of the two fields was edited last.
            override fun afterTextChanged(p0: Editable?) {
                if (findViewById<EditText>(R.id.tf_passwordconfirm_createaccount).text.toString() != findViewById<EditText>(R.id.tf_password_createaccount).text.toString()) {
                    findViewById<TextView>(R.id.tf_passwordconfirm_createaccount_feedback).text = resources.getString(R.string.passwordnomatch)
                    findViewById<TextView>(R.id.tf_passwordconfirm_createaccount_feedback).setTextColor(resources.getColor(R.color.dana_red))
                } else {
                    findViewById<TextView>(R.id.tf_passwordconfirm_createaccount_feedback).text = resources.getString(R.string.ok)
                    findViewById<TextView>(R.id.tf_passwordconfirm_createaccount_feedback).setTextColor(resources.getColor(R.color.colorAccent))
                }
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
    }



    /**
     * Builds a new Dialog on every call; setCancelable(false) keeps back presses from closing it,
     * so only hideloading dismisses it.
     */
    fun showloading() {
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog!!.setCancelable(false)
        // A transparent window background leaves only the dialog layout's own content visible.
        progressDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog!!.show()
    }
    fun hideloading() {
        // Does nothing when no dialog has been created yet or it is already dismissed, so the
        // failure and response paths can both call this.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    /**
     * The empty check returns false before the matcher runs; otherwise the whole string must match
     * Patterns.EMAIL_ADDRESS, and a partial match fails.
     */
    fun isValidEmail(target: CharSequence): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }
}
