/*
 * Answers document and child queries and createDocument calls straight from files under root.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.util.List;

/**
 * 替身：系统的外部存储文档提供者（com.android.externalstorage.documents），Robolectric 没有它。
 * 文档就是 root 目录下的文件和目录，文档 id 为 "primary:" 加 root 下的路径。
 * 只有应用调用的部分：查询文档（显示名）、查询目录树的子文档（文档 id）、createDocument 的 call（建目录）。
 * 用 Robolectric.setupContentProvider(ExternalStorageProvider.class, AUTHORITY) 注册。
 */
public class ExternalStorageProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";
	// 调用方选定的根目录，即 primary 存储
	public static File root;

	public static File file(String docId) {
		return new File(root, docId.substring(docId.indexOf(':') + 1));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String docId = DocumentsContract.getDocumentId(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		List<String> segments = uri.getPathSegments();
		if ("children".equals(segments.get(segments.size() - 1))) {
			File[] children = file(docId).listFiles();
			if (children != null) {
				for (File child : children) {
					cursor.addRow(row(projection, docId + "/" + child.getName(), child));
				}
			}
		} else if (file(docId).exists()) {
			cursor.addRow(row(projection, docId, file(docId)));
		}
		return cursor;
	}

	public static Object[] row(String[] projection, String docId, File file) {
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (Document.COLUMN_DOCUMENT_ID.equals(projection[i])) {
				row[i] = docId;
			} else if (Document.COLUMN_DISPLAY_NAME.equals(projection[i])) {
				row[i] = file.getName();
			}
		}
		return row;
	}

	// DocumentsContract.createDocument：在父文档下建目录，返回新文档的 Uri
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
			throw new UnsupportedOperationException(method);
		}
		Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
		String docId = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
		// Always makes a directory and fails on a taken name, where the platform provider creates
		// files for non-directory types and picks a unique name.
		if (!file(docId).mkdirs()) {
			throw new IllegalStateException("无法创建 " + docId);
		}
		Bundle out = new Bundle();
		out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, docId));
		return out;
	}

	/**
	 * Null here, whereas the platform provider reports each document's MIME type.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
