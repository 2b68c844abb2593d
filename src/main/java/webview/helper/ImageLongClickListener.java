/*
 * On a long press over an image, offers a dialog whose OK button starts a SaveImageTask with the
 * hit test's image address.
 */
package webview.helper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

public final class ImageLongClickListener implements View.OnLongClickListener {
	@Override
	@SuppressLint("ResourceType")
	public boolean onLongClick(View view) {
		final WebView.HitTestResult result = ((WebView) view).getHitTestResult();
		if (null != result && WebView.HitTestResult.IMAGE_TYPE == result.getType()) {
			AlertDialog.Builder confirm = new AlertDialog.Builder(WebHelper.context, AlertDialog.THEME_HOLO_DARK);
			confirm.setMessage("保存到手机").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = result.getExtra();
						new WebHelper.SaveImageTask().execute(url);
					}
				});
			confirm.create().show();
		}
		// Returns false so the long press is not consumed and the WebView's own handling still
		// runs.
		return false;
	}
}
