package com.gallanor.danalockde

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's "myprefs", where the app keeps its state. */
val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE)

/** Logs USER in on the login screen and opens the main screen, which fetches and stores his keys. */
fun logInWithKeys(): MainActivity {
    val launcher = Intent(Intent.ACTION_MAIN).setClassName("com.gallanor.danalockde", LoginActivity::class.java.name)
    val login = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
    login.findViewById<EditText>(R.id.tf_username).setText(USER)
    login.findViewById<EditText>(R.id.tf_password).setText(PASSWORD)
    login.findViewById<Button>(R.id.btn_login).performClick()
    var next: Intent? = null
    waitFor("the main screen") { next = shadowOf(login).nextStartedActivity; next != null }
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    waitFor("the keys") { prefs.getString("com.gallanor.danalockde.userkeys", "")!!.isNotEmpty() && MainActivity.rVkeys.isNotEmpty() }
    return main
}
