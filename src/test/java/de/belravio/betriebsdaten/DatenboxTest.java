/*
 * Drives the activity's Bluetooth bridge against Datenbox devices played through Robolectric's
 * shadows, and checks the scripts the app evaluates in its WebView. start() grants the
 * permissions, switches Bluetooth on and fetches the bridge before each test, and connected()
 * brings one box to a chosen, connected state. Each test calls the bridge, runs the main looper
 * and collects the evaluated scripts through scripts(). Answers arrive as nativeResult(id, value,
 * error) lines, and a lost link as nativeLost().
 */
package de.belravio.betriebsdaten;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Scripts.class)
public class DatenboxTest {
	MainActivity activity;
	MainActivity.Bridge bridge;

	@Before public void start() {
		// The list lives in a static field of the shadow and outlives each test, so it is emptied
		// before every one.
		Start.Scripts.run.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.setupActivity(MainActivity.class);
		bridge = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Native");
	}

	/** Runs what the app posted and hands back the scripts it evaluated since the last call. */
	List<String> scripts() {
		// Answers are posted to the main looper, so it must run before the list holds them.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> run = List.copyOf(Start.Scripts.run);
		Start.Scripts.run.clear();
		return run;
	}

	Datenbox connected() {
		// Characteristics 2 to 5 make a whole service, and the box must exist before connect so
		// that the scan finds its advertisement.
		Datenbox box = new Datenbox("Datenbox-7", "AA:BB:CC:DD:EE:01", 2, 3, 4, 5);
		bridge.connect(1);
		// Runs the scan and discards whatever it evaluated, so the next assertion sees only the
		// answer to the choice.
		scripts();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(List.of("nativeResult(1,\"Datenbox-7\",\"\")"), scripts());
		return box;
	}

	@Test public void connectAnswersTheChosenName() {
		connected();
		assertTrue(activity.ready);
	}

	@Test public void readAnswersTheBoxBytes() {
		connected().value(3, new byte[]{1, 2});
		// An empty payload reads index 3, and the two stored bytes come back Base64 encoded.
		bridge.io(2, 3, "");
		assertEquals(List.of("nativeResult(2,\"AQI=\",\"\")"), scripts());
	}

	@Test public void writeStoresTheDecodedBytes() {
		Datenbox box = connected();
		// A non-empty payload writes index 4, and the answer carries an empty value.
		bridge.io(2, 4, "AQI=");
		assertEquals(List.of("nativeResult(2,\"\",\"\")"), scripts());
		assertArrayEquals(new byte[]{1, 2}, box.value(4));
	}

	@Test public void disconnectClosesAndADropEndsTheWaitingRequest() {
		Datenbox box = connected();
		BluetoothGatt gatt = activity.gatt;
		bridge.disconnect();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(activity.ready);
		bridge.connect(2);
		scripts();
		// Fourteen seconds stay below the fifteen after which connectErrors sees the chooser give
		// up, so the choice still counts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(List.of("nativeResult(2,\"Datenbox-7\",\"\")"), scripts());
		bridge.io(3, 2, "");
		// Status 8 ends the waiting read with an error that carries the status, and then the loss
		// is reported.
		box.drop();
		assertEquals(List.of("nativeResult(3,\"\",\"Verbindung getrennt (8)\")", "nativeLost()"), scripts());
	}

	@Test public void connectErrors() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLUETOOTH_SCAN);
		bridge.connect(1);
		assertEquals(List.of("nativeResult(1,\"\",\"Bluetooth-Berechtigung erteilen und erneut verbinden.\")"), scripts());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		bridge.connect(2);
		assertEquals(List.of("nativeResult(2,\"\",\"Bitte Bluetooth einschalten.\")"), scripts());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		bridge.connect(3);
		scripts();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(List.of("nativeResult(3,\"\",\"Abgebrochen\")"), scripts());
		bridge.connect(4);
		scripts();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(List.of("nativeResult(4,\"\",\"Kein Gerät ausgewählt. Erneut versuchen.\")"), scripts());
	}

	@Test public void incompleteServiceFails() {
		// Without characteristic 5 the connection fails and no handle is kept.
		new Datenbox("Halb", "AA:BB:CC:DD:EE:02", 2, 3, 4);
		bridge.connect(1);
		scripts();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(List.of("nativeResult(1,\"\",\"Datenbox-Service unvollständig\")"), scripts());
		assertNull(activity.gatt);
	}

	@Test public void ioErrors() {
		bridge.io(1, 2, "");
		assertEquals(List.of("nativeResult(1,\"\",\"Bluetooth nicht bereit\")"), scripts());
		connected();
		bridge.io(2, 2, "");
		// The second request comes while the first is still pending and is refused, and that
		// refusal is evaluated before the first result.
		bridge.io(3, 2, "");
		assertEquals(Arrays.asList("nativeResult(3,\"\",\"Bluetooth nicht bereit\")", "nativeResult(2,\"\",\"\")"), scripts());
	}

	@Test public void silentBoxTimesOutAfter25Seconds() {
		// A box with no characteristics offers no service, so discovery never answers and only the
		// timeout ends the request.
		new Datenbox("Stumm", "AA:BB:CC:DD:EE:03");
		bridge.connect(1);
		scripts();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
		assertEquals(List.of(), scripts());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of("nativeResult(1,\"\",\"Bluetooth-Zeitüberschreitung\")", "nativeLost()"), scripts());
	}
}
