/*
 * Helpers for files: checking existence, deleting recursively, saving a Bitmap as JPEG, and
 * splitting a name from a path.
 */
package com.example.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件操作
 */
public class FileUtils {

	// 保存图片的文件夹
	private static final String SDPATH = Environment.getExternalStorageDirectory() + "/qzqcdown/";

	// 文件是否存在
	public static boolean isFileExist(String filePath) {
		return new File(filePath).exists();
	}

	// 删除文件；为文件夹时删除其中所有文件和子文件夹，文件夹本身保留
	public static void deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					// Each child's contents are cleared before the child itself is deleted. For
					// a/b/c.txt, deleteFile("a") removes c.txt, then b, and keeps a.
					deleteFile(child.getPath());
					child.delete();
				}
			}
		} else {
			file.delete();
		}
	}

	// 把图片以JPEG格式保存为 qzqcdown/<picName>.JPEG
	public static void saveBitmap(Bitmap bm, String picName) {
		saveBitmap(bm, SDPATH, picName);
	}

	// 把图片以JPEG格式保存为 <folder>/<picName>.JPEG
	public static void saveBitmap(Bitmap bm, String folder, String picName) {
		try {
			File dir = new File(folder);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// ".JPEG" is always appended, so picName "p1" is saved as p1.JPEG.
			File f = new File(folder, picName + ".JPEG");
			FileOutputStream out = new FileOutputStream(f);
			// Quality 90 on a 0 to 100 scale.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			L.e(e.toString());
		}
	}

	// 从路径中取出文件名（含扩展名）
	public static String getFileName(String filePath) {
		return new File(filePath).getName();
	}

	// 从路径中取出文件名（不含扩展名）
	public static String getFileNameWithoutExtension(String filePath) {
		String name = getFileName(filePath);
		int point = name.lastIndexOf('.');
		// point > 0 keeps a name that starts with a dot whole, so ".nomedia" stays as it is, while
		// "a.b.jpg" gives "a.b".
		return point > 0 ? name.substring(0, point) : name;
	}
}
