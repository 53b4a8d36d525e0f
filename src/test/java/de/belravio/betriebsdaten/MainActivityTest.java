package de.belravio.betriebsdaten;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test public void startShowsThePageWithTheBridge() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		WebView web = activity.web;
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertFalse(web.getSettings().getAllowFileAccess());
		assertFalse(web.getSettings().getAllowContentAccess());
		assertTrue(shadowOf(web).getJavascriptInterface("Native") instanceof MainActivity.Bridge);
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
	}
}
