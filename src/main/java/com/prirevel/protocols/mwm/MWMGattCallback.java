/*
 * Sets up and runs a lock reader link that uses one of two serial-style GATT services, reporting
 * each setup stage through broadCastEvent and passing readiness, received data and error codes to
 * the owning BluetoothLeEkeyService. After service discovery, enableTXNotification picks the BRSP
 * service if present, else the MWM service, records that choice in mActiveService and writes the
 * RX characteristic's configuration descriptor. onDescriptorWrite then branches on the recorded
 * choice: BRSP gets a data-mode write whose acknowledgement in onCharacteristicWrite, or a lone
 * 0xAA notification, signals readiness, while MWM is declared ready at once. Incoming RX
 * notifications are gathered in one shared 1024-byte buffer until a length-prefixed frame is
 * complete.
 */
package com.prirevel.protocols.mwm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.os.Handler;

import com.prirevel.BluetoothLeEkeyService;
import com.prirevel.PCBleGattCallbackReciever;
import com.prirevel.devices.models.DLDevice.LockEvent;
import com.prirevel.utils.BleUtils;
import com.prirevel.utils.ByteUtils;

import java.util.Arrays;
import java.util.UUID;

import static com.prirevel.BluetoothLeEkeyService.BtBleConnectionSetupStates.BTGattServicesDiscovered;
import static com.prirevel.BluetoothLeEkeyService.BtBleConnectionSetupStates.ConnectedToGattServer;
import static com.prirevel.BluetoothLeEkeyService.BtBleConnectionSetupStates.GattOnDescriptorWrite;
import static com.prirevel.BluetoothLeEkeyService.BtBleConnectionSetupStates.GattSetupDone;
import static com.prirevel.BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup;
import static com.prirevel.devices.models.DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE;
import static com.prirevel.keys.DLKey.DLKeyType.V1;

public class MWMGattCallback extends PCBleGattCallbackReciever {
	/**
	 * Which UART service is in use
	 */
	public static final int ACTIVE_SERVICE_NONE = 0, ACTIVE_SERVICE_BRSP = 1, ACTIVE_SERVICE_NORDIC_UART = 2;

	/**
	 * Mode bytes for the BRSP set-mode characteristic; onDescriptorWrite writes only
	 * BRSP_MODE_DATA.
	 */
	public static final int BRSP_MODE_IDLE = 0x00;
	public static final int BRSP_MODE_DATA = 0x01;
	public static final int BRSP_MODE_COMMAND = 0x02;

	public static final int BRSP_MODE_FIRMWARE_UPDATE = 0x04;

	public static final int MAX_WRITE_ERRORS = 3;
	public static final int WRITE_DELAY_mS = 200;

	/**
	 * Count of bytes in RxBuffer that belong to the frame being assembled; it returns to zero when
	 * a frame completes or when a chunk would not fit in the 1024 bytes.
	 */
	private int RxBufferIdx = 0;
	private byte[] RxBuffer = new byte[1024];

	public static final boolean USE_POSTPONE_HANDLING = false;
	public static final int MAX_BURST_SIZE = 20;

	RxPostpone mRxPostpone = null;

	/** Delay before enabling TX notification on BlueRadios modules
	 */
	public static final int BLUERADIOS_TX_NOTIFICATION_DELAY_MS = 50;
	public static final boolean useBlueRadiosTxNotificationDelay = true;
	/**
	 * A no-argument Handler posts to the looper of the thread that builds this callback, so the
	 * delayed enableTXNotification runs on that thread.
	 */
	private Handler mTxNotificationDelayHandler = new Handler();

