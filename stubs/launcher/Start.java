/*
 * Starts the app from its package launch intent under Robolectric, with a camera app, all-files
 * access not yet granted and ExternalStorageProvider registered. It then runs each step from the
 * steps property and prints what changed after it. report() keeps the last URL, dialog, toast
 * count, goBack count, permission request and moved-to-back flag, so each change is printed once.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.externalstorage.ExternalStorageProvider;
import com.cyrevo.h5webview.MainActivity;
import webview.helper.LocalObject;
import webview.helper.WebHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/**
 * 启动器替身：像桌面启动器那样以 MAIN/LAUNCHER 意图启动应用（宿主是 Robolectric），打印出现的内容。
 * 设备上还有：主外部存储、一个相机应用、外部存储文档提供者的替身（根目录为主外部存储）。
 * -Dsteps="步骤|步骤|…" 依次模拟用户和系统的操作：
 * back | key 键码 | link 网址 | layout | image 图片网址 | ok | file | pick uri [uri…] | camera | finished |
 * allfiles（授予所有文件的管理权限并从设置页返回） | permit（授予读写存储权限） | tree 目录树uri | lookup
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	MainActivity activity;
	WebView web;
	String lastUrl;
	int toasts;
	AlertDialog dialog;
	Object permissionRequest;
	boolean movedToBack;
	int backs;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ExternalStorageProvider.root = ShadowEnvironment.addExternalDir("primary");
		Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("camera", "camera.Capture"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// AsyncTask work runs at once on the calling thread here, not on the platform's background
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// 新装的应用没有所有文件的管理权限
		allFiles(AppOpsManager.MODE_DEFAULT);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("启动 " + launch.getComponent().getClassName());
		activity = (MainActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		web = activity.webView;
		System.out.println("无标题栏 " + activity.getWindow().hasFeature(android.view.Window.FEATURE_NO_TITLE)
			+ "，状态栏颜色 " + Integer.toHexString(activity.getWindow().getStatusBarColor())
			+ "，内容顶部留白 " + activity.findViewById(android.R.id.content).getPaddingTop()
			+ "，WebView JavaScript " + web.getSettings().getJavaScriptEnabled());
		report();
		for (String step : System.getProperty("steps", "").split("\\|")) {
			if (!step.trim().isEmpty()) {
				System.out.println("> " + step.trim());
				run(step.trim().split(" ", 2));
				report();
			}
		}
	}

	public void run(String[] step) throws Exception {
		String arg = step.length > 1 ? step[1] : "";
		switch (step[0]) {
			case "back":
				arg = String.valueOf(KeyEvent.KEYCODE_BACK);
			case "key":
				int code = Integer.parseInt(arg);
				if (!activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
					System.out.println("按键交给系统");
				}
				break;
			case "link":
				shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg);
				break;
			case "layout":
				activity.getWindow().getDecorView().setSystemUiVisibility(0);
				web.getViewTreeObserver().dispatchOnGlobalLayout();
				System.out.println("内容高度 " + activity.findViewById(android.R.id.content).getLayoutParams().height
					+ "，系统界面标志 " + activity.getWindow().getDecorView().getSystemUiVisibility());
				break;
			case "image":
				shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, arg));
				shadowOf(web).getOnLongClickListener().onLongClick(web);
				break;
			case "ok":
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				break;
			case "file":
				ValueCallback<Uri[]> callback = value -> System.out.println("页面收到文件 " + (value == null ? null : java.util.Arrays.toString(value)));
				shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
				break;
			case "pick": // 选一个放在 data，选多个放在 ClipData
				String[] uris = arg.split(" ");
				Intent result = new Intent();
				if (uris.length == 1) {
					result.setData(Uri.parse(arg));
				} else {
					ClipData clip = ClipData.newRawUri(null, Uri.parse(uris[0]));
					for (int i = 1; i < uris.length; i++) {
						clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
					}
					result.setClipData(clip);
				}
				activity.onActivityResult(1, Activity.RESULT_OK, result);
				break;
			case "camera":
				new File(WebHelper.cameraImagePath).getParentFile().mkdirs();
				new File(WebHelper.cameraImagePath).createNewFile();
				activity.onActivityResult(1, Activity.RESULT_OK, null);
				break;
			case "finished":
				shadowOf(web).getWebViewClient().onPageFinished(web, lastUrl);
				((LocalObject) shadowOf(web).getJavascriptInterface("local_obj")).showSource("<head><title>" + lastUrl + "</title></head>");
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalObject")) {
					System.out.println("local_obj 记录 " + item.msg);
				}
				break;
			case "allfiles":
				allFiles(AppOpsManager.MODE_ALLOWED);
				activity.onActivityResult(512, Activity.RESULT_OK, null);
				break;
			case "permit":
				String[] permissions = MainActivity.permissions;
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
				activity.onRequestPermissionsResult(512, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
				break;
			case "tree":
				Intent picked = new Intent().setData(Uri.parse(arg)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				activity.onActivityResult(1024, Activity.RESULT_OK, picked);
				System.out.println("目录 " + new File(ExternalStorageProvider.root, "Android/data/" + activity.getPackageName()).exists());
				break;
			case "lookup":
				System.out.println("找到 Android/data/<包名> " + MainActivity.ensureAndroidDataAccess(activity, 1024, 0));
				break;
			default:
				System.out.println("未知步骤 " + step[0]);
		}
	}

	public static void allFiles(int mode) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
	}

	// 打印新出现的内容：网址、对话框、提示、启动的界面、权限申请
	public void report() {
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(web).getLastLoadedUrl();
		if (url != null && !url.equals(lastUrl)) {
			System.out.println("WebView 加载 " + (lastUrl = url));
			if (url.startsWith("http")) {
				// 页面载入后进入 WebView 的历史记录
				shadowOf(web).pushEntryToHistory(url);
			}
		}
		if (shadowOf(web).getGoBackInvocations() > backs) {
			backs = shadowOf(web).getGoBackInvocations();
			System.out.println("WebView 后退");
		}
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		if (latest != null && latest != dialog && latest.isShowing()) {
			dialog = latest;
			System.out.println("对话框 " + shadowOf(latest).getMessage());
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("提示 " + ShadowToast.getTextOfLatestToast());
		}
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("启动界面 " + started);
		}
		if (shadowOf(activity).getLastRequestedPermission() != permissionRequest) {
			permissionRequest = shadowOf(activity).getLastRequestedPermission();
			System.out.println("申请权限 " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		}
		if (!movedToBack && (movedToBack = shadowOf(activity).isTaskMovedToBack())) {
			System.out.println("任务已移到后台");
		}
	}
}
