/*
 * Shared WebView helpers linked by static state. MainActivity sets context, which is then used to
 * start activities, show toasts and scan media. filePathCallback and cameraImagePath carry a
 * pending file choice from FileChooserClient to MainActivity.onActivityResult under request code
 * 1. UrlOverrideClient handles every link itself and, after each page load, hands the page HTML to
 * the JavaScript object local_obj. SaveImageTask downloads or base64-decodes an image on a
 * background thread and toasts the outcome.
 */
package webview.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import base64.ChunkDecoder;
import base64.EndOfDataException;
import documentfile.LayoutHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Web 助手
 */
public class WebHelper {

	/**
	 * Set once in MainActivity.onCreate; every use below dereferences it, so it must be set before
	 * any helper runs.
	 */
	public static Context context;
	/**
	 * At most one pending chooser callback; MainActivity clears it after answering.
	 */
	public static ValueCallback<Uri[]> filePathCallback;
	/**
	 * Path the camera is told to write to; MainActivity returns it when the chooser result has no
	 * intent.
	 */
	public static String cameraImagePath;

	/**
	 * 文件选择客户端
	 * 安卓系统，参数转换成URI类型才能传递给页面
	 */
	public static class FileChooserClient extends WebChromeClient {
		public Activity activity;
		public FileChooserClient(Activity activity) {
			this.activity = activity;
		}
		/**
		 * A callback still pending from an earlier chooser is answered with null before being
		 * replaced, so none is left unanswered. The camera is offered beside a multi-select image
		 * picker only when some app handles ACTION_IMAGE_CAPTURE and the timestamped target does
		 * not yet exist. Returning true tells the WebView the chooser is handled.
		 */
		@Override
		public boolean onShowFileChooser(WebView webView, 
																		 ValueCallback<Uri[]> filePathCallback, 
																		 FileChooserParams fileChooserParams) {
			if (WebHelper.filePathCallback != null) {
				WebHelper.filePathCallback.onReceiveValue(null);
			}
			WebHelper.filePathCallback = filePathCallback;
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
				// Create the File where the photo should go
				cameraImagePath = "/sdcard/" + Environment.DIRECTORY_DCIM + "/Camera/" 
					+ new Date().getTime() + ".jpg";
				File photoFile = new File(cameraImagePath);
				if (photoFile.exists()) {
					takePictureIntent = null;
				} else {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				}
			}
			Intent[] extraIntents = takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0];
			Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK);
			contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			contentSelectionIntent.setType("image/*");
			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
			// Request code 1 routes the result to MainActivity.onActivityResult.
			activity.startActivityForResult(chooserIntent, 1);
			return true;
		}
	}

	/**
	 * URL重载客户端，可防止把网页重定向到第三方浏览器打卡
	 * <br>
	 * 页面加载完成，解析 html 源码，传给接口
	 */
	public static class UrlOverrideClient extends WebViewClient {
		public String homeUrl = "";
		public UrlOverrideClient(String url) {
			homeUrl = url;
		}

		/**
		 * Every path returns true, so the WebView never navigates on its own. Web links containing
		 * a home-list substring load homeUrl instead, and ones containing an excluded substring
		 * are dropped; a link containing /gdt/, for example, loads nothing. The rest load here.
		 * Other schemes go to an ACTION_VIEW intent, and a missing handler is only logged.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// 命中的链接改为加载首页
				String[] homeLinks = {"activity.doumob"};
				boolean toHome = false;
				for (String text : homeLinks) {
					if (url.contains(text)) {
						toHome = true;
						break;
					}
				}
				if (toHome) {
					url = homeUrl;
				} else {
					// 命中的链接不加载
					String[] exclude = {".gdt.", "/gdt/"};
					boolean contains = false;
					for (String text : exclude) {
						if (url.contains(text)) {
							contains = true;
							break;
						}
					}
					if (contains) {
						return true;
					}
				}
				webView.loadUrl(url);
			} else {
				try { // 唤醒第三方应用
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		/**
		 * 页面加载完，抓取 html，发送给接口
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// Depends on MainActivity having registered local_obj; sends the html element's inner
			// HTML, wrapped in a head tag, to showSource.
			view.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
		}

		/**
		 * 证书错误时按默认方式处理，取消加载
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent event) {
			return super.shouldOverrideKeyEvent(webView, event);
		}
	}

	/**
	 * 儲存圖片任務，點圖片進行保存
	 */
	public static class SaveImageTask extends AsyncTask<String, Void, String> {
		/**
		 * Files are named by the current time in ms under Pictures/QiYuan on /sdcard. The media
		 * scan at the end runs whether or not saving succeeded, and onPostExecute shows the
		 * returned message on the main thread.
		 */
		@Override
		public String doInBackground(String... params) {
			String root = "/sdcard/" + Environment.DIRECTORY_PICTURES + "/QiYuan/";
			String name = root + new Date().getTime();
			String url = params[0];
			String msg = "";
			if (url.startsWith("http://") || url.startsWith("https://")) {
				HttpURLConnection conn = null;
				FileOutputStream fos = null;
				try {
					String suffix = ".png";
					// 后缀只取自地址路径的最后一段，不含主机和查询串
					URL link = new URL(url);
					// The suffix is taken only if a dot follows the last slash: /img/pic.jpg gives
					// .jpg, while /img.v2/pic has its dot at 4 and last slash at 7, so it keeps
					// .png.
					String urlPath = link.getPath();
					int index = urlPath.lastIndexOf(".");
					if (index > urlPath.lastIndexOf("/")) {
						suffix = urlPath.substring(index);
					}
					name += suffix;
					File file = new File(name);
					File dir = new File(file.getParent());
					if (!dir.exists()) {
						dir.mkdirs();
					}
					conn = (HttpURLConnection) link.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(60 * 1000);
					// Only a 200 response is written; any other code creates no file and reports
					// failure.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = conn.getInputStream();
						// 写入文件
						BufferedInputStream bis = new BufferedInputStream(inputStream);
						fos = new FileOutputStream(file);
						BufferedOutputStream bos = new BufferedOutputStream(fos);

						// Copies in 1 MiB (1,048,576 byte) chunks until read returns -1.
						byte[] buffer = new byte[1024 * 1024];
						int len;
						while ((len = bis.read(buffer)) != -1) {
							bos.write(buffer, 0, len);
						}
						bos.flush();
						fos.flush();
						bos.close();
						fos.close();
						bis.close();
						inputStream.close();
						msg = "图片已保存至：" + name;
					} else {
						msg = "图片保存失败！";
					}
				} catch (Exception e) {
					msg = "图片保存失败：" + e.getLocalizedMessage();
					e.printStackTrace();
				} finally { // 出错时也关闭文件，并断开连接
					LayoutHelper.closeQuietly(fos);
					if (conn != null) {
						conn.disconnect();
					}
				}
			} else {
				// 非 http 链接，去掉  base64 标识符，解析 base64 数据
				name += ".png";
				new File(root).mkdirs();
				String base64 = url.replace("data:image/png;base64,", "");
				try {
					ChunkDecoder chunk = new ChunkDecoder();
					byte[] bytes = new byte[base64.length()];
					// This getBytes form keeps the low 8 bits of each char, which is exact for
					// base64 text.
					base64.getBytes(0, base64.length(), bytes, 0);
					ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
					int chunkBase64Size = 72;
					// 按每行 72 个字符逐块解码，数据读完后写入文件
					while (true) {
						// The while loop ends only through EndOfDataException, which writes the
						// decoded bytes; any other exception leaves by the outer catch with a
						// failure message.
						try {
							int i;
							// Decodes 17 four-character atoms (i = 0 to 64) and stops at i = 68;
							// since 68 + 4 equals 72, one more atom of 4 follows, so each pass
							// consumes exactly 72 characters.
							for (i = 0; i + 4 < chunkBase64Size; i += 4) {
								chunk.decodeAtom(pushbackInputStream, outputStream, 4);
							}
							if (i + 4 == chunkBase64Size) {
								chunk.decodeAtom(pushbackInputStream, outputStream, 4);
							} else {
								chunk.decodeAtom(pushbackInputStream, outputStream, chunkBase64Size - i);
							}
						} catch (EndOfDataException error) {
							byte[] data = outputStream.toByteArray();
							for (int i = 0; i < data.length; i++) {
								if (data[i] < 0) {
									data[i] += 256;
								}
							}
							OutputStream output = new FileOutputStream(name);
							BufferedOutputStream bufferedOutput = new BufferedOutputStream(output);
							bufferedOutput.write(data);
							bufferedOutput.flush();
							bufferedOutput.close();
							output.close();
							msg = "图片已保存至：" + name;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg = "图片保存失败：" + e.getLocalizedMessage();
				}
			}
			// Both the broadcast and the scanner connection ask for the file to be indexed into
			// the media store.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(name))));
			MediaScannerConnection.scanFile(context, new String[]{name}, null, null);
			return msg;
		}

		@Override
		public void onPostExecute(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}
}
