/*
 * Robolectric tests for storage access: launched without all-files access, the app first sends the
 * user to that settings page and only then asks for the runtime storage permissions, while
 * ensureAndroidDataAccess asks for a folder grant through the document tree picker before creating
 * the app's own Android/data folder. ExternalStorageProvider serves the primary external directory
 * set up in launchWithoutAllFilesAccess.
 */
package com.cyrevo.h5webview;

import static org.junit.Assert.*;
import static launcher.Start.allFiles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	/**
	 * Tree URI for the document primary:Android/data, the folder that the picker grant in these
	 * tests covers.
	 */
	static final Uri DATA_TREE = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata");
	MainActivity activity;

	@Before
	public void launchWithoutAllFilesAccess() {
		ExternalStorageProvider.root = ShadowEnvironment.addExternalDir("primary");
		new File(ExternalStorageProvider.root, "Android/data").mkdirs();
		// MODE_DEFAULT means all-files access is not granted when the activity starts.
		allFiles(AppOpsManager.MODE_DEFAULT);
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	@Test
	public void allFilesAccessThenStoragePermissionsAreAskedFor() {
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
		assertEquals(512, settings.requestCode);
		assertEquals("安卓11及以上系统需授权所有文件的管理权限", ShadowToast.getTextOfLatestToast());
		// No runtime permission request is made until the user returns from the settings page with
		// access granted.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		allFiles(AppOpsManager.MODE_ALLOWED);
		// Returning with requestCode 512 after the op is allowed triggers the request for
		// MainActivity.permissions under the same code.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertArrayEquals(MainActivity.permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(512, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void heldStoragePermissionsAreNotAskedAgain() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.permissions);
		activity.checkAndRequestPermissions(Build.VERSION_CODES.Q);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		activity.onRequestPermissionsResult(512, MainActivity.permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// A granted result must not show the missing-permission toast.
		assertNotEquals("缺少所需权限", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dataFolderIsLookedUpThenGrantedAndCreated() {
		Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
		shadowOf(activity).clearNextStartedActivities();
		// Before any tree grant the lookup returns false and launches the document tree picker
		// with the given request code.
		assertFalse(MainActivity.ensureAndroidDataAccess(activity, 1024, 0));
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		assertEquals(1024, picker.requestCode);
		assertEquals("安卓11及以上系统需授权使用这个文件夹", ShadowToast.getTextOfLatestToast());

		Intent granted = new Intent().setData(DATA_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Handling the picker result creates the app's folder under Android/data, persists the URI
		// grant and then requests the storage permissions.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, granted);
		assertTrue(new File(ExternalStorageProvider.root, "Android/data/" + activity.getPackageName()).isDirectory());
		assertEquals(DATA_TREE, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		assertArrayEquals(MainActivity.permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertTrue(MainActivity.ensureAndroidDataAccess(activity, 1024, 0));
	}

	@Test
	public void failedChildQueryCountsAsNoFolder() {
		// 没有文档提供者：查询失败只记日志
		new File(ExternalStorageProvider.root, "Android/data/" + activity.getPackageName()).mkdirs();
		assertFalse(MainActivity.ensureAndroidDataAccess(activity, 7, 0));
		assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}
}
