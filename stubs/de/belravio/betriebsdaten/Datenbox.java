/*
 * Stand-in for the Datenbox, a Bluetooth LE device that these machines lack. It plays the device
 * through Robolectric's Bluetooth shadows: it advertises the Datenbox service to the
 * scans that run, lets a connection, the MTU request and the discovery complete through the app's
 * GattCallback, and offers the characteristics it is given (2 to 5 for a whole service). Each
 * characteristic holds its bytes: a read answers them, a write stores the bytes written. A box
 * with no characteristics offers no service, so discovery never answers.
 */
package de.belravio.betriebsdaten;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class Datenbox {
	final BluetoothDevice device;
	final BluetoothGattService service = new BluetoothGattService(MainActivity.uuid(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);

	public Datenbox(String name, String address, int... characteristics) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		for (int index : characteristics) {
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(MainActivity.uuid(index),
					PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE);
			characteristic.setValue(new byte[0]);
			service.addCharacteristic(characteristic);
		}
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			if (characteristics.length > 0) shadowOf(gatt).addDiscoverableService(service);
			gatt.connect();
		});
		// Advertising data: the complete list of 128-bit service UUIDs, little endian.
		UUID uuid = service.getUuid();
		byte[] data = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
				.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
		ScanResult advertisement = new ScanResult(device, ScanRecord.parseFromBytes(data), -50, SystemClock.elapsedRealtimeNanos());
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		// Scans started later find it too; the running ones get it if their filters match.
		scanner.addScanResult(advertisement);
		for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans())
			if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(advertisement)))
				scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
	}

	public byte[] value(int index) {
		return service.getCharacteristic(MainActivity.uuid(index)).getValue();
	}

	public void value(int index, byte[] bytes) {
		service.getCharacteristic(MainActivity.uuid(index)).setValue(bytes);
	}

	/** The box goes out of range: the link ends with status 8, a connection timeout. */
	public void drop() {
		shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
	}
}
