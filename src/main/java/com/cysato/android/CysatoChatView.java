/*
 * Builds a chat screen entirely in code: a message list sits above an input bar with a send
 * button, and the list is filled from a cursor that the remote connection supplies for either
 * support chat or a peer conversation. The connection reports events through the host object, and
 * the host turns almost every event into a msgHandler message. The handler then updates the views,
 * runs a 30 second reconnect loop, polls file transfers every 250 ms and refreshes audio times
 * every 500 ms. MessagesAdapter draws text, URL, image and audio rows, decoding thumbnails on a
 * one-thread executor into a byte-bounded bitmap cache. Callers set ids and user data, then call
 * start() or resume() once, and pause() hands back a Retain bundle for the next instance before
 * destroy() releases what is not retained. AudioRecorderDialog records, previews and queues voice
 * messages using the view's shared MediaRecorder and MediaPlayer.
 */
package com.cysato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.cysato.android.CysatoRemoteConnection.CysatoTransferMonitor;
import com.cysato.android.binary.AudioIcon;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Most setup happens once: init() runs its body only while configured is false, so setFeedMode and
 * the id setters belong before start() or resume(). The user-data setters can also be called
 * later; a few of them push the change to a live connection.
 */
public class CysatoChatView extends RelativeLayout implements View.OnClickListener {

    /**
     * Most of these callbacks run from msgHandler. onConnected fires from MSG_CONNECT only when no
     * peer is set, but init() also calls it directly when a resumed connection is already
     * connected. Operator events are reported only in support mode and user events only in peer
     * mode. onMessageReceived is called straight from host.onMessage, on whatever thread the
     * connection uses.
     */
    public interface StatusListener {
        public void onConnected();

        public void onDisconnected();

        public void onUserOnline(String id);

        public void onUserOffline(String id);

        public void onOperatorOnline();

        public void onOperatorOffline();

        public void onMessageReceived(ChatMessage message);
    }

    /**
     * onReconnectFailed comes from MSG_RECONNECT_FAILED, which host.onAuthFailed also sends when
     * it is given an exception. onAuthenticationFailed comes from MSG_AUTH_FAILED, sent when no
     * exception is given. onDisabled follows the onDisconnected status call when the service
     * reports itself disabled.
     */
    public interface ErrorListener {
        public void onUserConnectionError();

        public void onReconnectFailed();

        public void onAuthenticationFailed();

        public void onDisabled();
    }

    /**
     * onReconnecting fires on every MSG_RETRY, including the final one that finds the connection
     * already up and stops the retry loop.
     */
    public interface ExtendedStatusListener {
        public void onReconnecting();
    }

    /**
     * Returning true means the listener has handled the URL and the view will not open it.
     * Returning false, or having no listener at all, makes processURL open the URL itself after
     * DELAY_OPEN_URL.
     */
    public interface URLListener {
        public boolean onURL(String url);
    }

    private static final String TAG = "com.cysato.android.CysatoChatView";

    /**
     * Each value selects one case in msgHandler.handleMessage. The values only need to be distinct
     * from each other, and the gaps between them carry no meaning.
     */
    private static final int MSG_CONNECT = 1;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_RETRY = 3;
    private static final int MSG_UPDATE_CURSOR = 4;
    private static final int MSG_ACTIVITY_PAUSE = 5;
    private static final int MSG_OPERATOR_ONLINE = 6;
    private static final int MSG_OPERATOR_OFFLINE = 7;
    private static final int MSG_ANNOUNCE_URL = 8;
    private static final int MSG_OPEN_URL = 9;
    private static final int MSG_RECONNECT_FAILED = 10;
    /* scroll to the end of the listview */
    private static final int MSG_SYNC_SCROLL = 13;
    private static final int MSG_SERVICE_UNAVAILABLE = 15;
    private static final int MSG_SERVICE_DISABLED = 16;
    private static final int MSG_USER_CONNECTION_ERROR = 17;
    private static final int MSG_USER_ONLINE = 18;
    private static final int MSG_USER_OFFLINE = 19;
    private static final int MSG_CONNECTION_IDLE = 20;
    private static final int MSG_UPLOAD_START = 21;
    private static final int MSG_DOWNLOAD_START = 22;
    private static final int MSG_CHECK_TRANSFERS = 23;
    private static final int MSG_BITMAP_LOADED = 24;
    private static final int MSG_CONNECTION_COMPLETED = 25;
    private static final int MSG_SYNC_NORMAL = 27;
    private static final int MSG_STOP_RECORDING = 29;
    private static final int MSG_UPDATE_DISPLAY_TIME = 30;
    private static final int MSG_AUTH_FAILED = 31;

    /**
     * These ids are given to views built in code, so findViewById and RelativeLayout rules such as
     * LEFT_OF, BELOW and RIGHT_OF can refer to them. INPUT_ID is public so callers can look up the
     * input field.
     */
    protected static final int SEND_ID = 100;
    public static final int INPUT_ID = 101;
    private static final int INPUT_BAR_ID = 102;
    private static final int TIMESTAMP_ID = 103;
    private static final int CONTENT_ID = 104;
    private static final int THUMB_ID = 105;
    private static final int PROGRESS_ID = 106;
    private static final int GO_ID = 107;
    private static final int THUMB_TIMESTAMP_ID = 108;
    private static final int DETAIL_ID = 109;

    /**
     * 5000 ms, so a URL announced by the connection opens five seconds after its toast appears,
     * unless a URLListener takes it.
     */
    private static final long DELAY_OPEN_URL = 5000;
    /**
     * 18 * 3600000 = 64,800,000 ms, which is 18 hours. A row older than this always shows its
     * timestamp, unless the next row has the same sender.
     */
    private static final long ALWAYS_SHOW_TIME_INTERVAL = 18 * 3600000;
    /**
     * 15 * 60000 = 900,000 ms. A gap longer than this since the previous row starts a new
     * conversation block and brings back the timestamp.
     */
    private static final long MAX_CONVERSATION_TIME_INTERVAL = 15 * 60000;

    /**
     * Pattern for recognizing an e-mail address
     */
    static final Pattern EMAIL_ADDRESS
            = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    /**
     * Defaults are set in applySettings. The android:hint attribute overrides this value, and it
     * must be read before buildLayout creates the EditText.
     */
    private String hint;
    private String sendText;
    /**
     * Row backgrounds: local_color for the user's own rows and remote_color for everyone else.
     * text_color is shared by every TextView built here.
     */
    private int remote_color;
    private int local_color;
    private int text_color;
    private String appId;
    private String permission;
    private String peer;
    private String peerPermission;
    /**
     * Set on the first init() call so that later start() or resume() calls do nothing.
     */
    private boolean configured;
    /**
     * Checked before each retry is scheduled. When true, disconnects no longer lead to reconnect
     * attempts.
     */
    private boolean stopped;
    /**
     * Set when the connection reports idle. The next MSG_CONNECT in peer mode clears it instead of
     * disabling transcript scrolling.
     */
    private boolean idled;
    /**
     * True while a MSG_RETRY is pending. The text watcher will not start a connection while it is
     * true. MSG_RECONNECT_FAILED and MSG_AUTH_FAILED also check it so they do not queue a second
     * retry loop.
     */
    private boolean retryScheduled;
    /**
     * Set by pause(). destroy() then leaves the player and recorder alive so that the next
     * instance can take them over through resume().
     */
    private boolean retainInstances;
    private boolean URLToastsEnabled;
    /**
     * The open recorder dialog, or null. When it is set, msgHandler sends time refreshes and the
     * automatic recording stop to the dialog instead of to the list.
     */
    private AudioRecorderDialog ard;


    /* variables that are part of UI */
    private ListView list;
    private EditText input;
    private Button send;

    /* connection */
    private CysatoRemoteConnection connection;
    /**
     * One player is shared by message playback and the dialog's preview. init() creates it or
     * takes it from the Retain bundle, and destroy() releases it unless instances are retained.
     */
    private MediaPlayer player;
    private MediaRecorder recorder;
    /**
     * Path of the pending recording file. Null means no recording is pending, and only then does
     * initializeRecorder create a new file. Cancel and send both reset it to null.
     */
    private String recorderPath;
    /**
     * Wall-clock start time in ms while recording, or -1 when idle. updateDuration subtracts it
     * from the current time to get the elapsed recording time.
     */
    private long recording;
    /**
     * When set before init(), the input bar is hidden and the view only shows messages.
     */
    private boolean feedMode;

    /**
     * Holds the row id now playing (0 for the dialog preview) and the button and position to reset
     * when playback ends. It is null until something is first played.
     */
    private AudioPlaybackCompletionListener playbackListener;

    private StatusListener mStatusListener;
    private ErrorListener mErrorListener;
    private ExtendedStatusListener mExtendedStatusListener;
    private URLListener mURLListener;

    /**
     * JSON of device and user properties. The host returns it to the connection, and the public
     * setters add to it.
     */
    private JSONObject userData;
    /**
     * A single-thread pool that decodes thumbnails off the handler thread. destroy() shuts it
     * down, and the handler reads isShutdown() as a sign that the view is gone.
     */
    private ExecutorService exec;
    private SimpleCursorAdapter adapter;

    private Drawable audio_icon;
    /**
     * Maps message row ids to decoded thumbnails. It is sized in bytes by setupBitmapCache, and
     * getView checks it before recycling a bitmap.
     */
    private LruCache<Long, Bitmap> bitmapCache;

    @SuppressWarnings("deprecation")
    class MessagesAdapter extends SimpleCursorAdapter implements View.OnClickListener {
        long lastTime;
        Context context;

        MessagesAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
        }

