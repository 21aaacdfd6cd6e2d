/*
 * Uploads text fields and one file as a multipart/form-data POST and returns the reply body as
 * UTF-8 text. The body is streamed as one part per map entry, then the file part headed by its
 * FormFile parameter name, file name and content type, then the closing boundary. The status is
 * read only after the stream is closed, and anything but 200 throws.
 */
package com.example.util;

import com.example.mode.FormFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 以multipart/form-data提交文本字段和一个文件，返回服务器应答的正文
 */
public class SocketHttpRequester {

	/**
	 * The server splits parts on "--" followed by this value, so it must not occur inside any
	 * field or file data.
	 */
	private static final String BOUNDARY = "---------------------------7da2137580612";
	private static final String LINE_END = "\r\n";

	/**
	 * @param path   上传地址
	 * @param params 文本字段
	 * @param file   上传的文件
	 * @return 应答正文
	 * @throws Exception 连接失败或状态码不是200
	 */
	public static String post(String path, Map<String, String> params, FormFile file)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setReadTimeout(30 * 1000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// A chunk length of 0 selects the default size, so the file streams out without its total
		// length being known first.
		conn.setChunkedStreamingMode(0);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// 文本字段
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBuilder text = new StringBuilder();
					text.append("--").append(BOUNDARY).append(LINE_END);
					text.append("Content-Disposition: form-data; name=\"")
							.append(entry.getKey()).append("\"").append(LINE_END);
					text.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
					text.append(LINE_END);
					// Values are written unescaped; a null value is appended as the text "null".
					text.append(entry.getValue()).append(LINE_END);
					out.write(text.toString().getBytes("UTF-8"));
				}
			}
			// 文件
			StringBuilder head = new StringBuilder();
			head.append("--").append(BOUNDARY).append(LINE_END);
			head.append("Content-Disposition: form-data; name=\"").append(file.getParameterName())
					.append("\"; filename=\"").append(file.getFilename()).append("\"").append(LINE_END);
			head.append("Content-Type: ").append(file.getContentType()).append(LINE_END);
			head.append(LINE_END);
			out.write(head.toString().getBytes("UTF-8"));
			// An unreadable file throws out of post, with the connection still disconnected by the
			// finally block.
			InputStream fileIn = new FileInputStream(file.getFile());
			byte[] buffer = new byte[1024];
			int len;
			while ((len = fileIn.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			fileIn.close();
			// The CRLF ends the file data; the final delimiter adds "--" after the boundary to
			// close the body.
			out.write(LINE_END.getBytes("UTF-8"));
			out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();

			// Blocks until the server answers the completed body.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("upload failed, HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reuses the 1024-byte file buffer and len for the reply.
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			in.close();
			return bos.toString("UTF-8");
		} finally {
			// Runs on success and on every exception, which still reaches the caller.
			conn.disconnect();
		}
	}
}
