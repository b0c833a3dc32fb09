/*
 * Tests the settings screen's country list, which is built from two private files read line by
 * line, countries-abbr for codes and countries-name for names, paired by line index, with a single
 * United States entry when the files are missing or empty. The selected code comes from the
 * default preferences first and from the MyPrefs store otherwise, a change is posted to ApiServer
 * and logged with its status, and opening the screen starts a download that refills both files.
 * Network work runs off the main thread, so waitFor pumps the main looper and sleeps between
 * checks, and apiDown makes every request fail by pointing the API at a closed port.
 */
package com.soltalio.calleridfaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ApiServer api;
    private ActivityController<SettingsActivity> controller;

    @Before
    public void start() {
        // The shared server records the last posted country for the asserts.
        api = ApiServer.shared();
    }

    @After
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        ApiServer.shared();
    }

    private ListPreference open() {
        // Each opening destroys the previous activity and builds a new one, so onCreate reads the
        // files and preferences as they are now.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        return (ListPreference) controller.get().findPreference("pref_call_country");
    }

    private void write(String file, String text) throws Exception {
        // MODE_PRIVATE replaces any earlier content, so writing "" leaves an empty file.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String[] strings(CharSequence[] values) {
        return Arrays.stream(values).map(CharSequence::toString).toArray(String[]::new);
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time plus 10 ms of real sleep, about 20 seconds,
        // before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The reduce keeps the last matching message, so this is the latest POST status line, or null
     * when none was logged.
     */
    private static String postStatusLog() {
        return ShadowLog.getLogsForTag("SettingsActivity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("User settings POST result status: ")).reduce((a, b) -> b).orElse(null);
    }

    /** Points the API at a port nothing listens on, so every request fails. */
    private static void apiDown() throws Exception {
        // Port 0 asks for a free port, and leaving the try closes the socket, so nothing listens
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(ApiServer.URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    // A1
    @Test
    public void listsTheStoredCountriesWithTheStoredName() throws Exception {
        write("countries-abbr", "FR\nDE\n");
        write("countries-name", "France\nGermany\n");
        // MyPrefs is consulted only when the default preferences hold no value.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("pref_call_country", "DE").commit();
        ListPreference country = open();
        assertArrayEquals(new String[] {"France", "Germany"}, strings(country.getEntries()));
        assertArrayEquals(new String[] {"FR", "DE"}, strings(country.getEntryValues()));
        assertEquals("Germany", country.getSummary());
        assertEquals("DE", country.getValue());
    }

    @Test
    public void missingOrEmptyFilesFallBackToUnitedStates() throws Exception {
        // With the download failing, the files written at the end of the first pass are still
        // empty on the second.
        apiDown(); // no download refills the files between the two openings
        // Pass 0 opens with no files at all and pass 1 with both files empty; both give the same
        // single entry.
        for (int pass = 0; pass < 2; pass++) {
            ListPreference country = open();
            assertArrayEquals(new String[] {"United States"}, strings(country.getEntries()));
            assertArrayEquals(new String[] {"US"}, strings(country.getEntryValues()));
            assertEquals("United States", country.getSummary());
            write("countries-abbr", "");
            write("countries-name", "");
        }
    }

    @Test
    public void theValueSavedByTheScreenWinsOverMyPrefs() throws Exception {
        write("countries-abbr", "FR\nDE\n");
        write("countries-name", "France\nGermany\n");
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("pref_call_country", "DE").commit();
        // The default preferences hold FR, which overrides DE from MyPrefs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_call_country", "FR").commit();
        assertEquals("France", open().getSummary());
    }

    @Test
    public void opensWithAStoredCodeNotListedOrWithMoreNamesThanCodes() throws Exception {
        apiDown(); // the files stay as written here
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("pref_call_country", "FR").commit();
        // FR is not in the list, so the summary shows the raw code instead of a name.
        assertEquals("FR", open().getSummary()); // only the US fallback is listed
        // Two names but no codes file: codes fall back to US alone, and US pairs with the first
        // name.
        write("countries-name", "United States\nFrance\n"); // no codes file: the one US code
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_call_country", "US").commit();
        ListPreference country = open();
        assertArrayEquals(new String[] {"US"}, strings(country.getEntryValues()));
        assertEquals("United States", country.getSummary());
    }

    // A2: pick a country in the screen's own dialog
    @Test
    public void pickingACountryShowsItAndPostsIt() throws Exception {
        write("countries-abbr", "US\nFR\n");
        write("countries-name", "United States\nFrance\n");
        ListPreference country = open();
        // Position 0 of the preference list is the country preference, and clicking it opens its
        // choice dialog.
        controller.get().getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // the dialog attaches to its window first; it dismisses itself through its decor view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Item 1 is France, the second line of both files.
        shadowOf(dialog).clickOnItem(1);
        // The POST runs off the main thread, so the test waits for its log line.
        waitFor("the POST result", () -> postStatusLog() != null);
        assertEquals("France", country.getSummary());
        assertEquals("FR", api.lastCountry());
        assertEquals("User settings POST result status: ok", postStatusLog());
    }

    @Test
    public void aFailedPostLogsANullStatusAndGoesToCrashlytics() throws Exception {
        apiDown();
        write("countries-abbr", "US\nGB\n");
        write("countries-name", "United States\nUnited Kingdom\n");
        ListPreference country = open();
        // The failed download logs first; waiting for it lets the baseline count include any
        // report it adds, so the POST failure accounts for exactly one more entry.
        waitFor("the failed download", () -> !ShadowLog.getLogsForTag("DownloadCountriesTask").isEmpty());
        int reports = ShadowLog.getLogsForTag("Crashlytics").size();
        // setValue fires the same change handling as picking in the dialog.
        country.setValue("GB");
        waitFor("the POST result", () -> postStatusLog() != null);
        assertEquals("User settings POST result status: null", postStatusLog());
        assertEquals(reports + 1, ShadowLog.getLogsForTag("Crashlytics").size());
    }

    @Test
    public void aChangeAfterOnPausePostsNothing() throws Exception {
        write("countries-abbr", "US\nFR\nDE\n");
        write("countries-name", "United States\nFrance\nGermany\n");
        ListPreference country = open();
        country.setValue("FR");
        waitFor("the POST result", () -> postStatusLog() != null);
        // After onPause the screen stops handling changes: the summary stays France and no second
        // POST is made.
        controller.pause();
        country.setValue("DE");
        // The sleep gives a stray POST time to run before the single log line is counted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("France", country.getSummary());
        assertEquals("FR", api.lastCountry());
        assertEquals(1, ShadowLog.getLogsForTag("SettingsActivity").stream().filter(l -> l.msg.startsWith("User settings POST")).count());
    }

    // A3
    @Test
    public void theNextOpeningListsTheDownloadedCountries() throws Exception {
        // On the first opening no files exist, so only US is listed, and the download it starts
        // writes both files.
        assertArrayEquals(new String[] {"US"}, strings(open().getEntryValues()));
        File names = new File(app.getFilesDir(), "countries-name");
        waitFor("the country files", () -> names.length() > 0 && new File(app.getFilesDir(), "countries-abbr").length() > 0);
        ListPreference country = open();
        String[] codes = strings(country.getEntryValues());
        // The downloaded list holds one entry per ISO country code known to the JVM.
        assertEquals(Locale.getISOCountries().length, codes.length);
        assertEquals("France", country.getEntries()[Arrays.asList(codes).indexOf("FR")].toString());
        // No choice is stored, and the summary shows United States.
        assertEquals("United States", country.getSummary());
    }
}
