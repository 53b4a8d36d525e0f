/*
 * The start command's launcher (stubs/start). Robolectric stands in for the phone: it starts
 * MainActivity from the manifest with Bluetooth on and the permissions granted. Lines read from
 * standard input stand for what the page and the user do; the page's calls go through the Native
 * object that the activity registered. After each line it prints the scripts the app evaluated,
 * its toasts, the device chooser and the activities it started. It also plays the document picker
 * and a tap on a link in the page.
 */
package de.belravio.betriebsdaten;

import static android.Manifest.permission.*;
import static java.lang.Integer.parseInt;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Scripts.class)
public class Start {
	static final String LINES = "Zeilen: device NAME ADDRESS | connect ID | choose N | cancel | io ID INDEX [BASE64] | disconnect | drop | wait SECONDS | pdf NAME BASE64 [FILE] | link URL | nomail | quit";

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Keeps every script that the app evaluates in its WebView. */
	@Implements(WebView.class)
	public static class Scripts extends ShadowWebView {
		static final List<String> run = new ArrayList<>();

		@Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			run.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	/** A tap on a link in the page: the WebViewClient that MainActivity set gets the URL; true when it blocks. */
	static boolean link(MainActivity activity, String url) {
		// The app asks the request only for its URL.
		WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
		return shadowOf(activity.web).getWebViewClient().shouldOverrideUrlLoading(activity.web, tap);
	}

	/** The "create document" picker answers the app: file is the chosen place; null cancels. */
	static void pick(MainActivity activity, File file) throws FileNotFoundException {
		Intent picker = shadowOf(activity).peekNextStartedActivity();
		if (file == null) {
			shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
			return;
		}
		// Robolectric's content resolver writes a file: Uri only to a stream registered for it.
		Uri place = Uri.fromFile(file.getAbsoluteFile());
		shadowOf(activity.getContentResolver()).registerOutputStream(place, new FileOutputStream(file));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(place));
	}

	@Test public void run() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Native");
		Datenbox box = null;
		String chooser = "";
		int toasts = 0;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			String[] word = line.trim().split("\\s+");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			try {
				switch (word[0]) {
					case "device": box = new Datenbox(word[1], word[2], 2, 3, 4, 5); break;
					case "connect": bridge.connect(parseInt(word[1])); break;
					case "choose": shadowOf(dialog).clickOnItem(parseInt(word[1])); break;
					case "cancel": dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); break;
					case "io": bridge.io(parseInt(word[1]), parseInt(word[2]), word.length > 3 ? word[3] : ""); break;
					case "disconnect": bridge.disconnect(); break;
					case "drop": box.drop(); break;
					case "pdf":
						bridge.savePdf(word[1], word[2]);
						shadowOf(Looper.getMainLooper()).idle();
						pick(activity, word.length > 3 ? new File(word[3]) : null);
						break;
					case "link": System.out.println(link(activity, word[1]) ? "Navigation blockiert" : "Navigation erlaubt"); break;
					case "nomail": shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); break;
					case "wait": ShadowLooper.idleMainLooper(parseInt(word[1]), TimeUnit.SECONDS); break;
					default: System.out.println(LINES);
				}
			} catch (Exception e) {
				System.out.println(LINES);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Scripts.run.forEach(System.out::println);
			Scripts.run.clear();
			if (ShadowToast.shownToastCount() > toasts) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			toasts = ShadowToast.shownToastCount();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			String shown = "";
			if (dialog != null && dialog.isShowing()) {
				shown = "Auswahl: " + shadowOf(dialog).getTitle();
				ListAdapter items = dialog.getListView().getAdapter();
				for (int i = 0; i < items.getCount(); i++) shown += "\n  " + i + ": " + items.getItem(i);
			}
			if (!shown.isEmpty() && !shown.equals(chooser)) System.out.println(shown);
			chooser = shown;
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
				System.out.println("Activity: " + started.getAction() + " type=" + started.getType() + " data=" + started.getData() + " extras=" + started.getExtras());
		}
	}
}
