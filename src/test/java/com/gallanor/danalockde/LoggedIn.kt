package com.gallanor.danalockde

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallanor.danalockde.locksettings.LocksettingsActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's "myprefs", where the app keeps its state. */
fun appPrefs() = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE)

/** Logs the user in on the launcher's login screen as he does; returns the intent of the main screen it opens. */
fun logInToMainScreen(user: String = USER, password: String = PASSWORD): Intent {
    // A launcher-style start by explicit class name, with no data, so the login runs from the
    // typed fields.
    val launcher = Intent(Intent.ACTION_MAIN).setClassName("com.gallanor.danalockde", LoginActivity::class.java.name)
    val login = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
    login.findViewById<EditText>(R.id.tf_username).setText(user)
    login.findViewById<EditText>(R.id.tf_password).setText(password)
    login.findViewById<Button>(R.id.btn_login).performClick()
    var next: Intent? = null
    // The login answer comes back on a network thread, so the started activity is polled for while
    // the looper runs its callback.
    waitFor("the main screen") { next = shadowOf(login).nextStartedActivity; next != null }
    return next!!
}

/** Logs USER in on the login screen and opens the main screen, which fetches and stores his keys. */
fun logInWithKeys(): MainActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java, logInToMainScreen()).setup().get()
    // Waits for both the stored keys and the screen's static key list, so callers can rely on
    // either.
    waitFor("the keys") { appPrefs().getString("com.gallanor.danalockde.userkeys", "")!!.isNotEmpty() && MainActivity.rVkeys.isNotEmpty() }
    return main
}

/**
 * From the main screen, the selected lock's settings (in range: read from the lock), then a tap on
 * the row labelled [row]: returns the intent of the screen it opens.
 */
fun openLockSettingsRow(main: MainActivity, row: String): Intent {
    LocksettingsActivity.msettings = null   // static: the settings an earlier screen read
    main.findViewById<Button>(R.id.btn_locksettings).performClick()
    val settings = Robolectric.buildActivity(LocksettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    // Also waits until the BLE service is no longer busy, so the next step does not start while
    // the lock read still holds it.
    waitFor("the lock's settings") { LocksettingsActivity.msettings != null && !SoularCustomClass2.bluetoothLeEkeyService_busy }
    // A RecyclerView outside a window has no children until measured and laid out; the tall 5000
    // px box lets more of the settings rows be bound.
    val list = settings.findViewById<RecyclerView>(R.id.locksettingsrecyclerView).apply { measure(0, 0); layout(0, 0, 1000, 5000) }
    (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.row_locksettings_name)?.text == row }.performClick()
    var next: Intent? = null
    // Each nextStartedActivity call takes the intent off the queue, so the first non-null one is
    // kept.
    waitFor("the screen of $row") { next = shadowOf(settings).nextStartedActivity; next != null }
    return next!!
}
