/*
 * Tests each of the eleven functions through a fresh AirHostExample.Host, then the rules behind
 * them: which advertiser the scan picks, how notified bytes form one onReceived frame, what ends
 * or fails a connection, and how write fails without a link. The robot side is played with
 * AirHostExample's helpers, and main-looper time is advanced with pass, so the scan end and the
 * five-second discovery deadline fire at exact points. Outcomes are read from the stub context's
 * status events, Robolectric shadows and, for write, System.err.
 */
package com.lorratec.bleane;

import static com.lorratec.bleane.AirHostExample.CHARACTERISTIC;
import static com.lorratec.bleane.AirHostExample.CONFIG;
import static com.lorratec.bleane.AirHostExample.SERVICE;
import static com.lorratec.bleane.AirHostExample.byteArray;
import static com.lorratec.bleane.AirHostExample.bytes;
import static com.lorratec.bleane.AirHostExample.connectChosen;
import static com.lorratec.bleane.AirHostExample.hex;
import static com.lorratec.bleane.AirHostExample.pass;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.widget.Toast;

import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

/** Each function and event, then the rules they rest on, through the extension as the AIR runtime loads it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothContextTest {
	private static final int LE = BluetoothDevice.DEVICE_TYPE_LE;

	private AirHostExample.Host host;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new extension instance with the adapter on; tests needing it off switch
		// it themselves.
		host = new AirHostExample.Host();
		shadowOf(host.adapter()).setEnabled(true);
	}

	private boolean bool(String function) throws Exception {
		return host.call(function).getAsBool();
	}

	/** connect(100): one LE device of this name advertises, and the scan ends. */
	private BluetoothDevice findRobot(String name) throws Exception {
		host.call("connect", FREObject.newObject(100));
		// Advertises from 00:11:22:33:44:55, the address theRobotDroppingTheLinkDisconnects later
		// disconnects.
		BluetoothDevice robot = host.advertise("00:11:22:33:44:55", name, LE, -60);
		pass(100);
		return robot;
	}

	private BluetoothGatt connectRobot() throws Exception {
		return connectChosen(List.of(findRobot("kakabot-1")));
	}

	@Test
	public void loadsTheElevenFunctionsAndDisposeClosesTheManager() throws Exception {
		assertEquals(Set.of("connect", "close", "isEnabled", "requestEnabled", "write", "read", "isScanning",
				"isConnected", "log", "showMessage", "requestAuthority"), host.functions.keySet());
		// Disposal must close a connected robot's GATT client and leave isConnected false.
		BluetoothGatt gatt = connectRobot();
		host.context.dispose();
		host.extension.dispose();
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(bool("isConnected"));
	}

	@Test
	public void isEnabledFollowsTheAdapter() throws Exception {
		assertTrue(bool("isEnabled"));
		shadowOf(host.adapter()).setEnabled(false);
		assertFalse(bool("isEnabled"));
	}

	@Test
	public void requestEnabledAsksTheActivityOnlyWhenOff() throws Exception {
		ShadowActivity activity = shadowOf(host.activity);
		// With the adapter on it reports true and starts nothing; off, it returns false and starts
		// ACTION_REQUEST_ENABLE with request code 0.
		assertTrue(bool("requestEnabled"));
		assertNull(activity.getNextStartedActivityForResult());
		shadowOf(host.adapter()).setEnabled(false);
		assertFalse(bool("requestEnabled"));
		ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(0, request.requestCode);
	}

	@Test
	public void requestAuthorityRequestsFineLocationUntilGranted() throws Exception {
		ShadowActivity activity = shadowOf(host.activity);
		// Only ACCESS_FINE_LOCATION is requested, with request code 0, and the call reports false
		// until the grant.
		assertFalse(bool("requestAuthority"));
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				activity.getLastRequestedPermission().requestedPermissions);
		assertEquals(0, activity.getLastRequestedPermission().requestCode);
		shadowOf((Application) host.activity.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertTrue(bool("requestAuthority"));
	}

	@Test
	public void requestAuthorityBelowTarget23OnlyChecksTheGrant() throws Exception {
		// Targeting SDK 22 no runtime request is made; the call only reports whether the grant
		// exists.
		shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName())
				.applicationInfo.targetSdkVersion = 22;
		Application application = (Application) host.activity.getApplicationContext();
		assertFalse(bool("requestAuthority"));
		assertNull(shadowOf(host.activity).getLastRequestedPermission());
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertTrue(bool("requestAuthority"));
	}

	@Test
	public void connectScansThenConnectsTheRobot() throws Exception {
		host.call("connect", FREObject.newObject(1000));
		// A second connect mid-scan does no harm: the scan still runs, and when it ends no scan
		// callback stays registered.
		host.call("connect", FREObject.newObject(1000));
		assertTrue(bool("isScanning"));
		BluetoothDevice robot = host.advertise("00:11:22:33:44:66", "blockbotV2-A", LE, -50);
		pass(1000);
		assertFalse(bool("isScanning"));
		assertTrue(shadowOf(host.adapter()).getLeScanCallbacks().isEmpty());
		BluetoothGatt gatt = connectChosen(List.of(robot));
		assertTrue(bool("isConnected"));
		// Connecting writes the enable value into FFE1's 2902 descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC).getDescriptor(CONFIG).getValue());
		// Five more seconds add no onFindFailure once connected; compare
		// noDiscoveryWithinFiveSecondsIsAFindFailure.
		pass(5000);
		assertEquals(List.of("onFindNearestDevice connection", "onConnected connection"), host.context.getStatusEvents());

		// connect while connected starts no scan.
		host.call("connect", FREObject.newObject(1000));
		assertFalse(bool("isScanning"));
		assertTrue(shadowOf(host.adapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void writePutsTheBytesOnFfe1() throws Exception {
		BluetoothGatt gatt = connectRobot();
		host.call("write", byteArray(hex("0102aabb")));
		assertEquals("0102aabb", hex(shadowOf(gatt).getLatestWrittenBytes()));
	}

	@Test
	public void aCompleteFrameIsSignalledAndReadEmptiesTheBuffer() throws Exception {
		BluetoothGatt gatt = connectRobot();
		// The second byte is the payload length: 01 03 needs three more bytes, 0a 0b 0c, five in
		// all, so onReceived waits for the last chunk.
		AirHostExample.notify(gatt, hex("0103"));
		AirHostExample.notify(gatt, hex("0a0b"));
		assertFalse(host.context.getStatusEvents().contains("onReceived data"));
		AirHostExample.notify(gatt, hex("0c"));
		assertTrue(host.context.getStatusEvents().contains("onReceived data"));
		assertEquals("01030a0b0c", hex(bytes(host.call("read"))));
		// The first read empties the buffer, so the next gives zero bytes.
		assertEquals("", hex(bytes(host.call("read"))));
	}

	@Test
	public void bytesNotifiedWhileReadEmptiesTheBufferAreKeptForTheNextRead() throws Exception {
		BluetoothGatt gatt = connectRobot();
		Thread notifier = new Thread(() -> AirHostExample.notify(gatt, hex("0a")));
		// Swaps the callback's private buffer for one whose first reset starts the notifier, which
		// adds 0a from another thread, and waits up to 500 ms before resetting.
		Field buffer = MyBluetoothManager.MyBluetoothGattCallback.class.getDeclaredField("byteArrayOutputStream");
		buffer.setAccessible(true);
		buffer.set(shadowOf(gatt).getGattCallback(), new ByteArrayOutputStream() {
			@Override
			public void reset() {
				// Only the first reset starts it; a Thread cannot be started twice.
				if (notifier.getState() == Thread.State.NEW) {
					notifier.start();
					try {
						notifier.join(500);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
				super.reset();
			}
		});
		AirHostExample.notify(gatt, hex("01"));
		// The test passes only if 0a is not appended between read taking 01 and the reset, where
		// it would be lost; join(500) keeps a blocked notifier from stalling reset forever.
		assertEquals("01", hex(bytes(host.call("read"))));
		notifier.join();
		assertEquals("0a", hex(bytes(host.call("read"))));
	}

	@Test
	public void theRobotDroppingTheLinkDisconnects() throws Exception {
		BluetoothGatt gatt = connectRobot();
		shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55");
		// Index 2 follows the find and connected events from connectRobot.
		assertEquals("onDisconnected connection", host.context.getStatusEvents().get(2));
		assertFalse(bool("isConnected"));
	}

	@Test
	public void closeClosesTheGattClient() throws Exception {
		BluetoothGatt gatt = connectRobot();
		host.call("close");
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(bool("isConnected"));
	}

	@Test
	public void logWritesToTheAndroidLog() throws Exception {
		host.call("log", FREObject.newObject("hello robot"));
		// Messages go to the Android log under the tag LogFunction.
		assertEquals("hello robot", ShadowLog.getLogsForTag("LogFunction").get(0).msg);
	}

	@Test
	public void showMessageShowsALongToast() throws Exception {
		// The return is a fixed "Hello Toast!", whatever text the toast shows.
		assertEquals("Hello Toast!", host.call("showMessage", FREObject.newObject("hi")).getAsString());
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	// The rules the functions rest on.

	@Test
	public void theStrongestPeakRssiOfANamedLeRobotWins() throws Exception {
		// Worked case: kakabot-1 peaks at -40 and beats blockbotV2-B at -50; speaker, the
		// classic-type device and the nameless one are passed over despite stronger RSSI, and the
		// later -90 does not lower the peak.
		host.call("connect", FREObject.newObject(100));
		BluetoothDevice kakabot = host.advertise("00:00:00:00:00:01", "kakabot-1", LE, -80);
		host.advertise("00:00:00:00:00:02", "blockbotV2-B", LE, -50);
		host.advertise("00:00:00:00:00:03", "speaker", LE, -10);
		host.advertise("00:00:00:00:00:04", "kakabot-classic", BluetoothDevice.DEVICE_TYPE_CLASSIC, -5);
		host.advertise("00:00:00:00:00:05", null, LE, -1);
		host.advertise("00:00:00:00:00:01", "kakabot-1", LE, -40);
		host.advertise("00:00:00:00:00:01", "kakabot-1", LE, -90);
		pass(100);
		// One client to kakabot-1 means it alone was chosen.
		assertEquals(1, shadowOf(kakabot).getBluetoothGatts().size());

		host.call("connect", FREObject.newObject(100));
		// In a second scan KaKaRobot-2 at -90 wins over speaker at -10, so it counts as a robot.
		BluetoothDevice kakaRobot = host.advertise("00:00:00:00:00:06", "KaKaRobot-2", LE, -90);
		host.advertise("00:00:00:00:00:07", "speaker", LE, -10);
		pass(100);
		assertEquals(1, shadowOf(kakaRobot).getBluetoothGatts().size());
	}

	@Test
	public void aFrameOfLength0x80NeedsAll130Bytes() throws Exception {
		BluetoothGatt gatt = connectRobot();
		// The length byte is unsigned: 0x80 means 128, so the frame is 2 + 128 = 130 bytes and the
		// first 129 are not enough.
		AirHostExample.notify(gatt, hex("0180"));
		AirHostExample.notify(gatt, new byte[127]);
		assertFalse(host.context.getStatusEvents().contains("onReceived data"));
		AirHostExample.notify(gatt, new byte[1]);
		assertTrue(host.context.getStatusEvents().contains("onReceived data"));
	}

	@Test
	public void failedDiscoveryDisconnects() throws Exception {
		BluetoothGatt gatt = shadowOf(findRobot("kakabot-1")).getBluetoothGatts().get(0);
		// Failed discovery counts as a disconnect, not a find failure.
		shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
		assertEquals(List.of("onFindNearestDevice connection", "onDisconnected connection"), host.context.getStatusEvents());
		assertFalse(bool("isConnected"));
	}

	@Test
	public void noDiscoveryWithinFiveSecondsIsAFindFailure() throws Exception {
		BluetoothGatt gatt = shadowOf(findRobot("kakabot-1")).getBluetoothGatts().get(0);
		// The deadline is exact: at 4999 ms only the find event exists; at 5000 ms onFindFailure
		// follows and the client is closed.
		pass(4999);
		assertEquals(List.of("onFindNearestDevice connection"), host.context.getStatusEvents());
		pass(1);
		assertEquals(List.of("onFindNearestDevice connection", "onFindFailure connection"), host.context.getStatusEvents());
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void writeWithoutAConnectionIsCaughtAsNotConnected() throws Exception {
		// write's failure is printed to System.err, not thrown, so that stream is captured here
		// and restored in finally.
		PrintStream err = System.err;
		ByteArrayOutputStream caught = new ByteArrayOutputStream();
		System.setErr(new PrintStream(caught, true));
		try {
			host.call("write", byteArray(hex("01")));
			assertTrue(caught.toString().contains("IllegalStateException: not connected"));
			caught.reset();

			// A scan seeing only speaker ends in onFindFailure, and write still fails as not
			// connected.
			findRobot("speaker");
			assertEquals(List.of("onFindFailure connection"), host.context.getStatusEvents());
			host.call("write", byteArray(hex("01")));
			assertTrue(caught.toString().contains("IllegalStateException: not connected"));
		} finally {
			System.setErr(err);
		}
	}
}
