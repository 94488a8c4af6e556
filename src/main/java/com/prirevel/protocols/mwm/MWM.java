/*
 * Runs a request and reply command protocol with a lock over a Bluetooth LE link, keeping all
 * state in one lazily created shared instance. Each command builds an MWMPacket from a group byte,
 * a command byte and an optional payload, stores the caller's continuation and hands the bytes to
 * the registered output handler, encrypted once a session key is set. Replies come in through
 * dataReceived, are parsed by MWMHandler, decrypted when needed and passed to the stored
 * continuation, so only one plain command can be pending at a time. Login chains three commands
 * and ends with a session key, while connect clears it. setDataGeneratedCallback must run before
 * any command, because execute calls the handler unchecked.
 */
package com.prirevel.protocols.mwm;

import android.os.SystemClock;

import com.prirevel.BluetoothLeEkeyService;
import com.prirevel.devices.models.DanaDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;
import com.prirevel.utils.ByteUtils;

import java.util.Map;

public class MWM {

	/**
	 * Byte positions within a settings array, running from direction at 0 to sensor at 9.
	 */
	static final int DIR_OFFSET = 0;
	static final int SPEED_OFFSET = 1;
	static final int MODE_OFFSET = 2;
	static final int DEGREES_OFFSET = 3;
	static final int NCTIME_OFFSET = 4;
	static final int SOUND_OFFSET = 5;
	static final int TURNANDGO_OFFSET = 6;
	static final int UNLATCHHOLD_OFFSET = 7;
	static final int ASYNC_OFFSET = 8;
	static final int SENSOR_OFFSET = 9;

	/**
	 * Subcommand bytes sent as the payload of the rotation sensor command (0x01, 0x07): 0 starts
	 * auto-calibration and 1 stores the current position as the set point.
	 */
	private static final byte MWMAPI_COMMAND_LOCK_ROTATION_SENSOR_SUBCOMMAND_AUTO_CALIBRATE = 0;
	private static final byte MWMAPI_COMMAND_LOCK_ROTATION_SENSOR_SUBCOMMAND_SET_POINT = 1;

	/**
	 * Last reply parsed by dataReceived, replaced by its decrypted form when the session key
	 * applies.
	 */
	private MWMPacket lastPacket;
	/**
	 * Output handler that every outgoing packet goes through, always with 0 as its first argument.
	 */
	private BluetoothLeEkeyService.BleIOHandlerOut mDataGeneratedMWMCallback;
	/**
	 * Continuation for the one command awaiting a reply; a second execute before the reply
	 * replaces it.
	 */
	private MWMResultContinuation mMWMResultCallback;
	/**
	 * Continuation for a whole login or addLock chain, kept while the intermediate commands use
	 * mMWMResultCallback.
	 */
	private MWMResultContinuation mMWMLoginResultCallback;
	/**
	 * Key used by the login chain; login clears it once the nonce step has derived
	 * encryptionKeyToValidate.
	 */
	private DLV2Key mKey;
	/**
	 * Caller's continuation for getNonce, run by the internal continuation after it has derived
	 * the key.
	 */
	private MWMResultContinuation getNonceCallBack;

	/**
	 * PLEK bytes XOR the lock's nonce; sendChallenge turns this value into the session key.
	 */
	private byte[] encryptionKeyToValidate;
	/**
	 * While non-null, execute encrypts outgoing packets and dataReceived decrypts DONE replies;
	 * connect resets it to null.
	 */
	private byte[] sessionKey;
	private boolean blueRadioes;

	private static MWM me;

	/**
	 * Creates the instance on first use; every static entry point reads and writes this one
	 * object.
	 */
	private static MWM me() {
		return me == null ? (me = new MWM()) : me ;
	}
	
	public static interface LockLogItem {
		public long getLockTime();
		public int getErrors();
		public int getUnlatches();
		public int getLatches();
		public int getBatteryValue();
	}

	/**
	 * Thrown by checkMWMStatus with the non-OKAY status; the chained continuations in login and
	 * addLock catch it and pass the failing result on.
	 */
	public static class MWMStackRuntimeException extends RuntimeException {
		DanaDevice.Status mStatus;
		public MWMStackRuntimeException(DanaDevice.Status mwmStatus) {
			super();
			mStatus = mwmStatus;
		}
		public DanaDevice.Status getStatus() {
			return mStatus;
		}
	}

