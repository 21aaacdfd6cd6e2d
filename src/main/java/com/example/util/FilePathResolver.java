/*
 * Turns a Uri from a picker into a filesystem path. file: URIs return their path directly.
 * Media-provider document URIs are mapped to the matching MediaStore table by their type prefix
 * and id. Other content: URIs are queried for their _data column. Any other scheme, or an empty
 * query, yields null.
 */
package com.example.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 把图库等返回的Uri转换成文件的绝对路径
 */
public class FilePathResolver {

	/**
	 * file://的Uri直接取路径；content://的Uri查询其_data列（媒体库的文档Uri先换成媒体库的Uri）
	 *
	 * @return 文件路径，取不到时为null
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// This check comes before the generic content branch, because a document Uri is also
		// content:.
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// 文档id形如 image:123
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// Types other than video and audio fall through to images. "image:123" gives the
			// images table with id 123 appended.
			if ("video".equals(split[0])) {
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if ("audio".equals(split[0])) {
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			return getDataColumn(context,
					ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri);
		}
		return null;
	}

	// 查询Uri的_data列
	private static String getDataColumn(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			// A null cursor or a cursor with no rows leaves the method returning null.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
