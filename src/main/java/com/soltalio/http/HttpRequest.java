package com.soltalio.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the API. Parameters go URL-encoded in the query for GET and in an
 * application/x-www-form-urlencoded body for POST; the reply must be a JSON object.
 */
public class HttpRequest {

    private static final String API_PREFIX = "https://api.service.example";

    private final String url;
    private final List<String[]> parameters = new ArrayList<String[]>();
    private JSONObject result;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
    }

    /**
     * Sends the request and keeps the reply for getResult(). Throws on an I/O error, a non-2xx
     * status, or a reply that is not a JSON object; the result is then null.
     */
    public void send(HttpMethod method, Context context) throws IOException, JSONException {
        result = null;
        String query = encodeParameters();
        String target = resolveUrl(url);
        if (method == HttpMethod.GET && query.length() > 0) {
            target += (target.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            if (method == HttpMethod.POST) {
                byte[] body = query.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + method + " " + target);
            }
            result = new JSONObject(readAll(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /** The reply of the last successful send(), or null. */
    public JSONObject getResult() {
        return result;
    }

    /** The soltalio.api.url system property, when set, replaces the API prefix of the URL. */
    private static String resolveUrl(String url) {
        String base = System.getProperty("soltalio.api.url");
        if (base == null || base.length() == 0 || !url.startsWith(API_PREFIX)) {
            return url;
        }
        String rest = url.substring(API_PREFIX.length());
        if (rest.length() > 0 && "/?#".indexOf(rest.charAt(0)) < 0) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + rest;
    }

    private String encodeParameters() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] p : parameters) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p[0], "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
