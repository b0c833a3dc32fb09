/*
 * Robolectric tests that drive the CysatoCore chat screen through sending and receiving pictures
 * and voice messages, against the test server from ChatSupport and its Operator. Each test first
 * calls open(), which launches the screen, waits until Send is enabled and reads the device id
 * from the operator's join. To catch an upload or download part way, hold() ties up the server
 * with an unfinished request until release(); close() also releases, so a failing test does not
 * leave the server blocked. Dialog helpers search the latest dialog's views for lists and buttons,
 * and row helpers rebuild list rows from the screen's adapter and read its cursor.
 */
package com.cysato.android;

import static com.cysato.android.ChatSupport.chatIntent;
import static com.cysato.android.ChatSupport.png;
import static com.cysato.android.ChatSupport.server;
import static com.cysato.android.ChatSupport.servedAppId;
import static com.cysato.android.ChatSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Operator;

/**
 * Each test starts from the devices() setup, where the camera feature is on and Camera and Gallery
 * apps resolve, and ends in close().
 */
@RunWith(RobolectricTestRunner.class)
public class CysatoCoreMediaTest {
    /**
     * Null when no screen was opened or a test has already destroyed it, so close() skips it.
     */
    private ActivityController<CysatoCore> controller;
    private CysatoCore chat;
    private Operator operator;
    /**
     * The device id taken from the operator's join in open(); receive() addresses messages to it.
     */
    private String device;
    /**
     * The socket opened by hold(); non-null only while the server is being held.
     */
    private Socket held;

