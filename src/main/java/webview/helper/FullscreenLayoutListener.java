/*
 * Keeps the content view's height equal to the visible window height plus the status bar on each
 * global layout, and reapplies the given system UI flags whenever they change, unless those flags
 * are 0.
 */
package webview.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;

import documentfile.LayoutHelper;

public final class FullscreenLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final Activity activity;
	public final boolean fullscreen;
	public final int uiVisibility;
	public FullscreenLayoutListener(Activity act, boolean full, int ui) {
		activity = act;
		fullscreen = full;
		uiVisibility = ui;
	}
	@Override
	public void onGlobalLayout() {
		if (fullscreen) {
			// 内容视图高度 = 可见区域高度 + 状态栏高度，变化时才重新布局
			int sh = LayoutHelper.statusBarHeight(activity, true);
			Rect rc = new Rect();
			LayoutHelper.contentView.getWindowVisibleDisplayFrame(rc);
			int h = rc.bottom - rc.top + sh;
			// Compared with lastHeight so requestLayout, which brings another global layout, runs
			// only on a real change; e.g. top 72, bottom 1080 and bar 72 give 1080.
			if (h != LayoutHelper.lastHeight) {
				LayoutHelper.layoutParams.height = h;
				LayoutHelper.contentView.requestLayout();
				LayoutHelper.lastHeight = h;
			}
		}
		int visible = activity.getWindow().getDecorView().getSystemUiVisibility();
		if (uiVisibility != 0 && uiVisibility != visible) {
			activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
		}
	}
}
