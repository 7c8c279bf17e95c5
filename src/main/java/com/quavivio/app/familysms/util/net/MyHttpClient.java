package com.quavivio.app.familysms.util.net;

import android.content.Context;

import com.quavivio.app.familysms.AppConstant;

import java.io.ByteArrayInputStream;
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
 * The one HTTP client of the app, on HttpURLConnection with AppConstant's timeouts. Every call
 * reads the whole reply and closes the connection; a reply outside 2xx is an IOException.
 */
public class MyHttpClient {
	private static final String CHARSET = "UTF-8";
	/**
	 * Null until init runs; getInstance never creates one.
	 */
	private static MyHttpClient sInstance;

	private final Context mContext;

	private MyHttpClient(Context context) {
		mContext = context;
	}

	/**
	 * Called once from FamilyApp; the context is kept for the signed-in user's uid and token.
	 */
	public static synchronized void init(Context context) {
		// A second call replaces the instance.
		sInstance = new MyHttpClient(context);
	}

	public static synchronized MyHttpClient getInstance() {
		return sInstance;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * GETs the url; the returned stream holds the whole body, so the connection is already closed.
	 */
	public InputStream getInputStream(String url) throws IOException {
		HttpURLConnection conn = open(url, "GET");
		try {
			// readReply throws on a non-2xx code before reading anything, and the finally block
			// still disconnects.
			return new ByteArrayInputStream(readReply(conn));
		} finally {
			conn.disconnect();
		}
	}

	public String get(String url) throws IOException {
		return new String(readAll(getInputStream(url)), CHARSET);
	}

	/**
	 * POSTs the fields as application/x-www-form-urlencoded in UTF-8 and returns the reply body.
	 */
	public String post(String url, Map<String, String> fields) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// URLEncoder writes a space as '+', as form encoding expects. A null key or value
			// throws here.
			body.append(URLEncoder.encode(field.getKey(), CHARSET)).append('=')
					.append(URLEncoder.encode(field.getValue(), CHARSET));
		}
		return send(url, "application/x-www-form-urlencoded; charset=" + CHARSET,
				body.toString().getBytes(CHARSET));
	}

	/**
	 * POSTs the fields and the file as multipart/form-data, the file under the part name fileField.
	 */
	public String postFile(String url, Map<String, String> fields, String fileField, File file)
			throws IOException {
		// The boundary must not appear inside any part; the millisecond time makes a clash
		// unlikely.
		String boundary = "----FamilySms" + System.currentTimeMillis();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
					+ field.getKey() + "\"\r\n\r\n").getBytes(CHARSET));
			out.write(field.getValue().getBytes(CHARSET));
			out.write("\r\n".getBytes(CHARSET));
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
				+ "\"; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
		// The whole file is held in memory with the fields before sending; readAll closes the
		// file.
		out.write(readAll(new FileInputStream(file)));
		// The CRLF ends the file part, and the closing boundary carries a trailing "--".
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(CHARSET));
		return send(url, "multipart/form-data; boundary=" + boundary, out.toByteArray());
	}

	private String send(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = open(url, "POST");
		try {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// A fixed length sends Content-Length and writes the body without buffering it again.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			// Closing the stream completes the request before the response code is read.
			out.close();
			return new String(readReply(conn), CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	private HttpURLConnection open(String url, String method) throws IOException {
		// Not connected yet; the connection opens when the body is written or the reply is read.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(AppConstant.CONNECTION_TIMEOUT);
		conn.setReadTimeout(AppConstant.SO_TIMEOUT);
		// Each call goes to the server and never to a response cache.
		conn.setUseCaches(false);
		return conn;
	}

	private byte[] readReply(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any code outside 200..299 throws, so callers only ever see a success body.
		if (code < 200 || code >= 300) {
			throw new IOException("HTTP " + code + " from " + conn.getURL());
		}
		return readAll(conn.getInputStream());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// BUFFER_SIZE sets only the chunk size; the whole stream is still read.
			byte[] buffer = new byte[AppConstant.BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// Closes the stream even after a read error, so callers need not close it.
			in.close();
		}
	}
}
