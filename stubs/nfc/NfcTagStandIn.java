package nfc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

/**
 * Stands in for a blank, writable NFC tag (type 2, 144 bytes) and the phone's NFC service that
 * talks to it: the INfcTag binder that android.nfc.tech.Ndef calls. {@link #tag()} is the Tag
 * the system would dispatch when the tag is held to the phone, {@link #holdTo} dispatches it to an
 * activity's foreground dispatch as the NFC service does; {@link #written} is what the app wrote
 * on it.
 */
public class NfcTagStandIn extends INfcTag.Stub {
    private static final int HANDLE = 1;
    public NdefMessage written;

    /** The Tag as discovered: NDEF technology, read-write, empty. */
    public Tag tag() {
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 144);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(new byte[] {4, 1, 2, 3, 4, 5, 6}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, HANDLE, 1L, this);
        // Robolectric's shadow of BasicTagTechnology.connect() doesn't reach this service, so the
        // tag comes with NDEF selected, as the service's connect would leave it.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    /** The tag is held to the phone while an activity has foreground dispatch on (its PendingIntent). */
    public void holdTo(PendingIntent foregroundDispatch, Context context) throws PendingIntent.CanceledException {
        foregroundDispatch.send(context, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag()));
    }

    @Override public int connect(int handle, int technology) { return 0; }
    @Override public int reconnect(int handle) { return 0; }
    @Override public int[] getTechList(int handle) { return new int[] {TagTechnology.NDEF}; }
    @Override public boolean isNdef(int handle) { return true; }
    @Override public boolean isPresent(int handle) { return true; }
    /**
     * Always null here, unlike the NFC service, which carries raw frames to the tag;
     * BasicTagTechnology then throws IOException.
     */
    @Override public TransceiveResult transceive(int handle, byte[] data, boolean raw) { return null; }
    @Override public NdefMessage ndefRead(int handle) { return written; }
    @Override public int ndefWrite(int handle, NdefMessage message) { written = message; return 0; }
    /**
     * Refuses read-only locking, unlike the real service on a lockable tag.
     */
    @Override public int ndefMakeReadOnly(int handle) { return -1; }
    @Override public boolean ndefIsWritable(int handle) { return true; }
    @Override public int formatNdef(int handle, byte[] key) { return -1; }
    @Override public Tag rediscover(int handle) { return tag(); }
    @Override public int setTimeout(int technology, int timeout) { return 0; }
    @Override public int getTimeout(int technology) { return 0; }
    @Override public void resetTimeouts() {}
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    @Override public int getMaxTransceiveLength(int technology) { return 253; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
}
