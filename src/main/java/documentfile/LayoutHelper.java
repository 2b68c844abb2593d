/*
 * Keeps static layout state (content view, its params, last height) and the platform status bar
 * height, which is cached in statusBarHeight, where -1 means not yet read.
 */
package documentfile;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import java.io.Closeable;

/**
 * 布局助手：全屏布局共用的内容视图、状态栏高度，以及游标、流的关闭
 */
public final class LayoutHelper {
	public static ViewGroup contentView;
	public static ViewGroup.LayoutParams layoutParams;
	public static int lastHeight;
	public static int statusBarHeight = -1;

	/**
	 * 状态栏高度（像素），系统没有时为 0；cached 为 true 时沿用上次读到的高度
	 */
	public static int statusBarHeight(Context context, boolean cached) {
		if (!cached || statusBarHeight < 0) {
			Resources res = context.getResources();
			// getIdentifier gives 0 when the platform defines no such dimen, so the height becomes
			// 0.
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
		}
		return statusBarHeight;
	}

	// 关闭可能为 null 的游标或流，忽略异常
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
			}
		}
	}
}