	/**
	 * Standard Bluetooth client characteristic configuration descriptor; writing it turns on
	 * notifications or indications for the RX characteristic.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final UUID MWM_SERVICE_UUID = UUID.fromString("DCFF0001-B574-3B39-A8EA-E179E8642C4B");
	public static final UUID MWM_TX_CHAR_UUID = UUID.fromString("DCFF0002-B574-3B39-A8EA-E179E8642C4B");
	public static final UUID MWM_RX_CHAR_UUID = UUID.fromString("DCFF0003-B574-3B39-A8EA-E179E8642C4B");

	public static final UUID BRSP_SERVICE_UUID = UUID.fromString("DA2B84F1-6279-48DE-BDC0-AFBEA0226079");
	private static final UUID BRSP_READ_REQUEST_UUID = UUID.fromString("99564A02-DC01-4D3C-B04E-3BB1EF0571B2");
	private static final UUID BRSP_SET_MODE_UUID = UUID.fromString("A87988B9-694C-479C-900E-95DFA6C00A24");
	public static final UUID BRSP_TX_CHAR_UUID = UUID.fromString("BF03260C-7205-4C25-AF43-93B1C299D159");
	private static final UUID BRSP_RX_CHAR_UUID    = UUID.fromString("18CDA784-4BD3-4370-85BB-BFED91EC86AF");

	private static final UUID uuidQ = UUID.fromString("FDD6B4D3-046D-4330-BDEC-1FD0C90CB43B");
	private static final UUID uuidP = UUID.fromString("0A1934F5-24B8-4F13-9842-37BB167C6AFF");

	/**
	 * Set by enableTXNotification and read by onDescriptorWrite; while it is still
	 * ACTIVE_SERVICE_NONE, onDescriptorWrite takes neither branch and does nothing.
	 */
	private int mActiveService = ACTIVE_SERVICE_NONE;

	private int writeErrorCount = 0;

	/**
	 * Private, so instances come only from getCallback; one instance keeps the chosen service and
	 * the receive buffer across all the callbacks of a connection.
	 */
	private MWMGattCallback(BluetoothLeEkeyService service) {
		super(service);
	}

	/**
	 * Factory method!
	 */
	public static PCBleGattCallbackReciever getCallback(BluetoothLeEkeyService service) {
		return new MWMGattCallback(service);
	}

	@Override
	public void gattSuccessfullyConnected(BluetoothGatt mBluetoothGatt, int smartDeviceType, int status) {
		/*
		 * Is GATT successfully connected ( At Gatt Level)
		 * -----------------------------------------------
		 */
		broadCastEvent(getService(),
				false,
				ConnectedToGattServer,
				mBluetoothGatt != null ? (mBluetoothGatt.getDevice().getAddress()) : "null",
				LockEvent.BT_LE_GATT_MWM_HANDSHAKE
		);

	}

