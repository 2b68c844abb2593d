/*
 * Robolectric tests for the page-level jobs: saving long-pressed images from HTTP or data URLs,
 * decoding Base64 with ChunkDecoder, answering the file chooser from picked files or the camera,
 * and passing finished page source to local_obj. launch() makes AsyncTask work run synchronously,
 * so save() only needs to idle the main looper before reading the toast; a file a test saves is
 * recorded in saved and deleted afterwards.
 */
package com.cyrevo.h5webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebView;

import base64.ChunkDecoder;
import base64.EndOfDataException;
import webview.helper.LocalObject;
import webview.helper.WebHelper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
	static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 7};
	MainActivity activity;
	WebView web;
	List<Uri[]> answers = new ArrayList<>();
	File saved;

	@Before
	public void launch() {
		ShadowEnvironment.addExternalDir("primary");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.setupActivity(MainActivity.class);
		web = activity.webView;
	}

	@After
	public void deleteSaved() {
		if (saved != null) {
			saved.delete();
		}
	}

	// 保存图片，返回提示
	String save(String url) {
		new WebHelper.SaveImageTask().execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		String toast = ShadowToast.getTextOfLatestToast();
		// The success toast carries the saved path after its fixed prefix; recording it here lets
		// deleteSaved remove the file.
		if (toast.startsWith("图片已保存至：")) {
			saved = new File(toast.substring("图片已保存至：".length()));
		}
		return toast;
	}

	@Test
	public void longPressOnImageSavesItFromServer() throws Exception {
		// Port 0 lets the system pick a free local port, which is read back below to build the
		// base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/a.png");
			// Only /a.png is served with the image bytes; any other path gets 404 with -1, meaning
			// no response body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? IMAGE.length : -1);
			exchange.getResponseBody().write(found ? IMAGE : new byte[0]);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// A long press on a plain link must not offer saving; only an image hit opens the
			// confirmation dialog.
			shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "/a.png"));
			shadowOf(web).getOnLongClickListener().onLongClick(web);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/a.png"));
			shadowOf(web).getOnLongClickListener().onLongClick(web);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("保存到手机", shadowOf(dialog).getMessage());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs the posted result, so the toast with the saved path exists before it is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			saved = new File(ShadowToast.getTextOfLatestToast().substring("图片已保存至：".length()));
			// Saved images go to the public pictures folder with a digits-only name and keep the
			// .png extension.
			assertTrue(saved.getPath().matches("/sdcard/Pictures/QiYuan/\\d+\\.png"));
			assertArrayEquals(IMAGE, Files.readAllBytes(saved.toPath()));
			assertEquals("图片保存失败！", save(base + "/b.png"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void dataUrlImageIsDecodedOrRefused() throws Exception {
		// 目录还不存在时也要能保存
		File dir = new File("/sdcard/Pictures/QiYuan");
		// Files are removed first because File.delete fails on a non-empty directory.
		for (File old : dir.exists() ? dir.listFiles() : new File[0]) {
			old.delete();
		}
		dir.delete();
		assertTrue(save("data:image/png;base64," + Base64.getEncoder().encodeToString(IMAGE)).endsWith(".png"));
		assertArrayEquals(IMAGE, Files.readAllBytes(saved.toPath()));
		// '*' is outside the Base64 alphabet, so the failure toast must name that character.
		String refused = save("data:image/png;base64,iVB*");
		assertTrue(refused, refused.startsWith("图片保存失败：") && refused.contains("*"));
	}

	@Test
	public void decoderMatchesJdkForEveryPaddingAndSkipsLineBreaks() throws Exception {
		// Lengths 0 to 59 cover every remainder mod 3, so atoms with no, one and two '=' all
		// occur; length 4, for instance, encodes to 8 characters whose second atom has two data
		// characters and yields one byte.
		for (int length = 0; length < 60; length++) {
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = (byte) (i * 37);
			}
			// A line length of 8 is two atoms, so CRLF breaks always fall between atoms, where
			// decodeAtom skips them.
			String text = Base64.getMimeEncoder(8, "\r\n".getBytes()).encodeToString(data);
			PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(text.getBytes()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// Decoding stops only through EndOfDataException, thrown when nothing but line
				// breaks remains; for length 0 it comes on the first call and out stays empty.
				while (true) {
					new ChunkDecoder().decodeAtom(in, out, 4);
				}
			} catch (EndOfDataException end) {
				assertArrayEquals(text, data, out.toByteArray());
			}
		}
	}

	@Test
	public void fileChooserAnswersPickedOrCameraFile() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		// Registering an activity for ACTION_IMAGE_CAPTURE makes the capture intent resolve to an
		// app on this test device.
		camera.activityInfo = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("cam", "cam.Shot"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		WebHelper.filePathCallback = answers::add;
		// Starting a chooser while a callback is pending first answers that earlier callback with
		// null, as answers.get(0) shows.
		choose();
		assertEquals(1, answers.size());
		assertNull(answers.get(0));
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		Parcelable[] shots = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		Uri output = ((Intent) shots[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(Uri.fromFile(new File(WebHelper.cameraImagePath)), output);
		assertTrue(WebHelper.cameraImagePath.matches("/sdcard/DCIM/Camera/\\d+\\.jpg"));

		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// Each result clears the pending callback, so the next choose() adds no extra null and
		// indices 2 and 3 hold the later answers.
		assertArrayEquals(new Uri[]{picked}, answers.get(1));

		// 多选时结果只在 ClipData 里
		choose();
		Uri second = Uri.parse("content://media/external/images/media/8");
		ClipData both = ClipData.newRawUri(null, picked);
		both.addItem(new ClipData.Item(second));
		Intent result = new Intent();
		result.setClipData(both);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
		assertArrayEquals(new Uri[]{picked, second}, answers.get(2));

		choose();
		saved = new File(WebHelper.cameraImagePath);
		saved.getParentFile().mkdirs();
		saved.createNewFile();
		// With no result intent and the camera file present, the answer is the file: URI of the
		// captured image path.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertArrayEquals(new Uri[]{Uri.parse("file:" + saved.getPath())}, answers.get(3));
	}

	@Test
	public void fileChooserWithoutCameraAnswersNullWhenNothingChosen() {
		// cameraImagePath is static, so a path left by another test is cleared first.
		WebHelper.cameraImagePath = null;
		choose();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent shot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		// No camera app is registered in this test, and the capture intent carries no output file.
		assertFalse(shot.hasExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		// Cancelling answers exactly one null and clears the stored callback.
		assertArrayEquals(new Object[]{null}, answers.toArray());
		assertNull(WebHelper.filePathCallback);
	}

	void choose() {
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
	}

	@Test
	public void finishedPageHandsItsSourceToLocalObj() {
		shadowOf(web).getWebViewClient().onPageFinished(web, activity.homeUrl);
		// The injected script wraps the html element's inner HTML in head tags and hands it to
		// showSource.
		assertEquals("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');", shadowOf(web).getLastLoadedUrl());
		((LocalObject) shadowOf(web).getJavascriptInterface("local_obj")).showSource("<head><title>台球</title></head>");
		assertEquals("<head><title>台球</title></head>", ShadowLog.getLogsForTag("LocalObject").get(0).msg);
	}
}
