/*
 * Plays both sides around the extension. Host reads the initializer class from extension.xml,
 * builds it by reflection, creates one context bound to a Robolectric Activity and looks functions
 * up by name. The static helpers play the robot through Robolectric's Bluetooth shadows: advertise
 * feeds the LE scan callbacks, connectChosen serves and connects the device that got a GATT
 * client, notify pushes bytes on FFE1 and pass advances the main looper. run calls the functions
 * in a fixed order, from adapter and permission checks through connect, write, notifications and
 * read to close and dispose, printing each result. BluetoothContextTest reuses Host and these
 * helpers.
 */
package com.lorratec.bleane;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Example: plays the AIR runtime (the host) that loads the extension from extension.xml and calls
 * its functions by name as an ActionScript app would, and, through Robolectric's Bluetooth shadows,
 * the robots. Run with: mvn -q test -Dtest=AirHostExample -Ddevices=name=rssi,... -Dtimeout=ms
 * -Dsend=hex -Dreceive=hex,hex -Dmessage=text
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {
	/**
	 * Taken from the extension's own constants, so the served GATT tree matches the UUIDs it looks
	 * up.
	 */
	static final UUID SERVICE = UUID.fromString(MyBluetoothManager.MyBluetoothGattCallback.CUSTOM_SERVICE);
	static final UUID CHARACTERISTIC = UUID.fromString(MyBluetoothManager.MyBluetoothGattCallback.CUSTOM_CHARACTERISTIC);
	static final UUID CONFIG = UUID.fromString(MyBluetoothManager.MyBluetoothGattCallback.CLIENT_CHARACTERISTIC_CONFIG);

	/** The AIR runtime's part: the initializer from the descriptor, its context and functions. */
	static class Host {
		/**
		 * setup() runs the Activity through create, start and resume, so it can start activities
		 * for result and request permissions.
		 */
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final FREExtension extension;
		final FREContext context;
		final Map<String, FREFunction> functions;

		Host() throws Exception {
			// The text of the first initializer element; extension.xml is resolved against the
			// working directory, so runs must start in the folder that holds it.
			String initializer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("extension.xml"))
					.getElementsByTagName("initializer").item(0).getTextContent().trim();
			extension = (FREExtension) Class.forName(initializer).getDeclaredConstructor().newInstance();
			// The extension is initialized before its context is created, and the Activity is
			// handed in before the function map is read.
			extension.initialize();
			context = extension.createContext("");
			context.setActivity(activity);
			functions = context.getFunctions();
		}

		FREObject call(String name, FREObject... args) {
			// An unknown name gives null from the map, so a NullPointerException here.
			return functions.get(name).call(context, args);
		}

		BluetoothAdapter adapter() {
			return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		}

		/** A device that advertises once, with this RSSI, to every LE scan callback registered. */
		BluetoothDevice advertise(String address, String name, int type, int rssi) {
			BluetoothDevice device = adapter().getRemoteDevice(address);
			shadowOf(device).setName(name);
			shadowOf(device).setType(type);
			// Iterates over a copy, so a callback that unregisters during onLeScan, as when the
			// scan stops, cannot break the loop.
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
				callback.onLeScan(device, rssi, new byte[0]);
			}
			return device;
		}
	}

	/** Lets the time pass on the main looper, where the scan stop and the timeout run. */
	static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The robot's side of a client connection: FFE0 with FFE1 (writable, notifying) and 2902. */
	static BluetoothGatt serve(BluetoothDevice device) {
		// get(0) is the first client opened with connectGatt; it throws IndexOutOfBoundsException
		// if none was.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		// The 2902 descriptor is writable so the notification enable value can be written into it.
		characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(characteristic);
		return gatt;
	}

	/** Serves and connects the device that connect chose, if any; returns its GATT client. */
	static BluetoothGatt connectChosen(List<BluetoothDevice> devices) {
		for (BluetoothDevice device : devices) {
			// A device counts as chosen once a GATT client to it exists; the first such device in
			// list order wins.
			if (!shadowOf(device).getBluetoothGatts().isEmpty()) {
				System.out.println("chosen: " + device.getName() + " " + device.getAddress());
				BluetoothGatt gatt = serve(device);
				// Reports the link through the client's callback; pass(0) then runs what was
				// posted to the main looper in response.
				shadowOf(gatt).notifyConnection(device.getAddress());
				pass(0);
				return gatt;
			}
		}
		return null;
	}

	/** The robot notifies these bytes on FFE1. */
	static void notify(BluetoothGatt gatt, byte[] chunk) {
		BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
		characteristic.setValue(chunk);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, chunk);
	}

	/**
	 * length is set before acquire because the stub refuses to resize while acquired; put then
	 * fills from position 0.
	 */
	static FREByteArray byteArray(byte[] bytes) throws Exception {
		FREByteArray array = FREByteArray.newByteArray();
		array.setProperty("length", FREObject.newObject(bytes.length));
		array.acquire();
		array.getBytes().put(bytes);
		array.release();
		return array;
	}

	static byte[] bytes(FREObject object) throws Exception {
		FREByteArray array = (FREByteArray) object;
		array.acquire();
		ByteBuffer buffer = array.getBytes();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		array.release();
		return bytes;
	}

	/**
	 * Two hex digits per byte: "0a0b" gives {10, 11}, "ff" parses to 255 and casts to -1; an odd
	 * trailing digit is dropped.
	 */
	static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			// %02x prints a byte unsigned, so -1 gives "ff".
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}

	@Test
	public void run() throws Exception {
		String message = System.getProperty("message", "hello robot");
		int timeout = Integer.getInteger("timeout", 3000);
		// Prints the android.util.Log output captured by Robolectric along with the results.
		ShadowLog.stream = System.out;
		Host host = new Host();
		ShadowActivity activity = shadowOf(host.activity);

		System.out.println("isEnabled() -> " + host.call("isEnabled").getAsBool());
		// Off, so requestEnabled starts an activity for result; the next line throws if none was
		// started.
		shadowOf(host.adapter()).setEnabled(false);
		System.out.println("requestEnabled(), adapter off -> " + host.call("requestEnabled").getAsBool());
		Intent request = activity.getNextStartedActivityForResult().intent;
		System.out.println("  activity asked for " + request.getAction());
		shadowOf(host.adapter()).setEnabled(true);
		System.out.println("requestEnabled(), adapter on -> " + host.call("requestEnabled").getAsBool());

		System.out.println("requestAuthority(), not granted -> " + host.call("requestAuthority").getAsBool());
		System.out.println("  permission requested: " + String.join(",", activity.getLastRequestedPermission().requestedPermissions));
		shadowOf((Application) host.activity.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		System.out.println("requestAuthority(), granted -> " + host.call("requestAuthority").getAsBool());

		host.call("log", FREObject.newObject(message));
		System.out.println("showMessage(" + message + ") -> " + host.call("showMessage", FREObject.newObject(message)).getAsString()
				+ ", toast: " + ShadowToast.getTextOfLatestToast());

		// connect comes first because advertise reaches only the scan callbacks registered at that
		// moment.
		System.out.println("connect(" + timeout + ")");
		host.call("connect", FREObject.newObject(timeout));
		System.out.println("isScanning() -> " + host.call("isScanning").getAsBool());
		List<BluetoothDevice> devices = new ArrayList<>();
		for (String entry : System.getProperty("devices", "kakabot-7=-70,blockbotV2-A=-48,speaker=-30").split(",")) {
			String[] nameAndRssi = entry.split("=");
			// Addresses follow the list index: the first device is 00:11:22:33:44:00, the third
			// 00:11:22:33:44:02.
			String address = String.format("00:11:22:33:44:%02X", devices.size());
			System.out.println("advertising: " + nameAndRssi[0] + " " + address + " rssi " + nameAndRssi[1]);
			devices.add(host.advertise(address, nameAndRssi[0], BluetoothDevice.DEVICE_TYPE_LE, Integer.parseInt(nameAndRssi[1])));
		}
		pass(timeout);
		System.out.println("isScanning() -> " + host.call("isScanning").getAsBool());
		// null if no device was chosen; the robot steps are then skipped and write and read run
		// unconnected.
		BluetoothGatt gatt = connectChosen(devices);
		System.out.println("isConnected() -> " + host.call("isConnected").getAsBool());

		String send = System.getProperty("send", "0102aabb");
		System.out.println("write(" + send + ")");
		host.call("write", byteArray(hex(send)));
		if (gatt != null) {
			System.out.println("  robot got on FFE1: " + hex(shadowOf(gatt).getLatestWrittenBytes()));
			// Each chunk is notified and the looper idled separately, so a frame can arrive split:
			// with the defaults, 0103 announces three payload bytes and 010203 supplies them.
			for (String chunk : System.getProperty("receive", "0103,010203").split(",")) {
				System.out.println("robot notifies " + chunk);
				notify(gatt, hex(chunk));
				pass(0);
			}
		}
		// read may throw IllegalStateException; it is printed rather than failing the run.
		try {
			System.out.println("read() -> " + hex(bytes(host.call("read"))));
		} catch (IllegalStateException e) {
			System.out.println("read() threw " + e);
		}
		host.call("close");
		System.out.println("close(); isConnected() -> " + host.call("isConnected").getAsBool());
		// The context is disposed before the extension, the reverse of their creation.
		host.context.dispose();
		host.extension.dispose();
		System.out.println("disposed; status events: " + host.context.getStatusEvents());
	}
}
