/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection. Each text field, then each
 * file, becomes a part opened by a random boundary, and the body ends with the closing boundary.
 * The status picks the result: 404 gives null, and any other status has its body read as UTF-8,
 * from the error stream from 400 up and from the input stream below that.
 */
package cn.bmob.util;

import cn.bmob.Bmob;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

/**
 * Posts form fields and files as multipart/form-data; header "a" carries the app key.
 */
public class HttpUploader {

	/**
	 * Returns the reply body, or null when the server answers 404.
	 */
	public static String postMultipart(String url, Map<String, String> params,
			Map<String, File> files) throws IOException {
		// A new boundary on every call; the dashless UUID hex makes a clash with part content
		// unlikely.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30 * 1000);
		conn.setReadTimeout(30 * 1000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (Bmob.applicationId != null) {
			conn.setRequestProperty("a", Bmob.applicationId);
		}
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> e : params.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> e : files.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"; filename=\"" + e.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is read into memory before it is written, so a large file needs that
			// much heap.
			out.write(Files.readAllBytes(e.getValue().toPath()));
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		// The status is asked for only after the stream is closed, so the full body has been
		// handed over first.
		int status = conn.getResponseCode();
		if (status == HttpURLConnection.HTTP_NOT_FOUND) {
			return null;
		}
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// read returns -1 at the end. A null error stream skips the loop and gives an empty
		// string.
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		conn.disconnect();
		return body.toString("UTF-8");
	}
}
