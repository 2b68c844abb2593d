/*
 * Shows a single full-screen WebView on homeUrl, set up for JavaScript, DOM storage, zoom and
 * caching, and attaches the WebHelper clients for file choosing, link routing and image saving.
 * Results return through onActivityResult by request code: 1 from the file chooser, 512 from the
 * all-files settings screen, 1024 from the Android/data tree picker. Storage access is a chain. On
 * Android 11+ all-files access comes first. Then checkAndRequestPermissions calls itself at the
 * Android 10 level to request runtime read/write permission, and that answer arrives in
 * onRequestPermissionsResult.
 */
package com.cyrevo.h5webview;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import documentfile.DocumentFile;
import documentfile.LayoutHelper;
import documentfile.SingleDocumentFile;

import webview.helper.FullscreenLayoutListener;
import webview.helper.ImageLongClickListener;
import webview.helper.LocalObject;
import webview.helper.WebHelper;

import com.cyrevo.h5webview.tqdzb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 主体程序
 */
public class MainActivity extends Activity {

	/**
	 * Start page; UrlOverrideClient also loads it in place of links that match its home list.
	 */
	public String homeUrl = "https://h5game.example/static/WanNingTaiQiu/web-mobile";
	public WebView webView;
	/**
	 * Milliseconds of the last back press that showed the exit toast; starting at 0 makes the
	 * first press always exceed the 3000 ms window.
	 */
	public long lastBackPressTime = 0;