    @Before
    public void devices() {
        // With invalid image data disallowed, decoding bytes that are not an image gives no
        // bitmap, so thumbnails in these tests must come from real PNGs made by png().
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Every media source reports a 7500 ms duration and no preparation delay, so the player is
        // ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7500, 0));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // With the camera feature on, the attach dialog offers Picture as well as Voice Message;
        // one test turns it off again.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The labels become the source dialog's items and, through app(), the packages
        // com.example.camera and com.example.gallery.
        app(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "Camera");
        app(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Gallery");
    }

    @After
    public void close() throws Exception {
        // Pause, stop and destroy run in lifecycle order; skipping them would leave the screen's
        // connection running into the next test.
        if (controller != null)
            controller.pause().stop().destroy();
        if (operator != null)
            operator.close();
        // Frees the server even when a test failed between hold() and release().
        release();
    }

    @Test
    public void pickedPictureUploadsWhenAskedThenShowsView() throws Exception {
        open();
        // The view found by this id is the attach button, which must be visible and show a bitmap.
        ImageButton attach = chat.findViewById(107);
        assertEquals(View.VISIBLE, attach.getVisibility());
        assertArt(attach.getDrawable());
        attach.performClick();
        ListView types = dialogList();
        assertEquals(asList("Picture", "Voice Message"), items(types));
        // Position 0 is Picture, the first of the two types listed above.
        click(types, 0);
        ListView sources = dialogList();
        assertEquals(asList("Camera", "Gallery"), items(sources));
        // Position 1 is Gallery, so the screen starts a GET_CONTENT pick for a result.
        click(sources, 1);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The component comes from the ResolveInfo registered for "Gallery" in devices().
        assertEquals(new ComponentName("com.example.gallery", "com.example.gallery.Main"), pick.getComponent());
        // a real image, padded past what the sockets buffer so that the upload is seen under way
        File picked = new File(chat.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png(40, 30));
        // Appends 16 << 20 = 16,777,216 zero bytes after the PNG, so the upload takes long enough
        // to be seen with partial progress.
        Files.write(picked.toPath(), new byte[16 << 20], StandardOpenOption.APPEND);
        // The full padded bytes are what the server must end up storing, byte for byte.
        byte[] image = Files.readAllBytes(picked.toPath());
        // Holding before the result is delivered makes sure the upload cannot finish before the
        // progress checks.
        hold();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Rows are rebuilt on each poll, so this sees the latest progress of the single row.
        waitFor("upload under way", () -> count() == 1 && ((ProgressBar) row(0).findViewById(109)).getProgress() > 0);
        View row = row(0);
        ProgressBar bar = row.findViewById(109);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // While uploading the link button is hidden and the bar has not reached its maximum.
        assertTrue(link(row) == null && bar.getProgress() < bar.getMax());
        // Once released, the server can take the upload and the message is sent.
        release();
        JSONObject msg = operator.next("msg", 10000);
        assertEquals("image", msg.getString("as"));
        // The message body is the file's URL, and the server's stored bytes equal the picked file.
        assertArrayEquals(image, server().file(msg.getString("body")));
        HttpURLConnection get = (HttpURLConnection) new URL(msg.getString("body")).openConnection();
        // The server serves the file back as application/octet-stream, not as an image type.
        assertEquals("application/octet-stream", get.getContentType());
        // Delivered means the row offers View and its _context column is no longer "pending".
        waitFor("delivered row", () -> count() == 1 && "View".equals(link(row(0))) && !"pending".equals(context(0)));
    }

    @Test
    public void withoutCameraTheOnlyOptionOpensTheVoiceDialog() {
        // Overrides the camera feature that devices() turned on, before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        open();
        chat.findViewById(107).performClick();
        ListView types = dialogList();
        assertEquals(asList("Voice Message"), items(types));
        click(types, 0);
        // With Voice Message picked, the next dialog lists only Record Message.
        assertEquals(asList("Record Message"), items(dialogList()));
    }

    @Test
    public void recordedVoiceMessageUploadsWhenAsked() throws Exception {
        open();
        chat.findViewById(107).performClick();
        // Position 1 is Voice Message, since the camera feature is on here.
        click(dialogList(), 1);
        ListView audio = dialogList();
        // The first audio item's icon must carry a bitmap.
        assertArt(((ImageView) audio.getAdapter().getView(0, null, audio).findViewById(android.R.id.icon)).getDrawable());
        click(audio, 0);
        // The recorder dialog opened by Record Message is now the latest dialog.
        Dialog recorder = ShadowDialog.getLatestDialog();
        button(recorder, "Record").performClick();
        // Reads the screen's private recorder field by reflection, so renaming that field breaks
        // this test.
        MediaRecorder mic = ReflectionHelpers.getField(chat, "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mic).getState());
        byte[] sound = "recorded sound".getBytes();
        // Writes known bytes at the recorder's output path, so the uploaded file can be compared
        // with them.
        Files.write(new File(shadowOf(mic).getOutputPath()).toPath(), sound);
        button(recorder, "Stop").performClick();
        // After Stop the dialog shows Play and Send; Play starts the screen's player.
        button(recorder, "Play").performClick();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(chat, "player")).isPlaying());
        // While playing, the side the switcher shows offers Stop.
        assertNotNull(button(recorder, "Stop"));
        button(recorder, "Send").performClick();
        JSONObject msg = operator.next("msg", 10000);
        assertEquals("audio", msg.getString("as"));
        // The message goes out as "audio" and the server holds exactly the written bytes.
        assertArrayEquals(sound, server().file(msg.getString("body")));
        waitFor("delivered row", () -> count() == 1 && "Play".equals(link(row(0))) && !"pending".equals(context(0)));
        // Voice rows show a bitmap in the same image view that pictures use for thumbnails.
        assertArt(((ImageView) row(0).findViewById(108)).getDrawable());
        // Cancel drops a recording
        chat.findViewById(107).performClick();
        click(dialogList(), 1);
        click(dialogList(), 0);
        recorder = ShadowDialog.getLatestDialog();
        button(recorder, "Record").performClick();
        // The output path is read from the recorder object taken earlier, and the same bytes are
        // written there again.
        File second = new File(shadowOf(mic).getOutputPath());
        Files.write(second.toPath(), sound);
        button(recorder, "Stop").performClick();
        button(recorder, "Cancel").performClick();
        // Cancel deletes the recording file and adds no row, so the count stays at 1.
        assertFalse(second.exists());
        assertEquals(1, count());
    }