        /**
         * The cursor is moved to the row, and the view's children are shown or hidden for the
         * subtype, because a recycled row may last have drawn a different subtype. Within each
         * subtype branch, all of the current row's columns are read before the cursor moves to its
         * neighbours for grouping.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = buildMessageLayout();
            }
            Cursor c = getCursor();
            c.moveToPosition(position);
            // Every row except the first gets 5 px of top padding. The first row keeps whatever
            // top padding its view already had.
            if (position > 0) {
                convertView.setPadding(convertView.getPaddingLeft(), 5, convertView.getPaddingRight(), convertView.getPaddingBottom());
            }
            TextView contentView = (TextView) convertView.findViewById(CONTENT_ID);
            TextView timestampView = (TextView) convertView.findViewById(TIMESTAMP_ID);
            ImageView thumbView = (ImageView) convertView.findViewById(THUMB_ID);
            ProgressBar progressView = (ProgressBar) convertView.findViewById(PROGRESS_ID);
            TextView thumbTimestampView = (TextView) convertView.findViewById(THUMB_TIMESTAMP_ID);
            Button goButton = (Button) convertView.findViewById(GO_ID);
            TextView detailView = (TextView) convertView.findViewById(DETAIL_ID);
            // Column indexes are looked up once, on the first row drawn. setup() resets them to
            // -1, and ROW_COL_FROM serves as the flag that they have not yet been loaded.
            if (ROW_COL_FROM == -1) {
                ROW_COL_ID = c.getColumnIndex(StorageProvider.KEY_ID);
                ROW_COL_TYPE = c.getColumnIndex(StorageProvider.KEY_TYPE);
                ROW_COL_SUBTYPE = c.getColumnIndex(StorageProvider.KEY_SUBTYPE);
                ROW_COL_FROM = c.getColumnIndex(StorageProvider.KEY_FROM);
                ROW_COL_BODY = c.getColumnIndex(StorageProvider.KEY_BODY);
                ROW_COL_CREATED = c.getColumnIndex(StorageProvider.KEY_CREATED);
                ROW_COL_REMOTEID = c.getColumnIndex(StorageProvider.KEY_REMOTEID);
                ROW_COL_SENDER = c.getColumnIndex(StorageProvider.KEY_SENDER);
                ROW_COL_TO = c.getColumnIndex(StorageProvider.KEY_TO);
                ROW_COL_ATTRIB = c.getColumnIndex(StorageProvider.KEY_ATTRIBUTES);
                ROW_COL_CONTEXT = c.getColumnIndex(StorageProvider.KEY_CONTEXT);
            }
            Long id = c.getLong(ROW_COL_ID);
            String from = c.getString(ROW_COL_FROM);
            c.getString(ROW_COL_TYPE);
            String content = c.getString(ROW_COL_BODY);
            String rid = c.getString(ROW_COL_REMOTEID);
            String sender = c.getString(ROW_COL_SENDER);
            String strmctx = c.getString(ROW_COL_CONTEXT);
            long timestamp = c.getLong(ROW_COL_CREATED);
            String subtype = c.getString(ROW_COL_SUBTYPE);
            // Text and URL rows show only the content and timestamp views; the thumbnail,
            // progress, button and detail views are hidden.
            if (StorageProvider.SUBTYPE_TEXT.equals(subtype) || StorageProvider.SUBTYPE_URL.equals(subtype)) {
                thumbView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                thumbTimestampView.setVisibility(View.GONE);
                goButton.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                timestampView.setVisibility(View.VISIBLE);
                detailView.setVisibility(View.GONE);
                // nextSender lets the timestamp be hidden when the same sender continues below.
                // prevSender and prevTimestamp drive grouping and the 15 minute rule. Both are
                // left null or -1 at the ends of the list.
                String nextSender = null;
                if ((position + 1) < getCursor().getCount()) {
                    c.moveToPosition(position + 1);
                    nextSender = c.getString(ROW_COL_SENDER);
                }
                String prevSender = null;
                long prevTimestamp = -1;
                if (position > 0) {
                    c.moveToPosition(position - 1);
                    prevSender = c.getString(ROW_COL_SENDER);
                    prevTimestamp = c.getLong(ROW_COL_CREATED);
                }
                // create the chat display
                boolean mine = "_".equals(rid);
                // Consecutive rows from one sender drop the name prefix. For example, two texts in
                // a row from the same sender show the name only on the first one.
                boolean seqSender = sender != null && sender.equals(prevSender);
                String body = null;
                if (StorageProvider.SUBTYPE_TEXT.equals(subtype)) {
                    if (seqSender) {
                        // Content is HTML-escaped before newlines become <br />, so typed markup
                        // is shown as text. For example, a<b followed by a newline and c renders
                        // as a&lt;b<br />c.
                        body = htmlText(content).replaceAll("\n", "<br />");
                        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).setMargins(0, 0, 0, 0);
                    } else if (mine)
                        body = "<b>Me: </b>" + htmlText(content).replaceAll("\n", "<br />");
                    else
                        body = ("<b>" + htmlText(String.valueOf(from)) + ": </b>" + htmlText(content).replaceAll("\n", "<br />"));
                } else if (StorageProvider.SUBTYPE_URL.equals(subtype)) {
                    if (seqSender)
                        body = ("<i>Opening " + htmlText(String.valueOf(content)) + "</i>");
                    else {
                        // A URL row names the sender in brackets when it starts a run of rows from
                        // that sender, and is drawn in italics either way.
                        body = ("<i>[" + htmlText(String.valueOf(from)) + "] Opening " + htmlText(String.valueOf(content)) + "</i>");
                        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).setMargins(0, 0, 0, 0);
                    }
                }
                if (body != null) {
                    // Html.fromHtml renders the bold and italic tags, and Linkify.ALL then turns
                    // web, e-mail, phone and map text inside the content into tappable links.
                    contentView.setText(Html.fromHtml(body));
                    Linkify.addLinks(contentView, Linkify.ALL);
                }
                if (mine)
                    convertView.setBackgroundColor(local_color);
                else
                    convertView.setBackgroundColor(remote_color);

                // display the timestamp
                if (sender != null && sender.equals(nextSender)) {
                    // Only the last row of a same-sender run shows a timestamp. Otherwise the
                    // first row, and any row older than 18 hours, always shows one. Any other row
                    // shows one only when it is more than 15 minutes after the previous row.
                    timestampView.setVisibility(View.GONE);
                } else if (position == 0 || (System.currentTimeMillis() - timestamp) > ALWAYS_SHOW_TIME_INTERVAL) {
                    timestampView.setText(DateUtils.getRelativeDateTimeString(context, timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    timestampView.setVisibility(View.VISIBLE);
                } else {
                    // For example, a row created 20 minutes after the one above it has a gap of
                    // 1,200,000 ms. That exceeds 900,000 ms, so its timestamp shows; a gap of 10
                    // minutes would hide it.
                    if ((timestamp - prevTimestamp) > MAX_CONVERSATION_TIME_INTERVAL) {
                        timestampView.setText(DateUtils.getRelativeDateTimeString(context, timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        timestampView.setVisibility(View.VISIBLE);
                    } else
                        timestampView.setVisibility(View.GONE);
                }
            } else if (StorageProvider.SUBTYPE_IMAGE.equals(subtype)) {
                // The attributes column holds JSON describing the file, such as thumbfile,
                // thumbsize, file and unavailable. It is read here, before the cursor moves to the
                // neighbouring rows.
                String attrib = c.getString(ROW_COL_ATTRIB);
                contentView.setVisibility(View.GONE);
                timestampView.setVisibility(View.GONE);
                thumbView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                thumbTimestampView.setVisibility(View.VISIBLE);
                goButton.setVisibility(View.VISIBLE);
                detailView.setVisibility(View.GONE);

                String nextSender = null;
                if ((position + 1) < getCursor().getCount()) {
                    c.moveToPosition(position + 1);
                    nextSender = c.getString(ROW_COL_SENDER);
                }
                String prevSender = null;
                long prevTimestamp = -1;
                if (position > 0) {
                    c.moveToPosition(position - 1);
                    prevSender = c.getString(ROW_COL_SENDER);
                    prevTimestamp = c.getLong(ROW_COL_CREATED);
                }
                // Image and audio rows decide ownership by sender: a null sender, or one equal to
                // the connection's device id, counts as the user's own. Text rows instead use the
                // remote-id marker.
                boolean mine = sender == null || (connection != null && connection.getDeviceID().equals(sender));

                // now we should show an image
                if (mine)
                    convertView.setBackgroundColor(local_color);
                else
                    convertView.setBackgroundColor(remote_color);

                // the tag holds the id and bitmap currently displayed
                Object[] bmpdata = (Object[]) thumbView.getTag();
                // A parse failure, or a null attrib, leaves jso null. The unavailable check
                // further down tolerates that.
                JSONObject jso = null;
                try { jso = (JSONObject) new JSONTokener(attrib).nextValue(); } catch (Exception e) { }
                // With no attributes there is nothing to show, so the previous bitmap is dropped.
                // It is recycled only when the cache does not own it, because a cached bitmap may
                // still be drawn in another row.
                if (attrib == null && id != null) {
                    // we shouldn't have an image to show
                    // recycle the old bitmap unless it is cached
                    if (bmpdata != null && !bitmapCache.containsKey((Long) bmpdata[0]))
                        ((Bitmap) bmpdata[1]).recycle();
                    // Detaching the drawable's callback before clearing the view keeps the old
                    // drawable from holding onto this ImageView.
                    Drawable res = thumbView.getDrawable();
                    if (res != null) res.setCallback(null);
                    thumbView.setImageDrawable(null);
                    thumbView.setTag(null);
                } else if (bmpdata != null && bmpdata[0].equals(id)) {
                    // this image is already displayed
                } else {
                    // clear out the previous image
                    if (bmpdata != null && !bitmapCache.containsKey((Long) bmpdata[0]))
                        ((Bitmap) bmpdata[1]).recycle();
                    Drawable res = thumbView.getDrawable();
                    if (res != null) res.setCallback(null);
                    thumbView.setImageDrawable(null);
                    thumbView.setTag(null);
                    // see if we've already loaded the bitmap
                    Bitmap b = null;
                    // On a cache hit the thumbnail appears at once. The tag records the id and
                    // bitmap so the next getView for the same id skips all of this work.
                    if (bitmapCache.containsKey(id)) {
                        b = bitmapCache.get(id);
                        thumbView.setImageBitmap(b);
                        thumbView.setTag(new Object[]{id, b});
                    } else {
                        try {
                            // A local thumbnail is decoded on exec if the file exists and is
                            // either the user's own or has reached the size given in thumbsize.
                            // Otherwise, for others' messages not marked unavailable, the
                            // thumbnail is requested from the connection. A finished decode posts
                            // MSG_BITMAP_LOADED, and the redraw then finds the bitmap in the
                            // cache.
                            if (jso.has("thumbfile")) {
                                String fn = jso.getString("thumbfile");
                                File f = new File(fn);
                                if (f.exists() && (mine || f.length() == jso.getLong("thumbsize")))
                                    exec.execute(new BitmapLoader(id, fn));
                                else if (!mine && !jso.has("unavailable"))
                                    downloadThumb(id);
                            } else if (!mine && !jso.has("unavailable"))
                                downloadThumb(id);
                        } catch (Exception e) {
                            Log.v("CysatoCore", "Exception displaying bitmap [" + e.getMessage() + "]", e);
                        }
                    }
                }
                // Once a file is marked unavailable, its transfer stops being tracked, and the
                // button's click shows a toast for the subtype.
                if (jso != null && jso.has("unavailable")) {
                    if (transfers.containsKey(rid)) {
                        transfers.remove(rid);
                        transferHistory.remove(rid);
                    }
                    progressView.setVisibility(View.GONE);
                    goButton.setTag(Integer.valueOf(position));
                    goButton.setText("Unavailable");
                    goButton.setOnClickListener(this);
                } else if (StorageProvider.STREAM_CTX_PENDING.equals(strmctx)) {
                    if (transfers.containsKey(rid)) {
                        CysatoRemoteConnection.CysatoTransferMonitor m = transfers.get(rid);
                        long ts = m.getTotalSize();
                        long cs = m.getTransferredSize();
                        // When the transferred size equals the total, the transfer is treated as
                        // finished even before the row's context changes. The tracking entries are
                        // dropped here so checkTransfers stops polling for this row.
                        if (ts == cs) {
                            // we're done
                            // we should be waiting for content
                            // assume that the content has arrived
                            transfers.remove(rid);
                            transferHistory.remove(rid);
                            progressView.setVisibility(View.GONE);
                            goButton.setTag(Integer.valueOf(position));
                            goButton.setText("View");
                            goButton.setOnClickListener(this);
                        } else {
                            goButton.setVisibility(View.GONE);
                            progressView.setMax(10000);
                            // Progress is scaled to a maximum of 10000. For example, cs = 2500 of
                            // ts = 10000 gives 10000 * 2500 / 10000 = 2500, which is a
                            // quarter-filled bar.
                            progressView.setProgress((int) ((10000 * cs) / ts));
                        }
                    } else {
                        // Pending with no monitor means no transfer has started. Others' images
                        // offer Download, which asks the connection for the file, while the user's
                        // own images offer View.
                        progressView.setVisibility(View.GONE);
                        goButton.setTag(Integer.valueOf(position));
                        if (!mine)
                            goButton.setText("Download");
                        else
                            goButton.setText("View");
                        goButton.setOnClickListener(this);
                    }
                } else {
                    // A row that is not pending already has its file, so View opens it through
                    // displayImage.
                    progressView.setVisibility(View.GONE);
                    goButton.setTag(Integer.valueOf(position));
                    goButton.setText("View");
                    goButton.setOnClickListener(this);
                }

                // display the timestamp
                if (sender != null && sender.equals(nextSender)) {
                    // Thumbnail rows follow the same timestamp rules as text rows, but write to
                    // the view placed under the thumbnail.
                    thumbTimestampView.setVisibility(View.GONE);
                } else if (position == 0 || (System.currentTimeMillis() - timestamp) > ALWAYS_SHOW_TIME_INTERVAL) {
                    thumbTimestampView.setText(DateUtils.getRelativeDateTimeString(context, timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    thumbTimestampView.setVisibility(View.VISIBLE);
                } else {
                    if ((timestamp - prevTimestamp) > MAX_CONVERSATION_TIME_INTERVAL) {
                        thumbTimestampView.setText(DateUtils.getRelativeDateTimeString(context, timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        thumbTimestampView.setVisibility(View.VISIBLE);
                    } else thumbTimestampView.setVisibility(View.GONE);
                }

            } else if (StorageProvider.SUBTYPE_AUDIO.equals(subtype)) {
                // Audio rows reuse the thumbnail view to show the audio icon, and they use the
                // detail view for the duration.
                String attrib = c.getString(ROW_COL_ATTRIB);
                contentView.setVisibility(View.GONE);
                timestampView.setVisibility(View.GONE);
                thumbView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                thumbTimestampView.setVisibility(View.VISIBLE);
                goButton.setVisibility(View.VISIBLE);
                detailView.setVisibility(View.GONE);

                String nextSender = null;
                if ((position + 1) < getCursor().getCount()) {
                    c.moveToPosition(position + 1);
                    nextSender = c.getString(ROW_COL_SENDER);
                }
                String prevSender = null;
                long prevTimestamp = -1;
                if (position > 0) {
                    c.moveToPosition(position - 1);
                    prevSender = c.getString(ROW_COL_SENDER);
                    prevTimestamp = c.getLong(ROW_COL_CREATED);
                }
                // Ownership uses the same sender test as the image branch.
                boolean mine = sender == null || (connection != null && connection.getDeviceID().equals(sender));

                // now we should show something
                if (mine)
                    convertView.setBackgroundColor(local_color);
                else
                    convertView.setBackgroundColor(remote_color);

                // clear out any image left over from a recycled view
                Object[] bmpdata = (Object[]) thumbView.getTag();
                // A recycled row may still carry an image thumbnail. It is released the same way
                // as in the image branch before the audio icon replaces it.
                if (bmpdata != null) {
                    // we have data
                    // is it cached?
                    if (!bitmapCache.containsKey((Long) bmpdata[0]))
                        ((Bitmap) bmpdata[1]).recycle();
                    Drawable res = thumbView.getDrawable();
                    if (res != null) res.setCallback(null);
                    thumbView.setTag(null);
                    thumbView.setImageDrawable(null);
                }
                thumbView.setImageDrawable(audio_icon);
                JSONObject jso = null;
                if (attrib != null) {
                    try {
                        jso = (JSONObject) (new JSONTokener(attrib).nextValue());
                        // For the row now playing, the detail shows elapsed over total, for
                        // example 00:07/00:30, with the elapsed part taken from the player. Other
                        // rows show only the stored duration string.
                        if (jso.has("duration") && !jso.has("unavailable")) {
                            if (playbackListener != null && id.equals(playbackListener.id))
                                detailView.setText(formatMillis(player.getCurrentPosition(), false)
                                        + "/" + jso.getString("duration"));
                            else
                                detailView.setText(jso.getString("duration"));
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.v("CysatoCore", "Exception loading duration [" + e.getMessage() + "]", e);
                    }
                }
                // Handled the same way as an unavailable image: tracking is dropped and the button
                // label makes clicks show the audio toast.
                if (jso != null && jso.has("unavailable")) {
                    if (transfers.containsKey(rid)) {
                        transfers.remove(rid);
                        transferHistory.remove(rid);
                    }
                    progressView.setVisibility(View.GONE);
                    goButton.setTag(Integer.valueOf(position));
                    goButton.setText("Unavailable");
                    goButton.setOnClickListener(this);
                } else if (StorageProvider.STREAM_CTX_PENDING.equals(strmctx)) {
                    if (transfers.containsKey(rid)) {
                        CysatoRemoteConnection.CysatoTransferMonitor m = transfers.get(rid);
                        long ts = m.getTotalSize();
                        long cs = m.getTransferredSize();
                        // A finished transfer makes the row playable straight away.
                        if (ts == cs) {
                            // we're done
                            // we should be waiting for content
                            // assume that the content has arrived
                            transfers.remove(rid);
                            transferHistory.remove(rid);
                            progressView.setVisibility(View.GONE);
                            goButton.setTag(Integer.valueOf(position));
                            goButton.setText("Play");
                            goButton.setOnClickListener(this);
                        } else {
                            goButton.setVisibility(View.GONE);
                            detailView.setVisibility(View.GONE);
                            progressView.setMax(10000);
                            progressView.setProgress((int) ((10000 * cs) / ts));
                        }
                    } else {
                        progressView.setVisibility(View.GONE);
                        goButton.setTag(Integer.valueOf(position));
                        if (!mine)
                            goButton.setText("Download");
                        else {
                            // If this row is the one playing, it shows Stop and rebinds the
                            // listener to this button and position. This lets completion reset the
                            // right label even after the list has recycled the original button.
                            if (playbackListener != null && id.equals(playbackListener.id)) {
                                goButton.setText("Stop");
                                playbackListener.button = goButton;
                                playbackListener.position = Integer.valueOf(position);
                            } else
                                goButton.setText("Play");
                        }
                        goButton.setOnClickListener(this);
                    }
                } else {
                    // A non-pending audio row has its file, so it toggles between Play and Stop
                    // based on the playback listener.
                    progressView.setVisibility(View.GONE);
                    goButton.setTag(Integer.valueOf(position));
                    if (playbackListener != null && id.equals(playbackListener.id)) {
                        goButton.setText("Stop");
                        playbackListener.button = goButton;
                        playbackListener.position = Integer.valueOf(position);
                    } else {
                        goButton.setText("Play");
                    }
                    goButton.setOnClickListener(this);
                }

                // display the timestamp
                if (sender != null && sender.equals(nextSender)) {
                    // Audio rows use the same timestamp rules as image rows.
                    thumbTimestampView.setVisibility(View.GONE);
                } else if (position == 0 || (System.currentTimeMillis() - timestamp) > ALWAYS_SHOW_TIME_INTERVAL) {
                    thumbTimestampView.setText(DateUtils.getRelativeDateTimeString(context, timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    thumbTimestampView.setVisibility(View.VISIBLE);
                } else {
                    if ((timestamp - prevTimestamp) > MAX_CONVERSATION_TIME_INTERVAL) {
                        thumbTimestampView.setText(DateUtils.getRelativeDateTimeString(context, timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        thumbTimestampView.setVisibility(View.VISIBLE);
                    } else thumbTimestampView.setVisibility(View.GONE);
                }

            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The button's tag is the row position, and the action is chosen from the label
            // getView set. Renaming a label in one place without the other breaks the match.
            Integer tag = (Integer) view.getTag();
            if (tag != null && Button.class.isInstance(view)) {
                Button b = (Button) view;
                if ("View".equals(b.getText())) {
                    Cursor c = getCursor();
                    c.moveToPosition(tag.intValue());
                    String attrib = c.getString(ROW_COL_ATTRIB);
                    displayImage(attrib);
                } else if ("Download".equals(b.getText())) {
                    Cursor c = getCursor();
                    c.moveToPosition(tag.intValue());
                    Long id = c.getLong(ROW_COL_ID);
                    downloadFile(id);
                } else if ("Play".equals(b.getText())) {
                    Cursor c = getCursor();
                    c.moveToPosition(tag.intValue());
                    String attrib = c.getString(ROW_COL_ATTRIB);
                    // playAudio starts the file named by the attributes. Only if that succeeds is
                    // the row bound as playing and the 500 ms time refresh started.
                    if (playAudio(attrib)) {
                        Long id = c.getLong(ROW_COL_ID);
                        setupPlayback(id, tag, b);
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                } else if ("Stop".equals(b.getText())) {
                    // Clearing all three listener fields makes later redraws show Play for this
                    // row.
                    if (player.isPlaying()) player.stop();
                    b.setText("Play");
                    playbackListener.button = null;
                    playbackListener.id = null;
                    playbackListener.position = null;
                } else if ("Unavailable".equals(b.getText())) {
                    Cursor c = getCursor();
                    c.moveToPosition(tag.intValue());
                    // Shows a toast for the subtype. Unavailable rows are not retried.
                    unavailable(c.getString(ROW_COL_SUBTYPE));
                }
            }
        }

    }

    /**
     * All flags and listeners are reset first. applySettings must run before buildLayout, because
     * the layout copies hint and sendText.
     */
    private void setup(AttributeSet attrs) {
        configured = false;
        stopped = false;
        idled = false;
        permission = null;
        peer = null;
        peerPermission = null;
        URLToastsEnabled = true;
        feedMode = false;
        mStatusListener = null;
        mErrorListener = null;
        mExtendedStatusListener = null;
        mURLListener = null;
        retainInstances = false;
        applySettings(attrs);
        buildLayout();
        /* get the UI elements */
        if (!isInEditMode()) {
            input = (EditText) findViewById(INPUT_ID);
            if (input != null)
                input.addTextChangedListener(textWatcher);
            send = (Button) findViewById(SEND_ID);
            if (send != null)
                send.setOnClickListener(this);
            list = (ListView) findViewById(android.R.id.list);
            // Called before any row is drawn, because getView reads bitmapCache.
            setupBitmapCache(getContext());
            /* build the drawables */
            buildDrawables();
            retryScheduled = false;
            ard = null;

            // Seeds userData with device facts: locale country, model, OS version, build
            // increment, API level, device and product. Any JSON error is ignored.
            userData = new JSONObject();
            try {
                userData.put("com.cysato.locale", getResources().getConfiguration().locale.getCountry());
                userData.put("com.cysato.model", Build.MODEL);
                userData.put("com.cysato.version", System.getProperty("os.version"));
                userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
                userData.put("com.cysato.api", Build.VERSION.SDK_INT);
                userData.put("com.cysato.devicename", Build.DEVICE);
                userData.put("com.cysato.product", Build.PRODUCT);
            } catch (Exception e) {
            }
            // One thread, so thumbnails decode one at a time in request order.
            exec = Executors.newFixedThreadPool(1);
            adapter = null;
            // Forces getView to reload the column indexes from the next cursor it sees.
            ROW_COL_CONTEXT = -1;
            ROW_COL_SUBTYPE = -1;
            ROW_COL_ATTRIB = -1;
            ROW_COL_SENDER = -1;
            ROW_COL_TO = -1;
            ROW_COL_REMOTEID = -1;
            ROW_COL_CREATED = -1;
            ROW_COL_BODY = -1;
            ROW_COL_FROM = -1;
            ROW_COL_ID = -1;
            // Both maps are keyed by remote id. transfers holds the live monitor, and
            // transferHistory holds the transferred size seen at the last poll.
            transfers = new HashMap<String, CysatoTransferMonitor>(5);
            transferHistory = new HashMap<String, Long>(5);
            messagesReceived = false;
        }
    }

