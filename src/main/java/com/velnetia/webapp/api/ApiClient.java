/*
 * Sends GET and POST requests over HttpURLConnection and returns each response body as a UTF-8
 * string. http_get goes straight to request. http_post either turns a file map into FormFile parts
 * and defers to http_post_files, or url-encodes its params into a form body. http_post_files
 * builds the whole multipart body in memory before request sends it. Every path turns a failure
 * into "" instead of throwing, so callers only need to test for an empty answer.
 */
package com.velnetia.webapp.api;

import android.content.Context;

import com.velnetia.webapp.util.FormFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP calls to the shop servers. Each returns the response body, or "" when the request fails
 * or the status is not 200; callers test the answer with StringUtil.isEmpty. The context is not
 * needed and may be null.
 */
public class ApiClient {
	/**
	 * Timeouts are in milliseconds: 10 seconds to connect and 20 seconds for each read.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;
	/**
	 * Separates the parts of every multipart body: each part opens with "--" plus this value, and
	 * the body ends with "--", this value and "--".
	 */
	private static final String BOUNDARY = "----QgFormBoundary7MA4YWxk";

	public static String http_get(Context context, String url) {
		return request(url, null, null);
	}

	/**
	 * Without files the params go as a form; with files the post is multipart, each file under
	 * its map key.
	 */
	public static String http_post(Context context, String url,
			Map<String, Object> params, Map<String, File> files) {
		if (files != null && !files.isEmpty()) {
			// Parts are filled in the map's iteration order, which is the order they are written
			// to the body.
			FormFile[] formFiles = new FormFile[files.size()];
			int i = 0;
			for (Map.Entry<String, File> entry : files.entrySet()) {
				formFiles[i++] = new FormFile(entry.getValue(), entry.getKey(),
						"application/octet-stream");
			}
			return http_post_files(context, url, params, formFiles);
		}
		StringBuilder sb = new StringBuilder();
		try {
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					// The '&' goes only between pairs, so params {a=1, b=x y} give "a=1&b=x+y".
					if (sb.length() > 0)
						sb.append('&');
					// String.valueOf turns a null value into the text "null".
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				}
			}
			// An empty or null params map still posts, with a zero-length body.
			return request(url, "application/x-www-form-urlencoded; charset=UTF-8",
					sb.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Multipart post: params as text parts, then one part per file.
	 */
	public static String http_post_files(Context context, String url,
			Map<String, Object> params, FormFile[] files) {
		// The whole body, every file's full size included, is buffered here before any byte is
		// sent.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					out.write(("--" + BOUNDARY + "\r\n"
							+ "Content-Disposition: form-data; name=\""
							+ entry.getKey() + "\"\r\n\r\n"
							+ String.valueOf(entry.getValue()) + "\r\n")
							.getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (FormFile formFile : files) {
					File file = formFile.getFile();
					out.write(("--" + BOUNDARY + "\r\n"
							+ "Content-Disposition: form-data; name=\""
							+ formFile.getFieldName() + "\"; filename=\""
							+ file.getName() + "\"\r\n" + "Content-Type: "
							+ formFile.getContentType() + "\r\n\r\n")
							.getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
					// The CRLF after the file bytes ends the part before the next boundary line.
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return request(url, "multipart/form-data; boundary=" + BOUNDARY, out.toByteArray());
	}

	/**
	 * A GET without a body, else a POST of body as contentType.
	 */
	private static String request(String url, String contentType, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// Any non-null body, even an empty one, makes the call a POST; null means GET.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// Any status other than 200 yields "" without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				copy(in, bos);
			} finally {
				in.close();
			}
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on success, on a non-200 status and on an error alike.
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Streams in 4 KB chunks until read returns -1. Neither stream is closed here; the callers
	 * close them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