  // 存储读写权限
  public static String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Window features and flags are set first because requestWindowFeature must precede
	 * setContentView.
	 */
	@Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) { // 安卓5.0的版本（API21）
      // 由窗口绘制系统栏背景
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      // 设置状态栏颜色
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    } else {
      ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
      View statusBarView = new View(this);
      ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutHelper.statusBarHeight(this, false));
			// 状态页背景颜色
      statusBarView.setBackgroundColor(Color.TRANSPARENT);
			// 状态页直接添加到布局最顶层
      decorView.addView(statusBarView, lp);
    }
		// 布局延伸到状态栏下，状态栏使用浅色模式
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		// 内容视图顶部留出状态栏高度
		LayoutHelper.contentView = getWindow().getDecorView().findViewById(android.R.id.content);
		// SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN lets content run under the status bar, so this padding
		// keeps the page below it.
		LayoutHelper.contentView.setPadding(0, LayoutHelper.statusBarHeight(this, false), 0, 0);
		// 添加全屏的布局监听器
		LayoutHelper.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new FullscreenLayoutListener(this, true, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
		// FullscreenLayoutListener resizes through these cached params; they are assigned here,
		// still inside onCreate, before any layout pass can fire the listener.
		LayoutHelper.layoutParams = LayoutHelper.contentView.getLayoutParams();
		// 开启硬件加速
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
												 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    setContentView(R.layout.wangzhi);
    webView = findViewById(R.id.web_view);
    // Must be set before the clients below run, since the chooser, link routing, long-click dialog
    // and image saving all read it statically.
    WebHelper.context = webView.getContext();
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    webView.getSettings().setBlockNetworkImage(false);
    webView.getSettings().setBlockNetworkLoads(false);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setLoadsImagesAutomatically(true);
    webView.getSettings().setSupportMultipleWindows(false);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
    webView.getSettings().setAppCachePath(WebHelper.context.getCacheDir().getAbsolutePath());
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.setOnLongClickListener(new ImageLongClickListener());
    webView.setWebChromeClient(new WebHelper.FileChooserClient(this));
    webView.setWebViewClient(new WebHelper.UrlOverrideClient(homeUrl));
    // The name local_obj must match the script injected by UrlOverrideClient.onPageFinished.
    webView.addJavascriptInterface(new LocalObject(), "local_obj");
    webView.loadUrl(homeUrl);
    // 动态权限校验
		checkAndRequestPermissions(Build.VERSION.SDK_INT);
  }

	/**
	 * Back walks the WebView history first; with none left, two presses within 3000 ms are needed.
	 * Example: a press at t=10000 with the stored time 0 gives 10000 > 3000, so the toast shows
	 * and 10000 is stored; a press at t=12000 gives 2000 and moves the task to the background
	 * without finishing the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_DOWN == event.getAction()) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				// 连续按两次退出，防误触
				if (System.currentTimeMillis() - lastBackPressTime > 3000) {
					Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					moveTaskToBack(true);
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

  // 回调函数，接收选择结果, 处理文件选择器等回调
	@Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode) {
      case 1: // webview文件选择例程
				if (null != WebHelper.filePathCallback) {
					Uri[] results = null;
					// With no intent, the only candidate is the photo the camera was asked to
					// write to cameraImagePath, returned as a file: URI if that file exists.
					if (intent == null) {
						if (WebHelper.cameraImagePath != null && new File(WebHelper.cameraImagePath).exists()) {
							results = new Uri[]{Uri.parse("file:" + WebHelper.cameraImagePath)} ;
						}
					} else {
						Uri uri;
						ClipData clip;
						// A single pick arrives in getData; a multi-pick carries one URI per
						// ClipData item.
						if ((uri = intent.getData()) != null) {
							results = new Uri[]{uri};
						} else if ((clip = intent.getClipData()) != null) { // 多选的图片在 ClipData 里
							results = new Uri[clip.getItemCount()];
							for (int i = 0; i < results.length; i++) {
								results[i] = clip.getItemAt(i).getUri();
							}
						}
					}
					// A null array tells the WebView the choice was cancelled; clearing the field
					// afterwards keeps FileChooserClient from answering this callback a second
					// time.
					WebHelper.filePathCallback.onReceiveValue(results);
					WebHelper.filePathCallback = null;
				}
        break;
      case 512: // 所有文件管理权限申请
				// Without the grant the app exits; with it, the chain moves on to the runtime
				// permissions at the Android 10 level.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					if (Environment.isExternalStorageManager()) {
						if (ensureAndroidDataAccess(this, 1024, 1)) {
							checkAndRequestPermissions(Build.VERSION_CODES.Q);
						}
					} else {
						Toast.makeText(this, "没有获得所有文件的管理权限(11.0+)", Toast.LENGTH_LONG).show();
						System.exit(0);
					}
				}
        break;
      case 1024: // data开始目录权限申请(Android11+)
				// Any exception here, including a null intent from a cancelled picker, shows a
				// toast and exits.
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						Uri uri;
						if ((uri = intent.getData()) != null) {
							int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION 
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
							// Only the read/write bits the picker actually granted are persisted.
							int takeFlags = intent.getFlags() & flags;
							getContentResolver().takePersistableUriPermission(uri, takeFlags);
							String dirName = getPackageName();
							// 获取到Data目录文件，进行新建目录到指定 Data 权限目录
							SingleDocumentFile parentDocument = (SingleDocumentFile) DocumentFile.fromTreeUri(this, uri);
							// The new directory is named after the package, the name
							// ensureAndroidDataAccess looks for.
							DocumentsContract.createDocument(parentDocument.mContext.getContentResolver(), parentDocument.mUri, "vnd.android.document/directory", dirName);
							// 继续下一步申请
							checkAndRequestPermissions(Build.VERSION_CODES.Q);
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					Toast.makeText(this, "没有获得data权限(11.0+)", Toast.LENGTH_LONG).show();
					System.exit(0);
				}
        break;
    }
  }

  // 动态权限，授权
	public void checkAndRequestPermissions(int sdkInt) {
    // sdkInt is the level to act as: callers pass Q to skip the Android 11 step and reach the
    // runtime permission check.
    if (sdkInt >= Build.VERSION_CODES.R){ // 11.0+ 需要申请data目录等特殊权限
      if (!Environment.isExternalStorageManager()){ // 判断是否有所有文件的管理权限
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 512);
        Toast.makeText(this, "安卓11及以上系统需授权所有文件的管理权限", Toast.LENGTH_LONG).show();
      } else {
				if (ensureAndroidDataAccess(this, 1024, 1)) {
					checkAndRequestPermissions(Build.VERSION_CODES.Q);
				}
      }
    } else if (sdkInt >= Build.VERSION_CODES.M){ // 6.0+ 动态权限
			// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only if
			// every permission is granted; granted read and denied write give -1 and trigger the
			// request.
			int flag = 0;
			for (String permission : permissions) {
				flag += checkPermission(permission, Process.myPid(), Process.myUid());
			}
      if (flag != PackageManager.PERMISSION_GRANTED){
				// Code 512 is reused here but answered in onRequestPermissionsResult, not
				// onActivityResult.
				requestPermissions(permissions, 512);
      }
    }
  }

	// 6.0+ 的权限回调函数
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The grant is re-checked with checkPermission rather than read from grantResults; an
    // interrupted request with an empty permissions array leaves flag at 0, so the app keeps
    // running.
    if (requestCode == 512){ // 存储权限申请
			int flag = 0;
			for (String permission : permissions) {
				flag += checkPermission(permission, Process.myPid(), Process.myUid());
			}
      if (flag != PackageManager.PERMISSION_GRANTED){
        Toast.makeText(this, "缺少所需权限", Toast.LENGTH_LONG).show();
				System.exit(0);
      }
    }
	}

	/**
	 * Mode 1 has the system create the app-specific external files directory and returns true.
	 * Other modes list the children of the primary Android/data tree and return true if one is
	 * named after the package. Otherwise they open the tree picker there and return false, and the
	 * picked tree arrives in onActivityResult under requestCode.
	 */
	public static boolean ensureAndroidDataAccess(Activity activity, int requestCode, int mode) {
		if (mode == 1) {
			// 得到一个用户特定的外部存储目录目录，该目录用于存储文件，这些文件对于您的应用程序必须是私有的
			activity.getExternalFilesDir(null);
			return true;
		} else {
			Uri uriFile = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata");
			SingleDocumentFile parentDocument = (SingleDocumentFile) DocumentFile.fromTreeUri(activity, uriFile);
			String dirName = activity.getPackageName();
			Objects.requireNonNull(parentDocument);
			Uri parentUri = parentDocument.mUri;
			ContentResolver contentResolver = parentDocument.mContext.getContentResolver();
			String id = DocumentsContract.getDocumentId(parentUri);
			Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri, id);
			List<Uri> docUris = new ArrayList<Uri>();
			Cursor childCursor = null;
			String display_name = null;
			try {
				// A failed or null query is caught and logged, leaving docUris with what was read;
				// the cursor is closed either way.
				childCursor = contentResolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
				while (childCursor.moveToNext()) {
					Uri uri = DocumentsContract.buildDocumentUriUsingTree(parentUri, childCursor.getString(0));
					docUris.add(uri);
				}
			} catch (Exception e) {
				Log.w("DocumentFile", "Failed query: " + e);
			} finally {
				LayoutHelper.closeQuietly(childCursor);
			}
			Uri[] docUrisArray = docUris.toArray(new Uri[docUris.size()]);
			DocumentFile[] documents = new DocumentFile[docUrisArray.length];
			for (int i = 0; i < docUrisArray.length; i++) {
				documents[i] = new SingleDocumentFile(parentDocument, parentDocument.mContext, docUrisArray[i]);
			}
			// 查找与包名同名的子目录
			for (DocumentFile doc : documents) {
				SingleDocumentFile document = (SingleDocumentFile) doc;
				Context context = document.mContext;
				Uri treeUri = document.mUri;
				ContentResolver resolver = context.getContentResolver();
				Cursor cursor = null;
				// Reset per child so a name from the previous document cannot match when this
				// query fails.
				display_name = null;
				try {
					cursor = resolver.query(treeUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
					if (cursor.moveToFirst() && !cursor.isNull(0)) {
						display_name = cursor.getString(0);
					}
				} catch (Exception e) {
					Log.w("DocumentFile", "Failed query: " + e);
				} finally {
					LayoutHelper.closeQuietly(cursor);
				}
				if (dirName.equals(display_name)) {
					return true;
				}
			}
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// Persistable and prefix grants let the tree URI be kept across restarts and cover the
			// documents below it.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
			// 指定开始定位的目录
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, parentUri);
			activity.startActivityForResult(intent, requestCode);
			Toast.makeText(activity, "安卓11及以上系统需授权使用这个文件夹", Toast.LENGTH_LONG).show();
			return false;
		}
	}
}