	@Override
	public void servicesSuccessfullyDiscovered(final BluetoothGatt gatt, int status) {
		try {
			// Discovery is broadcast before notifications are enabled, so listeners see the setup
			// stages in order.
			broadCastEvent(getService(),
					false,
					BTGattServicesDiscovered,
					gatt.getDevice() != null ? (gatt.getDevice().getAddress()) : "null, status=" + status,
					LockEvent.BT_LE_GATT_MWM_HANDSHAKE
			);

			/*
			 * Services successfully discovered
			 * -----------------------------------
			 */
			if (useBlueRadiosTxNotificationDelay && BleUtils.isBlueRadiosModuleAddress(gatt.getDevice().getAddress())) {
				// wait an extra 50 mS to enableTXNotification
				MLog.i(BLUERADIOS_TX_NOTIFICATION_DELAY_MS, "mS delay inserted before enabling TX notification");
				// Modules matched by the BleUtils address check get the enable posted 50 mS later,
				// all others get it at once; either way the descriptor write, and so
				// onDescriptorWrite, follows.
				mTxNotificationDelayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						enableTXNotification(gatt);
					}
				}, BLUERADIOS_TX_NOTIFICATION_DELAY_MS);
			}
			else
				enableTXNotification(gatt);

			// Runs right after the enable is called or scheduled, not after the descriptor write
			// completes.
			getService().kickDog1();

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception here, including a null device reaching the address check, is reported
			// as error code 3.
			getService().onErrorEvent(3);
		}

	}

	/**
	 * Enables notification of TX
	 */
	private void enableTXNotification(BluetoothGatt gatt) {
		try {
		/*
		 * --------------------------------------------------------------------------
		 * Enable TX Notification for BOTH V1/V2 and NordicUART and BlueRadios
		 * --------------------------------------------------------------------------
		 */
			BluetoothGattCharacteristic RxChar;

			MLog.i("mBluetoothGatt services: " + gatt.getServices());
			if (gatt.getServices().isEmpty())
				MLog.e("gatt services are empty!!");

			BluetoothGattService blueradiosService = gatt.getService(BRSP_SERVICE_UUID); // BlueRadios module
			BluetoothGattService mwmService = gatt.getService(MWM_SERVICE_UUID); // MWM module

			// Without either service no notification can be enabled; error code 1 is raised only
			// here.
			if (blueradiosService == null && mwmService == null) {
				MLog.e("Neither NordicUART or BRSP Service found!!");

				broadCastEvent(getService(),
						true,
						GattTxNotificationSetup,
						gatt != null ? (gatt.getDevice().getAddress()) : "null, status=NeitherNordicNorBRServiceFound",
						BT_LE_GATT_MWM_HANDSHAKE
				);

				getService().onErrorEvent(1);
				return;
			}

			// When both services are present the BRSP one wins, and mActiveService keeps that
			// choice for the later callbacks.
			if (blueradiosService != null) {
					MLog.i("--- - Blueradios Uart Service Discovered - ---");
					mActiveService = ACTIVE_SERVICE_BRSP;
					RxChar = blueradiosService.getCharacteristic(BRSP_RX_CHAR_UUID);
			} else {
					MLog.i("--- - Nordic UART Service Discovered - ---");
					mActiveService = ACTIVE_SERVICE_NORDIC_UART;
					RxChar = mwmService.getCharacteristic(MWM_RX_CHAR_UUID);
			}

			// Error code 2 marks a missing characteristic, here and again in onDescriptorWrite.
			if (RxChar == null) {
					MLog.e((mActiveService == ACTIVE_SERVICE_BRSP ? "BRSP_RX_CHAR_UUID" : "MWM_RX_CHAR_UUID") + " charateristic not found!");

					broadCastEvent(getService(),
							true,
							GattTxNotificationSetup,
							gatt != null ? (gatt.getDevice().getAddress()) : "null, status=RxCharNotFound",
							BT_LE_GATT_MWM_HANDSHAKE
					);

					getService().onErrorEvent(2);
					return;
			}

			// A false return is reported but does not end the method, so the descriptor write
			// below is still attempted.
			if (!gatt.setCharacteristicNotification(RxChar, true)) {
				getService().onErrorEvent(3);
				broadCastEvent(getService(),
						true,
						GattTxNotificationSetup,
						gatt != null ? (gatt.getDevice().getAddress()) : "null, status=SettingRxCharReturnedFalse",
						BT_LE_GATT_MWM_HANDSHAKE
				);
				MLog.e("mBluetoothGatt.setCharacteristicNotification(RxChar,true) == false");
			}

			BluetoothGattDescriptor descriptor = RxChar.getDescriptor(CCCD);
			if (descriptor == null) {
				getService().onErrorEvent(3);
				broadCastEvent(getService(),
						true,
						GattTxNotificationSetup,
						gatt != null ? (gatt.getDevice().getAddress()) : "null, status=RxCharDescriptorNotFound",
						BT_LE_GATT_MWM_HANDSHAKE
				);
				MLog.e("descriptor == null");
			}
			else {
				// The value written to the descriptor picks the delivery style: indications for
				// BRSP, notifications for MWM.
				if (!descriptor.setValue(mActiveService == ACTIVE_SERVICE_BRSP ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					broadCastEvent(getService(),
							true,
							GattTxNotificationSetup,
							gatt != null ? (gatt.getDevice().getAddress()) : "null, status=SetDescriptorValue(" + (mActiveService == ACTIVE_SERVICE_BRSP ? "ENABLE_INDICATION_VALUE" : "ENABLE_NOTIFICATION_VALUE") +")ReturnedFalse",
							BT_LE_GATT_MWM_HANDSHAKE
					);
					getService().onErrorEvent(3);
					MLog.e("descriptor.setValue(" + ( mActiveService == ACTIVE_SERVICE_BRSP ? "ENABLE_INDICATION_VALUE" : "ENABLE_NOTIFICATION_VALUE") + ") == false");
				}

				// The result of the write arrives later in onDescriptorWrite; only a refusal to
				// queue it is seen here.
				if (!gatt.writeDescriptor(descriptor)) {
					getService().onErrorEvent(3);
					broadCastEvent(getService(),
							true,
							GattTxNotificationSetup,
							gatt != null ? (gatt.getDevice().getAddress()) : "null, status=WriteDescriptorReturnedFalse",
							BT_LE_GATT_MWM_HANDSHAKE
					);
					MLog.e("mBluetoothGatt.writeDescriptor(descriptor) == false");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			getService().onErrorEvent(3);
		}

	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		try {
			/*
			 * BlueRadios needs data mode set first; Nordic is ready right away
			 */
			if (mActiveService == ACTIVE_SERVICE_BRSP) {
				BluetoothGattService mBlueRadiosUartService = gatt.getService(BRSP_SERVICE_UUID);
				// TxChar holds the set-mode characteristic; writing the data-mode byte to it
				// switches the module into data mode, and the acknowledgement comes back through
				// onCharacteristicWrite.
				BluetoothGattCharacteristic TxChar = mBlueRadiosUartService.getCharacteristic(BRSP_SET_MODE_UUID);
				if (TxChar == null) {
					MLog.e("BRSP_WRITE_REQUEST charateristic not found!");
					broadCastEvent(getService(),
							true,
							GattOnDescriptorWrite,
							gatt != null ? (gatt.getDevice().getAddress()) : "null, BrspCharNotFound, status=" + status,
							BT_LE_GATT_MWM_HANDSHAKE
					);
					getService().onErrorEvent(2);
					return;
				}
				// The single byte written is BRSP_MODE_DATA, 0x01; success is broadcast as soon as
				// the write is queued, before any acknowledgement.
				TxChar.setValue(new byte[]{BRSP_MODE_DATA});
				gatt.writeCharacteristic(TxChar);
				broadCastEvent(getService(),
						false,
						GattOnDescriptorWrite,
						gatt != null ? (gatt.getDevice().getAddress()) : "null, BlueRadios, SearchComplete, status=" + status,
						BT_LE_GATT_MWM_HANDSHAKE
				);
				MLog.i("Try to enable BRSP DATA mode.....");
			} else if (mActiveService == ACTIVE_SERVICE_NORDIC_UART) {
				broadCastEvent(getService(),
						false,
						GattOnDescriptorWrite,
						gatt != null ? (gatt.getDevice().getAddress()) : "null, Nordic, SearchComplete, status=" + status,
						BT_LE_GATT_MWM_HANDSHAKE
				);
				/*
				 * We can fake at this point so we can tickle the reader to life...
				 */
				MLog.i("Ready Byte faked to get the show on the road.");
				// MWM needs no mode switch, so setup is declared done and the service is told it
				// may send as soon as the descriptor write returns, whatever its status.
				broadCastEvent(getService(),
						false,
						GattSetupDone,
						gatt != null ? (gatt.getDevice().getAddress()) : "null, Nordic, V2 setup complete",
						BT_LE_GATT_MWM_HANDSHAKE
				);
				getService().onBleReady(gatt);
			}
		} catch (Exception e) {
			e.printStackTrace();
			getService().onErrorEvent(3);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
		MLog.i("onCharacteristicWrite, characteristic.getUuid(): ", characteristic.getUuid().toString());
		try {
			// A finished write on either TX characteristic frees the link, so onBleReady lets the
			// service send its next chunk.
			if (characteristic.getUuid().equals(BRSP_TX_CHAR_UUID) || characteristic.getUuid().equals(MWM_TX_CHAR_UUID)) {
				getService().onBleReady(gatt);
			} else if (characteristic.getUuid().equals(BRSP_SET_MODE_UUID) && getService().mCurrentDeviceType != V1) {
				/*
				 * Set mode write acknowledged on a non-V1 device
				 */
				getService().onBleReady(gatt);
			} else {
				// Other acknowledgements, including set-mode on a V1 device, are only logged; V1
				// readiness comes instead from the ready byte in onCharacteristicChanged.
				MLog.e("characteristic.getUuid(): " + characteristic.getUuid().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			getService().onErrorEvent(3);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		try {
			// Reads are only logged; nothing is forwarded to the service.
			if (status == BluetoothGatt.GATT_SUCCESS) MLog.i("Characteristic Read : ", characteristic.getValue());
			else                                      MLog.e("onCharacteristicRead Error!!");
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e(e.toString());
			getService().onErrorEvent(3);
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		try {
			// Notifications from any other characteristic are ignored.
			if (MWM_RX_CHAR_UUID.equals(characteristic.getUuid()) || BRSP_RX_CHAR_UUID.equals(characteristic.getUuid())) {
				int len = characteristic.getValue().length;
				MLog.i("Bytes received : ", len, ", bytes: ", ByteUtils.byteArrayToHexString(characteristic.getValue()));
				// a single 0xAA byte signals the module is ready
				if (len == 1 && characteristic.getValue()[0] == (byte) 0xAA) {
					getService().onBleReady(gatt);
					broadCastEvent(getService(),
							false,
							GattSetupDone,
							gatt != null ? (gatt.getDevice().getAddress()) : "null, BlueRadios, V1 setup complete",
							BT_LE_GATT_MWM_HANDSHAKE
					);
				} else {
					// Example: with 1020 bytes held and a 10-byte chunk, 10 is more than the 4
					// free slots, so the chunk is dropped, the partial frame discarded and error 3
					// raised.
					if (len > RxBuffer.length - RxBufferIdx) {
						MLog.e("RxBuffer overflow, RxBufferIdx: ", RxBufferIdx, ", bytes received: ", len, " RxBufferIdx resat to ZERO 000");
						RxBufferIdx = 0;
						getService().onErrorEvent(3);
						return;
					}

					for (int i = 0; i < len; i++)
						RxBuffer[RxBufferIdx++] = characteristic.getValue()[i];

					// Each chunk sends a fresh copy of everything gathered so far, so a frame
					// split over two chunks reaches onDataReceived once as a prefix and once
					// complete.
					getService().onDataReceived(Arrays.copyOf(RxBuffer, RxBufferIdx));

					// Frame end rule: byte 1 is read as the payload length and 2 more bytes are
					// counted for the header, so with RxBuffer[1] = 5 the frame is done once 7
					// bytes are held. A lone first byte (RxBufferIdx == 1) also ends the frame.
					// Byte 1 is read unsigned, so lengths up to 0xFF are waited for in full.
					if ((RxBuffer[1] & 0xFF) + 2 <= RxBufferIdx || RxBufferIdx == 1) {
						MLog.e("reset buffer? YES, RxBuffer[1]+2 = ", RxBuffer[1] + 2 , ", RxBufferIdx: ", RxBufferIdx, " RxBufferIdx resat to ZERO 000");
						RxBufferIdx = 0;
						// Signalling ready after each complete frame, as after each write, lets
						// the service start the next exchange.
						getService().onBleReady(gatt);
					} else
						MLog.i("reset buffer? NO,  RxBuffer[1]+2 = ", RxBuffer[1] + 2 , ", RxBufferIdx: ", RxBufferIdx);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e(e.toString());
			getService().onErrorEvent(3);
		}
	}

	/**
	 * Waits 150 mS on a background thread, then in onPostExecute on the main thread passes the
	 * buffered bytes to onDataReceived and clears the index only when the count equals byte 1 plus
	 * two exactly.
	 */
	private class RxPostpone extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				// An interrupted wait is logged and the delivery in onPostExecute still happens.
				e.printStackTrace();
				MLog.e(e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MLog.i("RxBufferIdx ", RxBufferIdx);
			getService().onDataReceived(Arrays.copyOf(RxBuffer, RxBufferIdx));

			if (RxBuffer[1] + 2 == RxBufferIdx) {
				MLog.e("reset buffer? YES, RxBuffer[1]+2 = ", RxBuffer[1] + 2 , ", RxBufferIdx: ", RxBufferIdx, "RxBufferIdx resat to ZERO 000");
				RxBufferIdx = 0;
			} else {
				MLog.i("reset buffer? NO,  RxBuffer[1]+2 = ", RxBuffer[1] + 2 , ", RxBufferIdx: ", RxBufferIdx);
			}
			super.onPostExecute(result);

		}
	}

}