	public static class IntroInfo {
		int designId;
		int peripheralFlags;
		String mcuFirmwareVersion;
		String rfFirmwareVersion;
		public int getPeripheralFlags() {
			return peripheralFlags;
		}
		public String getMcuFirmwareVersion() {
			return mcuFirmwareVersion;
		}
		public String getRfFirmwareVersion() {
			return rfFirmwareVersion;
		}
		public int getDesignId() {
			return designId;
		}
		/**
		 * Byte 0 is the design id, byte 1 the flags and the rest are characters split at '|'
		 * (0x7C), so at least two bytes are required. Example: {5, 0x81, 'A', '|', 'B'} gives id
		 * 5, flags 129, rf "A" and mcu "B". The mask ~0 keeps every bit, so a first byte of 0x80
		 * or more gives a negative id, while the flags are masked to 0 to 255.
		 */
		public IntroInfo(byte[] result) {
			StringBuffer rfFirmware = new StringBuffer(), mcuFirmware = new StringBuffer();
			int continueHasReached = 0x00;
			designId = result[0] & ~0;
			peripheralFlags = result[1] & 0xFF;
			// rf firmware and mcu firmware are separated by '|'
			for (int i = 2; i < result.length; i++) {
				byte b = result[i];
				if (b == 0x7C) {
					// After the first separator, later '|' bytes are skipped too, so they never
					// reach the mcu string.
					continueHasReached = 1;
					continue;
				}
				if (continueHasReached != 0)
					mcuFirmware.append((char) b);
				else
					rfFirmware.append((char) b);
			}
			// Without any separator both version strings stay null, even if characters followed
			// the flags.
			if (continueHasReached !=0) {
				mcuFirmwareVersion = mcuFirmware.toString();
				rfFirmwareVersion = rfFirmware.toString();
			}
			MLog.i("designId: ", this.designId, ", peripheralFlags: ", peripheralFlags, ", mcuFirmwareVersion: ", this.mcuFirmwareVersion, ", rfFirmwareVersion: ", this.rfFirmwareVersion);
		}
	}

	public interface MWMResult {
		public DanaDevice.Status getStatus();
		public byte[] getNonce();
		public Map<LockSetting, Integer> getSettings();
		public Map<LockSetting, Integer> getUMV1Settings();
		public Map<LockSetting, Integer> getUMV2Settings();
		public String getNewBase64encodedSlek();
		public byte[] getNewSlekAsBytes();
		public IntroInfo getBasicIntroInfo();
		public byte[] getSessionKey(byte[] clientChallenge, byte[] ekcc);
		public LockLogItem getLogItem();
	}

	public interface MWMResultContinuation {
		public void callback(MWMResult mwmResult);
	}

	public static void setDataGeneratedCallback(BluetoothLeEkeyService.BleIOHandlerOut dataGenerated) {
		me().mDataGeneratedMWMCallback = dataGenerated;
	}

	/**
	 * The callback is stored before sending; the packet is encrypted with the session key when one
	 * exists, otherwise sent plain.
	 */
	private static void execute(MWMResultContinuation callback, MWMPacket packet) {
		me().mMWMResultCallback = callback;
		if (me().sessionKey != null) {
			me().mDataGeneratedMWMCallback.run(0, packet.asEncryptedByteArray(me().sessionKey));
		} else {
			me().mDataGeneratedMWMCallback.run(0, packet.asByteArray());
		}
	}

	/**
	 * The field is cleared before the continuation runs, so a continuation that sends the next
	 * command keeps its new callback.
	 */
	private static void applyCallback(MWMResult mwmPacket) {
		MWMResultContinuation mwr = me().mMWMResultCallback;
		me().mMWMResultCallback = null;
		mwr.callback(mwmPacket);
	}

	/**
	 * Drops the session key so that later packets go plain, then answers at once with null, which
	 * checkMWMStatus accepts as success.
	 */
	public static void connect(MWMResultContinuation callback) {
		me().sessionKey = null;
		callback.callback(null);
	}

	public static void identify(MWMResultContinuation callback) {
		execute( callback, new MWMPacket((byte) 0x03, (byte) 0x11));
	}

