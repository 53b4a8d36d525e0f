/*
 * Hosts a local HTML page in a WebView and gives it a JavaScript bridge named Native for talking
 * to one Bluetooth LE device that advertises a fixed service, and for saving PDFs. A connect call
 * scans, lets the user pick a device in a dialog, connects, raises the MTU and discovers services.
 * Only then can io read or write characteristics by index. Only one request at a time is tracked
 * in pending, and its answer goes back through nativeResult(id,value,error), while a dropped link
 * also calls nativeLost(). Bridge calls and GATT callbacks are all reposted to the main thread,
 * and callbacks from a replaced connection are ignored.
 */
package de.belravio.betriebsdaten;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Every bridge call and Bluetooth callback is reposted here, so the fields below are only
	 * changed on the main thread.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	WebView web;
	BluetoothLeScanner scanner;
	BluetoothGatt gatt;
	ScanCallback scan;
	ArrayList<BluetoothDevice> devices = new ArrayList<>();
	ArrayAdapter<String> names;
	AlertDialog chooser;
	/**
	 * Id of the one JavaScript request still awaiting an answer, or -1 for none; begin sets it and
	 * finishOp clears it.
	 */
	int pending = -1;
	/**
	 * True only after discovery found the service with all four characteristics; closeGatt clears
	 * it.
	 */
	boolean ready = false;
	/**
	 * Holds the decoded PDF between savePdf and onActivityResult, because the save location is
	 * chosen later in another activity.
	 */
	byte[] pdf;
	final UUID service = uuid(0);

	// Service (0) and characteristics (2..5) share one base UUID; the index fills the last four hex digits.
	static UUID uuid(int index) {
		// Locale.US keeps the hex digits ASCII on any device locale; %04x pads, so index 5 becomes
		// 0005.
		return UUID.fromString(String.format(Locale.US, "42f9000b-e23d-45ce-8b16-e3e4707d%04x", index));
	}

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		web = new WebView(this);
		web.setFitsSystemWindows(true);
		setContentView(web);
		// JavaScript must run for the page to reach the Native bridge registered below.
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setAllowFileAccess(false);
		web.getSettings().setAllowContentAccess(false);
		web.addJavascriptInterface(new Bridge(), "Native");
		web.setWebChromeClient(new WebChromeClient());
		web.setWebViewClient(new WebViewClient() {
			// Returning true blocks every navigation; only mailto links are passed on to a mail
			// app, with a toast if none can take them.
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				if (url.startsWith("mailto:")) {
					try {
						startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
					} catch (Exception e) {
						toast("Kein Mailprogramm verfügbar");
					}
				}
				return true;
			}
		});
		web.loadUrl("file:///android_asset/index.html");
	}

	void toast(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	void evaluateJs(final String script) {
		web.evaluateJavascript(script, null);
	}

	/**
	 * JSONObject.quote turns each string into a quoted, escaped JS literal, so id 7, value AQI=
	 * and an empty error give nativeResult(7,"AQI=","").
	 */
	void result(int id, String value, String error) {
		evaluateJs("nativeResult(" + id + "," + JSONObject.quote(value) + "," + JSONObject.quote(error) + ")");
	}

	/**
	 * Pending is read and cleared before reporting, so each request gets at most one answer and
	 * later callbacks report nothing.
	 */
	void finishOp(String value, String error) {
		int id = pending;
		pending = -1;
		if (id >= 0) result(id, value, error);
	}

	/**
	 * The 25 s timer fires only if pending still equals this id, so an answered request leaves it
	 * idle; on timeout it also drops the link and calls nativeLost.
	 */
	void begin(int id) {
		pending = id;
		mainHandler.postDelayed(() -> {
			if (pending == id) {
				finishOp("", "Bluetooth-Zeitüberschreitung");
				closeGatt();
				evaluateJs("nativeLost()");
			}
		}, 25000);
	}

	boolean permissions() {
		// API 31 and later need the scan and connect permissions, older versions need fine
		// location for BLE scans. If any is missing, all are requested and false is returned, and
		// the caller asks the user to connect again.
		String[] needed = Build.VERSION.SDK_INT >= 31 ? new String[]{
				Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT}
				: new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		for (String permission : needed)
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(needed, 1);
				return false;
			}
		return true;
	}

	void stopScan() {
		if (scanner != null && scan != null) {
			try {
				scanner.stopScan(scan);
			} catch (Exception ignored) {}
			// Clearing scan also makes late scan results and the 15 s chooser timer in connect do
			// nothing, since both check it.
			scan = null;
		}
	}

	void closeGatt() {
		ready = false;
		stopScan();
		if (gatt != null) {
			BluetoothGatt old = gatt;
			// Gatt is nulled before disconnecting, so callbacks from the old object fail their
			// from != gatt check.
			gatt = null;
			try {
				old.disconnect();
				old.close();
			} catch (Exception ignored) {}
		}
	}

	BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override public void onConnectionStateChange(BluetoothGatt from, int status, int newState) {
			mainHandler.post(() -> {
				if (from != gatt) return;
				// A failed status or a disconnect ends any pending request with an error and tells
				// the page the link is lost.
				if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
					finishOp("", "Verbindung getrennt (" + status + ")");
					closeGatt();
					evaluateJs("nativeLost()");
				} else if (newState == BluetoothProfile.STATE_CONNECTED) {
					// Service discovery follows the MTU change, or starts directly if the request fails.
					if (!from.requestMtu(64)) from.discoverServices();
				}
			});
		}
		@Override public void onMtuChanged(BluetoothGatt from, int mtu, int status) {
			// Discovery starts whatever the MTU status.
			mainHandler.post(() -> { if (from == gatt) from.discoverServices(); });
		}
		@Override public void onServicesDiscovered(BluetoothGatt from, int status) {
			mainHandler.post(() -> {
				if (from != gatt) return;
				BluetoothGattService found = from.getService(service);
				// All four characteristics 2 to 5 must exist, otherwise the connect request fails
				// and the link is closed.
				if (status != BluetoothGatt.GATT_SUCCESS || found == null || found.getCharacteristic(uuid(2)) == null ||
						found.getCharacteristic(uuid(3)) == null || found.getCharacteristic(uuid(4)) == null ||
						found.getCharacteristic(uuid(5)) == null) {
					finishOp("", "Datenbox-Service unvollständig");
					closeGatt();
					return;
				}
				ready = true;
				String name = from.getDevice().getName();
				// A successful connect answers with the device name, or a fixed label when the
				// name is null.
				finishOp(name == null ? "Datenbox-Gerät" : name, "");
			});
		}
		@Override public void onCharacteristicRead(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
			// The value is taken on the callback thread, before posting.
			byte[] value = characteristic.getValue();
			mainHandler.post(() -> {
				if (from != gatt) return;
				boolean expected = status == BluetoothGatt.GATT_SUCCESS && value != null;
				// Success gives Base64 without line breaks, so bytes 01 02 become AQI=. A null
				// value with success status gives empty value and empty error.
				finishOp(expected ? Base64.encodeToString(value, Base64.NO_WRAP) : "", status != BluetoothGatt.GATT_SUCCESS ? "Lesefehler " + status : "");
			});
		}
		@Override public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
			mainHandler.post(() -> { if (from == gatt) finishOp("", status == BluetoothGatt.GATT_SUCCESS ? "" : "Schreibfehler " + status); });
		}
	};

	/**
	 * Permission and adapter failures are answered by id without touching pending. Otherwise any
	 * old link is closed, a waiting request is answered, the timeout is armed and a chooser fills
	 * from scan results. The final answer comes from onServicesDiscovered or an error path.
	 */
	void connect(int id) {
		if (!permissions()) {result(id, "", "Bluetooth-Berechtigung erteilen und erneut verbinden."); return;}
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		if (adapter == null || !adapter.isEnabled()) {result(id, "", "Bitte Bluetooth einschalten."); return;}
		closeGatt(); finishOp("", "Abgebrochen"); begin(id);
		try {
			scanner = adapter.getBluetoothLeScanner();
			if (scanner == null) throw new Exception("Scanner nicht verfügbar");
			// Devices and names grow together, so the dialog position which selects the matching
			// device.
			devices.clear(); names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
			chooser = new AlertDialog.Builder(this).setTitle("Datenbox-Gerät auswählen").setAdapter(names, (dialog, which) -> {
				stopScan();
				try {gatt = devices.get(which).connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE);}
				catch (Exception e) {finishOp("", e.toString());}
			}).setNegativeButton("Abbrechen", (dialog, which) -> {stopScan(); finishOp("", "Abgebrochen");}).create();
			// Back or an outside tap is treated like the cancel button.
			chooser.setOnCancelListener(dialog -> {stopScan(); finishOp("", "Abgebrochen");});
			chooser.show();
			scan = new ScanCallback() {
				@Override public void onScanResult(int type, ScanResult hit) {
					mainHandler.post(() -> {
						// scan == this drops results after the scan stopped or was replaced, and
						// contains skips devices already listed.
						if (scan == this && !devices.contains(hit.getDevice())) {
							devices.add(hit.getDevice());
							String name = hit.getDevice().getName();
							names.add((name == null ? "BLE-Gerät" : name) + " · " + hit.getDevice().getAddress());
						}
					});
				}
				@Override public void onScanFailed(int error) {
					mainHandler.post(() -> {stopScan(); chooser.dismiss(); finishOp("", "Scanfehler " + error);});
				}
			};
			// Only devices advertising the service UUID are reported.
			ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build();
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			scanner.startScan(Collections.singletonList(filter), settings, scan);
			// Picking a device or a later connect stops or replaces this scan, so this 15 s check
			// only ends the request when no choice was made.
			ScanCallback own = scan;
			mainHandler.postDelayed(() -> {if (scan == own) {stopScan(); chooser.dismiss(); finishOp("", "Kein Gerät ausgewählt. Erneut versuchen.");}}, 15000);
		} catch (Exception e) {closeGatt(); finishOp("", e.toString());}
	}

	class Bridge {
		/**
		 * JavaScript calls arrive off the main thread, so each bridge method posts its work to
		 * mainHandler.
		 */
		@JavascriptInterface public void connect(int id) {mainHandler.post(() -> MainActivity.this.connect(id));}
		@JavascriptInterface public void disconnect() {mainHandler.post(() -> {closeGatt(); finishOp("", "Getrennt");});}
		@JavascriptInterface public void io(int id, int index, String write) {
			mainHandler.post(() -> {
				// Only one BLE operation may run at a time. A rejected call is answered by its own
				// id, so the pending request keeps its slot.
				if (!ready || gatt == null || pending >= 0) {result(id, "", "Bluetooth nicht bereit"); return;}
				begin(id);
				try {
					BluetoothGattCharacteristic chr = gatt.getService(service).getCharacteristic(uuid(index));
					boolean started;
					// A null or empty write string means read; otherwise the decoded Base64 is
					// written with response.
					if (write == null || write.isEmpty()) started = gatt.readCharacteristic(chr);
					else {
						chr.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						chr.setValue(Base64.decode(write, Base64.DEFAULT));
						started = gatt.writeCharacteristic(chr);
					}
					// If Android refuses to queue the operation it is answered at once; otherwise
					// the callback or the timeout answers.
					if (!started) finishOp("", "Bluetooth-Auftrag abgelehnt");
				} catch (Exception e) {finishOp("", e.toString());}
			});
		}
		@JavascriptInterface public void savePdf(String name, String data) {
			mainHandler.post(() -> {
				try {
					pdf = Base64.decode(data, Base64.DEFAULT);
					Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/pdf")
							.addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name);
					// Request code 2 is the one onActivityResult checks.
					startActivityForResult(save, 2);
				} catch (Exception e) {pdf = null; toast(e.toString());}
			});
		}
	}

	@Override protected void onActivityResult(int request, int code, Intent data) {
		super.onActivityResult(request, code, data);
		if (request == 2) {
			// Nothing is written if the picker was cancelled or returned no data, and pdf is
			// cleared after every result for request 2.
			if (code == RESULT_OK && data != null && pdf != null) {
				try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
					out.write(pdf); toast("PDF gespeichert");
				} catch (Exception e) {toast("PDF konnte nicht gespeichert werden: " + e.getMessage());}
			}
			pdf = null;
		}
	}

	/**
	 * Closing the link first makes later callbacks find gatt null and do nothing.
	 */
	@Override protected void onDestroy() {closeGatt(); web.destroy(); super.onDestroy();}
}
