package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.welviro.dmi.models.PinCode
import com.welviro.dmi.models.PinCodeTimeRestrictionDateTime
import com.welviro.dmi.models.PinCodeTimeRestrictionRule
import com.welviro.dmi.models.PinCodeTimeRestrictionRuleTime
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R

import java.util.Locale

import org.json.JSONObject

/**
 * Edits one keypad PIN code and its time rule as LocksettingsDanapadActivity hands them over: the
 * code (pinToEdit, its digits danapadPinToEditString) and the rule the lock holds for it (mRule over
 * Bluetooth; over the bridge the first rule as JSON text, danapadPinToEditRuleBridge). Save hands
 * the new code and rule back in pinToEdit and mRule and sets pinWasChanged; the keypad screen then
 * writes them to the lock (pinPositionToEdit is the slot it replaces). The rule is edited as its
 * start and end ("yyyy-MM-dd HH:mm"; both empty: no rule); its weekdays and daily times stay as the
 * lock had them (none for a new rule). Over the bridge (the lock not seen over Bluetooth) the rule is
 * only shown: the bridge has no operation that writes one. Save refuses a PIN the keypad screen's
 * add would refuse, and a start or end not in that form, before anything changes.
 */
class LocksettingsDanapadEditpin : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsdanapadeditpin)
        findViewById<TextView>(R.id.danapadeditpin_header).typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        findViewById<ImageButton>(R.id.btn_back_danapadeditpin).setOnClickListener { finish() }

        // Without a PIN to edit the screen stays empty, and Save gets no listener.
        val pin = LocksettingsDanapadActivity.pinToEdit ?: return
        val bridgeRule = LocksettingsDanapadActivity.danapadPinToEditRuleBridge
        // Non-empty bridge JSON takes precedence over mRule.
        val rule = if (bridgeRule != "") ruleFromJson(JSONObject(bridgeRule)) else LocksettingsDanapadActivity.mRule
        val from = findViewById<EditText>(R.id.danapadeditpin_from)
        val to = findViewById<EditText>(R.id.danapadeditpin_to)
        findViewById<EditText>(R.id.danapadeditpin_pin).setText(LocksettingsDanapadActivity.danapadPinToEditString)
        // Zero-padded by text(), so month 3 and minute 5 show as 03 and 05. Without a rule the
        // field is empty.
        from.setText(rule?.from?.dateTime?.let { text(it) } ?: "")
        to.setText(rule?.to?.dateTime?.let { text(it) } ?: "")
        // A lock with no lastseen entry was not seen over Bluetooth, so the rule is read-only.
        val bridge = MainActivity.mAllDevices_lastseen[MainActivity.rVkeys[MainActivity.rVkeys_selected].uppercase()] == null
        from.isEnabled = !bridge
        to.isEnabled = !bridge
        findViewById<Button>(R.id.btn_save_danapadeditpin).setOnClickListener {
            val digits = findViewById<EditText>(R.id.danapadeditpin_pin).text.toString()
            // 4 to 10 digits, the same limits as the keypad screen's add. Too long shows pinmax10;
            // too short, pinmin4.
            if (digits.length !in 4..10) {
                Toast.makeText(this, if (digits.length > 10) R.string.pinmax10 else R.string.pinmin4, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Both fields blank means no rule. Otherwise both must have the form "yyyy-MM-dd
            // HH:mm", and the first field that doesn't shows its hint.
            val badTime = if (from.text.isBlank() && to.text.isBlank()) null
                else listOf(from, to).firstOrNull { !it.text.trim().matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) }
            if (badTime != null) {
                Toast.makeText(this, badTime.hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Keeps the slot's id and status. Each character becomes its digit value, so "1234"
            // gives bytes 1, 2, 3, 4.
            LocksettingsDanapadActivity.pinToEdit = PinCode(pin.id, pin.status, digits.map { Character.getNumericValue(it).toByte() }.toByteArray())
            LocksettingsDanapadActivity.mRule = if (from.text.isBlank() && to.text.isBlank()) null
                else PinCodeTimeRestrictionRule(rule?.handle ?: 0, time(from.text.toString(), rule?.from), time(to.text.toString(), rule?.to))
            LocksettingsDanapadActivity.pinWasChanged = true
            finish()
        }
    }

    private fun text(d: PinCodeTimeRestrictionDateTime) =
        String.format(Locale.UK, "%04d-%02d-%02d %02d:%02d", d.year, d.month, d.dayOfMonth, d.hour, d.minute)

    // "yyyy-MM-dd HH:mm", with the weekdays and daily time of the time it replaces
    private fun time(text: String, old: PinCodeTimeRestrictionRuleTime?): PinCodeTimeRestrictionRuleTime {
        // Splitting on non-digits gives exactly five numbers, which the form check on Save
        // ensures: year, month, day, hour, minute.
        val n = text.trim().split(Regex("\\D+")).map { it.toInt() }
        return PinCodeTimeRestrictionRuleTime(PinCodeTimeRestrictionDateTime(n[0], n[1], n[2], n[3], n[4]), old?.weekDay ?: 0, old?.weekHour ?: 0, old?.weekMinute ?: 0)
    }

    // a rule as the bridge returns it: {handle, from:{year, month, day_of_month, hour, minute, weekday, week_hour, week_minute}, to:{…}}
    private fun ruleFromJson(rule: JSONObject): PinCodeTimeRestrictionRule {
        // getInt throws JSONException if a field is missing from the bridge's JSON.
        fun time(t: JSONObject) = PinCodeTimeRestrictionRuleTime(
            PinCodeTimeRestrictionDateTime(t.getInt("year"), t.getInt("month"), t.getInt("day_of_month"), t.getInt("hour"), t.getInt("minute")),
            t.getInt("weekday").toByte(), t.getInt("week_hour"), t.getInt("week_minute"))
        return PinCodeTimeRestrictionRule(rule.getInt("handle"), time(rule.getJSONObject("from")), time(rule.getJSONObject("to")))
    }
}
