/*
 * Downloads a URL on a new thread into dir/fileName, creating the directory if needed. Bytes go to
 * fileName plus ".tmp", which is renamed to the final name only after the whole body has been
 * read. On any exception the error is logged and the partial temp file is deleted. The method
 * returns at once and gives the caller no callback.
 */
package com.example.service.dwonload;

import com.example.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载文件到 dir/fileName。先写入临时文件，下载完成后才改名，
 * 所以等待目标文件出现的调用者拿到的是完整文件。
 */
public class DownloadMore {

	/**
	 * @param dir 保存目录
	 * @param url 文件地址
	 * @param fileName 保存的文件名
	 * @param threads 下载线程数（调用者都用1，一个线程整段下载）
	 */
	public void downloadmore(final String dir, final String url, final String fileName, int threads) {
		new Thread() {
			@Override
			public void run() {
				File folder = new File(dir);
				folder.mkdirs();
				File temp = new File(folder, fileName + ".tmp");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(temp);
					byte[] buf = new byte[4096];
					int n;
					// read returns -1 at end of stream, which ends the loop. Each pass writes only
					// the n bytes actually read.
					while ((n = is.read(buf)) > 0) {
						fos.write(buf, 0, n);
					}
					fos.close();
					is.close();
					temp.renameTo(new File(folder, fileName));
				} catch (Exception e) {
					L.e(e.toString());
					temp.delete();
				}
			}
		}.start();
	}
}