    @Test
    public void incomingPictureShowsThumbThenDownloadsWithProgressThenViews() throws Exception {
        open();
        // The operator sends a 60x40 image inline and a 30x20 thumbnail as separate base64 fields.
        receive("image", "data", base64(png(60, 40)), "thumbdata", base64(png(30, 20)), "format", "image/png");
        // A thumbnail 30 wide proves the row shows the thumbdata, not the full image.
        waitFor("thumbnail and Download", () -> count() == 1 && thumbWidth(row(0)) == 30 && "Download".equals(link(row(0))));
        // Holding before Download keeps the download from finishing, so its progress state can be
        // checked.
        hold();
        linkButton(row(0)).performClick();
        // The link button is hidden while the download runs.
        waitFor("download under way", () -> link(row(0)) == null);
        assertEquals(View.VISIBLE, row(0).findViewById(109).getVisibility());
        release();
        waitFor("delivered View", () -> "View".equals(link(row(0))) && !"pending".equals(context(0)));
        linkButton(row(0)).performClick();
        // Once downloaded, View starts an ACTION_VIEW activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(chat).getNextStartedActivity().getAction());
    }

    @Test
    public void incomingVoiceMessageShowsDurationThenDownloadsPlaysAndStops() throws Exception {
        open();
        // Duration "00:00:07.5" is sent as text and shown as "00:07".
        receive("audio", "data", base64("their sound".getBytes()), "format", "audio/3gpp", "duration", "00:00:07.5");
        waitFor("Download", () -> count() == 1 && "Download".equals(link(row(0))));
        assertEquals("00:07", ((TextView) row(0).findViewById(112)).getText().toString());
        linkButton(row(0)).performClick();
        waitFor("delivered Play", () -> "Play".equals(link(row(0))) && !"pending".equals(context(0)));
        Button play = linkButton(row(0));
        play.performClick();
        // Reads the screen's private player field to check playback state.
        MediaPlayer player = ReflectionHelpers.getField(chat, "player");
        assertTrue(player.isPlaying());
        // The same link button switches to Stop while playing and back to Play after.
        assertEquals("Stop", play.getText().toString());
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals("Play", link(row(0)));
        // the screen goes before its play time display is next due
        controller.pause().stop().destroy();
        // Nulled so close() does not destroy the screen a second time.
        controller = null;
        // Advancing the main looper by a second runs whatever the screen had posted; the test
        // passes only if nothing throws after destruction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fileTheServerNoLongerHasShowsUnavailable() throws Exception {
        open();
        // The server hosts an 8x8 PNG and returns its URL; the message carries only that URL in
        // body.
        String url = server().fileUrl(png(8, 8), "image/png");
        receive("image", "body", url);
        // The 8-pixel thumbnail here comes from the served file itself, as no thumbdata is sent.
        waitFor("thumbnail and Download", () -> count() == 1 && thumbWidth(row(0)) == 8 && "Download".equals(link(row(0))));
        // After the drop, the download of that URL fails.
        server().drop(url);
        linkButton(row(0)).performClick();
        waitFor("Unavailable", () -> "Unavailable".equals(link(row(0))));
        linkButton(row(0)).performClick();
        // Clicking an Unavailable link shows this toast instead of starting a download.
        assertEquals("The selected image is no longer available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thumbOfAnotherLengthIsFetchedAgainNotShown() throws Exception {
        open();
        // Held first, so the full image cannot arrive while the thumb file on disk is swapped.
        hold();
        receive("image", "data", base64(png(60, 40)), "thumbdata", base64(png(30, 20)));
        File dir = new File(Environment.getExternalStorageDirectory(), chat.getPackageName() + "/cysato/Cysato Images");
        // The screen writes the thumbnail as the only file in this directory under external
        // storage.
        waitFor("thumb file", () -> dir.list() != null && dir.list().length == 1);
        Files.write(dir.listFiles()[0].toPath(), png(3, 2)); // a shorter image than the one under way
        // A plain text message adds a second row, so the list is rebuilt and row 0 is drawn again.
        receive(null, "body", "look");
        waitFor("rows", () -> count() == 2 && row(0) != null);
        // The sleep lets background work finish and the idle runs what it posted to the main
        // thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The swapped file differs in length from the thumbnail the screen expects, so row 0 shows
        // no image.
        assertNull(((ImageView) row(0).findViewById(108)).getDrawable());
        release();
        // After release the server answers and the 30-wide thumbnail is shown again.
        waitFor("fetched thumbnail", () -> thumbWidth(row(0)) == 30);
    }

    // ---- helpers

    private void open() {
        // Each opening uses a fresh app id from the server, so tests do not share operators or
        // held messages.
        String appId = servedAppId();
        operator = server().operator(appId);
        controller = Robolectric.buildActivity(CysatoCore.class, chatIntent(appId)).setup();
        chat = controller.get();
        Button send = chat.findViewById(100);
        waitFor("connected", send::isEnabled);
        // The join is only read after Send is enabled, so the device id is known before any
        // receive().
        device = operator.next("join", 5000).optString("device");
    }

    /** The operator sends the device a message of the given kind (null: text) with these fields. */
    private void receive(String as, Object... fields) throws Exception {
        // With as null, JSONObject.put removes the key, so a text message carries no "as" field.
        JSONObject m = new JSONObject().put("type", "msg").put("to", device).put("name", "Ann").put("as", as);
        // Fields come as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < fields.length; i += 2)
            m.put((String) fields[i], fields[i + 1]);
        operator.send(m);
    }

    private static String base64(byte[] b) {
        return java.util.Base64.getEncoder().encodeToString(b);
    }

    /** Keeps the stand-in's HTTP server busy (it serves one request at a time) until release(). */
    private void hold() throws Exception {
        // The server's host and port are taken from the cysato.auth.url system property.
        URI auth = URI.create(System.getProperty("cysato.auth.url"));
        held = new Socket(auth.getHost(), auth.getPort());
        // The headers promise a one-byte body that is never sent, so the server waits on this
        // request until the socket closes.
        held.getOutputStream().write("PUT /files/held HTTP/1.1\r\nHost: h\r\nContent-Length: 1\r\n\r\n".getBytes());
        // Gives the server time to accept the connection before the test goes on.
        Thread.sleep(200);
    }

    /**
     * Safe to call twice: the socket is closed once and the field cleared.
     */
    private void release() throws Exception {
        if (held != null)
            held.close();
        held = null;
    }

    private static void app(Intent intent, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.nonLocalizedLabel = label;
        ri.activityInfo = new ActivityInfo();
        // For "Gallery" this gives package com.example.gallery and activity
        // com.example.gallery.Main.
        ri.activityInfo.packageName = "com.example." + label.toLowerCase();
        ri.activityInfo.name = ri.activityInfo.packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    private static void assertArt(Drawable d) {
        // Fails with a ClassCastException if the drawable is not a bitmap drawable.
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        assertNotNull(b);
        assertTrue(b.getWidth() > 0 && b.getHeight() > 0);
    }

    private static ListView dialogList() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing, or the test fails before searching it.
        assertTrue(d.isShowing());
        return find(d.getWindow().getDecorView(), ListView.class, null);
    }

    private static List<String> items(ListView lv) {
        List<String> texts = new ArrayList<>();
        // Each row is built fresh through the adapter and its text is read from
        // android.R.id.text1.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            texts.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.text1)).getText().toString());
        return texts;
    }

    private static void click(ListView lv, int pos) {
        // A freshly built view is passed, with the position used as both position and id.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // A text is only matched when one is given, and matching it casts the view to TextView.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
            return (T) v;
        // Depth-first, children in order; the first match wins and null means none was found.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private int count() {
        return chat.getListView().getAdapter().getCount();
    }

    private View row(int pos) {
        ListView list = chat.getListView();
        // Builds a new view from current data on every call, so a row fetched earlier does not
        // update.
        return list.getAdapter().getView(pos, null, list);
    }

    private String context(int pos) {
        // The adapter item is a cursor moved to pos; its _context column holds "pending" until
        // delivery.
        Cursor c = (Cursor) chat.getListView().getAdapter().getItem(pos);
        return c.getString(c.getColumnIndex("_context"));
    }

    private static Button linkButton(View row) {
        return row.findViewById(110);
    }

    /** The row's link button text, or null while it is hidden. */
    private static String link(View row) {
        Button b = linkButton(row);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
    }

    private static int thumbWidth(View row) {
        Drawable d = ((ImageView) row.findViewById(108)).getDrawable();
        // 0 stands for no drawable, which no waited-for width matches.
        return d == null ? 0 : ((BitmapDrawable) d).getBitmap().getWidth();
    }

    /** The recorder dialog's button with this text, on the side it shows. */
    private static Button button(Dialog d, String text) {
        // Only the switcher's current side is searched, so a button on the hidden side is not
        // found and null comes back.
        ViewSwitcher sides = find(d.getWindow().getDecorView(), ViewSwitcher.class, null);
        return find(sides.getCurrentView(), Button.class, text);
    }
}
