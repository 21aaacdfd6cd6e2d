/*
 * Holds the description of one file part for a multipart upload: the name to send, the file on
 * disk, the form field name and the content type. The fields are set only in the constructor and
 * have no setters.
 */
package com.example.mode;

import java.io.File;

/**
 * 上传的文件：文件名、文件、表单字段名和内容类型（为null时为application/octet-stream）
 */
public class FormFile {
	private String filename;
	private File file;
	private String parameterName;
	private String contentType = "application/octet-stream";

	public FormFile(String filename, File file, String parameterName, String contentType) {
		this.filename = filename;
		this.file = file;
		this.parameterName = parameterName;
		if (contentType != null) {
			this.contentType = contentType;
		}
	}

	public String getFilename() {
		return filename;
	}

	public File getFile() {
		return file;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}