    /**
     * Reads android:hint and android:text from the XML attributes and keeps each one only when it
     * resolves to a string. Otherwise the defaults stay.
     */
    private void applySettings(AttributeSet attrs) {
        this.remote_color = Color.parseColor("#F2F2F2");
        this.local_color = Color.parseColor("#FFFFFF");
        this.text_color = Color.parseColor("#282828");
        hint = "Type message";
        sendText = "Send";
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            TypedValue val = new TypedValue();
            a.getValue(0, val);
            a.recycle();
            if (val.type == TypedValue.TYPE_STRING)
                hint = val.string.toString();
            TypedArray b = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            b.getValue(0, val);
            b.recycle();
            if (val.type == TypedValue.TYPE_STRING)
                sendText = val.string.toString();
        }
    }

    /**
     * The cache gets a sixteenth of the app's memory class. For example, a 32 MB class gives 1024
     * * 1024 * 32 / 16 = 2,097,152 bytes.
     */
    void setupBitmapCache(Context c) {
        int memClass = ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        int cacheSize = 1024 * 1024 * memClass / 16;
        bitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                // Counts bytes, not entries. For example, a 100 by 100 ARGB_8888 bitmap has 400
                // row bytes times 100 rows, which is 40,000 bytes.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Decodes the bundled icon bytes once. setAudioIcon can replace the result later.
     */
    void buildDrawables() {
        /* audio icon */
        audio_icon = new BitmapDrawable(BitmapFactory.decodeByteArray(AudioIcon.bytes, 0, AudioIcon.bytes.length));
    }

    /**
     * Hides the input bar. The list's alignWithParent then lets it extend to the bottom of the
     * view.
     */
    protected void activateFeedMode() {
        View v = findViewById(INPUT_BAR_ID);
        if (v != null)
            v.setVisibility(View.GONE);
    }

    /**
     * The input bar is pinned to the bottom, with the send button at its right and the text field
     * to the left of the button. The list fills the space above the bar.
     */
    protected void buildLayout() {
        RelativeLayout inputBar = new RelativeLayout(getContext());
        inputBar.setId(INPUT_BAR_ID);
        inputBar.setBackgroundResource(android.R.drawable.bottom_bar);
        inputBar.setPadding(0, 0, 0, 0);
        LayoutParams inputBarParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        inputBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        inputBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        inputBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(inputBar, inputBarParams);
        // now add elements to the input view
        // send button
        Button sb = new Button(getContext());
        sb.setText(sendText);
        sb.setId(SEND_ID);
        // The send button stays disabled until MSG_CONNECT enables it.
        sb.setEnabled(false);
        RelativeLayout.LayoutParams sl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sl.addRule(RelativeLayout.CENTER_VERTICAL);
        sl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sl.setMargins(5, 5, 5, 5);
        inputBar.addView(sb, sl);
        // input field
        EditText t = new EditText(getContext());
        t.setId(INPUT_ID);
        // The line limit is chosen from the orientation at build time: 5 lines in portrait, 2
        // otherwise.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            t.setMaxLines(5);
        else
            t.setMaxLines(2);
        t.setHint(hint);
        RelativeLayout.LayoutParams el = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        el.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        el.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        el.setMargins(5, 5, 0, 5);
        el.addRule(RelativeLayout.LEFT_OF, SEND_ID);
        inputBar.addView(t, el);
        // now build the list view
        ListView lv = new ListView(getContext());
        lv.setId(android.R.id.list);
        lv.setBackgroundColor(Color.WHITE);
        lv.setCacheColorHint(Color.WHITE);
        lv.setDivider(new ColorDrawable(Color.WHITE));
        lv.setDividerHeight(0);
        // ALWAYS_SCROLL keeps the newest messages in view. Several handler cases later switch to
        // DISABLED so the list stops following new rows.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ll.addRule(RelativeLayout.ABOVE, INPUT_BAR_ID);
        // If the input bar is gone, as in feed mode, the ABOVE rule falls back to the parent's
        // bottom edge instead of being dropped.
        ll.alignWithParent = true;
        addView(lv, ll);
    }

    /**
     * Creates every child any subtype might need, with fixed ids, in one RelativeLayout. getView
     * then only toggles visibility and content, so one recycled row can serve every subtype.
     */
    protected RelativeLayout buildMessageLayout() {
        RelativeLayout rl = new RelativeLayout(getContext());
        // create the content views
        TextView content = new TextView(getContext());
        content.setId(CONTENT_ID);
        content.setTextColor(text_color);
        content.setTextSize(18);
        RelativeLayout.LayoutParams cl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cl.setMargins(0, 0, 0, 3);
        rl.setPadding(5, 0, 5, 0);
        rl.addView(content, cl);
        content.setSingleLine(false);

        TextView timestamp = new TextView(getContext());
        timestamp.setId(TIMESTAMP_ID);
        timestamp.setTextColor(text_color);
        LayoutParams tl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tl.addRule(RelativeLayout.BELOW, CONTENT_ID);
        rl.addView(timestamp, tl);
        // if we have an image, we want to have an imageview
        ImageView iv = new ImageView(getContext());
        iv.setId(THUMB_ID);
        LayoutParams il = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        il.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        il.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        il.setMargins(0, 0, 0, 5);
        rl.addView(iv, il);
        ProgressBar pb = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        pb.setVisibility(View.GONE);
        pb.setId(PROGRESS_ID);
        pb.setIndeterminate(false);
        LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ll.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
        ll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ll.setMargins(10, 5, 10, 0);
        rl.addView(pb, ll);
        TextView sub = new TextView(getContext());
        sub.setId(THUMB_TIMESTAMP_ID);
        sub.setTextColor(text_color);
        LayoutParams sl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        sl.addRule(RelativeLayout.BELOW, THUMB_ID);
        rl.addView(sub, sl);
        Button gb = new Button(getContext());
        gb.setId(GO_ID);
        gb.setText("View");
        LayoutParams gl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        gl.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
        gl.setMargins(0, 0, 0, 5);
        rl.addView(gb, gl);

        TextView dt = new TextView(getContext());
        dt.setId(DETAIL_ID);
        dt.setTextColor(text_color);
        LayoutParams dl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        dl.addRule(RelativeLayout.RIGHT_OF, GO_ID);
        rl.addView(dt, dl);

        return rl;
    }

    /**
     * Escapes HTML special characters so that message text can be put safely inside the markup
     * built in getView.
     */
    private static String htmlText(String s) {
        return TextUtils.htmlEncode(s);
    }

    /**
     * Formats ms as [h:]mm:ss[.mmm], with hours only when nonzero. For example, 3723456 gives
     * 01:02:03.456 with showMS, and -65000 gives -01:05.
     */
    private static String formatMillis(long ts, boolean showMS) {
        StringBuilder sb = new StringBuilder(12);
        if (ts < 0) {
            sb.append('-');
            ts = Math.abs(ts);
        }
        long h = ts / 3600000;
        // Hours are padded to two digits by prefixing 0 and dropping it again when that makes
        // three or more digits. For example, 123 hours becomes 0123 and then 123.
        if (h > 0) {
            String hs = "0" + h;
            if (hs.length() > 2)
                sb.append(hs.substring(1));
            else sb.append(hs);
            sb.append(":");
        }
        String minute = "0" + ((ts % 3600000) / 60000);
        sb.append(minute.substring(minute.length() - 2));
        sb.append(":");
        String ss = "0" + ((ts % 60000) / 1000);
        sb.append(ss.substring(ss.length() - 2));
        if (showMS) {
            sb.append(".");
            String mss = "00" + (ts % 1000);
            sb.append(mss.substring(mss.length() - 3));
        }
        return sb.toString();
    }

    /**
     * Cached cursor column indexes. Each holds -1 until the first getView fills them from the
     * adapter's cursor.
     */
    private int ROW_COL_ID;
    private int ROW_COL_TYPE;
    private int ROW_COL_SUBTYPE;
    private int ROW_COL_FROM;
    private int ROW_COL_BODY;
    private int ROW_COL_CREATED;
    private int ROW_COL_REMOTEID;
    private int ROW_COL_SENDER;
    private int ROW_COL_TO;
    private int ROW_COL_ATTRIB;
    private int ROW_COL_CONTEXT;
    /**
     * Set on the first incoming chat message and never cleared. wereMessagesReceived exposes it.
     */
    private boolean messagesReceived;

    private HashMap<String, CysatoRemoteConnection.CysatoTransferMonitor> transfers;
    private HashMap<String, Long> transferHistory;


    /**
     * Loads the support conversation when no peer is set, otherwise the conversation with the
     * peer. startManagingCursor ties the cursor to the hosting Activity, so the view's context
     * must be an Activity or the cast fails. The list then jumps to its last row.
     */
    private void fillData() {
        // Get all of the messages from the database and create the item list
        Cursor c = null;
        if (peer == null)
            c = connection.loadSupportMessages();
        else
            c = connection.loadPeerMessages(peer);
        ((Activity) getContext()).startManagingCursor(c);
        String[] from = new String[0];
        int[] to = new int[0];
        adapter = new MessagesAdapter(getContext(), 0, c, from, to);
        list.setAdapter(adapter);
        list.setSelection(adapter.getCount() - 1);
    }

    /**
     * Column names and values as they appear in the cursor returned by the connection. getView and
     * onClick compare against these exact strings.
     */
    private interface StorageProvider {
        public static final String STREAM_CTX_PENDING = "pending";

        /**
         * Supported chat message subtypes.
         */
        public static final String SUBTYPE_AUDIO = "audio";
        public static final String SUBTYPE_IMAGE = "image";
        public static final String SUBTYPE_TEXT = "text";
        public static final String SUBTYPE_URL = "url";


        /**
         * Primary key column name
         */
        public static final String KEY_ID = "_id";

        /**
         * Type column name
         */
        public static final String KEY_TYPE = "_type";

        /**
         * Subtype column name for chat messages.
         */
        public static final String KEY_SUBTYPE = "_subtype";

        /**
         * From column name for chat messages.
         */
        public static final String KEY_FROM = "_from";

        /**
         * To column name for chat messages.
         */
        public static final String KEY_TO = "_to";

        /**
         * Body (message) column name for chat messages.
         */
        public static final String KEY_BODY = "_body";

        /**
         * Sender column name for chat messages.
         */
        public static final String KEY_SENDER = "_sender";

        /**
         * Created column name (timestamp)
         */
        public static final String KEY_CREATED = "_created";

        /**
         * Remote ID column name
         */
        public static final String KEY_REMOTEID = "_rid";

        /**
         * Context column name
         */
        public static final String KEY_CONTEXT = "_context";

        /**
         * Attribute column name
         */
        public static final String KEY_ATTRIBUTES = "_attributes";
    }

    /**
     * Each case runs on the looper this Handler was created on, which is the thread that
     * constructed the view. This puts all view updates from connection events on that thread.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT:
                    // Connecting enables sending and cancels any pending retry. In peer mode, a
                    // reconnect right after idle keeps the current transcript mode instead of
                    // disabling it.
                    send.setEnabled(true);
                    if (!feedMode)
                        input.requestFocus();
                    msgHandler.removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    if (peer != null) {
                        if (!idled)
                            list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        else
                            idled = false;
                    } else if (mStatusListener != null)
                        mStatusListener.onConnected();
                    break;
                // Schedules a reconnect 30 seconds out, unless the view was destroyed or stopped.
                // The status listener hears of the disconnect either way.
                case MSG_DISCONNECT:
                    send.setEnabled(false);
                    if (!exec.isShutdown() && !stopped) {
                        msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 30 * 1000);
                        retryScheduled = true;
                    }
                    if (mStatusListener != null)
                        mStatusListener.onDisconnected();
                    break;
                case MSG_SYNC_SCROLL:
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    break;
                case MSG_SYNC_NORMAL:
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    break;
                // Keeps retrying every 30 seconds while not connected. The loop ends when the
                // connection is up, the view is destroyed or stopped, or MSG_CONNECT removes the
                // pending retry.
                case MSG_RETRY:
                    if (!exec.isShutdown() && !connection.connected() && !stopped) {
                        connection.start();
                        msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 30 * 1000);
                        retryScheduled = true;
                    } else
                        retryScheduled = false;
                    if (mExtendedStatusListener != null)
                        mExtendedStatusListener.onReconnecting();
                    break;
                // requery reloads the rows from storage. The list is then redrawn and moved to the
                // newest row.
                case MSG_UPDATE_CURSOR:
                    adapter.getCursor().requery();
                    adapter.notifyDataSetChanged();
                    list.setSelection(adapter.getCount() - 1);
                    break;
                // Cancels the retry loop only. The connection itself is not touched.
                case MSG_ACTIVITY_PAUSE:
                    // pause all actions
                    msgHandler.removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    break;
                case MSG_OPERATOR_ONLINE:
                    if (peer == null) {
                        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        if (mStatusListener != null)
                            mStatusListener.onOperatorOnline();
                    }
                    break;
                case MSG_OPERATOR_OFFLINE:
                    if (peer == null) {
                        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        if (mStatusListener != null) mStatusListener.onOperatorOffline();
                    }
                    break;
                case MSG_ANNOUNCE_URL:
                    // processURL decides whether to open the URL after a delay or leave it to the
                    // listener.
                    processURL(msg.obj.toString());
                    break;
                case MSG_OPEN_URL:
                    // Errors such as no activity handling the URL are ignored, so a bad URL does
                    // nothing.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString()));
                        getContext().startActivity(i);
                    } catch (Exception e) {
                    }
                    break;
                // A retry is scheduled only if none is pending, so repeated failures do not stack
                // up retry loops.
                case MSG_RECONNECT_FAILED:
                    if (!exec.isShutdown() && !retryScheduled) {
                        msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 30 * 1000);
                        retryScheduled = true;
                    }
                    if (mErrorListener != null)
                        mErrorListener.onReconnectFailed();
                    break;
                case MSG_SERVICE_DISABLED:
                    // A disabled service turns off sending and schedules no retry. Recovery needs
                    // a new start.
                    send.setEnabled(false);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if (mStatusListener != null)
                        mStatusListener.onDisconnected();
                    if (mErrorListener != null)
                        mErrorListener.onDisabled();
                    break;
                case MSG_SERVICE_UNAVAILABLE:
                    send.setEnabled(false);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if (mStatusListener != null)
                        mStatusListener.onDisconnected();
                    break;
                case MSG_USER_CONNECTION_ERROR:
                    send.setEnabled(false);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if (mStatusListener != null)
                        mStatusListener.onDisconnected();
                    if (mErrorListener != null)
                        mErrorListener.onUserConnectionError();
                    break;
                case MSG_USER_ONLINE:
                    if (peer != null) {
                        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        String[] o = (String[]) msg.obj;
                        if (mStatusListener != null) mStatusListener.onUserOnline(o[0]);
                    }
                    break;
                case MSG_USER_OFFLINE:
                    if (peer != null) {
                        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        String[] o = (String[]) msg.obj;
                        if (mStatusListener != null) mStatusListener.onUserOffline(o[0]);
                    }
                    break;
                // Only records that the connection went idle. MSG_CONNECT reads the flag.
                case MSG_CONNECTION_IDLE:
                    idled = true;
                    break;
                case MSG_CONNECTION_COMPLETED:
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    break;
                case MSG_UPLOAD_START:
                    handleUploadStart(msg.obj);
                    break;
                case MSG_DOWNLOAD_START:
                    handleDownloadStart(msg.obj);
                    break;
                // One polling step. checkTransfers reposts itself while any transfer is still
                // tracked.
                case MSG_CHECK_TRANSFERS:
                    checkTransfers();
                    break;
                // Redraws the rows so that the freshly cached thumbnail is picked up.
                case MSG_BITMAP_LOADED:
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_STOP_RECORDING:
                    // This is the automatic stop after the recording limit. With the dialog open,
                    // the stop goes through the dialog so its pages and labels update as well.
                    if (recording != -1) {
                        if (ard != null)
                            ard.stoppedRecording();
                        else {
                            try {
                                stopRecording();
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
                // Handled like a failed reconnect, but reported to onAuthenticationFailed.
                case MSG_AUTH_FAILED:
                    if (!exec.isShutdown() && !retryScheduled) {
                        msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 30 * 1000);
                        retryScheduled = true;
                    }
                    if (mErrorListener != null)
                        mErrorListener.onAuthenticationFailed();
                    break;
                // Serves two users. With a dialog open it refreshes the dialog's elapsed time
                // while the dialog lasts. Otherwise it redraws rows so the playing row's detail
                // advances, and it stops once the player stops.
                case MSG_UPDATE_DISPLAY_TIME:
                    if (ard != null) {
                        ard.updateDuration();
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    } else {
                        adapter.notifyDataSetChanged();
                        if (player.isPlaying())
                            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                    break;
                default:
                	break;
            }
        }
    };

    /**
     * Bridges the connection and the view. Getters return the view's current fields at call time,
     * and event callbacks post handler messages with a 1 ms delay so the work runs on the
     * handler's thread.
     */
    private CysatoRemoteConnection.Host host = new CysatoRemoteConnection.Host() {

        @Override
        public String getAppId() {
            return appId;
        }

        @Override
        public String getPlatform() {
            return "android";
        }

        @Override
        public String getVersion() {
            return String.valueOf(android.os.Build.VERSION.SDK_INT);
        }

        @Override
        public String getPeer() {
            return peer;
        }

        @Override
        public String getPeerPermission() {
            return peerPermission;
        }

        @Override
        public String getPermission() {
            return permission;
        }

        @Override
        public JSONObject getUserData() {
            return userData;
        }

        @Override
        public Context getContext() {
            return CysatoChatView.this.getContext();
        }

        @Override
        public void onUrl(String url) {
            // The URL travels in msg.obj and is turned back into a string by the MSG_ANNOUNCE_URL
            // case.
            Message msg = Message.obtain();
            msg.what = MSG_ANNOUNCE_URL;
            msg.obj = url;
            msgHandler.sendMessageDelayed(msg, 1);
        }

        @Override
        public void onMessage(ChatMessage msg) {
            // Runs without going through the handler. processChatMessage itself posts the cursor
            // refresh.
            processChatMessage(msg);
        }

        @Override
        public void onConnect() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECT, 1);
        }

        @Override
        public void onDisconnect(int code, String reason, boolean remote) {
            msgHandler.sendEmptyMessageDelayed(MSG_DISCONNECT, 1);
        }

        @Override
        public void onReconnectFailed(int code, String reason, boolean remote) {
            msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, 1);
        }

        @Override
        public void onNewMessages() {
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
        }

        @Override
        public void onOperatorOnline() {
            msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_ONLINE, 1);
        }

        @Override
        public void onOperatorOffline() {
            msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_OFFLINE, 1);
        }

        @Override
        public void authError(String version) {
        }

        @Override
        public void onServiceUnavailable() {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_UNAVAILABLE, 1);
        }

        @Override
        public void onServiceDisabled() {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_DISABLED, 1);
        }

        @Override
        public void onConnectionError() {
            msgHandler.sendEmptyMessageDelayed(MSG_USER_CONNECTION_ERROR, 1);
        }

        @Override
        public void onPeerOnline(String peer, String name) {
            Message msg = Message.obtain();
            msg.what = MSG_USER_ONLINE;
            // The peer id goes first in the array, because the handler reports only element 0 to
            // the listener.
            msg.obj = new String[]{peer, name};
            msgHandler.sendMessageDelayed(msg, 1);
        }

        @Override
        public void onPeerOffline(String peer, String name) {
            Message msg = Message.obtain();
            msg.what = MSG_USER_OFFLINE;
            msg.obj = new String[]{peer, name};
            msgHandler.sendMessageDelayed(msg, 1);
        }

        @Override
        public void onConnectionIdle() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_IDLE, 1);
        }

        @Override
        public void onConnectionCompleted() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_COMPLETED, 1);
        }

        @Override
        public void onUploadStart(String rid, CysatoTransferMonitor monitor) {
            Message msg = Message.obtain();
            msg.what = MSG_UPLOAD_START;
            // The remote id and monitor travel together so that handleUploadStart can register the
            // monitor under that id.
            msg.obj = new Object[]{rid, monitor};
            msgHandler.sendMessageDelayed(msg, 1);
        }

        @Override
        public void onDownloadStart(String rid, CysatoTransferMonitor monitor) {
            Message msg = Message.obtain();
            msg.what = MSG_DOWNLOAD_START;
            msg.obj = new Object[]{rid, monitor};
            msgHandler.sendMessageDelayed(msg, 1);
        }

        @Override
        public void onAuthFailed(Exception e) {
            // An exception is reported as a reconnect failure. A null exception is reported as an
            // authentication failure. Both paths schedule a retry if none is pending.
            if (e != null) {
                Message msg = Message.obtain();
                msg.what = MSG_RECONNECT_FAILED;
                msg.obj = e;
                msgHandler.sendMessageDelayed(msg, 1);
            } else
                msgHandler.sendEmptyMessageDelayed(MSG_AUTH_FAILED, 1);
        }
    };

    /**
     * Typing in the input field starts the connection when it is neither connected nor connecting
     * and no retry is already pending.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (connection != null && !retryScheduled && !connection.connected() && !connection.connecting())
                connection.start();
        }
    };

    /**
     * Polls every tracked transfer. A change in transferred size since the last poll triggers one
     * redraw. Entries that reached their total are dropped only on a poll with no changes, so they
     * get one last redraw first. Polling continues every 250 ms while any entry remains. For
     * example, a size going from 3000 to 4000 is saved and redrawn, and if it stays at 4000 on the
     * next poll no redraw happens.
     */
    private void checkTransfers() {
        Iterator<String> i = transfers.keySet().iterator();
        boolean changed = false;
        LinkedList<String> completed = new LinkedList<String>();
        while (i.hasNext()) {
            String rid = i.next();
            Long th = transferHistory.get(rid);
            CysatoTransferMonitor monitor = transfers.get(rid);
            Long cs = monitor.getTransferredSize();
            if (th.longValue() != cs.longValue()) {
                transferHistory.put(rid, cs);
                changed = true;
            }
            if (monitor.getTotalSize() == monitor.getTransferredSize())
                completed.add(rid);
        }
        if (changed)
            adapter.notifyDataSetChanged();
        else {
            if (completed.size() > 0) {
                while (!completed.isEmpty()) {
                    String rid = completed.removeFirst();
                    transfers.remove(rid);
                    transferHistory.remove(rid);
                }
            }
        }
        if (transfers.size() > 0)
            msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 250);
    }

    /**
     * Registers the monitor and its starting size, then restarts polling after 10 ms.
     * removeMessages first prevents a second polling loop from running alongside the first.
     */
    private void handleDownloadStart(Object obj) {
        Object[] params = (Object[]) obj;
        String rid = params[0].toString();
        CysatoTransferMonitor m = (CysatoTransferMonitor) params[1];
        transfers.put(rid, m);
        transferHistory.put(rid, m.getTransferredSize());
        // kick off the transfer monitor
        msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same registration as for downloads. Uploads and downloads share the transfers map and one
     * polling loop.
     */
    private void handleUploadStart(Object obj) {
        Object[] params = (Object[]) obj;
        String rid = params[0].toString();
        CysatoTransferMonitor m = (CysatoTransferMonitor) params[1];
        transfers.put(rid, m);
        transferHistory.put(rid, m.getTransferredSize());
        // kick off the transfer monitor
        msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
        adapter.notifyDataSetChanged();
    }

    /**
     * All three constructors call setup, which reads XML attributes when they are given.
     */
    public CysatoChatView(Context context) {
        super(context);
        setup(null);
    }

    public CysatoChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public CysatoChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    /**
     * Begins a fresh session with a new player and no saved state.
     */
    public void start() {
        init(null);
    }

    /**
     * Pass in the object returned by pause() on the previous instance. Anything that is not a
     * Retain is treated as having no saved state.
     */
    public void resume(Object savedState) {
        init(savedState);
    }

    private void init(Object savedState) {
        if (!configured) {
            configured = true;
            if (feedMode)
                activateFeedMode();
            playbackListener = null;
            // Takes over the previous instance's connection, player and recorder state. If a
            // message was playing, the new listener knows only its id; the row binds its button
            // when it is next drawn.
            if (savedState != null && Retain.class.isInstance(savedState)) {
                Retain o = (Retain) savedState;
                connection = o.connection;
                player = o.player;
                recorder = o.recorder;
                recorderPath = o.path;
                recording = o.recording;
                if (o.id != null) {
                    playbackListener = new AudioPlaybackCompletionListener(o.id, null, null);
                    player.setOnCompletionListener(playbackListener);
                }
            } else {
                player = new MediaPlayer();
                recorder = null;
                recording = -1;
            }
            // Applies a token supplied earlier through setGCMID, if one exists.
            if (gcmId != null) {
                try {
                    userData.put("com.cysato.token", gcmId);
                } catch (JSONException jex) {
                }
            }
            // A retained connection is rebound to this view's host with endTransition. Otherwise a
            // new connection is built around the host.
            if (connection == null)
                connection = new CysatoRemoteConnection(host);
            else
                connection.endTransition(host);
            // If not connected, a retry is posted in 1 ms so the first connection attempt goes
            // through the retry loop. If already connected, the UI is enabled at once and any
            // retry is cancelled.
            if (!connection.connected()) {
                msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 1);
                retryScheduled = true;
            } else {
                if (mStatusListener != null)
                    mStatusListener.onConnected();
                connection.start();
                send.setEnabled(true);
                input.requestFocus();
                msgHandler.removeMessages(MSG_RETRY);
                retryScheduled = false;
            }
            // Must follow the connection setup, because fillData loads its cursor from the
            // connection.
            fillData();
        }
    }

    /**
     * The connection is disconnected only when it is not being handed over. Shutting down exec
     * also marks the view as gone for the handler's retry checks.
     */
    public void destroy() {
        if (connection != null) {
            if (!connection.isTransitioning())
                if (connection.connected())
                    connection.disconnect();
            connection.shutdown();
        }
        exec.shutdown();
        msgHandler.removeMessages(MSG_RETRY);
        retryScheduled = false;
        if (player == null) return; // never started: nothing to release
        player.setOnCompletionListener(null);
        if (playbackListener != null)
            playbackListener.button = null;
        // When pause() has retained instances, the player and recorder stay alive for the next
        // view. Otherwise playback and recording stop and both are released.
        if (!retainInstances) {
            // if someone isn't going to retain this, and we're about to go...
            // release the media player
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
            msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
            if (recording != -1) {
                ard = null;
                try {
                    stopRecording();
                } catch (Exception e) {
                }
            }
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Rejects null or blank ids and returns false without changing the field. An accepted value is
     * stored exactly as passed, including spaces.
     */
    public boolean setAppId(String appid) {
        if (appid != null && !"".equals(appid.trim())) {
            appId = appid;
            return true;
        }
        return false;
    }

    public boolean setPermission(String permission) {
        if (permission != null && !"".equals(permission.trim())) {
            this.permission = permission;
            return true;
        }
        return false;
    }

    public boolean setPeer(String peer) {
        if (peer != null && !"".equals(peer.trim())) {
            this.peer = peer;
            return true;
        }
        return false;
    }

    public boolean setPeerPermission(String peerPermission) {
        if (peerPermission != null && !"".equals(peerPermission.trim())) {
            this.peerPermission = peerPermission;
            return true;
        }
        return false;
    }

    /**
     * Stored trimmed in userData only. Unlike name or email, it is not sent to a live connection.
     */
    public boolean setUserID(String userID) {
        boolean set = false;
        if (userID != null && !"".equals(userID.trim())) {
            try {
                userData.put("com.cysato.deviceid", userID.trim());
                set = true;
            } catch (JSONException jex) {
            }
        }
        return set;
    }

    /**
     * Trimmed into userData. When connected, the change is also sent at once, using the value as
     * passed.
     */
    public boolean setName(String name) {
        boolean set = false;
        if (name != null && !"".equals(name.trim())) {
            try {
                userData.put("com.cysato.name", name.trim());
                if (connection != null && connection.connected())
                    connection.sendUpdate("com.cysato.name", name);
                set = true;
            } catch (JSONException jex) {
            }
        }
        return set;
    }

    /**
     * The trimmed value must fully match EMAIL_ADDRESS. That pattern needs at least one dot after
     * the domain label, so a value with no dot after the @ is rejected.
     */
    public boolean setEmail(String email) {
        boolean set = false;
        if (email != null) {
            email = email.trim();
            if (!"".equals(email) && EMAIL_ADDRESS.matcher(email).matches()) {
                try {
                    userData.put("com.cysato.email", email);
                    if (connection != null && connection.connected())
                        connection.sendUpdate("com.cysato.email", email);
                    set = true;
                } catch (JSONException jex) {
                }
            }
        }
        return set;
    }

    public boolean setLocation(String location) {
        boolean set = false;
        if (location != null && !"".equals(location.trim())) {
            try {
                userData.put("com.cysato.location", location.trim());
                if (connection != null && connection.connected())
                    connection.sendUpdate("com.cysato.location", location.trim());
                set = true;
            } catch (JSONException jex) {
            }
        }
        return set;
    }

    /**
     * Only null is rejected, so a blank context is accepted and stored as an empty string after
     * trimming.
     */
    public boolean setContext(String context) {
        boolean set = false;
        if (context != null) {
            try {
                userData.put("com.cysato.context", context.trim());
                if (connection != null && connection.connected())
                    connection.sendUpdate("com.cysato.context", context);
                set = true;
            } catch (JSONException jex) {
            }
        }
        return set;
    }

    /**
     * Latitude and longitude are stored as numbers. While connected, each one is sent as its own
     * update.
     */
    public boolean setGeolocation(Location loc) {
        boolean set = false;
        if (loc != null) {
            try {
                userData.put("com.cysato.latitude", loc.getLatitude());
                userData.put("com.cysato.longitude", loc.getLongitude());
                if (connection != null && connection.connected()) {
                    connection.sendUpdate("com.cysato.latitude", loc.getLatitude());
                    connection.sendUpdate("com.cysato.longitude", loc.getLongitude());
                }
                set = true;
            } catch (JSONException jex) {
            }
        }
        return set;
    }

    /**
     * Clearing gcmId stops init() from overwriting this token with the static one.
     */
    public boolean setPushToken(String token) {
        boolean set = false;
        if (token != null && !"".equals(token.trim())) {
            try {
                userData.put("com.cysato.token", token.trim());
                gcmId = null;
                set = true;
            } catch (JSONException jex) {
            }
        }
        return set;
    }

    /**
     * Stores a fixed marker string in place of a real token. No connection call is made.
     */
    public boolean flushPushToken() {
        boolean set = false;
        try {
            userData.put("com.cysato.token", "<flush>");
            set = true;
        } catch (JSONException jex) {
        }
        return set;
    }

    public void setStatusListener(StatusListener listener) {
        mStatusListener = listener;
    }

    public void setExtendedStatusListener(ExtendedStatusListener listener) {
        mExtendedStatusListener = listener;
    }

    public void setURLListener(URLListener listener) {
        mURLListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        mErrorListener = listener;
    }

    public void setFeedMode(boolean fm) {
        feedMode = fm;
    }

    public boolean isInFeedMode() {
        return feedMode;
    }

    /**
     * Sends trimmed input and ignores blank input. The list refresh is posted so the sent message
     * shows up, and the field is then cleared.
     */
    public void onClick(View v) {
        if (v == send) {
            // send button
            String text = input.getText().toString().trim();
            if (text.length() > 0) {
                // we have something
                // send it
                connection.sendTextMessage(text);
                msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
                // reset the input
                input.setText("");
            }
        }
    }

    /**
     * Returns true only when the attributes name a file and the player started it. Any failure
     * shows a toast and returns false, so the caller leaves the row unbound.
     */
    boolean playAudio(String attributes) {
        if (attributes != null) {
            try {
                JSONObject jso = (JSONObject) (new JSONTokener(attributes).nextValue());
                if (jso.has("file")) {
                    String src = jso.getString("file");
                    playFile(src, true);
                    return true;
                }
            } catch (Exception e) {
                Log.v("CysatoCore", "Exception playing audio [" + e.getMessage() + "]", e);
            }
        }
        Toast.makeText(getContext(), "The audio message could not be loaded.", Toast.LENGTH_SHORT).show();
        return false;
    }

    void displayImage(String attributes) {
        if (attributes != null) {
            try {
                JSONObject jso = (JSONObject) (new JSONTokener(attributes).nextValue());
                Intent display = new Intent();
                display.setAction(Intent.ACTION_VIEW);
                if (jso.has("contenturi")) {
                    String src = jso.getString("contenturi");
                    display.setDataAndType(Uri.parse(src), "image/*");
                    getContext().startActivity(display);
                    return;
                }
                if (jso.has("file")) {
                    String src = jso.getString("file").replace(" ", "%20");
                    display.setDataAndType(Uri.parse("file://" + src), "image/*");
                    getContext().startActivity(display);
                    return;
                }
            } catch (Exception e) {
                Log.v("CysatoCore", "Exception displaying bitmap [" + e.getMessage() + "]", e);
            }
        }
        Toast.makeText(getContext(), "The image could not be loaded.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing happens while disconnected. The row keeps offering Download, so the user can try
     * again later.
     */
    void downloadFile(Long id) {
        if (connection != null && connection.connected())
            connection.downloadFile(id);
    }

    void downloadThumb(Long id) {
        if (connection != null && connection.connected())
            connection.downloadThumb(id);
    }

    void processChatMessage(ChatMessage msg) {
        // The status listener runs first, then the list refresh is queued.
        if (!messagesReceived)
            messagesReceived = true;
        if (mStatusListener != null)
            mStatusListener.onMessageReceived(msg);
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
    }

    /**
     * The toast shows straight away. Opening the URL is delayed by DELAY_OPEN_URL and is skipped
     * when the listener returns true.
     */
    void processURL(String url) {
        if (URLToastsEnabled)
            Toast.makeText(getContext(), "Opening " + url + "...", Toast.LENGTH_LONG).show();
        if (mURLListener == null || !mURLListener.onURL(url)) {
            // let's delay and then launch the URL
            Message msg = Message.obtain();
            msg.what = MSG_OPEN_URL;
            msg.obj = url;
            msgHandler.sendMessageDelayed(msg, DELAY_OPEN_URL);
        }
    }

    public boolean areURLToastsEnabled() {
        return URLToastsEnabled;
    }

    public void setURLToastsEnabled(boolean v) {
        URLToastsEnabled = v;
    }

    public EditText getInputField() {
        return input;
    }

    public Button getSendButton() {
        return send;
    }

    public boolean wereMessagesReceived() {
        return messagesReceived;
    }

    /**
     * Runs on exec. A failed decode leaves no cache entry and posts no redraw.
     */
    class BitmapLoader implements Runnable {
        Long key;
        String path;

        BitmapLoader(Long key, String path) {
            this.key = key;
            this.path = path;
        }

        @Override
        public void run() {
            Bitmap b = BitmapFactory.decodeFile(path);
            if (b != null) {
                bitmapCache.put(key, b);
                msgHandler.sendEmptyMessageDelayed(MSG_BITMAP_LOADED, 1);
            }
        }
    }


    void setAudioIcon(Drawable d) {
        audio_icon = d;
    }

    /**
     * Completion resets the button label only if the button is still showing the same row, meaning
     * its tag still equals position, because the list recycles buttons. A listener restored with a
     * null position ignores completion and keeps its id.
     */
    class AudioPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        Long id;
        Button button;
        Integer position;

        AudioPlaybackCompletionListener(Long id, Integer position, Button button) {
            this.id = id;
            this.button = button;
            this.position = position;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (position != null) {
                if (button != null && position.equals(button.getTag())) button.setText("Play");
                id = null;
                position = null;
            }
        }
    }

    /**
     * The first playback creates and installs the listener. Later playbacks reset the previous
     * button, if it still shows its row, and rebind the listener to the new row.
     */
    void setupPlayback(Long id, Integer position, Button button) {
        if (playbackListener == null) {
            playbackListener = new AudioPlaybackCompletionListener(id, position, button);
            player.setOnCompletionListener(playbackListener);
        } else {
            if (playbackListener.button != null && playbackListener.position != null && playbackListener.position.equals(playbackListener.button.getTag())) {
                playbackListener.button.setText("Play");
            }
            playbackListener.button = button;
            playbackListener.id = id;
            playbackListener.position = position;
        }
        button.setText("Stop");
    }

    void unavailable(String subtype) {
        if (StorageProvider.SUBTYPE_AUDIO.equals(subtype))
            Toast.makeText(getContext(), "The selected audio message is no longer available.", Toast.LENGTH_SHORT).show();
        else if (StorageProvider.SUBTYPE_IMAGE.equals(subtype))
            Toast.makeText(getContext(), "The selected image is no longer available.", Toast.LENGTH_SHORT).show();
    }

    /**
     * reset() returns the player to idle so that setDataSource is allowed. prepare() blocks until
     * the file is loaded. The dialog passes start = false to load a file just to read its
     * duration.
     */
    void playFile(String src, boolean start) throws Exception {
        player.reset();
        player.setDataSource(src);
        player.prepare();
        if (start) player.start();
    }

    /**
     * A pending recorderPath is reused, for example one carried over through Retain. Otherwise a
     * new audio file is made and the recorder is set to record the microphone as 3GPP. Returns
     * null if the file cannot be created or prepare fails.
     */
    @SuppressWarnings("deprecation")
    String initializeRecorder() {
        if (recorder == null)
            recorder = new MediaRecorder();
        if (recorderPath == null) {
            try {
                recorder.reset();
                recorderPath = connection.createAudioFile(null).getAbsolutePath();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                recorder.setOutputFile(recorderPath);
                try {
                    recorder.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    recorderPath = null;
                }
            } catch (Exception e) {
                Log.v("CysatoCore", "Exception obtaining audio file [" + e.getMessage() + "]", e);
            }
        }
        return recorderPath;
    }

    /**
     * recording holds the start time, which updateDuration uses for elapsed time. The two delayed
     * messages enforce the length limit and start the 500 ms display refresh.
     */
    void startRecording() throws Exception {
        recorder.start();
        recording = System.currentTimeMillis();
        // stop recording automatically after five minutes
        msgHandler.sendEmptyMessageDelayed(MSG_STOP_RECORDING, 300000L);
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
    }

    /**
     * If recorder.stop throws, the exception propagates before recording is reset, so both timers
     * stay queued.
     */
    boolean stopRecording() throws Exception {
        recorder.stop();
        recording = -1;
        msgHandler.removeMessages(MSG_STOP_RECORDING);
        msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
        return true;
    }

    /**
     * Stops whatever is active. Recording goes through the dialog when one is open. Playback is
     * stopped and unbound, and the dialog's play label is reset.
     */
    void handleStop() {
        if (recording != -1) {
            recording = -1;
            if (ard != null)
                ard.stoppedRecording();
            else if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception e) {
                }
            }
        }
        if (player != null && player.isPlaying()) {
            player.stop();
            if (playbackListener != null) {
                playbackListener.button = null;
                playbackListener.id = null;
                playbackListener.position = null;
            }
            if (ard != null)
                ard.stoppedPlaying();
        }
    }

    /**
     * A ViewSwitcher holds two pages: the record page, with Record and Cancel, and the play page,
     * with Play, Send and Cancel. Stopping a recording moves from the first page to the second.
     */
    class AudioRecorderDialog extends Dialog implements View.OnClickListener {
        private String path;
        private Button record;
        private Button recordCancel;
        private Button play;
        private Button sendCancel;
        private Button send;
        private RelativeLayout recordView;
        private RelativeLayout playView;
        private ViewSwitcher core;
        private TextView recordElapsedTime;
        private TextView playElapsedTime;

        /**
         * The dialog cannot be cancelled with back, so it closes only through its buttons or
         * close().
         */
        public AudioRecorderDialog(Context context) {
            super(context);
            setCancelable(false);
            this.path = initializeRecorder();
            // Without a file the dialog shows a toast and arranges to close itself as soon as it
            // is shown.
            if (this.path == null) {
                // we can't initialize the recorder, so report this back
                Toast.makeText(getContext(), "The audio message file could not be created: please check that your SD card is plugged in and is not mounted on a computer and try again later.", Toast.LENGTH_SHORT).show();
                dismiss();
                // not shown yet, so it closes as soon as the caller shows it
                setOnShowListener(new OnShowListener() {
                    public void onShow(DialogInterface d) {
                        close();
                    }
                });
            } else
                buildView();
        }

        void buildView() {
            core = new ViewSwitcher(getContext());
            recordView = new RelativeLayout(getContext());
            core.addView(recordView);
            playView = new RelativeLayout(getContext());
            core.addView(playView);
            record = new Button(getContext());
            record.setText("Record");
            // These ids only need to be unique within each page. The play page reuses 1 and 2 for
            // its own buttons.
            record.setId(1);
            RelativeLayout.LayoutParams bl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            bl.setMargins(5, 0, 0, 0);
            recordView.addView(record, bl);
            record.setOnClickListener(this);
            recordCancel = new Button(getContext());
            recordCancel.setText("Cancel");
            recordCancel.setId(2);
            RelativeLayout.LayoutParams cl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            cl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cl.setMargins(0, 0, 5, 0);
            recordView.addView(recordCancel, cl);
            recordCancel.setOnClickListener(this);
            recordElapsedTime = new TextView(getContext());
            recordElapsedTime.setTextColor(text_color);
            recordElapsedTime.setText("00:00");
            RelativeLayout.LayoutParams rtl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rtl.addRule(RelativeLayout.CENTER_VERTICAL);
            rtl.addRule(RelativeLayout.RIGHT_OF, 1);
            rtl.addRule(RelativeLayout.LEFT_OF, 2);
            rtl.setMargins(5, 0, 5, 0);
            recordView.addView(recordElapsedTime, rtl);

            play = new Button(getContext());
            play.setText("Play");
            play.setId(1);
            // Tag -1 matches the position setupPlayback records for the preview, so the completion
            // listener can reset this button's label.
            play.setTag(-1);
            RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            pl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            pl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            pl.setMargins(5, 0, 0, 0);
            playView.addView(play, pl);
            play.setOnClickListener(this);
            sendCancel = new Button(getContext());
            sendCancel.setText("Cancel");
            sendCancel.setId(2);
            RelativeLayout.LayoutParams dl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            dl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            dl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            dl.setMargins(0, 0, 5, 0);
            playView.addView(sendCancel, dl);
            sendCancel.setOnClickListener(this);
            send = new Button(getContext());
            send.setText("Send");
            send.setId(3);
            RelativeLayout.LayoutParams nl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            nl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            nl.addRule(RelativeLayout.LEFT_OF, 2);
            nl.setMargins(0, 0, 5, 0);
            playView.addView(send, nl);
            send.setOnClickListener(this);
            playElapsedTime = new TextView(getContext());
            playElapsedTime.setText("00:00");
            playElapsedTime.setTextColor(text_color);
            RelativeLayout.LayoutParams ptl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ptl.addRule(RelativeLayout.CENTER_VERTICAL);
            ptl.addRule(RelativeLayout.RIGHT_OF, 1);
            ptl.addRule(RelativeLayout.LEFT_OF, 3);
            ptl.setMargins(5, 0, 5, 0);
            playView.addView(playElapsedTime, ptl);
            core.setBackgroundColor(Color.WHITE);
            core.setPadding(0, 5, 0, 0);
            this.setContentView(core);
            setTitle("Record Message:");
            // On reopening while not recording, an existing non-empty recording jumps straight to
            // the play page. A running preview, id 0, is rebound to the new play button; any other
            // playback is stopped.
            if (CysatoChatView.this.recording == -1) {
                File f = new File(path);
                if (f.exists() && f.length() > 0)
                    core.showNext();
                if (CysatoChatView.this.player != null && CysatoChatView.this.player.isPlaying()) {
                    if (CysatoChatView.this.playbackListener != null && CysatoChatView.this.playbackListener.id != null && CysatoChatView.this.playbackListener.id.longValue() == 0) {
                        CysatoChatView.this.setupPlayback(0L, -1, play);
                        CysatoChatView.this.msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    } else {
                        CysatoChatView.this.player.stop();
                        if (CysatoChatView.this.playbackListener != null) {
                            CysatoChatView.this.playbackListener.button = null;
                            CysatoChatView.this.playbackListener.id = null;
                            CysatoChatView.this.playbackListener.position = null;
                        }
                    }
                }
            } else {
                record.setText("Stop");
            }
        }

        /**
         * Dismisses the dialog and clears ard, so the handler sends updates to the list again. An
         * active recording is stopped; otherwise a running preview is stopped.
         */
        void close() {
            dismiss();
            CysatoChatView.this.ard = null;
            if (CysatoChatView.this.recording != -1) {
                // we need to stop recording
                try {
                    stopRecording();
                } catch (Exception e) {
                    Log.v("CysatoCore", "Exception stopping recording [" + e.getMessage() + "]", e);
                }
            } else if ((CysatoChatView.this.player != null) && CysatoChatView.this.player.isPlaying() && (CysatoChatView.this.playbackListener != null) && (CysatoChatView.this.playbackListener.id != null) && (CysatoChatView.this.playbackListener.id.longValue() == 0))
                CysatoChatView.this.player.stop();
        }

        @Override
        public void onClick(View view) {
            if (view == record) {
                // start recording if we're not.
                if (CysatoChatView.this.recording != -1) {
                    // we need to stop recording
                    try {
                        if (stopRecording()) {
                            core.showNext();
                            playFile(recorderPath, false);
                            updateDuration();
                        }
                    } catch (Exception e) {
                        Log.v("CysatoCore", "Exception stopping recording [" + e.getMessage() + "]", e);
                    }
                } else {
                    // we need to start recording
                    try {
                        startRecording();
                        record.setText("Stop");
                    } catch (Exception e) {
                        Log.v("CysatoCore", "Exception starting recording [" + e.getMessage() + "]", e);
                    }
                }
            } else if (view == recordCancel) {
                // delete audio and close dialog
                if (recorderPath != null) {
                    close();
                    File f = new File(recorderPath);
                    if (f.exists())
                        f.delete();
                    recorderPath = null;
                }
            } else if (view == sendCancel) {
                // delete audio and close dialog
                if (recorderPath != null) {
                    close();
                    File f = new File(recorderPath);
                    if (f.exists())
                        f.delete();
                    recorderPath = null;
                }
            } else if (view == play) {
                // Stops the preview or starts it. Starting binds the preview as id 0 with position
                // -1 and begins the time refresh.
                if (recorderPath != null) {
                    if (player.isPlaying()) {
                        msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
                        player.stop();
                        play.setText("Play");
                    } else {
                        try {
                            playFile(recorderPath, true);
                            setupPlayback(0L, -1, (Button) view);
                            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "The recorded audio message could not be played. Please try again later.", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    }
                }
            } else if (view == send) {
                // Closes the dialog first, which stops any preview, then queues the recorded file
                // for sending.
                if (recorderPath != null) {
                    close();
                    File f = new File(recorderPath);
                    connection.queueAudioMessage(Uri.fromFile(f), f);
                    recorderPath = null;
                }
            }
        }

        /**
         * While recording it shows the elapsed wall-clock time. Otherwise it shows player position
         * over duration, for example 00:04/00:12.
         */
        void updateDuration() {
            if (recording != -1) {
                recordElapsedTime.setText(formatMillis((System.currentTimeMillis() - recording), false));
            } else {
                playElapsedTime.setText(formatMillis(player.getCurrentPosition(), false) + "/" + formatMillis(player.getDuration(), false));
            }
        }

        void stoppedPlaying() {
            play.setText("Play");
        }

        /**
         * A successful stop moves to the play page. The record label is reset whether or not the
         * stop worked.
         */
        void stoppedRecording() {
            try {
                if (stopRecording())
                    core.showNext();
            } catch (Exception e) {
                Log.v("CysatoCore", "Exception stopping recording [" + e.getMessage() + "]", e);
            }
            record.setText("Record");
        }
    }

    /**
     * Starts the connection handover and bundles the objects the next instance needs. The playing
     * id is saved only if the player is playing right now. retainInstances then keeps destroy()
     * from releasing them.
     */
    public Object pause() {
        connection.startTransition();
        Retain o = new Retain();
        o.connection = connection;
        o.player = player;
        o.id = null;
        if (o.player.isPlaying() && playbackListener != null)
            o.id = playbackListener.id;
        o.recorder = recorder;
        o.path = recorderPath;
        o.recording = recording;
        retainInstances = true;
        return o;
    }

    /**
     * Each call builds a new dialog and makes it the current ard. Showing it is left to the
     * caller.
     */
    public AudioRecorderDialog getAudioRecordingDialog() {
        return ard = new AudioRecorderDialog(getContext());
    }

    /**
     * Shared by every instance. init() copies it into userData as the token unless setPushToken
     * has since cleared it.
     */
    private static String gcmId = null;

    static void setGCMID(String id) {
        gcmId = id;
    }
}