	/**
	 * Runs plcirLogin, then getNonce, then sendChallenge, checking each reply's status. Success
	 * clears the stored login continuation before calling it; a failure at any step hands that
	 * step's result to the same continuation.
	 */
	public static void login(DLV2Key mKey, final MWMResultContinuation mMWMLoginResultCallback) {
		MWM.me().mMWMLoginResultCallback = mMWMLoginResultCallback;
		MWM.me().mKey = mKey;
		MWM.plcirLogin(MWM.me().mKey, new MWMResultContinuation() {
			@Override
			public void callback(MWMResult mwmResult) {
				try {
					MWM.checkMWMStatus(mwmResult, "callback from mwm.plcirLogin");
					MWM.getNonce(MWM.me().mKey, new MWMResultContinuation() {
						@Override
						public void callback(MWMResult mwmResult) {
							try { 
								MWM.checkMWMStatus(mwmResult, "callback from mwm.getNonce");
								// The nonce continuation has already derived
								// encryptionKeyToValidate, so the key is no longer needed.
								MWM.me().mKey = null;
								MWM.sendChallenge(MWM.me().encryptionKeyToValidate, new MWMResultContinuation() {
									@Override
									public void callback(MWMResult mwmResult) {
										try {
											MWM.checkMWMStatus(mwmResult, "callback from mwm.sendChallenge");
											final MWMResultContinuation mwmrc = MWM.me().mMWMLoginResultCallback;
											MWM.me().mMWMLoginResultCallback = null;
											mwmrc.callback(mwmResult);
										} catch (MWMStackRuntimeException e) {
											MWM.me().mMWMLoginResultCallback.callback(mwmResult);
										}
									}
								});
							} catch (MWMStackRuntimeException e) { 
								MWM.me().mMWMLoginResultCallback.callback(mwmResult);
							}
					}
					});
				} catch (MWMStackRuntimeException e) {
					MLog.e("try / catch, error: ", mwmResult.getStatus());
					MWM.me().mMWMLoginResultCallback.callback(mwmResult);
				}
			}
		});
	}

	/**
	 * Builds a 53-byte payload: 0x01, then the key payload, then four bytes of seconds since boot
	 * from elapsedRealtime. The key payload must be at most 48 bytes; a 48-byte key fills bytes 1
	 * to 48 and the time fills 49 to 52, and any shorter key leaves zero bytes at the end.
	 */
	public static void plcirLogin(DLV2Key mKey, MWMResultContinuation callback) {
		byte[] slek = mKey.getPayloadBytes();
		long now_sec = SystemClock.elapsedRealtime()/1000;
		int payloadOffset = 1;
		byte[] payload = new byte[53];
		byte[] time_sec = ByteUtils.longTo4Bytes(now_sec);

		payload[0] = (byte) 0x01;
		System.arraycopy(slek, 0, payload, payloadOffset, slek.length);
		System.arraycopy(time_sec, 0, payload, payloadOffset + slek.length, time_sec.length);

		MLog.i(" \ncopy plcir:    1 -> len: ", slek.length,
			   " \ncopy TSMB:     ", ByteUtils.byteArrayToHexString(time_sec), ", ", payloadOffset + slek.length, " -> len: ", time_sec.length,
			   " \n ===> payload len: ", payloadOffset + slek.length + time_sec.length);

		MWMPacket packet = new MWMPacket((byte) 0x0A, (byte) 0x01, payload, 56);

		execute(callback, packet);
	}

	/**
	 * Sends command 0x0A/0x04 and wraps the caller's continuation. When the reply carries a nonce,
	 * the key to validate becomes the key's PLEK XOR that nonce; without one, the previous value
	 * stays. The reply is cast to MWMPacket.
	 */
	public static void getNonce(DLV2Key mKey, MWMResultContinuation nonceCallback) {
		me().getNonceCallBack = nonceCallback;
		MWM.me().mKey = mKey;
		MWMPacket packet = new MWMPacket((byte) 0x0A, (byte) 0x04, (byte) 0x00);
		execute(new MWMResultContinuation() {
			@Override
			public void callback(MWMResult mwmResult) {
				byte[] nonce = ((MWMPacket) mwmResult).getNonce();
				if (nonce != null) {
					me().encryptionKeyToValidate = ByteUtils.xor(me().mKey.getPLEKBytes(), nonce);
					MLog.i("getNonce, nonce: ", ByteUtils.byteArrayToHexString(nonce));
				}
				final MWMResultContinuation mwmrc = MWM.me().getNonceCallBack;
				MWM.me().getNonceCallBack= null;
				mwmrc.callback(mwmResult);
			}
		}, packet);
	}
	
	/**
	 * The session key is set only after execute, so the challenge itself goes out in the current
	 * mode, plain after connect, and only later traffic uses the new key.
	 */
	public static void sendChallenge(byte[] sessionKey, MWMResultContinuation callback) {
		byte[] sha1 = ByteUtils.sha1payload(sessionKey);
		execute(callback, new MWMPacket((byte) 0x0A, (byte) 0x06, sha1));
		me().sessionKey = sessionKey;
	}

