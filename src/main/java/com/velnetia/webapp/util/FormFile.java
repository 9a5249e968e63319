/*
 * Carries the file to stream, the name for its Content-Disposition header and its Content-Type
 * value; http_post passes application/octet-stream.
 */
package com.velnetia.webapp.util;

import java.io.File;

/**
 * One file part of a multipart post (ApiClient.http_post_files).
 */
public class FormFile {
	private File file;
	private String fieldName;
	private String contentType;

	public FormFile(File file, String fieldName, String contentType) {
		this.file = file;
		this.fieldName = fieldName;
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getContentType() {
		return contentType;
	}
}
