/*
 * Runs a serial-style link over a GATT connection. After connecting it asks the service to start
 * discovery. After discovery it turns on notifications for the peripheral-to-central
 * characteristic by writing that characteristic's configuration descriptor, and when the write
 * completes it broadcasts setup events and reports the link ready. Bytes from reads and
 * notifications pile up in one growable buffer, and each callback hands the service everything
 * buffered so far. A finished write to the central-to-peripheral characteristic empties the
 * buffer.
 */
package com.prirevel.protocols.dmi;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.prirevel.BluetoothLeEkeyService;
import com.prirevel.PCBleGattCallbackReciever;
import com.prirevel.devices.models.DLDevice;
import com.prirevel.utils.ByteUtils;

import java.util.Arrays;
import java.util.UUID;

public class DMIGattCallback extends PCBleGattCallbackReciever
{

	/**
	 * Standard Bluetooth client characteristic configuration descriptor, which the peripheral must
	 * have written before it sends notifications.
	 */
	public static final UUID CCCD = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID BLE_UART_SERVICE_SERVICE_UUID = UUID
			.fromString("BCE90001-C6EB-4FF8-BB6B-91CF6443C685");
	public static final UUID BLE_UART_SERVICE_CENTRAL_TO_PERIPH_CHAR_UUID = UUID
			.fromString("BCE90002-C6EB-4FF8-BB6B-91CF6443C685");
	public static final UUID BLE_UART_SERVICE_PERIPH_TO_CENTRAL_CHAR_UUID = UUID
			.fromString("BCE90003-C6EB-4FF8-BB6B-91CF6443C685");

	private static final boolean USE_NOTIFICATION = true;

	/**
	 * Count of valid bytes at the start of RxBuffer; bytes at or past this index are left over
	 * from earlier replies and are ignored.
	 */
	private int RxBufferIdx = 0;
	private byte[] RxBuffer = new byte[1024];

	public static final int ERROR_INTERNAL = 2;

	public static PCBleGattCallbackReciever getCallback(
			BluetoothLeEkeyService scon)
	{
		return new DMIGattCallback(scon);
	}

	public DMIGattCallback(BluetoothLeEkeyService service)
	{
		super(service);
	}

	@Override
	public void gattSuccessfullyConnected(BluetoothGatt gatt, int status,
			int newState)
	{
		getService().kickDog4Discovery();
	}

	@Override
	public void servicesSuccessfullyDiscovered(BluetoothGatt gatt, int status)
	{
		enablePeripheralTransmission(gatt);
		getService().kickDog1();
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status)
	{
		MLog.i("onCharacteristicRead " + characteristic + ", status: " + status);
		int byteslen = characteristic.getValue().length;

		appendToRxBuffer(characteristic.getValue());
		MLog.i("onCharacteristicRead aa? Bytes received : ", byteslen,
				", bytes: ",
				ByteUtils.byteArrayToHexString(characteristic.getValue()));
		// Pass on everything received since the last write.
		this.getService().onDataReceived(Arrays.copyOf(RxBuffer, RxBufferIdx));
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic)
	{
		int byteslen = characteristic.getValue().length;

		appendToRxBuffer(characteristic.getValue());
		MLog.i("onCharacteristicChanged Bytes received : ", byteslen,
				", bytes: ",
				ByteUtils.byteArrayToHexString(characteristic.getValue()));
		
		// Pass on everything received since the last write.
		this.getService().onDataReceived(Arrays.copyOf(RxBuffer, RxBufferIdx));
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status)
	{
		try
		{
			// Only writes to the central-to-peripheral characteristic clear the buffer, so the
			// next reply starts at index 0; completed writes to other characteristics are ignored.
			if (characteristic.getUuid().equals(
					BLE_UART_SERVICE_CENTRAL_TO_PERIPH_CHAR_UUID))
			{
				// reset receive buffer
				RxBufferIdx = 0;
				this.getService().onBleReady(gatt);
			}
		}
		catch (Exception e)
		{
			// Any exception thrown by the service's ready handler is reported as ERROR_INTERNAL
			// rather than escaping the callback.
			e.printStackTrace();
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}

	/**
	 * Appends received bytes to the receive buffer, growing it as needed.
	 */
	private void appendToRxBuffer(byte[] value)
	{
		// Grows only when the bytes do not fit, to at least double the size. For example, with
		// 1024 bytes of room, an index of 1000 and 40 incoming bytes: 40 > 24, so the new size is
		// max(2048, 1040) = 2048, and the index becomes 1040. An empty value changes nothing.
		if (value.length > RxBuffer.length - RxBufferIdx)
		{
			RxBuffer = Arrays.copyOf(RxBuffer,
					Math.max(RxBuffer.length * 2, RxBufferIdx + value.length));
		}
		System.arraycopy(value, 0, RxBuffer, RxBufferIdx, value.length);
		RxBufferIdx += value.length;
	}

	/**
	 * Enables notifications on the peripheral-to-central characteristic.
	 */
	private void enablePeripheralTransmission(BluetoothGatt gatt)
	{
		BluetoothGattService serv = gatt
				.getService(BLE_UART_SERVICE_SERVICE_UUID);
		if (serv == null)
		{
			MLog.e("Rx service not found!");
			// A missing service, characteristic or descriptor each reports error 1 and stops
			// setup, so onDescriptorWrite never runs and the link is never reported ready.
			getService().onErrorEvent(1);
			return;
		}

		BluetoothGattCharacteristic chara = serv
				.getCharacteristic(BLE_UART_SERVICE_PERIPH_TO_CENTRAL_CHAR_UUID);
		if (chara == null)
		{
			MLog.e("Tx charateristic not found!");
			getService().onErrorEvent(1);
			return;
		}

		// This only enables delivery on the local side. The descriptor write below tells the
		// peripheral to send, and its completion arrives in onDescriptorWrite.
		gatt.setCharacteristicNotification(chara, USE_NOTIFICATION);
		BluetoothGattDescriptor descriptor = chara.getDescriptor(CCCD);
		if (descriptor != null)
		{
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			MLog.i("enablePeripheralTransmission writeDescriptor "
					+ descriptor);

			gatt.writeDescriptor(descriptor);
		}
		else
		{
			MLog.e("descriptor not found!");
			getService().onErrorEvent(1);
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status)
	{
		// Sends two events in order, handshake then setup done, and then reports ready. When gatt
		// is null, a text carrying the status stands in for the device address.
		broadCastEvent(
				getService(),
				false,
				BluetoothLeEkeyService.BtBleConnectionSetupStates.GattOnDescriptorWrite,
				gatt != null ? gatt.getDevice().getAddress()
						: "null, Nordic, SearchComplete, status=" + status,
				DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);

		// At this point notifications are set up.

		MLog.i("Finished writeDescriptor, broadcasting event.");
		
		
		
		broadCastEvent(
				getService(),
				false,
				BluetoothLeEkeyService.BtBleConnectionSetupStates.GattSetupDone,
				gatt != null ? gatt.getDevice().getAddress()
						: "null, Nordic, V2 setup complete",
						DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
		
		this.getService().onBleReady(gatt);
	}

}
