/*
 * Reads and writes NDEF data on NFC tags for an activity. The activity turns foreground dispatch
 * on with enableNFCInForeground and off with disableNFCInForeground; the platform expects these
 * calls to be paired around the resumed state. The tag intent that then arrives goes either to
 * createNFCMessage, which writes a URI record, or to retrieveNFCMessage, which reads the first
 * record's payload as text. Writing first tries a tag already formatted for NDEF, then falls back
 * to formatting an NdefFormatable tag with the message.
 */
package com.gallanor.danalockde.locksettings

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable

import java.io.IOException

object NFCUtil {
    /**
     * Appends the payload to a fixed URI prefix to build a single URI record. It returns false
     * when the intent is null or the write does not succeed.
     */
    fun createNFCMessage(payload: String, intent: Intent?): Boolean {
        val pathPrefix = "https://deeplinks.example/?mac="
        val nfcRecord = NdefRecord.createUri(pathPrefix + payload)
        val nfcMessage = NdefMessage(nfcRecord)
        intent?.let {
            val tag = it.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            return writeMessageToTag(nfcMessage, tag)
        }
        return false
    }

    fun retrieveNFCMessage(intent: Intent?): String {
        // This default text is returned unchanged when the intent is null or its action is not
        // NDEF_DISCOVERED.
        var tagContent = "Touch NFC tag to read data"
        if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {
            val ndefMessages = getNDefMessages(intent)
            // When the intent carries no messages, getNDefMessages returns one placeholder message
            // with one record, so index 0 is present in that case.
            val ndefRecords = ndefMessages[0].records
            val records = ndefRecords
            if (records != null) {
                val recordCount = records.size
                for (index in 0 until recordCount) {
                    val ndefRecordData = records[index]
                    val payload = ndefRecordData?.payload
                    if (payload != null) {
                        // Kotlin's String(ByteArray) decodes as UTF-8. The loop stops at the first
                        // record with a payload; for the placeholder record that payload has zero
                        // bytes.
                        tagContent = String(payload)
                        break
                    }
                }
            }
        }
        return tagContent
    }

    private fun getNDefMessages(intent: Intent): Array<NdefMessage> {
        val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        return if (rawMessages != null) {
            rawMessages.map { it as NdefMessage }.toTypedArray()
        } else {
            val emptyPayload = ByteArray(0)
            arrayOf(
                NdefMessage(
                    arrayOf(
                        NdefRecord(
                            NdefRecord.TNF_UNKNOWN,
                            emptyPayload,
                            emptyPayload,
                            emptyPayload
                        )
                    )
                )
            )
        }
    }

    fun disableNFCInForeground(nfcAdapter: NfcAdapter, activity: Activity) {
        nfcAdapter.disableForegroundDispatch(activity)
    }

    fun <T> enableNFCInForeground(
        nfcAdapter: NfcAdapter,
        activity: Activity,
        classType: Class<T>
    ) {
        // SINGLE_TOP lets an activity already on top receive the tag through onNewIntent rather
        // than as a new instance. FLAG_MUTABLE lets the system add the tag extras to this intent.
        val pendingIntent = PendingIntent.getActivity(
            activity,
            0,
            Intent(activity, classType).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        val tagDetected = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        val nfcIntentFilters = arrayOf(tagDetected)

        // Each inner array lists technologies a tag must all support, and the outer array lists
        // alternatives. So a tag matches if it supports either Ndef or NdefFormatable.
        val techList = arrayOf(
            arrayOf(Ndef::class.java.name),
            arrayOf(NdefFormatable::class.java.name)
        )
        nfcAdapter.enableForegroundDispatch(
            activity,
            pendingIntent,
            nfcIntentFilters,
            techList
        )
    }

    private fun writeMessageToTag(nfcMessage: NdefMessage, tag: Tag?): Boolean {
        try {
            with(Ndef.get(tag)) {
                return this?.let {
                    connect()
                    // A message larger than the tag's capacity is refused before writing; for
                    // example, a 200-byte message on a 137-byte tag returns false.
                    if (maxSize < nfcMessage.toByteArray().size) {
                        return false
                    }

                    if (isWritable) {
                        // The tag is written and closed only when it reports itself writable; a
                        // read-only tag returns false.
                        this@with.writeNdefMessage(nfcMessage)
                        close()
                    } else {
                        return false
                    }
                    true
                }
                    ?: with(NdefFormatable.get(tag)) {
                        // If the data hasn't been formatted using the NFC Data Exchange Format,
                        // it maybe returns null and we can try formatting it
                        if (this != null) {
                            try {
                                connect()
                                format(nfcMessage)
                                close()
                            } catch (e: IOException) {
                                return false
                            }

                            return true
                        }
                        false
                    }
            }
        } catch (e: java.lang.Exception) {

        }
        // Any exception thrown in the Ndef branch is caught above and ends here, so the caller
        // sees false rather than an exception.
        return false
    }
}
