package com.soltalio.calleridfaker;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.soltalio.http.HttpMethod;
import com.soltalio.http.HttpRequest;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the country list and stores it in the app-private files countries-abbr (codes) and
 * countries-name (names), one entry a line in the same order, for SettingsActivity to read the
 * next time it opens. On failure both files are left as they were. The result is whether the
 * files were written.
 */
public class DownloadCountriesTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "DownloadCountriesTask";

    private final Context context;

    public DownloadCountriesTask(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            HttpRequest r = new HttpRequest("https://api.service.example/countries");
            r.send(HttpMethod.GET, context);
            JSONArray countries = r.getResult().getJSONArray("countries");
            // Both files are built in full before either is written, so a bad reply changes nothing.
            StringBuilder codes = new StringBuilder();
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                codes.append(singleLine(country.getString("code"))).append('\n');
                names.append(singleLine(country.getString("name"))).append('\n');
            }
            writeFile("countries-abbr", codes.toString());
            writeFile("countries-name", names.toString());
            Log.i(TAG, "Stored " + countries.length() + " countries");
            return Boolean.TRUE;
        } catch (Exception e) {
            Log.e(TAG, "Country list download failed", e);
            Crashlytics.logException(e);
            return Boolean.FALSE;
        }
    }

    /** A line break inside an entry would break the pairing of the two files by line. */
    private static String singleLine(String s) throws JSONException {
        if (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            throw new JSONException("Line break in country entry: " + s);
        }
        return s;
    }

    private void writeFile(String filename, String content) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
