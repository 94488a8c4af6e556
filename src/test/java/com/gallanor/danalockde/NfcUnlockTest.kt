package com.gallanor.danalockde

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.widget.ImageButton
import android.widget.Switch
import com.gallanor.danalockde.locksettings.LocksettingsNfcUnlockActivity
import nfc.NfcTagStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.DanaServerStandIn

@RunWith(RobolectricTestRunner::class)
class NfcUnlockTest {
    private val lock = "AA:BB:CC:DD:EE:01"
    private lateinit var server: DanaServerStandIn

    @Before
    fun setUp() {
        server = freshServer()
        server.addV2Lock(USER, lock, "Front door", 9, ByteArray(48) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 })
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    @Test
    fun theNfcScreenWritesATagWhoseLinkOpensTheLock() {
        logInWithKeys()
        val screen = Robolectric.buildActivity(LocksettingsNfcUnlockActivity::class.java).setup()
        screen.get().findViewById<Switch>(R.id.switch_nfcunlock_active).performClick()
        assertEquals(setOf(lock), prefs.getStringSet("com.gallanor.danalockde.currentNFClocks", null))

        screen.get().findViewById<ImageButton>(R.id.btn_nfcunlock_writetag).performClick()
        val tag = NfcTagStandIn()
        tag.holdTo(shadowOf(NfcAdapter.getDefaultAdapter(screen.get())).intent, screen.get())
        screen.newIntent(shadowOf(screen.get()).nextStartedActivity)   // single top: the screen gets the tag
        assertEquals(screen.get().getString(R.string.nfctag_programmed), ShadowToast.getTextOfLatestToast())
        val link = tag.written.records[0].toUri()
        assertEquals("https://deeplinks.example/?mac=$lock", link.toString())

        // the phone reads the tag: its link opens the app, which opens the main screen on that lock
        val view = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(view, 0)!!.activityInfo
        assertEquals(LoginActivity::class.java.name, handler.name)
        val login = Robolectric.buildActivity(LoginActivity::class.java, view.setClassName(handler.packageName, handler.name)).setup().get()
        val main = shadowOf(login).nextStartedActivity
        assertEquals(lock, main.getStringExtra("macFromNfc"))
    }
}
