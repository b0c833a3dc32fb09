/*
 * Shows the general preferences screen with a country list built from two app-private files whose
 * lines pair country names with codes by position. After creation it fills that list, shows the
 * stored country's name as the summary, then starts DownloadCountriesTask. While the screen is
 * resumed it listens for preference changes; a new country updates the summary and is posted to a
 * remote settings endpoint on a background task, whose response status is logged.
 */
package com.soltalio.calleridfaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.soltalio.http.HttpMethod;
import com.soltalio.http.HttpRequest;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference countryPreference;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The preferences must be loaded here before the download task starts.
        setupCountryPreference();


        new DownloadCountriesTask(this).execute(new String[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means changes are handled only while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void setupCountryPreference() {
        addPreferencesFromResource(R.xml.pref_general);

        List<String> countries_abbr = readLinesFromFile("countries-abbr");
        List<String> countries_name = readLinesFromFile("countries-name");
        // Each empty list gets one fallback entry, so the list is never empty; names and codes
        // still pair only by index.
        if (countries_name.size() == 0) {
            countries_name.add("United States");
        }
        if (countries_abbr.size() == 0) {
            countries_abbr.add("US");
        }
        countryPreference = (ListPreference) findPreference("pref_call_country");
        countryPreference.setEntries(countries_name.toArray(new CharSequence[countries_name.size()]));
        countryPreference.setEntryValues(countries_abbr.toArray(new CharSequence[countries_abbr.size()]));
        final SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
        if (sharedPrefs != null) {
            // The stored value is looked up first in the screen's preferences, then in the
            // "MyPrefs" file, and finally defaults to "US".
            String country = sharedPrefs.getString("pref_call_country", getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("pref_call_country", "US"));
            // The stored code's index among the entry values picks the matching country name; a
            // code not among them (the files not downloaded yet) stands for its name.
            int prefIndex = countryPreference.findIndexOfValue(country);
            String countryName = prefIndex < 0 ? country : countryPreference.getEntries()[prefIndex].toString();
            countryPreference.setSummary(countryName);
            countryPreference.setValue(country);
        }
    }

    /**
     * Returns one string per line in file order; a missing file gives an empty list, and a read
     * error keeps the lines read so far.
     */
    private List<String> readLinesFromFile(String filename) {
        List<String> ret = new ArrayList<>();
        FileInputStream ins = null;
        try {
            // openFileInput reads from the app's private storage, so the file name is taken
            // without a directory.
            ins = openFileInput(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return ret;
        }
        InputStreamReader in = new InputStreamReader(ins);
        BufferedReader reader = new BufferedReader(in);
        String s;
        try {
            while ((s = reader.readLine()) != null) {
                Log.i("SettingsActivity", filename + ": " + s);
                ret.add(s);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any other key changed on this screen is ignored.
        if (key.equals("pref_call_country")) {
            ListPreference connectionPref = (ListPreference) findPreference(key);
            String country = sharedPreferences.getString(key, "US");
            int prefIndex = connectionPref.findIndexOfValue(country);
            String countryName = countryPreference.getEntries()[prefIndex].toString();
            connectionPref.setSummary(countryName);
            Log.i("SettingsActivity", "Got new call country: " + countryName + " (" + country + ")");
            // The network post runs on a background thread, keeping the main thread free; each
            // change starts a new task.
            new SendCountrySettingsTask().execute(country);
        }
    }

    /**
     * doInBackground runs off the main thread and hands its JSON result to onPostExecute, which
     * runs back on the main thread.
     */
    private class SendCountrySettingsTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            return postSettings(params);
        }

        protected void onPostExecute(JSONObject result) {
            logResult(result);
        }

        /**
         * Only the first argument is sent, as the "country" parameter. Any exception is logged to
         * Crashlytics and yields null, which logResult reports as a null status.
         */
        protected JSONObject postSettings(String... country) {
            HttpRequest r = new HttpRequest("https://api.service.example/user/settings");
            try {
                r.addParameter("country", country[0]);
                r.send(HttpMethod.POST, SettingsActivity.this);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                return null;
            }
            // Reached only when sending did not throw.
            return r.getResult();
        }

        protected void logResult(JSONObject result) {
            // result is null when the request failed
            Log.i("SettingsActivity", "User settings POST result status: " + (result == null ? null : result.optString("status")));
        }

    }

}
