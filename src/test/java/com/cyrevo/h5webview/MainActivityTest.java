/*
 * Robolectric tests that start the main activity and check its full-screen window, WebView setup,
 * layout listener, back-key handling and link filtering; each test gets a fresh activity from
 * launch(), and the layout test drives LayoutHelper's shared static fields directly.
 */
package com.cyrevo.h5webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import documentfile.LayoutHelper;
import webview.helper.ImageLongClickListener;
import webview.helper.WebHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity activity;
	WebView web;

	@Before
	public void launch() {
		// Registers a primary external storage directory before the activity is created, so
		// creation runs with external storage present.
		ShadowEnvironment.addExternalDir("primary");
		activity = Robolectric.setupActivity(MainActivity.class);
		web = activity.webView;
	}

	@Test
	public void launchShowsHomePageFullScreen() {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(0, activity.getWindow().getStatusBarColor());
		assertTrue(LayoutHelper.statusBarHeight(activity, false) > 0);
		// The content view is padded down by exactly one status bar height, which goes with the
		// transparent status bar color checked above.
		assertEquals(LayoutHelper.statusBarHeight(activity, false), activity.findViewById(android.R.id.content).getPaddingTop());
		assertSame(web, activity.findViewById(com.cyrevo.h5webview.tqdzb.R.id.web_view));
		WebSettings s = web.getSettings();
		assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getUseWideViewPort() && s.getBuiltInZoomControls());
		assertFalse(s.getDisplayZoomControls());
		ShadowWebView shadow = shadowOf(web);
		assertTrue(shadow.getWebChromeClient() instanceof WebHelper.FileChooserClient);
		assertTrue(shadow.getWebViewClient() instanceof WebHelper.UrlOverrideClient);
		assertTrue(shadow.getOnLongClickListener() instanceof ImageLongClickListener);
		assertEquals(activity.homeUrl, shadow.getLastLoadedUrl());
	}

	@Test
	public void layoutListenerFitsContentAndRestoresSystemUi() {
		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(0);
		// Clearing both the UI flags and the remembered height makes the next global layout count
		// as a change.
		LayoutHelper.lastHeight = 0;
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		Rect frame = new Rect();
		LayoutHelper.contentView.getWindowVisibleDisplayFrame(frame);
		// Expected height is the visible frame plus the status bar; for example, a 1000 pixel
		// frame and a 60 pixel bar give 1060.
		int height = frame.height() + LayoutHelper.statusBarHeight(activity, false);
		assertEquals(height, LayoutHelper.layoutParams.height);
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
		// 高度没变时不再改布局
		LayoutHelper.layoutParams.height = 1;
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(1, LayoutHelper.layoutParams.height);
	}

	@Test
	public void backKeyGoesBackThenAsksTwiceBeforeLeaving() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Two history entries let the first back press go back in the page instead of prompting.
		shadowOf(web).pushEntryToHistory("https://h5game.example/a");
		shadowOf(web).pushEntryToHistory("https://h5game.example/b");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// One goBack leaves the shadow history with nothing earlier, so this press only shows the
		// exit prompt; the next press moves the task to back.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		// Keys other than back are not consumed, so the system still receives them.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void linksAreFilteredOrHandedToApps() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		shadowOf(activity).clearNextStartedActivities();
		assertTrue(client.shouldOverrideUrlLoading(web, "https://h5game.example/next"));
		assertEquals("https://h5game.example/next", shadowOf(web).getLastLoadedUrl());
		// These filtered hosts are not opened; the home URL is loaded again instead, so it becomes
		// the last loaded URL.
		client.shouldOverrideUrlLoading(web, "https://activity.doumob.com/ad");
		assertEquals(activity.homeUrl, shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "http://x.gdt.qq.com/ad");
		client.shouldOverrideUrlLoading(web, "https://qq.com/gdt/ad");
		assertEquals(activity.homeUrl, shadowOf(web).getLastLoadedUrl());
		// Non-web schemes are handed to other apps through an ACTION_VIEW intent and still count
		// as handled.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("tel:10086", started.getDataString());
		// 没有应用处理时异常被捕获
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/x"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