	public static void zWaveRemote(MWMResultContinuation callback) {
		execute(callback, new MWMPacket((byte) 0x07, (byte) 0x03, (byte) 0x01));
	}
	
	public static void autoCalibrate(MWMResultContinuation callback) {
		execute(callback, new MWMPacket((byte) 0x01, (byte) 0x07, MWMAPI_COMMAND_LOCK_ROTATION_SENSOR_SUBCOMMAND_AUTO_CALIBRATE));
	}
	
	public static void saveCalibratePosition(MWMResultContinuation callback) {
		execute(callback, new MWMPacket((byte) 0x01, (byte) 0x07, MWMAPI_COMMAND_LOCK_ROTATION_SENSOR_SUBCOMMAND_SET_POINT));
	}

	public static void lock(MWMResultContinuation callback) {
		execute(callback, new MWMPacket((byte) 0x0C, (byte) 0x01, (byte) 0x01));
	}

	public static void unlock(MWMResultContinuation callback) {
		execute(callback, new MWMPacket((byte) 0x0C, (byte) 0x01, (byte) 0x00));
	}

	public static void getLockSettings(MWMResultContinuation callback) {
		execute(callback, new MWMPacket((byte) 0x01, (byte) 0x05));
	}

	/**
	 * Without RELAY_1_TIME_ACTIVE in the map nothing is sent and the callback never runs. The
	 * payload is the relay 1 time followed by the sound setting.
	 */
	public static void saveUMV1LockSettings(Map<LockSetting, Integer> settings, MWMResultContinuation callback) {
		if (settings.containsKey(LockSetting.RELAY_1_TIME_ACTIVE)) {
			byte[] payload = { MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.RELAY_1_TIME_ACTIVE, settings),
					MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.SOUND, settings)};
			execute(callback, new MWMPacket((byte) 0x01, (byte) 0x09, payload));
		}
	}
	
	/**
	 * Same guard as the UMV1 save. In mode 0 the relay 1 time replaces the Vout time, so mode 0
	 * with relay 1 time 5, relay 2 delay d and relay 2 active a gives {0, 0, 5, 0, 5, d, a}.
	 */
	public static void saveUMV2LockSettings(Map<LockSetting, Integer> settings, MWMResultContinuation callback) {
		if (settings.containsKey(LockSetting.RELAY_1_TIME_ACTIVE)) {
			byte mode = MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.UMV2_MODE, settings);
			byte voutTimeDelay = MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.VOUT_TIME_DELAY, settings);
			byte voutTimeActive = MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.VOUT_TIME_ACTIVE, settings);
			byte relay1TimeActive = MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.RELAY_1_TIME_ACTIVE, settings);
			byte relay2TimeDelay = MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.RELAY_2_TIME_DELAY, settings);
			byte relay2TimeActive = MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.RELAY_2_TIME_ACTIVE, settings);
			byte[] payload = (mode == (byte) 0) ? 
					// lock mode (no Vout) sets Vout time = Relay 1 Time
					new byte[] {mode, 0,	relay1TimeActive,			0, relay1TimeActive, relay2TimeDelay, relay2TimeActive} :
					new byte[] {mode, 0,	voutTimeActive,		0, relay1TimeActive, relay2TimeDelay, relay2TimeActive};
								
			MLog.d("mwm.saveSettings settings: ", settings, ", mode: ", mode, ", payload: ", ByteUtils.byteArrayToHexString(payload));
			execute(callback, new MWMPacket((byte) 0x01, (byte) 0x0C, payload));
		}
	}

	/**
	 * An 11-byte payload: the parameter id, then the lock settings, with a fixed 0x01 at index 3
	 * and 0x00 at the end.
	 */
	public static void saveLockSettings(Map<LockSetting, Integer> settings, MWMResultContinuation callback) {
		byte[] payload = {
				MWMSettingsUtils.getMWMLockSettingsParameterId(settings) // selectedId
				, MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.DIRECTION, settings) // turnToOpen
				, MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.SPEED, settings) // speedType
				, (byte) 0x01
				, MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.DEGREES, settings)
				, MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.AUTO_LOCK_TIMER, settings)
				, MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.SOUND, settings) // soundAlerts
				, MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.TWIST_ASSIST,settings)
				, MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.BRAKE_AND_GO_BACK,settings)
				, MWMSettingsUtils.getMWMSettingsByteOrDefault(LockSetting.BLOCKED_TO_BLOCKED,settings)
				, (byte) 0x00 // extraByte
		};
		execute(callback, new MWMPacket((byte) 0x01, (byte) 0x04, payload));
	}

	public static void getUMV1LockSettings(MWMResultContinuation callback) {
		final MWMPacket umv1SettingsPacket = new MWMPacket((byte) 0x01, (byte) 0x0A); 
		execute(callback, umv1SettingsPacket);
	}

	public static void getUMV2LockSettings(MWMResultContinuation callback) {
		final MWMPacket umv2SettingsPacket = new MWMPacket((byte) 0x11, (byte) 0x06); 
		execute(callback, umv2SettingsPacket);
	}

	/**
	 * Fetches the lock intro, then a new encryption key, and copies the key reply's slek (Base64
	 * and bytes) into the intro result before delivering it. A failing intro delivers the intro
	 * result; a failing key step delivers the key reply.
	 */
	public static void addLock(final MWMResultContinuation callback) {
		me().mMWMLoginResultCallback = callback;
		MWM.getLockIntro(new MWMResultContinuation() {
			@Override
			public void callback(final MWMResult mwmResult) {
				try {
					MWM.checkMWMStatus(mwmResult, "callback from mwm.getLockInfo");
					MWM.getNewEncryptionKey(new MWMResultContinuation() {
						@Override
						public void callback(MWMResult mwmResult2) {
							try {
								MWM.checkMWMStatus(mwmResult2, "callback from mwm.getEKOnline");
								((MWMPacket) mwmResult).slek = mwmResult2.getNewBase64encodedSlek();
								((MWMPacket) mwmResult).slekBytes = mwmResult2.getNewSlekAsBytes();
								me().mMWMLoginResultCallback.callback(mwmResult);
							} catch (MWMStackRuntimeException e) { 
								me().mMWMLoginResultCallback.callback(mwmResult2);
							}
						}
					});
				} catch (MWMStackRuntimeException e) {  
					MWM.me().mMWMLoginResultCallback.callback(mwmResult);
				}
			}
		});
	}

	public static void getLockIntro(MWMResultContinuation callback) {
		execute(callback, new MWMPacket((byte) 0x03, (byte) 0x09, (byte) 0x00));
	}

	public static void getNewEncryptionKey(MWMResultContinuation callback) {
		byte lvl = (byte) 0x00;
		MLog.d("MWM.getNewEncryptionKey [ ", (byte) 0x0A, ", ", (byte) 0x02, ", ", lvl);
		execute(callback, new MWMPacket((byte) 0x0A, (byte) 0x02, lvl) );
	}

	public static void remoteKeyReset(MWMResultContinuation callback) {
		execute(callback, new MWMPacket((byte) 0x03, (byte) 0x0B, (byte) 0x00));
	}

	/**
	 * Replies with handler state 3 are only stored in lastPacket and run no continuation. Others
	 * are decrypted only when a session key exists and parsing is DONE, then go to a pending
	 * continuation if there is one.
	 */
	public static void dataReceived(byte[] packetBytes) {
		MWMPacket mwmp = MWMHandler.handleInput(packetBytes);
		me().lastPacket = mwmp;
		if (mwmp.getHandlerState() != 3) {
			// error replies (E5, E6, a failed challenge) stay as they are: decrypting drops their error
			if (me().sessionKey != null && mwmp.getHandlerState() == MWMHandler.MWM_HANDLER_DONE) {
					mwmp = new MWMPacket(mwmp, me().sessionKey);
					me().lastPacket = mwmp;
			}
			if (me().mMWMResultCallback != null) {
				applyCallback(mwmp);
			}
		}
	}
	
	public static void setIsActiveBleServiceBR(boolean onOff) {
		me().blueRadioes = onOff;
	}

	/**
	 * A null result counts as success, as connect passes; any other status than OKAY is logged and
	 * thrown so that the chained callers can catch it.
	 */
	public static void checkMWMStatus(MWMResult mwmResult, String msg) {
		if (mwmResult != null && (mwmResult.getStatus() != DanaDevice.Status.OKAY )) {
			MLog.e(msg + ", mwmStatus: " + mwmResult.getStatus(), ", from: ", MLog.whoCalledMe());
			throw new MWMStackRuntimeException(mwmResult.getStatus());
		}
		MLog.i(msg, ", from: ", MLog.whoCalledMe(), mwmResult == null? ", mwmResult is nnull ": ", status: " + mwmResult.getStatus());
	}
}
