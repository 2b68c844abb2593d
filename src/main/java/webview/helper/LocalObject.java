/*
 * Logs the HTML a page passes to showSource, at debug level under the tag LocalObject.
 */
package webview.helper;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * 注册为页面的 window.local_obj，接收页面加载完后的 html 源码
 */
public class LocalObject {
	@JavascriptInterface
	public void showSource(String html) {
		Log.d("LocalObject", html);
	}
}
