package com.cyrevo.h5webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import documentfile.LayoutHelper;
import webview.helper.ImageLongClickListener;
import webview.helper.WebHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity activity;

	@Before
	public void launch() {
		ShadowEnvironment.addExternalDir("primary");
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	@Test
	public void launchShowsHomePageFullScreen() {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(0, activity.getWindow().getStatusBarColor());
		assertEquals(LayoutHelper.statusBarHeight(activity, false), LayoutHelper.contentView.getPaddingTop());
		WebView web = activity.findViewById(com.cyrevo.h5webview.tqdzb.R.id.web_view);
		assertSame(activity.webView, web);
		WebSettings s = web.getSettings();
		assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getUseWideViewPort());
		assertFalse(s.getDisplayZoomControls());
		ShadowWebView shadow = shadowOf(web);
		assertTrue(shadow.getWebChromeClient() instanceof WebHelper.FileChooserClient);
		assertTrue(shadow.getWebViewClient() instanceof WebHelper.UrlOverrideClient);
		assertEquals(activity.homeUrl, shadow.getLastLoadedUrl());
	}
}
