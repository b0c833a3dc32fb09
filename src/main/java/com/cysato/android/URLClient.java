package com.cysato.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP requests of the connection: form posts, downloads and uploads. IOExceptions go to
 * the caller.
 */
class URLClient {
	private final String userAgent;

	URLClient(String userAgent) {
		this.userAgent = userAgent;
	}

	private HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("User-Agent", this.userAgent);
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		return conn;
	}

	/** Posts the url-encoded form and returns the reply's body, or null when the status is not 200. */
	String executePost(String url, String form) throws IOException {
		HttpURLConnection conn = this.open(url, "POST");
		try {
			byte[] body = form.getBytes("UTF-8");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			copy(conn.getInputStream(), reply);
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** Writes the reply's body to out, closes out and returns the HTTP status. */
	int executeGet(String url, OutputStream out) throws IOException {
		HttpURLConnection conn = this.open(url, "GET");
		try {
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK)
				copy(conn.getInputStream(), out);
			return status;
		} finally {
			out.close();
			conn.disconnect();
		}
	}

	/** As executeGet(url, out), and records the reply's content type as the "format" attribute. */
	int executeGet(String url, OutputStream out, JSONObject attributes) throws IOException, JSONException {
		HttpURLConnection conn = this.open(url, "GET");
		try {
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				if (conn.getContentType() != null)
					attributes.put("format", conn.getContentType());
				copy(conn.getInputStream(), out);
			}
			return status;
		} finally {
			out.close();
			conn.disconnect();
		}
	}

	/** Uploads length bytes of in with the given headers; returns whether the server took them. */
	boolean executePut(String url, Map<String, String> headers, InputStream in, long length) throws IOException {
		HttpURLConnection conn = this.open(url, "PUT");
		try {
			conn.setDoOutput(true);
			for (Map.Entry<String, String> h : headers.entrySet())
				conn.setRequestProperty(h.getKey(), h.getValue());
			conn.setFixedLengthStreamingMode(length);
			OutputStream out = conn.getOutputStream();
			copy(in, out);
			out.close();
			int status = conn.getResponseCode();
			return status >= 200 && status < 300;
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);
		in.close();
	}
}
