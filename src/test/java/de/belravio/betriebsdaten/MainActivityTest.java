/*
 * Checks how the activity sets up its WebView and two ways out of the page: saving a PDF through
 * the create-document picker, and handling taps on links. The savePdf helper leaves the picker
 * request queued so that Start.pick can answer it with a chosen file or a cancel.
 */
package de.belravio.betriebsdaten;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test public void startShowsThePageWithTheBridge() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		WebView web = activity.web;
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertFalse(web.getSettings().getAllowFileAccess());
		assertFalse(web.getSettings().getAllowContentAccess());
		assertTrue(shadowOf(web).getJavascriptInterface("Native") instanceof MainActivity.Bridge);
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
	}

	/** The page asks to save a PDF; the picker is then open. */
	static MainActivity savePdf(String name, String base64) {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		((MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Native")).savePdf(name, base64);
		// The save request is posted to the main looper, so the looper must run before the started
		// intent is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Peeking keeps the intent queued for Start.pick to answer.
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivity().getAction());
		return activity;
	}

	@Test public void savedPdfHoldsTheDecodedBytes() throws Exception {
		MainActivity activity = savePdf("Test.pdf", "JVBERi0xLjQK");
		File file = folder.newFile("Test.pdf");
		// The picker answers RESULT_OK with a file Uri, which Robolectric writes only through the
		// stream that pick registers for it.
		Start.pick(activity, file);
		assertEquals("%PDF-1.4\n", Files.readString(file.toPath()));
		assertEquals("PDF gespeichert", ShadowToast.getTextOfLatestToast());
	}

	@Test public void mailtoLinkStartsSendto() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(Start.link(activity, "mailto:a@b.de"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:a@b.de", mail.getDataString());
	}

	@Test public void cancelNoMailAppAndOtherLinks() throws Exception {
		MainActivity activity = savePdf("A.pdf", "AQI=");
		Start.pick(activity, null);
		assertNull(activity.pdf);
		assertNull(ShadowToast.getLatestToast());
		// Consumes the picker intent, so the next check sees only what the link started.
		shadowOf(activity).getNextStartedActivity();
		// An https link is blocked and starts no activity.
		assertTrue(Start.link(activity, "https://example.de"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// From here on, a start with no matching activity fails, so the mailto link shows the
		// toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Start.link(activity, "mailto:a@b.de");
		assertEquals("Kein Mailprogramm verfügbar", ShadowToast.getTextOfLatestToast());
	}
}
