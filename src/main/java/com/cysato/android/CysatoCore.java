/*
 * Runs a chat screen as a list activity. It builds its whole UI in code, loads stored messages
 * through a cursor from the remote connection, and shows them with a custom row adapter that draws
 * text, link, image and voice-message rows. The connection reports events through the host
 * callback object. Almost every event becomes a what-code posted to msgHandler, so view changes
 * run on the handler's thread. The handler updates the status icon, the send controls and a
 * sliding notice bar, and it schedules reconnect retries. Outgoing text goes through onClick,
 * pictures go through chooser dialogs and activity results, and voice messages go through a
 * recorder dialog that shares one MediaPlayer and one MediaRecorder with the activity. Transfer
 * monitors are polled on a timer, thumbnails are decoded on one background thread into a bitmap
 * cache, and the connection and media objects pass to the next instance across configuration
 * changes.
 */
package com.cysato.android;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Core activity for chat and interactions with the Cysato API.
 */
public final class CysatoCore extends ListActivity implements View.OnClickListener {
    /**
     * Tag used to identify this class in the log output
     */
    private static final String TAG = "com.cysato.android.CysatoCore";

    private static final long ALWAYS_SHOW_TIME_INTERVAL=64800000L;  // we will always show the time for a message timestamp if the delta from the current time is longer than 18 hours (18*3600*1000)
    private static final long MAX_CONVERSATION_TIME_INTERVAL=15*60*1000L; // we will never skip showing the time for a message if more than 15 minutes has elapsed

    /**
     * Animation and notice timings
     */
    private static final long SLIDE_DOWN_DURATION=500L;
    /**
     * SLIDE_DOWN_DURATION and this value are the lengths handed to DropDownAnim when the notice
     * bar opens and when it closes.
     */
    private static final long SLIDE_UP_DURATION=1000L;
    /**
     * Sets the total time a notice stays before it slides up. MSG_SHOW schedules MSG_HIDE after
     * MESSAGE_DURATION minus 2000 ms, and MSG_HIDE waits the other 2000 ms before
     * MSG_ANIMATE_HIDE. With 10000 the slide-up starts 10 seconds after the notice appears.
     */
    private static final long MESSAGE_DURATION=10000L;
    /**
     * Gap between the toast announcing a URL in processURL and MSG_OPEN_URL launching a viewer for
     * it.
     */
    private static final long DELAY_OPEN_URL=5000L;

    /** How long to wait before retrying the network connection again to Cysato */
    private static final long RETRY_TIMEOUT = 30000; // 30 seconds

    /**
     * Delayed messages
     */
    private static final int MSG_CONNECT=1;
    /**
     * What-codes for msgHandler, each handled by one case in handleMessage. Several are posted
     * with a delay so a later removeMessages call can cancel them, for example MSG_RETRY, MSG_HIDE
     * and MSG_ACTIVITY_STOP.
     */
    private static final int MSG_DISCONNECT=2;
    private static final int MSG_RETRY=3;
    private static final int MSG_UPDATE_CURSOR=4;
    private static final int MSG_ACTIVITY_PAUSE=5;
    private static final int MSG_OPERATOR_ONLINE=6;
    private static final int MSG_OPERATOR_OFFLINE=7;
    private static final int MSG_ANNOUNCE_URL=8;
    private static final int MSG_OPEN_URL=9;
    private static final int MSG_RECONNECT_FAILED=10;
    private static final int MSG_HIDE=11;
    private static final int MSG_SHOW=12;
    private static final int MSG_SYNC_SCROLL=13;
    private static final int MSG_ANIMATE_HIDE=14;
    private static final int MSG_SERVICE_UNAVAILABLE =15;
    private static final int MSG_SERVICE_DISABLED=16;
    private static final int MSG_USER_CONNECTION_ERROR=17;
    private static final int MSG_USER_ONLINE=18;
    private static final int MSG_USER_OFFLINE=19;
    private static final int MSG_CONNECTION_IDLE=20;
    private static final int MSG_UPLOAD_START=21;
    private static final int MSG_DOWNLOAD_START=22;
    private static final int MSG_CHECK_TRANSFERS=23;
    private static final int MSG_BITMAP_LOADED=24;
    private static final int MSG_CONNECTION_COMPLETED=25;
    private static final int MSG_FINISH=26;
    private static final int MSG_SYNC_NORMAL=27;
    private static final int MSG_ACTIVITY_STOP=28;
    private static final int MSG_STOP_RECORDING=29;
    private static final int MSG_UPDATE_DISPLAY_TIME=30;
    private static final int MSG_AUTH_FAILED=31;

    /**
     * View Ids
     */
    private static final int SEND_ID=100;
    /**
     * These ids let RelativeLayout rules refer to sibling views. They also let MessagesAdapter
     * find the children of a recycled row with findViewById, so each id must stay unique within
     * the layout that uses it.
     */
    private static final int INPUT_BAR_ID=101;
    private static final int TIMESTAMP_ID=102;
    private static final int CONTENT_ID=103;
    private static final int MESSAGING_ID=104;
    private static final int ICONSTATUS_ID=105;
    private static final int TITLEBAR_ID=106;
    private static final int GETCONTENT_ID=107;
    private static final int THUMB_ID=108;
    private static final int PROGRESS_ID=109;
    private static final int GO_ID=110;
    private static final int THUMB_TIMESTAMP_ID=111;
    private static final int DETAIL_ID=112;
    private static final int SEPARATOR_ID_1=113;

    /**
     * Constants used for Intent parameters
     */
    public static final String KEY_APPID="com.cysato.android.KEY_APPID";
    /**
     * Intent extra names read in onCreate. The user details are copied into userData under their
     * own keys. KEY_APPID is the only extra whose absence makes the activity finish at once.
     */
    public static final String KEY_USERID="com.cysato.android.KEY_DEVICEID";
    public static final String KEY_TITLE="com.cysato.android.KEY_TITLE";
    public static final String KEY_EMAIL="com.cysato.android.KEY_EMAIL";
    public static final String KEY_LOCATION="com.cysato.android.KEY_LOCATION";
    public static final String KEY_NAME="com.cysato.android.KEY_NAME";
    public static final String KEY_PERMISSION="com.cysato.android.KEY_PERMISSION";
    public static final String KEY_PEER_PERMISSION="com.cysato.android.KEY_PEER_PERMISSION";
    public static final String KEY_DEVICEID="com.cysato.android.KEY_DEVICEID";
    public static final String KEY_PEER="com.cysato.android.KEY_PEER";
    /**
     * When this extra is present, the input bar is hidden and the attach button is not shown.
     * Combined with KEY_PEER it makes onCreate finish the activity.
     */
    public static final String KEY_FEED_MODE="com.cysato.android.KEY_RECEIVE_ONLY";
    public static final String KEY_CONTEXT="com.cysato.android.KEY_CONTEXT";
    public static final String KEY_GEOLOCATION="com.cysato.android.KEY_GEOLOCATION";
    public static final String KEY_LATITUDE="com.cysato.android.KEY_LATITUDE";
    public static final String KEY_LONGITUDE="com.cysato.android.KEY_LONGITUDE";
    public static final String KEY_GCM_TOKEN="com.cysato.android.KEY_PUSH_TOKEN";
    public static final String KEY_AWAY_NOTICE="com.cysato.android.KEY_NOTICE_AWAY";
    public static final String KEY_PRESENT_NOTICE="com.cysato.android.KEY_NOTICE_PRESENT";

    /**
     * Request codes passed to startActivityForResult through MenuOption.returnCode and matched
     * again in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE=1;
    private static final int REQUEST_IMAGE_CONTENT=2;
    private static final int REQUEST_RECORD_SOUND=3;

    /**
     * Dialog ids for showDialog, built in onCreateDialog. The record dialog is removed with
     * removeDialog when it closes, so the next showDialog builds it anew.
     */
    private static final int DIALOG_SELECT_MESSAGE_TYPE=1;
    private static final int DIALOG_SELECT_IMAGE=2;
    private static final int DIALOG_SELECT_AUDIO=3;
    private static final int DIALOG_RECORD_AUDIO=4;

    /**
     * Indexes into styleValues, filled by setupDefaults from the current theme and read by
     * addTopBar.
     */
    private static final int STYLE_TITLE_BACKGROUND=0;
    private static final int STYLE_TITLE_FOREGROUND=1;
    private static final int STYLE_TEXT_COLOR_PRIMARY=2;
    private static final int STYLE_TEXT_COLOR_SECONDARY=3;
    private static final int STYLE_FOREGROUND_COLOR=4;
    private static final int STYLE_TITLE_TEXT_APPEARANCE=5;

    /**
     * Result code set when the first chat message arrives, so a caller that used
     * startActivityForResult can tell whether anything came in.
     */
    public static final int RESULT_MESSAGES_RECEIVED=1;

    /** List view object */
    private ListView list;

    /** User data sent to the service */
    private org.json.JSONObject userData;

    /** The EditText view where the user types a message */
    private android.widget.EditText input;

    /** Button to press to send the input text to the server */
    private android.widget.Button send;

    private RelativeLayout titleBar;
    private android.widget.TextView title;
    private android.widget.ImageView statusicon;
    private TextView messaging;
    private View separator1;
    private ImageButton getContent;
    private android.graphics.drawable.BitmapDrawable attachment;
    private RelativeLayout inputBar;

    /**
     * Theme values indexed by the STYLE_ constants. The two title-bar slots stay null unless the
     * theme's window title background style resolves to a reference.
     */
    private TypedValue[] styleValues;
    /**
     * Screen density that getDevicePixels multiplies by to turn dp into pixels.
     */
    private float density;
    /**
     * Menu text colors: white while enabled and pressed, which matches the orange pressed
     * background from getMenuBackground, and text_color in every other state.
     */
    private ColorStateList defaultMenuTextColors;

    /**
     * Choices shown in the picture and voice dialogs. Each MenuOption carries its icon, label,
     * target activity, intent and request code.
     */
    private ArrayList<MenuOption> imageOptionsList;
    private ArrayList<MenuOption> audioOptionsList;

    /**
     * Adapters behind the three chooser dialogs. messageOptions stays null when
     * setupMessageOptions returns early.
     */
    private android.widget.ArrayAdapter<MenuOption> imageOptions;
    private android.widget.ArrayAdapter<MenuOption> audioOptions;
    private android.widget.ArrayAdapter<String> messageOptions;

    /**
     * Side of the option icons in the chooser lists, 48 dp in pixels; at density 2.0 that is 96.
     */
    private int icon_size;

    /** Most recent message displays */
    private android.widget.SimpleCursorAdapter adapter;

    /** Connection to the Cysato service */
    private CysatoRemoteConnection connection;

    /** Service executor */
    private java.util.concurrent.ExecutorService exec;

    /** if the activity has stopped */
    private boolean stopped;

    /** if the connection went idle */
    private boolean idled;

    /** whether the instances are being retained across a configuration change */
    private boolean retainInstances;

    /** if a scheduled retry has been sent */
    private boolean retryScheduled;

    /** if we're recording audio, when we started recording */
    private long recording;

    /** if a message was received in this conversation */
    private boolean messagesReceived;

    /**
     * Application id from KEY_APPID, handed to the connection through host.getAppId.
     */
    private String appId;
    private String permission;
    /**
     * Remote user for a one-to-one chat. Null means a support chat, which changes the message
     * cursor, the presence handling and the notices shown.
     */
    private String peer;
    /**
     * Permission strings passed through host. peerPermission becomes an empty string when a peer
     * is given without its own permission extra.
     */
    private String peerPermission;

    /**
     * Notice texts shown through MSG_SHOW, which renders them as HTML. userOnlineNotice and
     * userOfflineNotice are format strings whose %s receives an HTML-encoded name.
     */
    private String awayNotice;
    private String presentNotice;
    private String reconnectFailedNotice;
    private String authFailedNotice;
    private String unavailableNotice;
    private String disabledNotice;
    private String connectingNotice;
    private String userConnectionErrorNotice;
    private String peerConnectNotice;
    private String userOnlineNotice;
    private String userOfflineNotice;

    /**
     * Colors for the notice text in each state and for row backgrounds: local_color for the user's
     * own rows and remote_color for everyone else's.
     */
    private int online_color=Color.parseColor("#009966");
    private int offline_color=Color.parseColor("#A0A0A0");
    private int unavailable_color=Color.parseColor("#CCCC00");
    private int remote_color=Color.parseColor("#F2F2F2");
    private int local_color=Color.WHITE;
    private int text_color=Color.parseColor("#282828");
    private int disabled_color=Color.RED;

    /**
     * Cursor column indexes. onCreate resets them to -1, and MessagesAdapter.getView resolves them
     * once on its first call, keyed off ROW_COL_FROM being -1.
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
     * Icons decoded by buildDrawables. The handler swaps online, offline and disconnected into the
     * status icon.
     */
    private android.graphics.drawable.BitmapDrawable online;
    private android.graphics.drawable.BitmapDrawable offline;
    private android.graphics.drawable.BitmapDrawable disconnected;
    private android.graphics.drawable.BitmapDrawable audio_icon;
    private android.graphics.drawable.BitmapDrawable record_icon;
    /**
     * A single player shared by row playback and the recorder dialog. It is handed to the next
     * instance on a configuration change and released in onDestroy otherwise.
     */
    private android.media.MediaPlayer player;
    private android.media.MediaRecorder recorder;
    /**
     * Path of the current voice recording file. Null means initializeRecorder will create and
     * prepare a new one; it is cleared after a recording is sent or cancelled.
     */
    private String recorderPath;
    /**
     * Active transfer monitors keyed by remote message id. getView reads them to draw progress,
     * and checkTransfers polls them while the map is not empty.
     */
    private java.util.HashMap<String,CysatoRemoteConnection.CysatoTransferMonitor> transfers;
    /**
     * Last transferred byte count seen for each id in transfers, so checkTransfers can tell
     * whether anything changed since the previous pass.
     */
    private java.util.HashMap<String,Long> transferHistory;
    /**
     * Decoded thumbnails keyed by message row id. A bitmap held here is left alone when a row is
     * reused; a row's own bitmap that is not in the cache is recycled.
     */
    private LruCache<Long,Bitmap> bitmapCache;
    /**
     * The open recorder dialog, or null. The handler and handleStop use it to send stop and
     * time-update events to the dialog instead of the list.
     */
    private AudioRecorderDialog ard;
    /**
     * Tracks the message that is playing: its id, its row position and the button showing Stop. Id
     * 0 marks the recording inside the recorder dialog.
     */
    private AudioPlaybackCompletionListener playbackListener;


    /**
     * Token set from elsewhere in the package through setGCMID. onCreate uses it only when the
     * intent has no KEY_GCM_TOKEN extra.
     */
    private static String gcmId=null;

    static void setGCMID(final String id) {
        gcmId=id;
    }

    /**
     * Callback object the connection uses to read this chat's settings and to report events. The
     * getters return the activity's fields directly. Every event callback except onMessage and the
     * empty authError is turned into a what-code posted with a 1 ms delay, so the handler applies
     * the view changes in order on its own thread rather than the caller's.
     */
    private CysatoRemoteConnection.Host host=new CysatoRemoteConnection.Host() {
        @Override
        public void authError(String code) {
        }

        @Override
        public String getAppId() {
            return appId;
        }

        @Override
        public android.content.Context getContext() {
            return getApplicationContext();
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
        public String getPlatform() {
            return "android";
        }

        @Override
        public JSONObject getUserData() {
            return userData;
        }

        @Override
        public String getVersion() {
            // The platform API level, as decimal text.
            return String.valueOf(android.os.Build.VERSION.SDK_INT);
        }

        @Override
        public void onAuthFailed(Exception ex) {
            // With an exception, the failure is handled as MSG_RECONNECT_FAILED, and the exception
            // travels in msg.obj. Without one it becomes MSG_AUTH_FAILED. Both cases set the
            // offline icon, show their notice and, unless a retry is already pending, schedule one
            // in 30 seconds.
            if (ex != null) {
                android.os.Message msg = android.os.Message.obtain();
                msg.what = MSG_RECONNECT_FAILED;
                msg.obj = ex;
                msgHandler.sendMessageDelayed(msg, 1);
            }else{
                msgHandler.sendEmptyMessageDelayed(MSG_AUTH_FAILED, 1);
            }
        }

        @Override
        public void onConnect() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECT, 1);
        }

        @Override
        public void onConnectionCompleted() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_COMPLETED, 1);
        }

        @Override
        public void onConnectionError() {
            msgHandler.sendEmptyMessageDelayed(MSG_USER_CONNECTION_ERROR, 1);
        }

        @Override
        public void onConnectionIdle() {
            msgHandler.sendEmptyMessageDelayed(MSG_CONNECTION_IDLE, 1);
        }

        @Override
        public void onDisconnect(int mode, String msg, boolean fromServer) {
            // The disconnect details are not passed on; the handler only disables sending and
            // schedules a retry.
            msgHandler.sendEmptyMessageDelayed(MSG_DISCONNECT, 1);
        }

        @Override
        public void onDownloadStart(String rid, CysatoRemoteConnection.CysatoTransferMonitor monitor) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_DOWNLOAD_START;
            // The remote id and the monitor travel as an Object array that handleDownloadStart
            // unpacks in this order.
            msg.obj = new Object[]{rid, monitor};
            msgHandler.sendMessageDelayed(msg, 1);
        }

        @Override
        public void onMessage(ChatMessage message) {
            // Unlike the other events this one is not posted. processChatMessage runs on the
            // calling thread, sets the activity result once and posts the cursor refresh itself.
            processChatMessage(message);
        }

        @Override
        public void onNewMessages() {
            // The handler answers this by requerying the cursor, redrawing and scrolling to the
            // last row.
            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
        }

        @Override
        public void onOperatorOffline() {
            msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_OFFLINE, 1);
        }

        @Override
        public void onOperatorOnline() {
            msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_ONLINE, 1);
        }

        @Override
        public void onPeerOffline(String peer, String name) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_USER_OFFLINE;
            // Peer id comes first and display name second. The handler compares the id with this
            // chat's peer and formats the name into the notice.
            msg.obj = new String[]{peer, name};
            msgHandler.sendMessageDelayed(msg, 1);
        }

        @Override
        public void onPeerOnline(String peer, String name) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_USER_ONLINE;
            msg.obj = new String[]{peer, name};
            msgHandler.sendMessageDelayed(msg, 1);
        }

        @Override
        public void onReconnectFailed(int mode, String msg, boolean fromServer) {
            msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, 1);
        }

        @Override
        public void onServiceDisabled() {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_DISABLED, 1);
        }

        @Override
        public void onServiceUnavailable() {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_UNAVAILABLE, 1);
        }

        @Override
        public void onUploadStart(String rid, CysatoRemoteConnection.CysatoTransferMonitor monitor) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_UPLOAD_START;
            msg.obj = new Object[]{rid, monitor};
            msgHandler.sendMessageDelayed(msg, 1);
        }

        @Override
        public void onUrl(String url) {
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_ANNOUNCE_URL;
            // The URL is first announced with a toast; MSG_OPEN_URL opens it later.
            msg.obj = url;
            msgHandler.sendMessageDelayed(msg, 1);
        }
    };

    /**
     * Runs every deferred UI change on the thread that created the activity. Connection events,
     * retries, notice animations, transfer polling and playback timers all arrive here as
     * what-codes. Many cases post further codes with delays, so the rest of the class stops a
     * scheduled step by removing its pending code.
     */
    private android.os.Handler msgHandler=new android.os.Handler() {
        @Override
        public void handleMessage(android.os.Message message) {
            switch(message.what) {
                case MSG_CONNECT:
                    send.setEnabled(true);
                    // The attach button appears only when the service allows file messages and the
                    // chat is not in feed mode.
                    if(connection.isFileMessagingEnabled() && !getIntent().hasExtra(KEY_FEED_MODE)) {
                        getContent.setVisibility(android.view.View.VISIBLE);
                        separator1.setVisibility(android.view.View.VISIBLE);
                        getContent.setEnabled(true);
                    }
                    input.requestFocus();
                    // A successful connect cancels any pending retry, so the retry does not
                    // restart a live connection.
                    msgHandler.removeMessages(MSG_RETRY);
                    retryScheduled=false;
                    // In a peer chat, the first connect slides in the connected notice. A connect
                    // that follows an idle period only clears the idled flag, so the notice is not
                    // repeated.
                    if (peer != null) {
                        statusicon.setImageDrawable(offline);
                        if (!idled) {
                            messaging.setTextColor(online_color);
                            // Transcript scrolling is turned off while the notice bar animates, so
                            // the list does not jump as the space above it changes. DropDownAnim
                            // restores normal mode after the animation.
                            list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
                            android.os.Message operator_msg = android.os.Message.obtain();
                            operator_msg.what = MSG_SHOW;
                            operator_msg.obj=peerConnectNotice;
                            // wait until we're ready to slide the window to show the message so we
                            // count the height correctly.
                            sendMessageDelayed(operator_msg, 100);
                        } else {
                            idled = false;
                        }
                    }
                    break;
                case MSG_DISCONNECT:
                    send.setEnabled(false);
                    if (connection.isFileMessagingEnabled() && !getIntent().hasExtra(KEY_FEED_MODE)) {
                        getContent.setVisibility(android.view.View.GONE);
                        separator1.setVisibility(android.view.View.GONE);
                        getContent.setEnabled(false);
                    }
                    statusicon.setImageDrawable(disconnected);
                    // A retry is scheduled only while the executor is running and the activity is
                    // not stopped, so a destroyed or stopped screen stops reconnecting.
                    if (!exec.isShutdown() && !stopped) {
                        sendEmptyMessageDelayed(MSG_RETRY, RETRY_TIMEOUT);
                        retryScheduled = true;
                    }
                    break;
                case MSG_ACTIVITY_STOP:
                    // Stop handling is skipped when objects are being handed to a new instance for
                    // a configuration change, so recording and playback carry over.
                    if (!retainInstances) {
                        handleStop();
                    }
                    break;
                case MSG_STOP_RECORDING:
                    // recording holds the start time, or -1 when idle. When the five-minute limit
                    // fires with the dialog open, the dialog stops the recording so its page can
                    // switch; otherwise the recorder is stopped directly and any error is dropped.
                    if(recording != -1){
                        // stop recording.
                        if(ard!=null){
                            ard.stoppedRecording();
                        }else {
                            try {
                                stopRecording();
                            }catch(Exception ex){
                                // ignore.
                            }
                        }
                    }
                    break;
                case MSG_ACTIVITY_PAUSE:
                    // Sent one second after onPause, and onResume removes it. A short pause
                    // therefore leaves retries alone, while a longer one cancels them.
                    removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    break;
                case MSG_RETRY:
                    // The retry loop ends once the executor is shut down, the connection is up or
                    // the activity is stopped. Otherwise it restarts the connection, reschedules
                    // itself for another 30 seconds, and shows the connecting notice, which is
                    // hidden again after 5 seconds.
                    if (exec.isShutdown() || connection.connected() || stopped) {
                        retryScheduled = false;
                    } else {
                        connection.start();
                        // reschedule
                        sendEmptyMessageDelayed(MSG_RETRY, RETRY_TIMEOUT);
                        retryScheduled = true;
                        // and warn the user
                        messaging.setTextColor(offline_color);
                        messaging.setText(connectingNotice);
                        messaging.setVisibility(android.view.View.VISIBLE);
                        // and remove in 5 seconds
                        sendEmptyMessageDelayed(MSG_HIDE, 5000);
                    }
                    break;
                case MSG_UPDATE_CURSOR:
                    // requery the cursor and scroll to the bottom.
                    adapter.getCursor().requery();
                    adapter.notifyDataSetChanged();
                    list.setSelection(adapter.getCount() - 1);
                    break;
                case MSG_USER_CONNECTION_ERROR: {
                    // A failed connection to a peer, a disabled service and an unavailable service
                    // all lock the send and attach controls and show a notice in their own color.
                    // None of these three cases schedules a retry.
                    send.setEnabled(false);
                    getContent.setEnabled(false);
                    statusicon.setImageDrawable(disconnected);
                    list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
                    messaging.setTextColor(disabled_color);
                    android.os.Message operator_msg = android.os.Message.obtain();
                    operator_msg.what = MSG_SHOW;
                    operator_msg.obj=userConnectionErrorNotice;
                    // wait until we're ready to slide the window to show the message so we
                    // count the height correctly.
                    sendMessageDelayed(operator_msg, 100);
                    break;
                    }
                case MSG_CONNECTION_IDLE:
                    // Remembered so that the next MSG_CONNECT treats the reconnect as silent.
                    idled = true;
                    break;
                case MSG_AUTH_FAILED:
                    statusicon.setImageDrawable(offline);
                    // The retryScheduled check keeps repeated failures from starting several retry
                    // loops at once.
                    if (!exec.isShutdown() && !retryScheduled) {
                        sendEmptyMessageDelayed(MSG_RETRY, RETRY_TIMEOUT);
                        retryScheduled = true;
                    }

                    messaging.setTextColor(offline_color);
                    android.os.Message auth_failed = android.os.Message.obtain();
                    auth_failed.what = CysatoCore.MSG_SHOW;
                    auth_failed.obj = authFailedNotice;
                    sendMessageDelayed(auth_failed, 1);
                    break;
                case MSG_RECONNECT_FAILED:
                    statusicon.setImageDrawable(offline);
                    if (!exec.isShutdown() && !retryScheduled) {
                        sendEmptyMessageDelayed(MSG_RETRY, RETRY_TIMEOUT);
                        retryScheduled = true;
                    }

                    messaging.setTextColor(offline_color);
                    android.os.Message reconnect_failed = android.os.Message.obtain();
                    reconnect_failed.what = CysatoCore.MSG_SHOW;
                    reconnect_failed.obj = reconnectFailedNotice;
                    sendMessageDelayed(reconnect_failed, 1);
                    break;
                case MSG_SERVICE_DISABLED: {
                    send.setEnabled(false);
                    getContent.setEnabled(false);
                    statusicon.setImageDrawable(disconnected);
                    list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
                    messaging.setTextColor(disabled_color);
                    android.os.Message operator_msg = android.os.Message.obtain();
                    operator_msg.what = MSG_SHOW;
                    operator_msg.obj=disabledNotice;
                    // wait until we're ready to slide the window to show the message so we
                    // count the height correctly.
                    sendMessageDelayed(operator_msg, 100);
                    break;
                    }
                case MSG_SERVICE_UNAVAILABLE: {
                    send.setEnabled(false);
                    getContent.setEnabled(false);
                    statusicon.setImageDrawable(disconnected);
                    list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
                    messaging.setTextColor(unavailable_color);
                    android.os.Message operator_msg = android.os.Message.obtain();
                    operator_msg.what = MSG_SHOW;
                    operator_msg.obj=unavailableNotice;
                    // wait until we're ready to slide the window to show the message so we
                    // count the height correctly.
                    sendMessageDelayed(operator_msg, 100);
                    break;
                    }
                case MSG_FINISH:
                    // Posted 3 seconds after MSG_CONNECTION_COMPLETED, which leaves time for its
                    // Goodbye notice.
                    finish();
                    break;
                case MSG_OPERATOR_ONLINE:
                    // Operator presence matters only in support chats; peer chats use
                    // MSG_USER_ONLINE and MSG_USER_OFFLINE instead.
                    if (peer == null) {
                        statusicon.setImageDrawable(online);
                        messaging.setTextColor(online_color);
                        list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
                        android.os.Message operator_msg = android.os.Message.obtain();
                        operator_msg.what = MSG_SHOW;
                        operator_msg.obj=presentNotice;
                        sendMessageDelayed(operator_msg, 100);
                    }
                    break;
                case MSG_USER_ONLINE: {
                    if (peer != null) {
                        String[] details = (String[]) message.obj;
                        // Presence events for any user other than this chat's peer are ignored.
                        if (peer.equals(details[0])) {
                            statusicon.setImageDrawable(online);
                            messaging.setTextColor(online_color);
                            list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
                            android.os.Message operator_msg = android.os.Message.obtain();
                            operator_msg.what = MSG_SHOW;
                            // The name is HTML-encoded before formatting because MSG_SHOW renders
                            // the notice as HTML, so a name such as "A<b>" appears literally.
                            operator_msg.obj=String.format(userOnlineNotice, htmlText(details[1]));
                            sendMessageDelayed(operator_msg, 100);
                        }
                    }
                    break;
                    }
                case MSG_OPERATOR_OFFLINE:
                    if (peer == null) {
                        statusicon.setImageDrawable(offline);
                        list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
                        messaging.setTextColor(offline_color);
                        android.os.Message operator_msg = android.os.Message.obtain();
                        operator_msg.what = MSG_SHOW;
                        operator_msg.obj=awayNotice;
                        sendMessageDelayed(operator_msg, 100);
                    }
                    break;
                case MSG_USER_OFFLINE: {
                    if (peer != null) {
                        String[] details = (String[]) message.obj;
                        if (peer.equals(details[0])) {
                            statusicon.setImageDrawable(offline);
                            list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
                            messaging.setTextColor(offline_color);
                            android.os.Message operator_msg = android.os.Message.obtain();
                            operator_msg.what = MSG_SHOW;
                            operator_msg.obj=String.format(userOfflineNotice, htmlText(details[1]));
                            sendMessageDelayed(operator_msg, 100);
                        }
                    }
                    break;
                    }
                case MSG_OPEN_URL:
                    try {
                        // Failures such as no app being able to view the URI are swallowed, so a
                        // bad URL leaves only the earlier toast.
                        android.content.Intent browserIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(message.obj.toString()));
                        startActivity(browserIntent);
                    } catch(Exception ex) {
                        // ignore.
                    }
                    break;
                case MSG_ANNOUNCE_URL:
                    processURL(message.obj.toString());
                    break;
                case MSG_HIDE:
                    // cancel any pending show and animate the notice away shortly.
                    this.removeMessages(MSG_SHOW);
                    list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
                    sendEmptyMessageDelayed(MSG_ANIMATE_HIDE, 2000);
                    break;
                case MSG_ANIMATE_HIDE: {
                    // Slides the bar from its current height down to 0, after which DropDownAnim
                    // sets it GONE.
                    DropDownAnim anim = new DropDownAnim(messaging, 0, false, SLIDE_UP_DURATION);
                    messaging.startAnimation(anim);
                    break;
                    }
                case MSG_SHOW: {
                    // animate by showing window
                    this.removeMessages(MSG_HIDE);
                    // Setting GONE first resets a bar that is already showing, so the new text
                    // slides in from zero height.
                    if (messaging.getVisibility() == android.view.View.VISIBLE) messaging.setVisibility(android.view.View.GONE);
                    messaging.setText(Html.fromHtml(message.obj.toString()));
                    // animate by adding view to layout and then calling for details to be hidden.
                    DropDownAnim anim = new DropDownAnim(messaging, 100, true, SLIDE_DOWN_DURATION);
                    messaging.startAnimation(anim);
                    // With MESSAGE_DURATION at 10000, the hide starts after 8000 ms and the
                    // slide-up 2000 ms after that, 10 seconds in all.
                    sendEmptyMessageDelayed(MSG_HIDE, MESSAGE_DURATION-2000);
                    break;
                    }
                case MSG_SYNC_SCROLL:
                    list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    break;
                case MSG_SYNC_NORMAL:
                    list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_NORMAL);
                    break;
                case MSG_CONNECTION_COMPLETED:
                    // The activity finishes 3 seconds from here, while the Goodbye notice slides
                    // in.
                    sendEmptyMessageDelayed(MSG_FINISH, 3000);
                    messaging.setTextColor(online_color);
                    list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
                    android.os.Message operator_msg = android.os.Message.obtain();
                    operator_msg.what = MSG_SHOW;
                    operator_msg.obj="Goodbye";
                    sendMessageDelayed(operator_msg, 100);
                    break;
                case MSG_BITMAP_LOADED:
                    // A thumbnail has finished decoding; redrawing lets getView find it in
                    // bitmapCache.
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_UPLOAD_START: {
                    handleUploadStart(message.obj);
                    break;
                }
                case MSG_DOWNLOAD_START : {
                    handleDownloadStart(message.obj);
                    break;
                }
                case MSG_CHECK_TRANSFERS: {
                    checkTransfers();
                    break;
                }
                case MSG_UPDATE_DISPLAY_TIME: {
                    // periodically check the player for the current time.
                    if(ard!=null) {
                        ard.updateDuration();
                        sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }else{
                        adapter.notifyDataSetChanged();
                        if(player.isPlaying()){
                            sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                        }
                    }
                    break;
                }

            }
        }
    };

    /**
     * Typing serves as a cue to reconnect. A change starts the connection only when it is neither
     * up nor connecting and no retry is pending, so it does not race the retry loop.
     */
    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if(connection!=null) {
                if (!retryScheduled && !connection.connected() && !connection.connecting()) {
                    connection.start();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Builds the activity's view tree in code. The input bar is pinned to the bottom with Send on
     * its right, the title bar from addTopBar sits on top with the hidden notice bar below it, and
     * the message list fills the space in between. addTopBar must run after setupDefaults and
     * buildDrawables, because it reads styleValues, density and the attachment icon.
     */
    private RelativeLayout buildLayout(){
        RelativeLayout rl=new RelativeLayout(this);

        inputBar=new RelativeLayout(this);
        inputBar.setId(INPUT_BAR_ID);
        inputBar.setBackgroundResource(android.R.drawable.bottom_bar);
        inputBar.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams inputBar_lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        inputBar_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        inputBar_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        inputBar_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addView(inputBar, inputBar_lp);

        send=new Button(this);
        send.setText("Send");
        send.setId(SEND_ID);
        // Send stays disabled until MSG_CONNECT or onResume finds a live connection.
        send.setEnabled(false);
        RelativeLayout.LayoutParams send_lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        send_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        send_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        send_lp.setMargins(5, 5, 5, 5);
        inputBar.addView(send, send_lp);

        input=new android.widget.EditText(this);
        int orientation=this.getResources().getConfiguration().orientation;
        // In portrait the input can grow to 5 lines, in landscape to 2, which keeps room for the
        // list.
        if(orientation== Configuration.ORIENTATION_PORTRAIT){
            input.setMaxLines(5);
        }else{
            input.setMaxLines(2);
        }
        input.setHint("Type message");
        RelativeLayout.LayoutParams input_lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        input_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        input_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        input_lp.setMargins(5, 5, 0, 5);
        input_lp.addRule(RelativeLayout.LEFT_OF, SEND_ID);
        inputBar.addView(input, input_lp);
        // Attaching the watcher lets typing trigger a reconnect.
        input.addTextChangedListener(textWatcher);

        this.addTopBar(rl);

        messaging=new TextView(this);
        messaging.setId(MESSAGING_ID);
        // The notice bar starts GONE, and MSG_SHOW reveals it with DropDownAnim.
        messaging.setVisibility(View.GONE);
        messaging.setTextSize(20);
        messaging.setBackgroundColor(android.graphics.Color.WHITE);
        RelativeLayout.LayoutParams messaging_lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        messaging_lp.addRule(RelativeLayout.BELOW, TITLEBAR_ID);
        messaging_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        messaging_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        messaging_lp.setMargins(5, 5, 0, 0);
        rl.addView(messaging, messaging_lp);

        list=new ListView(this);
        // ListActivity needs its list to carry android.R.id.list so that setListAdapter reaches
        // the list built here.
        list.setId(android.R.id.list);
        list.setBackgroundColor(android.graphics.Color.WHITE);
        list.setCacheColorHint(android.graphics.Color.WHITE);
        list.setDivider(new android.graphics.drawable.ColorDrawable(android.graphics.Color.WHITE));
        list.setDividerHeight(0);
        list.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        RelativeLayout.LayoutParams scroll_lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scroll_lp.addRule(RelativeLayout.BELOW, MESSAGING_ID);
        scroll_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        scroll_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        scroll_lp.addRule(RelativeLayout.ABOVE, INPUT_BAR_ID);
        // alignWithParent makes the list anchor to the parent edge when the notice bar or the
        // input bar is GONE. That is the normal case for the notice bar, and the feed-mode case
        // for the input bar.
        scroll_lp.alignWithParent = true;
        rl.addView(list, scroll_lp);

        return rl;
    }

    /**
     * Animates a view's height by rewriting its layout params on every frame. Going down it grows
     * from 0 toward targetHeight; going up it shrinks from the height the view had when the
     * animation was built. On reaching the end it posts MSG_SYNC_NORMAL, so the list's transcript
     * mode, which was disabled while the bar moved, returns to normal.
     */
    private class DropDownAnim extends Animation {
        View view;
        boolean down;
        /**
         * Progress of a down animation: 0 before the view is visible, 1 once it is visible but its
         * text has no laid-out lines, and 2 after the target has been replaced by the measured
         * height.
         */
        int state;
        int targetHeight;

        public DropDownAnim(View v, int targetHeight, boolean down, long duration){
            view=v;
            this.down=down;
            this.state=0; // 0=none, 1=first row, 2=finished
            setDuration(duration);
            if(down){
                // means we have to figure out the rendered height first
                this.targetHeight=targetHeight;
            }else{
                // means we simply take the current height.
                this.targetHeight=v.getHeight();
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // set the height of the animation, then at the end
            int newHeight;
            if(down) {
                // For example, with targetHeight 100 and an interpolated time of 0.5 the height
                // becomes 50; going up from 80 at 0.25 it becomes 60.
                newHeight=(int) (targetHeight * interpolatedTime);
            }else{
                newHeight=(int) (targetHeight * (1.0f-interpolatedTime));
            }
            view.getLayoutParams().height=newHeight;
            view.requestLayout();

            if(down) {
                // The view turns VISIBLE only at the first frame with a positive height, so it
                // does not flash at full size.
                if (state==0 && newHeight > 0){
                    state=1;
                    view.setVisibility(View.VISIBLE);
                } else if (state==1){
                    TextView v = (TextView) view;
                    // getLineCount stays 0 until the text has been laid out, so the measured
                    // height replaces the starting target only once it can be counted.
                    if(v.getLineCount()!=0) {
                        state = 2;
                        targetHeight=getMessagingHeight();
                    }
                }

                // Once the bar has reached its height, the list goes back to normal transcript
                // mode a second later.
                if(newHeight>=targetHeight){
                    msgHandler.sendEmptyMessageDelayed(MSG_SYNC_NORMAL, 1000);
                }

            }else{
                // At zero height the bar leaves the layout through GONE.
                if(newHeight==0){
                    view.setVisibility(android.view.View.GONE);
                    msgHandler.sendEmptyMessageDelayed(MSG_SYNC_NORMAL, 1000);
                }
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Builds one reusable row. A text row uses a body and a timestamp; a media row uses a
     * thumbnail, progress bar, thumbnail timestamp, action button and detail label. Every child
     * exists in every row, and getView sets each child's visibility per message type, so a
     * recycled row can switch between kinds.
     */
    private RelativeLayout buildMessageLayout(){
        RelativeLayout rl=new RelativeLayout(this);
        RelativeLayout.LayoutParams lp;

        // the body of the message, fill to the full width.
        android.widget.TextView body=new android.widget.TextView(this);
        body.setId(CONTENT_ID);
        body.setTextColor(text_color);
        body.setTextSize(18);
        lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0,0,0,3);
        // Rows get 5 px of horizontal padding, and getView adds 5 px of top padding to rows after
        // the first.
        rl.setPadding(5,0,5,0);
        rl.addView(body, lp);
        body.setSingleLine(false);

        // the timestamp of the message, disappears if there's another message just below it from the same source
        android.widget.TextView timestamp=new android.widget.TextView(this);
        timestamp.setId(TIMESTAMP_ID);
        timestamp.setTextColor(text_color);
        lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.BELOW, CONTENT_ID);
        rl.addView(timestamp, lp);

        // the thumbnail
        android.widget.ImageView thumb=new android.widget.ImageView(this);
        thumb.setId(THUMB_ID);
        lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMargins(0,0,0,5);
        rl.addView(thumb, lp);

        // the progress bar for transferring
        android.widget.ProgressBar progress=new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setId(PROGRESS_ID);
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(false);
        lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(10, 5, 10, 0);
        rl.addView(progress, lp);

        // the thumbnail timestamp of the message, disappears if there's another message just below it from the same source
        android.widget.TextView thumbtimestamp=new android.widget.TextView(this);
        thumbtimestamp.setId(THUMB_TIMESTAMP_ID);
        thumbtimestamp.setTextColor(text_color);
        lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.BELOW, THUMB_ID);
        rl.addView(thumbtimestamp, lp);


        // the view button.
        android.widget.Button go=new android.widget.Button(this);
        go.setId(GO_ID);
        go.setText("View");
        lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, THUMB_ID);
        lp.setMargins(0, 0, 0, 5);
        rl.addView(go, lp);

        // the detail
        android.widget.TextView detail=new android.widget.TextView(this);
        detail.setId(DETAIL_ID);
        detail.setTextColor(text_color);
        lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.RIGHT_OF, GO_ID);
        rl.addView(detail, lp);


        return rl;
    }

    /**
     * Binds the message cursor to rows built by buildMessageLayout. It overrides getView entirely,
     * so the empty from/to mapping handed to SimpleCursorAdapter is never used. It also serves as
     * the click listener for each row's action button, reading the row position from the button's
     * tag.
     */
    class MessagesAdapter extends android.widget.SimpleCursorAdapter implements android.view.View.OnClickListener {

        Context context;
        long lastTime;

        MessagesAdapter(final Context context, final int layout, final android.database.Cursor cursor, final String[] from, final int[] to) {
            super(context, layout, cursor, from, to);
            this.context=context;
        }

        /**
         * Moves the shared cursor to pos and, for the known subtypes, to the neighbouring rows to
         * decide whether to show the sender name and the timestamp. Callers must not rely on the
         * cursor position afterwards. Subtypes other than text, url, audio and image leave the
         * row's views as they were.
         */
        @Override
        public View getView(final int pos, final View inView, final android.view.ViewGroup parent) {
            View v = inView;
            if (v == null) {
                v = buildMessageLayout();
            }
            final Cursor c = getCursor();
            c.moveToPosition(pos);
            if(pos>0) {
                // update the padding
                v.setPadding(v.getPaddingLeft(),5,v.getPaddingRight(),v.getPaddingBottom());
            }
            TextView body = (TextView) v.findViewById(CONTENT_ID);
            TextView timestamp = (TextView) v.findViewById(TIMESTAMP_ID);
            ImageView thumb=(ImageView) v.findViewById(THUMB_ID);
            ProgressBar progress=(ProgressBar) v.findViewById(PROGRESS_ID);
            TextView thumbtimestamp=(TextView) v.findViewById(THUMB_TIMESTAMP_ID);
            Button link=(Button) v.findViewById(GO_ID);
            TextView detail=(TextView) v.findViewById(DETAIL_ID);

            // Column indexes are looked up once per cursor. Because onCreate resets ROW_COL_FROM
            // to -1, a new activity looks them up again.
            if(ROW_COL_FROM==-1) {
                ROW_COL_ID = c.getColumnIndex("_id");
                ROW_COL_TYPE = c.getColumnIndex("_type");
                ROW_COL_SUBTYPE = c.getColumnIndex("_subtype");
                ROW_COL_FROM = c.getColumnIndex("_from");
                ROW_COL_BODY = c.getColumnIndex("_body");
                ROW_COL_CREATED = c.getColumnIndex("_created");
                ROW_COL_REMOTEID = c.getColumnIndex("_rid");
                ROW_COL_SENDER = c.getColumnIndex("_sender");
                ROW_COL_TO = c.getColumnIndex("_to");
                ROW_COL_ATTRIB = c.getColumnIndex("_attributes");
                ROW_COL_CONTEXT=c.getColumnIndex("_context");
            }

            Long id = c.getLong(ROW_COL_ID);
            String from = c.getString(ROW_COL_FROM);
            c.getString(ROW_COL_TYPE);
            String msg = c.getString(ROW_COL_BODY);
            String rid = c.getString(ROW_COL_REMOTEID);
            String send = c.getString(ROW_COL_SENDER);
            String ctx = c.getString(ROW_COL_CONTEXT);
            long created = c.getLong(ROW_COL_CREATED);
            String subtype = c.getString(ROW_COL_SUBTYPE);
            Object[] oa;
            android.graphics.drawable.Drawable d;
            // if we're an image, we have a subtype of image now
            if("text".equals(subtype) || "url".equals(subtype)) {
                thumb.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                thumbtimestamp.setVisibility(View.GONE);
                link.setVisibility(View.GONE);
                body.setVisibility(View.VISIBLE);
                timestamp.setVisibility(View.VISIBLE);
                detail.setVisibility(View.GONE);

                String nextsend = null;
                String prevsend = null;
                long prevcreated = -1l;

                // The next row's sender decides whether this row's timestamp is dropped. The
                // previous row's sender and time decide whether the name and the timestamp repeat.
                // At either end of the list the missing neighbour stays null or -1.
                if (pos + 1 < getCursor().getCount()) {
                    c.moveToPosition(pos + 1);
                    nextsend = c.getString(ROW_COL_SENDER);
                }

                if (pos > 0) {
                    c.moveToPosition(pos - 1);
                    prevsend = c.getString(ROW_COL_SENDER);
                    prevcreated = c.getLong(ROW_COL_CREATED);
                }

                // In text rows, a remote id of "_" marks the user's own message; media rows decide
                // this from the sender instead.
                boolean mine = "_".equals(rid);
                boolean samePrevSender = false;
                if(send!=null){
                    samePrevSender=send.equals(prevsend);
                }

                String msgHTML = null;
                if("text".equals(subtype)){
                    // Consecutive messages from one sender drop the name prefix. Message text is
                    // HTML-encoded and newlines become <br /> before Html.fromHtml, so "a<b"
                    // followed by a newline and "c" shows as two lines with a literal <.
                    if (samePrevSender) {
                        // no need for name, just the text.
                        msgHTML= android.text.TextUtils.htmlEncode(msg).replaceAll("\n","<br />");
                        RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) body.getLayoutParams();
                        lp.setMargins(0,0,0,0);
                    }else if (mine) {
                        // if the name is us!
                        msgHTML = "<b>Me: </b>" + android.text.TextUtils.htmlEncode(msg).replaceAll("\n","<br />");
                    } else {
                        msgHTML = "<b>" + htmlText(from) + ": </b>" + android.text.TextUtils.htmlEncode(msg).replaceAll("\n","<br />");
                    }
                }else if("url".equals(subtype)){
                    if(!samePrevSender){
                        // A url row names its sender in brackets only when the previous row came
                        // from someone else.
                        msgHTML="<i>["+htmlText(from)+"] Opening "+htmlText(msg)+"</i>";
                        // specifically clear the margin
                        RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) body.getLayoutParams();
                        lp.setMargins(0,0,0,0);
                    }else{
                        msgHTML="<i>Opening "+htmlText(msg)+"</i>";
                    }
                }
                if(msgHTML!=null) {
                    body.setText(android.text.Html.fromHtml(msgHTML));
                    // Linkify runs after fromHtml, so web, email, phone and map text in the
                    // rendered body becomes tappable.
                    Linkify.addLinks(body, Linkify.ALL);
                }

                if(mine){
                    v.setBackgroundColor(local_color);
                }else{
                    v.setBackgroundColor(remote_color);
                }
                // The timestamp is hidden when the next row has the same sender. It is shown for
                // row 0 or for messages older than 18 hours, and otherwise only after a gap of
                // more than 15 minutes. Take rows A at t, A at t+5 min and B at t+25 min: the
                // first is hidden by its same-sender successor, the second by its 5 minute gap,
                // and the third shows because of its 20 minute gap.
                if(send!=null && send.equals(nextsend)){
                    // we don't display times
                    timestamp.setVisibility(View.GONE);
                }else if(pos==0 || System.currentTimeMillis()-created>ALWAYS_SHOW_TIME_INTERVAL){
                    // Relative time with minute resolution, switching to an absolute date for
                    // anything older than a week.
                    timestamp.setText(android.text.format.DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    timestamp.setVisibility(View.VISIBLE);
                }else if(created-prevcreated > MAX_CONVERSATION_TIME_INTERVAL){
                    timestamp.setText(android.text.format.DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    timestamp.setVisibility(View.VISIBLE);
                }else{
                    timestamp.setVisibility(View.GONE);
                }

            } else if("audio".equals(subtype)) {
                // The attributes are a JSON object; this branch reads duration and unavailable
                // from it.
                String attr = c.getString(ROW_COL_ATTRIB);

                // we're shown as an icon with a progress bar overlaid for file transfer.
                thumb.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                thumbtimestamp.setVisibility(View.VISIBLE);
                link.setVisibility(View.VISIBLE);
                body.setVisibility(View.GONE);
                timestamp.setVisibility(View.GONE);
                detail.setVisibility(View.GONE);

                String nextsend = null;
                String prevsend = null;
                long prevcreated = -1l;

                if (pos + 1 < getCursor().getCount()) {
                    c.moveToPosition(pos + 1);
                    nextsend = c.getString(ROW_COL_SENDER);
                }

                if (pos > 0) {
                    c.moveToPosition(pos - 1);
                    prevsend = c.getString(ROW_COL_SENDER);
                    prevcreated = c.getLong(ROW_COL_CREATED);
                }

                // A null sender, or one equal to this device's id, marks the user's own message.
                boolean mine = send == null || (connection != null && connection.getDeviceID().equals(send));

                if (mine) {
                    v.setBackgroundColor(local_color);
                } else {
                    v.setBackgroundColor(remote_color);
                }

                // The tag holds {row id, bitmap} from an earlier image row. Its bitmap is recycled
                // only when the cache does not hold it, because the cache still hands cached
                // bitmaps to other rows.
                oa=(Object[]) thumb.getTag();
                if(oa!=null){
                    if(!bitmapCache.containsKey((Long)oa[0])){
                        ((Bitmap)oa[1]).recycle();
                    }
                    d=thumb.getDrawable();
                    if(d!=null) d.setCallback(null);
                    thumb.setTag(null);
                    thumb.setImageDrawable(null);
                }

                thumb.setImageDrawable(audio_icon);


                JSONObject j=null;
                if(attr!=null){
                    try {
                        JSONTokener jt = new JSONTokener(attr);
                        j = (JSONObject) jt.nextValue();
                        // The duration is shown as stored. While this row's message is playing,
                        // the player's position is put in front, as in "00:07/" followed by the
                        // stored duration.
                        if (j.has("duration") && !j.has("unavailable")) {
                            // if there's sound playing, and the ID matches, we patch in the current time.
                            if(playbackListener!=null && id.equals(playbackListener.id)){
                                detail.setText(formatMillis(player.getCurrentPosition(), false)+"/"+j.getString("duration"));
                                detail.setVisibility(View.VISIBLE);
                            }else {
                                detail.setText(j.getString("duration"));
                                detail.setVisibility(View.VISIBLE);
                            }
                        }
                    }catch(Exception ex){
                        // A malformed attribute string only costs the row its duration label.
                        android.util.Log.v("CysatoCore", "Exception loading duration ["+ex.getMessage()+"]", ex);
                    }
                }

                // An unavailable message drops any transfer still tracked for it. Its button
                // becomes Unavailable, which shows a toast when tapped.
                if (j!=null && j.has("unavailable")) {
                    // clean up
                    if(transfers.containsKey(rid)) {
                        transfers.remove(rid);
                        transferHistory.remove(rid);
                    }
                    progress.setVisibility(View.GONE);
                    link.setTag(pos);
                    link.setText("Unavailable");
                    link.setOnClickListener(this);

                } else if ("pending".equals(ctx)) {
                    if (transfers.containsKey(rid)) {
                        CysatoRemoteConnection.CysatoTransferMonitor xfer=transfers.get(rid);
                        long total = xfer.getTotalSize();
                        long transferred = xfer.getTransferredSize();
                        // A finished transfer is dropped here as well as in checkTransfers,
                        // whichever sees it first.
                        if (total == transferred) {
                            transfers.remove(rid);
                            transferHistory.remove(rid);
                            // remove the progress bar and make the button active
                            progress.setVisibility(View.GONE);
                            link.setTag(pos);
                            link.setText("Play");
                            link.setOnClickListener(this);
                        } else {
                            // replace the view button and the detail with a progress bar for the rest
                            link.setVisibility(View.GONE);
                            detail.setVisibility(View.GONE);
                            // reset the full progress bar length to 10k of the total size
                            progress.setMax(10000);
                            // change the progress
                            progress.setProgress((int) (10000l*transferred / total));
                        }

                    } else {
                        progress.setVisibility(View.GONE);
                        link.setTag(Integer.valueOf(pos));
                        if(!mine){
                            link.setText("Download");
                        }else{
                            // The row of the message being played shows Stop and becomes the
                            // listener's button, so a redrawn row keeps showing the playback
                            // state.
                            if(playbackListener!=null && id.equals(playbackListener.id)) {
                                link.setText("Stop");
                                playbackListener.button=link;
                                playbackListener.position=pos;
                            }else {
                                link.setText("Play");
                            }
                        }
                        link.setOnClickListener(this);
                    }
                } else {
                    // remove progress bar and replace with the button.
                    progress.setVisibility(View.GONE);
                    link.setTag(Integer.valueOf(pos));
                    if(playbackListener!=null && id.equals(playbackListener.id)) {
                        link.setText("Stop");
                        playbackListener.button=link;
                        playbackListener.position=pos;
                    }else {
                        link.setText("Play");
                    }
                    link.setOnClickListener(this);
                }


                // Same timestamp rule as in text rows, applied to the label under the thumbnail.
                if (send != null && send.equals(nextsend)) {
                    // we don't display times
                    thumbtimestamp.setVisibility(View.GONE);
                } else if (pos == 0 || System.currentTimeMillis() - created > ALWAYS_SHOW_TIME_INTERVAL) {
                    thumbtimestamp.setText(android.text.format.DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    thumbtimestamp.setVisibility(View.VISIBLE);
                } else if (created - prevcreated > MAX_CONVERSATION_TIME_INTERVAL) {
                    thumbtimestamp.setText(android.text.format.DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    thumbtimestamp.setVisibility(View.VISIBLE);
                } else {
                    thumbtimestamp.setVisibility(View.GONE);
                }
            } else if("image".equals(subtype)){
                // we're an image
                String attr = c.getString(ROW_COL_ATTRIB);

                // we're shown as an icon with a progress bar overlaid for file transfer.
                thumb.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                thumbtimestamp.setVisibility(View.VISIBLE);
                link.setVisibility(View.VISIBLE);
                body.setVisibility(View.GONE);
                timestamp.setVisibility(View.GONE);
                detail.setVisibility(View.GONE);

                String nextsend = null;
                String prevsend = null;
                long prevcreated = -1l;

                if (pos + 1 < getCursor().getCount()) {
                    c.moveToPosition(pos + 1);
                    nextsend = c.getString(ROW_COL_SENDER);
                }

                if (pos > 0) {
                    c.moveToPosition(pos - 1);
                    prevsend = c.getString(ROW_COL_SENDER);
                    prevcreated = c.getLong(ROW_COL_CREATED);
                }

                boolean mine = send == null || (connection != null && connection.getDeviceID().equals(send));

                if(mine){
                    v.setBackgroundColor(local_color);
                }else{
                    v.setBackgroundColor(remote_color);
                }




                JSONObject j=null;
                // Any parse failure is swallowed and leaves j null.
                try { j = (JSONObject) new JSONTokener(attr).nextValue(); } catch (Exception ex) { }
                oa=(Object[]) thumb.getTag();
                // A row without attributes clears its thumbnail, recycling the old bitmap unless
                // the cache holds it.
                if(attr==null && id!=null){
                    // we're going from image to none. remove the image.
                    if(oa!=null && !bitmapCache.containsKey((Long)oa[0])){
                        ((Bitmap)oa[1]).recycle();
                    }
                    d=thumb.getDrawable();
                    if(d!=null) d.setCallback(null);
                    thumb.setImageDrawable(null);
                    thumb.setTag(null);
                } else if(oa==null || !oa[0].equals(id)) {
                    if(oa!=null && !bitmapCache.containsKey((Long)oa[0])){
                        ((Bitmap)oa[1]).recycle();
                    }
                    d=thumb.getDrawable();
                    if(d!=null) d.setCallback(null);
                    thumb.setImageDrawable(null);
                    thumb.setTag(null);
                    // A cache hit is shown at once and recorded in the tag, so the next redraw of
                    // this row keeps it without reloading.
                    if(bitmapCache.containsKey(id)){
                        Bitmap bitmap=bitmapCache.get(id);
                        thumb.setImageBitmap(bitmap);
                        thumb.setTag(new Object[]{id,bitmap});
                    }else {
                        // we don't have your bitmap, and it's not in the cache, so whatever "attr" contains will still be correct
                        try {
                            if (j.has("thumbfile")) {
                                String thumbpath = j.getString("thumbfile");
                                File f = new File(thumbpath);
                                // A local thumbnail file is decoded on the executor when the
                                // message is the user's own, or when the file's length equals the
                                // stored thumbsize. Otherwise a thumbnail download is requested,
                                // but only for received messages not marked unavailable.
                                if (f.exists() && (mine || f.length() == j.getLong("thumbsize"))) {
                                    // start the loading in another thread
                                    exec.execute(new BitmapLoader(id, thumbpath));

                                } else if (!mine && !j.has("unavailable")) {
                                    // no file present
                                    downloadThumb(id);
                                }
                            } else {
                                if (!mine && !j.has("unavailable")) {
                                    downloadThumb(id);
                                }
                            }
                        } catch (Exception ex) {
                            android.util.Log.v("CysatoCore", "Exception displaying bitmap [" + ex.getMessage() + "]", ex);
                        }
                    }
                }

                // Button states follow the same rules as in audio rows, with View in place of
                // Play.
                if (j!=null && j.has("unavailable")) {
                    // clean up
                    if(transfers.containsKey(rid)) {
                        transfers.remove(rid);
                        transferHistory.remove(rid);
                    }
                    progress.setVisibility(View.GONE);
                    link.setTag(pos);
                    link.setText("Unavailable");
                    link.setOnClickListener(this);

                } else if ("pending".equals(ctx)) {
                    if (transfers.containsKey(rid)) {
                        CysatoRemoteConnection.CysatoTransferMonitor xfer=transfers.get(rid);
                        long total = xfer.getTotalSize();
                        long transferred = xfer.getTransferredSize();
                        if (total == transferred) {
                            transfers.remove(rid);
                            transferHistory.remove(rid);
                            // remove the progress bar and make the button active
                            progress.setVisibility(View.GONE);
                            link.setTag(pos);
                            link.setText("View");
                            link.setOnClickListener(this);
                        } else {
                            // replace the view button with a progress bar for the rest
                            link.setVisibility(View.GONE);
                            // reset the full progress bar length to 10k of the total size
                            progress.setMax(10000);
                            // change the progress
                            progress.setProgress((int) (10000l*transferred / total));
                        }

                    } else {
                        progress.setVisibility(View.GONE);
                        link.setTag(Integer.valueOf(pos));
                        if(!mine){
                            link.setText("Download");
                        }else{
                            link.setText("View");
                        }
                        link.setOnClickListener(this);
                    }
                } else {
                    // remove progress bar and replace with the button.
                    progress.setVisibility(View.GONE);
                    link.setTag(Integer.valueOf(pos));
                    link.setText("View");
                    link.setOnClickListener(this);
                }

                if (send != null && send.equals(nextsend)) {
                    // we don't display times
                    thumbtimestamp.setVisibility(View.GONE);
                } else if (pos == 0 || System.currentTimeMillis() - created > ALWAYS_SHOW_TIME_INTERVAL) {
                    thumbtimestamp.setText(android.text.format.DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    thumbtimestamp.setVisibility(View.VISIBLE);
                } else if (created - prevcreated > MAX_CONVERSATION_TIME_INTERVAL) {
                    thumbtimestamp.setText(android.text.format.DateUtils.getRelativeDateTimeString(context, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    thumbtimestamp.setVisibility(View.VISIBLE);
                } else {
                    thumbtimestamp.setVisibility(View.GONE);
                }

            }
            return v;
        }

        @Override
        public void onClick(View v) {
            // The button's tag holds the row position set in getView, and the action is chosen by
            // the button's current label. The label strings here and in getView must therefore
            // match.
            Integer pos=(Integer)v.getTag();

            if(pos!=null && Button.class.isInstance(v)) {
                Button btn=(Button)v;
                if("Download".equals(btn.getText())){
                    final Cursor c = getCursor();
                    c.moveToPosition(pos);
                    // The cursor is moved to the row before its id or attributes are read, because
                    // getView may have left it elsewhere.
                    downloadFile(c.getLong(ROW_COL_ID));
                } else if("View".equals(btn.getText())){
                    final Cursor c = getCursor();
                    c.moveToPosition(pos);
                    String attr=c.getString(ROW_COL_ATTRIB);
                    // open an image viewer.
                    displayImage(attr);
                }else if("Play".equals(btn.getText())){
                    final Cursor c = getCursor();
                    c.moveToPosition(pos);
                    String attr=c.getString(ROW_COL_ATTRIB);
                    // play the audio message.
                    if(playAudio(attr)) {
                        setupPlayback(c.getLong(ROW_COL_ID), pos, btn);
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                }else if("Stop".equals(btn.getText())){
                    // stop playing.
                    if(player.isPlaying()) player.stop();
                    btn.setText("Play");
                    playbackListener.button=null;
                    playbackListener.id=null;
                    playbackListener.position=null;
                }else if("Unavailable".equals(btn.getText())) {
                    final Cursor c = getCursor();
                    c.moveToPosition(pos);
                    unavailable(c.getString(ROW_COL_SUBTYPE));
                }
            }
        }
    }

    /**
     * Tapping an Unavailable button says which kind of message is gone; any other subtype shows
     * nothing.
     */
    void unavailable(String subtype){
        if("audio".equals(subtype)){
            android.widget.Toast.makeText(this, "The selected audio message is no longer available.", android.widget.Toast.LENGTH_SHORT).show();
        }else if("image".equals(subtype)){
            android.widget.Toast.makeText(this, "The selected image is no longer available.", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Points the shared completion listener at the message now playing. The listener is created
     * and registered on first use and reused afterwards. The previous button is reset to Play only
     * if its tag still equals the stored position, because list rows are recycled and the old
     * button may now belong to another message.
     */
    void setupPlayback(Long id, Integer pos, Button btn) {
        if(playbackListener==null){
            playbackListener=new AudioPlaybackCompletionListener(id,pos,btn);
            player.setOnCompletionListener(playbackListener);
        }else{
            // wipe out the old button
            if(playbackListener.button!=null && playbackListener.position!=null && playbackListener.position.equals(playbackListener.button.getTag())){
                playbackListener.button.setText("Play");
            }
            // over with the new.
            playbackListener.button = btn;
            playbackListener.id = id;
            playbackListener.position=pos;
        }
        btn.setText("Stop");
    }


    /**
     * Completion callback registered on the shared player. When playback ends, it resets the
     * tracked button to Play if that button still shows the same row, and clears the id and
     * position so no row keeps showing Stop.
     */
    class AudioPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        Long id;
        Button button;
        Integer position;

        AudioPlaybackCompletionListener(Long id, Integer pos, Button btn){
            this.id=id;
            this.button=btn;
            this.position=pos;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // With a null position nothing is changed, the id included.
            if(position!=null) {
                if (button!=null && position.equals(button.getTag())) {
                    button.setText("Play");
                }
                this.id = null;
                this.position = null;
            }
        }
    }

    /**
     * Decodes a thumbnail file on the executor thread. On success it stores the bitmap in
     * bitmapCache under the row id and posts MSG_BITMAP_LOADED, so the list redraws and getView
     * finds it. A file that cannot be decoded leaves the cache unchanged.
     */
    class BitmapLoader implements Runnable {
        Long id;
        String path;

        BitmapLoader(Long id, String s){
            this.id=id;
            this.path=s;
        }
        @Override
        public void run() {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if(bitmap!=null) {
                bitmapCache.put(id, bitmap);
                msgHandler.sendEmptyMessageDelayed(MSG_BITMAP_LOADED, 1);
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 45 dp at density 1.5 is 67.5 + 0.5, which gives 68 px.
     */
    int getDevicePixels(int dp){
        return (int) (dp*density + 0.5f);
    }

    /**
     * HTML-encodes any value for insertion into markup; a null becomes the text "null" through
     * String.valueOf.
     */
    private static String htmlText(String s){
        return android.text.TextUtils.htmlEncode(String.valueOf(s));
    }

    /**
     * Builds a title bar 45 dp tall: the status icon at the left, the square attach button at the
     * right, a 1 dp separator before it, and the title in between. Colors and the background come
     * from styleValues, so setupDefaults must have run first.
     */
    void addTopBar(RelativeLayout rl){
        titleBar=new RelativeLayout(this);
        titleBar.setId(TITLEBAR_ID);
        titleBar.setBackgroundResource(styleValues[STYLE_TITLE_BACKGROUND].resourceId);
        titleBar.setPadding(0, 0, 0, 0);
        int side=getDevicePixels(45);
        RelativeLayout.LayoutParams title_lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, side);
        title_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        title_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        title_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        title_lp.setMargins(0, 0, 0, 0);
        rl.addView(titleBar, title_lp);

        // now the title bar items in order.
        statusicon=new ImageView(this);
        statusicon.setId(ICONSTATUS_ID);
        // The status icon is sized in raw pixels, 24 by 24, unlike the dp-based sizes around it.
        RelativeLayout.LayoutParams statusicon_lp=new RelativeLayout.LayoutParams(24, 24);
        statusicon_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        statusicon_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        statusicon_lp.setMargins(5, 0, 5, 0);
        titleBar.addView(statusicon, statusicon_lp);

        getContent=new ImageButton(this);
        getContent.setId(GETCONTENT_ID);
        RelativeLayout.LayoutParams getContent_lp=new RelativeLayout.LayoutParams(side, side);
        getContent_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        getContent_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        getContent_lp.setMargins(0, 0, 0, 0);
        titleBar.addView(getContent, getContent_lp);
        getContent.setOnClickListener(this);
        getContent.setImageDrawable(attachment);
        getContent.setScaleType(ImageView.ScaleType.FIT_CENTER);


        // The attach button starts hidden and disabled; connect handling shows it when file
        // messages are allowed.
        getContent.setEnabled(false);
        StateListDrawable bg=new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#E77A26")));
        // A resource id of 0 means the theme gave no drawable, so the unpressed state falls back
        // to transparent.
        if (styleValues[STYLE_TITLE_BACKGROUND].resourceId==0) {
            // no image.
            bg.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        }else {
            bg.addState(new int[]{}, this.getResources().getDrawable(styleValues[STYLE_TITLE_BACKGROUND].resourceId));
        }
        getContent.setBackgroundDrawable(bg);
        getContent.setPadding(0, 0, 0, 0);
        getContent.setVisibility(View.GONE);

        separator1 = new View(this);
        separator1.setId(SEPARATOR_ID_1);
        // The separator color falls back from the title foreground to the theme's foreground
        // color, and then to transparent.
        if (styleValues[STYLE_TITLE_FOREGROUND].resourceId != 0) {
            separator1.setBackgroundColor(this.getResources().getColor(styleValues[STYLE_TITLE_FOREGROUND].resourceId));
        } else {
            if (styleValues[STYLE_FOREGROUND_COLOR].resourceId != 0) {
                separator1.setBackgroundColor(this.getResources().getColor(styleValues[STYLE_FOREGROUND_COLOR].resourceId));
            } else {
                separator1.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        RelativeLayout.LayoutParams separator_lp = new RelativeLayout.LayoutParams(getDevicePixels(1), RelativeLayout.LayoutParams.MATCH_PARENT);
        separator_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        separator_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        separator_lp.addRule(RelativeLayout.LEFT_OF, GETCONTENT_ID);
        separator_lp.setMargins(0, 0, 0, 0);
        titleBar.addView(separator1, separator_lp);
        separator1.setVisibility(View.GONE);


        title=new TextView(this, null);
        title.setId(android.R.id.title);
        // the named text style resource resolves to text appearance
        if (styleValues[STYLE_TITLE_TEXT_APPEARANCE].resourceId != 0
                && styleValues[STYLE_TITLE_TEXT_APPEARANCE].type == TypedValue.TYPE_REFERENCE) {
            title.setTextAppearance(this, styleValues[STYLE_TITLE_TEXT_APPEARANCE].resourceId);
        }
        RelativeLayout.LayoutParams title_lp2=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        title_lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        title_lp2.addRule(RelativeLayout.RIGHT_OF, ICONSTATUS_ID);
        title_lp2.addRule(RelativeLayout.LEFT_OF, SEPARATOR_ID_1);
        title_lp2.setMargins(5, 5, 5, 0);
        titleBar.addView(title, title_lp2);
    }

    /**
     * True for each inline color type a TypedValue can hold, for which data is the color itself.
     */
    private boolean isColor(final TypedValue v){
        return v.type==TypedValue.TYPE_INT_COLOR_ARGB4 ||
                v.type==TypedValue.TYPE_INT_COLOR_ARGB8 ||
                v.type==TypedValue.TYPE_INT_COLOR_RGB4 ||
                v.type==TypedValue.TYPE_INT_COLOR_RGB8 ||
                v.type==TypedValue.TYPE_FIRST_COLOR_INT;
    }

    /**
     * Applies a theme value as a text color. An inline color is used directly, a reference is read
     * as a color resource, and a string is read as a color state list by its resource id. Any
     * other type leaves the color unchanged.
     */
    private void setTextColor(TypedValue v, TextView tv) {
        if(isColor(v)){
            tv.setTextColor(v.data);
        } else if(v.type==TypedValue.TYPE_REFERENCE) {
            tv.setTextColor(this.getResources().getColor(v.resourceId));
        } else if(v.type==TypedValue.TYPE_STRING) {
            tv.setTextColor(this.getResources().getColorStateList(v.resourceId));
        }
    }
    /**
     * Reads display density and theme values before any view is built. The title background and
     * foreground come from the theme's window title background style, and the background falls
     * back to the theme's own background attribute. The title text appearance comes from the
     * action bar's title style, falling back to the window title style's text appearance when that
     * yields nothing.
     */
    private void setupDefaults() {
        density=this.getResources().getDisplayMetrics().density;
        icon_size=(int)(48*density);
        styleValues=new TypedValue[6];
        TypedValue tmp=new TypedValue();
        // first pull the title bar background and foreground style
        this.getTheme().resolveAttribute(android.R.attr.windowTitleBackgroundStyle, tmp, true);
        if (tmp.type == TypedValue.TYPE_REFERENCE) {
            TypedArray a=this.obtainStyledAttributes(tmp.resourceId, new int[] {android.R.attr.background, android.R.attr.colorForeground });
            styleValues[STYLE_TITLE_BACKGROUND] = new TypedValue();
            a.getValue(0, styleValues[STYLE_TITLE_BACKGROUND]);
            if (styleValues[STYLE_TITLE_BACKGROUND].resourceId == 0) {
                this.getTheme().resolveAttribute(android.R.attr.background, styleValues[STYLE_TITLE_BACKGROUND], true);
            }
            styleValues[STYLE_TITLE_FOREGROUND] = new TypedValue();
            a.getValue(1, styleValues[STYLE_TITLE_FOREGROUND]);
            a.recycle();
        }

        // and then pull the normal text color styles
        styleValues[STYLE_TEXT_COLOR_PRIMARY]=new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.textColorPrimary, styleValues[STYLE_TEXT_COLOR_PRIMARY], true);
        styleValues[STYLE_TEXT_COLOR_SECONDARY]=new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.textColorSecondary, styleValues[STYLE_TEXT_COLOR_SECONDARY], true);
        styleValues[STYLE_FOREGROUND_COLOR]=new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.colorForeground, styleValues[STYLE_FOREGROUND_COLOR], true);
        // now pull the appearance value
        styleValues[STYLE_TITLE_TEXT_APPEARANCE]=new TypedValue();
        TypedArray a=this.obtainStyledAttributes(null, new int[]{android.R.attr.titleTextStyle}, android.R.attr.actionBarStyle, 0);
        a.getValue(0, styleValues[STYLE_TITLE_TEXT_APPEARANCE]);
        if(styleValues[STYLE_TITLE_TEXT_APPEARANCE].resourceId==0 || styleValues[STYLE_TITLE_TEXT_APPEARANCE].type==TypedValue.TYPE_NULL){
            // The first array is recycled before it is replaced, so the single recycle below
            // releases only the fallback.
            a.recycle();
            a=this.obtainStyledAttributes(null, new int[]{android.R.attr.textAppearance}, android.R.attr.windowTitleStyle, 0);
            a.getValue(0, styleValues[STYLE_TITLE_TEXT_APPEARANCE]);
        }
        a.recycle();

        defaultMenuTextColors=new ColorStateList(new int[][]{
                new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed },
                new int[]{ android.R.attr.state_enabled },
                new int[]{}
            }, new int[]{
                Color.WHITE,
                text_color,
                text_color
            });

    }
    /**
     * After the Activity has been loaded, the OnCreate method is called, passing the saved instance state.
     * @param savedInstanceState Instance state from the parent
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // The window feature must be requested before content is set; the activity draws its own
        // title bar in addTopBar.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // retrieve any state, etc.
        android.content.Intent i=getIntent();
        // Without an app id the activity finishes before any connection exists, which is why
        // onDestroy checks for a null connection.
        if(!i.hasExtra(KEY_APPID)){
            finish();
            return;
        }
        this.appId=i.getStringExtra(KEY_APPID);
        stopped=false;
        idled=false;

        // The order matters here: setupDefaults fills density and styleValues, and buildDrawables
        // makes the icons, both of which addTopBar reads inside buildLayout.
        setupDefaults();
        buildDrawables();
        setContentView(buildLayout());

        // Restores the text saved by onSaveInstanceState; nothing is saved for an empty box.
        if (savedInstanceState!=null && savedInstanceState.containsKey("input")) {
            // restore the contents
            input.setText(savedInstanceState.getString("input"));
            input.requestFocus();
        }

        String ttl="Support";
        if(i.hasExtra(KEY_TITLE)){
            ttl=i.getStringExtra(KEY_TITLE);
        }
        title.setText(ttl);
        if(i.hasExtra(KEY_FEED_MODE)){
            // ensure the text view for input is hidden
            inputBar.setVisibility(View.GONE);
        }

        permission=null;
        peer=null;
        peerPermission=null;
        if(i.hasExtra(KEY_PERMISSION)){
            this.permission=i.getStringExtra(KEY_PERMISSION);
        }
        // A peer chat needs KEY_NAME and is not allowed in feed mode. A missing name or the
        // feed-mode extra calls finish.
        if(i.hasExtra(KEY_PEER)){
            this.peer=i.getStringExtra(KEY_PEER);
            if(!i.hasExtra(KEY_NAME)){
                // we can't do a peer without a peer name.
                finish();
            }
            if(i.hasExtra(KEY_FEED_MODE)){
                // if we're connecting to a peer, we don't support receive only.
                finish();
            }
            if(i.hasExtra(KEY_PEER_PERMISSION)){
                this.peerPermission=i.getStringExtra(KEY_PEER_PERMISSION);
            }else{
                this.peerPermission="";
            }
        }
        // Default notices, replaced by the intent's away and present texts when those are given.
        awayNotice="We're not here right now, but let us know how we can help and we'll get back to you as soon as possible!";
        if(i.hasExtra(KEY_AWAY_NOTICE)){
            awayNotice=i.getStringExtra(KEY_AWAY_NOTICE);
        }
        presentNotice="Talk to us: we're here to help!";
        if(i.hasExtra(KEY_PRESENT_NOTICE)){
            presentNotice=i.getStringExtra(KEY_PRESENT_NOTICE);
        }
        reconnectFailedNotice="An error occured connecting to the chat server: please verify that your network connection is up.";
        authFailedNotice="An error occured authenticating the chat connection: please verify that your network connection is up.";
        unavailableNotice="Live chat service is currently unavailable: please try again later.";
        disabledNotice="Live chat service is disabled: please contact the developer directly.";
        connectingNotice="Connecting...";
        userConnectionErrorNotice="An error occured connecting to that user: please try again later.";
        peerConnectNotice="You're connected!";
        userOnlineNotice="%s is available.";
        userOfflineNotice="%s is no longer available.";

        statusicon.setImageDrawable(disconnected);

        // Non-null after a configuration change, when the previous instance passed its connection,
        // player, recorder and recording state through onRetainNonConfigurationInstance.
        Retain lastnc=(Retain)getLastNonConfigurationInstance();

        playbackListener=null;
        if (lastnc!=null){
            connection=lastnc.connection;
            player=lastnc.player;
            recorder=lastnc.recorder;
            recorderPath=lastnc.path;
            recording=lastnc.recording;
            // A retained id means audio was still playing. A fresh listener with no row or button
            // keeps tracking it until a row redraws.
            if(lastnc.id!=null){
                // we were playing something!
                playbackListener=new AudioPlaybackCompletionListener(lastnc.id, null, null);
                player.setOnCompletionListener(playbackListener);
            }
        }else {
            player=new MediaPlayer();
            recorder=null;
            recording=-1l;
        }
        // A retained connection is moved to this instance's host with endTransition, so its
        // callbacks reach the new views.
        if (connection==null){
            connection=new CysatoRemoteConnection(host);
        } else {
            connection.endTransition(host);
        }
        retainInstances=false;
        retryScheduled=false;
        ard=null;
        // Device details handed to the connection through host.getUserData. Optional fields are
        // added only when the matching extra is present.
        userData=new org.json.JSONObject();
        try{
            userData.put("com.cysato.locale", this.getResources().getConfiguration().locale.getCountry());
            userData.put("com.cysato.model", android.os.Build.MODEL);
            userData.put("com.cysato.version", System.getProperty("os.version"));
            userData.put("com.cysato.version.incremental", String.valueOf(android.os.Build.VERSION.INCREMENTAL));
            userData.put("com.cysato.api", android.os.Build.VERSION.SDK_INT);
            userData.put("com.cysato.devicename", android.os.Build.DEVICE);
            userData.put("com.cysato.product", android.os.Build.PRODUCT);
            if(i.hasExtra(KEY_NAME)){
                userData.put("com.cysato.name", i.getStringExtra(KEY_NAME));
            }
            if(i.hasExtra(KEY_CONTEXT)){
                userData.put("com.cysato.context", i.getStringExtra(KEY_CONTEXT));
            }
            if(i.hasExtra(KEY_DEVICEID)){
                userData.put("com.cysato.deviceid", i.getStringExtra(KEY_DEVICEID));
            }
            if(i.hasExtra(KEY_LOCATION)){
                userData.put("com.cysato.location", i.getStringExtra(KEY_LOCATION));
            }
            if(i.hasExtra(KEY_EMAIL)){
                userData.put("com.cysato.email", i.getStringExtra(KEY_EMAIL));
            }
            if(i.hasExtra(KEY_LATITUDE)){
                // Coordinates are read as doubles; the 0.0 default is not used because hasExtra
                // was checked first.
                userData.put("com.cysato.latitude", i.getDoubleExtra(KEY_LATITUDE, 0.0d));
            }
            if(i.hasExtra(KEY_LONGITUDE)){
                userData.put("com.cysato.longitude", i.getDoubleExtra(KEY_LONGITUDE, 0.0d));
            }
            if(i.hasExtra(KEY_GCM_TOKEN)){
                userData.put("com.cysato.token", i.getStringExtra(KEY_GCM_TOKEN));
            }else if(gcmId!=null){
                userData.put("com.cysato.token", gcmId);
            }
        }catch(Exception ex){}
        send.setOnClickListener(this);
        // A single worker thread, so thumbnails are decoded one file at a time.
        exec=java.util.concurrent.Executors.newFixedThreadPool(1);

        adapter=null;
        // Every column index is reset to -1 so MessagesAdapter.getView resolves them against the
        // new cursor.
        ROW_COL_CONTEXT=-1;
        ROW_COL_SUBTYPE=-1;
        ROW_COL_ATTRIB =-1;
        ROW_COL_SENDER = -1;
        ROW_COL_TO=-1;
        ROW_COL_REMOTEID =-1;
        ROW_COL_CREATED=-1;
        ROW_COL_BODY=-1;
        ROW_COL_FROM=-1;
        ROW_COL_ID=-1;
        transfers=new HashMap<String,CysatoRemoteConnection.CysatoTransferMonitor>(5);
        transferHistory=new HashMap<String,Long>(5);

        // setup the bitmap cache to be 1/16 of the memory class.
        setupBitmapCache();
        setupMessageOptions();
        messagesReceived=false;
    }

    /**
     * Sizes the thumbnail cache at one sixteenth of the app's memory class in bytes, counting each
     * bitmap as row bytes times height. With a 64 MB class the budget is 1024*1024*64/16 =
     * 4,194,304 bytes, and a 100 by 100 ARGB_8888 thumbnail counts as 400*100 = 40,000.
     */
    void setupBitmapCache(){
        int memClass = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Use 1/16th of the available memory for this memory cache.
        int cacheSize = 1024 * 1024 * memClass / 16;

        bitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * When the user selects the 'send a message' button, display an dialog with
     * the options for a message type.
     * @param position index in the answer list for the selection made.
     */
    void performSelectMessageOption(final int position) {
        // The option labels are compared as strings, so they must match those added in
        // setupMessageOptions.
        if("Picture".equals(messageOptions.getItem(position))){
            showDialog(DIALOG_SELECT_IMAGE);
        }else if("Voice Message".equals(messageOptions.getItem(position))){
            showDialog(DIALOG_SELECT_AUDIO);
        }
    }

    /**
     * Builds the "Send a:" menu, then the picture and voice submenus. Without write access to
     * external storage it returns before building anything. Picture needs a camera feature and
     * Voice Message needs the record-audio permission; with neither, the attach button is hidden.
     */
    void setupMessageOptions(){
        final PackageManager pm = getPackageManager();
        // no external storage access, so no outbound messages.
        if(PackageManager.PERMISSION_GRANTED!=pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName())){
            return;
        }
        ArrayList<String> messageOptionsList=new ArrayList<String>(5);
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            messageOptionsList.add("Picture");
        }
        if(PackageManager.PERMISSION_GRANTED==pm.checkPermission("android.permission.RECORD_AUDIO", getPackageName())){
            messageOptionsList.add("Voice Message");
        }
        if(messageOptionsList.size()==0){
            getContent.setVisibility(View.GONE);
            return;
        }

        messageOptions=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, messageOptionsList) {
            @Override
            public View getView(int pos, View inView, ViewGroup parent){
                View v=inView;
                // Styling is applied only when a row view is first inflated; recycled views keep
                // it and only get new text.
                if(v==null) {
                    LayoutInflater vi = (LayoutInflater) CysatoCore.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v =vi.inflate(android.R.layout.simple_list_item_1, parent, false);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);
                    tv.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
                    tv.setTextColor(defaultMenuTextColors);
                    v.setBackgroundDrawable(getMenuBackground());
                }
                String o = getItem(pos);
                TextView ttl=(TextView) v.findViewById(android.R.id.text1);
                ttl.setText(o);
                return v;
            }
        };
        // now setup the other alternatives.
        setupImageOptions();
        setupAudioOptions();


    }

    /**
     * Lists one option per image-capture app when the device has a camera, followed by one per app
     * that can pick an image. Capture options set addExtra, so performSelectImage creates the
     * output file first.
     */
    void setupImageOptions(){
        PackageManager pm = getPackageManager();
        imageOptionsList=new ArrayList<MenuOption>(3);
        // first, is there a camera?
        if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this is a device with a camera. provide the option.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> apps = pm.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (apps.size() > 0) {
                for (ResolveInfo i : apps) {
                    imageOptionsList.add(new MenuOption(i.loadIcon(pm), i.loadLabel(pm).toString(), i, cameraIntent, true, REQUEST_IMAGE_CAPTURE));
                }
            }
        }
        Intent pictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pictureIntent.setType("image/*");
        List<ResolveInfo> apps = pm.queryIntentActivities(pictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if(apps.size()>0){
            for (ResolveInfo i : apps) {
                imageOptionsList.add(new MenuOption(i.loadIcon(pm), i.loadLabel(pm).toString(), i, pictureIntent, false, REQUEST_IMAGE_CONTENT));
            }
        }
        imageOptions=new ArrayAdapter<MenuOption>(this, android.R.layout.activity_list_item, imageOptionsList) {
            @Override
            public View getView(int pos, View inView, ViewGroup parent){
                View v=inView;
                if(v==null){
                    // first build the view.
                    LayoutInflater vi=(LayoutInflater) CysatoCore.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v=vi.inflate(android.R.layout.activity_list_item, parent, false);
                    ImageView iv=(ImageView) v.findViewById(android.R.id.icon);
                    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(icon_size, icon_size);
                    lp.gravity=android.view.Gravity.CENTER_VERTICAL;
                    iv.setLayoutParams(lp);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    TextView tv=(TextView) v.findViewById(android.R.id.text1);
                    lp=(LinearLayout.LayoutParams) tv.getLayoutParams();
                    lp.gravity=android.view.Gravity.CENTER_VERTICAL;
                    tv.setLayoutParams(lp);
                    tv.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
                    tv.setTextColor(defaultMenuTextColors);
                    v.setBackgroundDrawable(getMenuBackground());
                }
                MenuOption o=getItem(pos);
                ImageView iv=(ImageView) v.findViewById(android.R.id.icon);
                iv.setImageDrawable(o.d);
                TextView ttl=(TextView) v.findViewById(android.R.id.text1);
                ttl.setText(o.title);
                return v;
            }
        };
    }

    /**
     * The voice menu has one built-in entry, and its null intent makes performSelectAudio open the
     * recorder dialog.
     */
    void setupAudioOptions(){
        audioOptionsList =new ArrayList<MenuOption>(2);
        audioOptionsList.add(new MenuOption(record_icon, "Record Message", null, null, true, 0));

        audioOptions=new ArrayAdapter<MenuOption>(this, android.R.layout.activity_list_item, audioOptionsList) {
            @Override
            public View getView(int pos, View inView, ViewGroup parent){
                View v=inView;
                if(v==null){
                    // first build the view.
                    LayoutInflater vi=(LayoutInflater) CysatoCore.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v=vi.inflate(android.R.layout.activity_list_item, parent, false);
                    ImageView iv=(ImageView) v.findViewById(android.R.id.icon);
                    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(icon_size, icon_size);
                    lp.gravity=android.view.Gravity.CENTER_VERTICAL;
                    iv.setLayoutParams(lp);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    TextView tv=(TextView) v.findViewById(android.R.id.text1);
                    lp=(LinearLayout.LayoutParams) tv.getLayoutParams();
                    lp.gravity=android.view.Gravity.CENTER_VERTICAL;
                    tv.setLayoutParams(lp);
                    tv.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
                    tv.setTextColor(defaultMenuTextColors);
                    v.setBackgroundDrawable(getMenuBackground());
                }
                MenuOption o=getItem(pos);
                ImageView iv=(ImageView) v.findViewById(android.R.id.icon);
                iv.setImageDrawable(o.d);
                TextView ttl=(TextView) v.findViewById(android.R.id.text1);
                ttl.setText(o.title);
                return v;
            }
        };
    }

    /**
     * cloneFilter copies the intent's action, data, type, component and categories but no extras,
     * and setClassName then targets the chosen app. For capture, the new file's path is stored on
     * the connection before the camera writes to it, and onActivityResult reads it back.
     */
    void performSelectImage(final int position) {
        MenuOption o=imageOptions.getItem(position);
        ResolveInfo i=o.ri;
        Intent it=o.intent.cloneFilter();
        it.setClassName(i.activityInfo.packageName, i.activityInfo.name);
        try {
            if(o.addExtra){
                File tmp=connection.createImageFile(null);
                connection.setCapturePath(tmp.getAbsolutePath());
                it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp));
            }
            startActivityForResult(it, o.returnCode);
        } catch(IOException ex) {
            Toast.makeText(this, "The picture file could not be created: please check that your SD card is plugged in and is not mounted on a computer and try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An entry without an intent opens the recorder dialog. An entry with one would be launched
     * the way picture options are.
     */
    void performSelectAudio(final int position) {
        MenuOption o= audioOptions.getItem(position);
        if(o.intent==null) {
            showDialog(DIALOG_RECORD_AUDIO);
        } else {
            ResolveInfo i=o.ri;
            Intent it = o.intent.cloneFilter();
            try {
                if (o.addExtra) {
                    File tmp = connection.createImageFile(null);
                    connection.setCapturePath(tmp.getAbsolutePath());
                    it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp));
                }
                startActivityForResult(it, o.returnCode);
            } catch (IOException ex) {

            }
        }
    }

    /**
     * One chooser entry: the icon and label to display, the resolved activity and base intent to
     * launch, whether to attach an output file, and the request code for onActivityResult.
     */
    final class MenuOption {
        Drawable d;
        String title;
        ResolveInfo ri;
        Intent intent;
        boolean addExtra;
        int returnCode;

        MenuOption(Drawable d, String title, ResolveInfo ri, Intent intent, boolean addExtra, int returnCode){
            this.d=d;
            this.title=title;
            this.ri=ri;
            this.intent=intent;
            this.addExtra=addExtra;
            this.returnCode=returnCode;
        }
    }

    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog=null;
        switch(id){
            case DIALOG_SELECT_AUDIO:
                dialog = new Dialog(this);
                dialog.setTitle("Send a voice message:");
                dialog.setCancelable(true);
                ListView lv=new ListView(this);
                lv.setBackgroundColor(Color.WHITE);
                lv.setCacheColorHint(Color.WHITE);
                lv.setAdapter(audioOptions);
                // ensure we close this!!!
                final android.app.Dialog currentDialog = dialog;
                lv.setOnItemClickListener(new android.widget.ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(android.widget.AdapterView<?> av, View view, int pos, long id) {
                        currentDialog.dismiss();
                        performSelectAudio(pos);
                    }
                });
                dialog.setContentView(lv);
                break;
            case DIALOG_RECORD_AUDIO:
                ard = new AudioRecorderDialog(this);
                if (ard.path==null) ard = null; // no audio file: the toast says so, and no dialog shows
                dialog = ard;
                break;
            case DIALOG_SELECT_IMAGE:
                dialog = new Dialog(this);
                dialog.setTitle("Select a picture from:");
                dialog.setCancelable(true);
                ListView lv1=new ListView(this);
                lv1.setBackgroundColor(Color.WHITE);
                lv1.setCacheColorHint(Color.WHITE);
                lv1.setAdapter(imageOptions);
                // ensure we close this!!!
                final android.app.Dialog currentDialog2 = dialog;
                lv1.setOnItemClickListener(new android.widget.ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(android.widget.AdapterView<?> av, View view, int pos, long id) {
                        currentDialog2.dismiss();
                        performSelectImage(pos);
                    }
                });
                dialog.setContentView(lv1);
                break;
            case DIALOG_SELECT_MESSAGE_TYPE:
                dialog = new Dialog(this);
                dialog.setTitle("Send a:");
                dialog.setCancelable(true);
                ListView lv2=new ListView(this);
                lv2.setBackgroundColor(Color.WHITE);
                lv2.setCacheColorHint(Color.WHITE);
                lv2.setAdapter(messageOptions);
                // ensure we close this!!!
                final android.app.Dialog currentDialog3 = dialog;
                lv2.setOnItemClickListener(new android.widget.ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(android.widget.AdapterView<?> av, View view, int pos, long id) {
                        currentDialog3.dismiss();
                        performSelectMessageOption(pos);
                    }
                });
                dialog.setContentView(lv2);
                break;
        }
        return dialog;
    }

    /**
     * Row background for the chooser menus: orange when enabled and pressed, white otherwise. The
     * empty state set is the catch-all and must stay last, since the first matching state wins.
     */
    private StateListDrawable getMenuBackground() {
        StateListDrawable bg=new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_enabled,android.R.attr.state_pressed}, new ColorDrawable(android.graphics.Color.parseColor("#E77A26")));
        bg.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Color.WHITE));
        bg.addState(new int[]{}, new ColorDrawable(Color.WHITE));
        return bg;
    }
    /**
     * When the activity is destroyed, shut down the network connection and release the media resources.
     */
    @Override
    public void onDestroy() {
        // During a configuration-change transition the connection must stay alive for the next
        // instance, so it is disconnected only when not transitioning. The media objects are
        // released only when they are not retained; when retained, they belong to the next
        // instance.
        super.onDestroy();
        if (connection == null) return; // finished in onCreate without an app id
        if (!connection.isTransitioning() && connection.connected()) connection.disconnect();
        connection.shutdown();
        exec.shutdown();

        // stop the retry mechanism from firing
        msgHandler.removeMessages(MSG_RETRY);
        retryScheduled = false;

        // The completion listener and its button are detached, so a late completion does not touch
        // the destroyed views.
        player.setOnCompletionListener(null);
        if(playbackListener!=null){
            playbackListener.button=null;
        }

        // if we're not retaining, we can clean up here.
        if (!retainInstances) {
            if (player.isPlaying()) player.stop();
            player.release();
            player=null;
            msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
            // A recording in progress is abandoned along with its dialog, and stop errors are
            // dropped.
            if(recording!=-1){
                // remove the dialog
                removeDialog(DIALOG_RECORD_AUDIO);
                ard=null;
                try {
                    stopRecording();
                }catch(Exception ex){
                    // Ignored.
                }
            }
            if(recorder!=null){
                recorder.release();
                recorder=null;
            }
        }
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch(requestCode) {
            case REQUEST_IMAGE_CAPTURE: // camera
                if (resultCode == RESULT_OK) {
                    String tmp=connection.getCapturePath();
                    if(tmp!=null) {
                        File f=new File(tmp);
                        connection.queuePictureMessage(Uri.fromFile(f), f, null);
                        connection.clearCapturePath();
                    }
                }
                break;
            case REQUEST_IMAGE_CONTENT:
                if (resultCode == RESULT_OK){
                    connection.queuePictureMessage(data.getData(), null, null);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if(view==send){
            String t=input.getText().toString().trim();
            if(t.length()>0) {
                connection.sendTextMessage(t);
                msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
                input.setText("");
            }
        }else if(view==getContent){
            showDialog(DIALOG_SELECT_MESSAGE_TYPE);
        }
    }

    /**
     * Record the contents of the text box so that it can be restored.
     * @param outState Bundle in which the text is saved
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);

        String text = input.getText().toString();
        if (!"".equals(text)) {
            outState.putString("input", text);
        }
    }

    /**
     * When the activity is stopped, schedule the stop handling and mark the activity as stopped.
     */
    @Override
    public void onStop() {
        // Stop handling waits 2 seconds and onResume cancels it, so a quick stop and restart keeps
        // recording and playback going. The stopped flag also halts the retry loop.
        super.onStop();
        msgHandler.sendEmptyMessageDelayed(MSG_ACTIVITY_STOP, 2000);
        stopped=true;
    }

    /**
     * When the activity is started, clear the stopped flag.
     */
    @Override
    public void onStart() {
        super.onStart();
        stopped=false;
    }

    /**
     * When the activity resumes, restore the connection state and initialise the message cursor.
     */
    @Override
    public void onResume() {
        // Pending stop and pause work from a brief stop or pause is cancelled first.
        super.onResume();

        msgHandler.removeMessages(MSG_ACTIVITY_STOP);
        msgHandler.removeMessages(MSG_ACTIVITY_PAUSE);

        // When not connected, the retry loop starts at once. When connected, the controls are
        // enabled as they are on MSG_CONNECT.
        if (!connection.connected()) {
            // refuse to continue until this passes
            Toast.makeText(CysatoCore.this, "Connecting...", Toast.LENGTH_LONG).show();
            msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 1);
            retryScheduled = true;
        } else {
            // A peer chat shows the online icon; a support chat shows it only while the connection
            // reports an operator online.
            statusicon.setImageDrawable(peer != null || connection.isOperatorOnline() ? online : offline);
            connection.start();
            send.setEnabled(true);
            if(connection.isFileMessagingEnabled() && !getIntent().hasExtra(KEY_FEED_MODE)) {
                getContent.setVisibility(android.view.View.VISIBLE);
                separator1.setVisibility(android.view.View.VISIBLE);
                getContent.setEnabled(true);
            }

            input.requestFocus();
            msgHandler.removeMessages(MSG_RETRY);
            retryScheduled = false;
        }

        // The adapter is built on the first resume; later resumes reattach it and scroll to the
        // end.
        if (adapter==null) {
            fillData();
        } else {
            setListAdapter(adapter);
            list.setSelection(adapter.getCount() - 1);
        }
    }

    /**
     * Loads peer messages when peer is set and support messages otherwise, and lets the activity
     * manage the cursor's lifecycle. It binds the cursor through MessagesAdapter with an empty
     * column mapping and layout 0, because getView builds and fills the rows itself.
     */
    private void fillData() {
        android.database.Cursor c = null;
        if(peer!=null){
            c=connection.loadPeerMessages(peer);
        }else{
            c=connection.loadSupportMessages();
        }
        startManagingCursor(c);

        String[] from = {};
        int[] to = {};

        adapter=new MessagesAdapter(this, 0, c, from, to);
        setListAdapter(adapter);
        list.setSelection(adapter.getCount()-1);
    }

    @Override
    public void onPause() {
        super.onPause();

        msgHandler.sendEmptyMessageDelayed(MSG_ACTIVITY_PAUSE, 1000);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        connection.startTransition();
        Retain r=new Retain();
        r.connection=connection;
        r.player=player;
        r.id=null;
        if(r.player.isPlaying() && playbackListener!=null){
            r.id=playbackListener.id;
        }
        r.recorder=recorder;
        r.path=recorderPath;
        r.recording=recording;
        retainInstances=true;
        return r;
    }

    /**
     * Ends recording and playback once the activity has stayed stopped. An open dialog handles its
     * own stop and page switch; otherwise the recorder is stopped directly. Playback tracking is
     * cleared so no row keeps showing Stop.
     */
    void handleStop(){
        if(recording!=-1){
            recording=-1;
            if(ard!=null){
                ard.stoppedRecording();
            }else if(recorder!=null){
                try {
                    recorder.stop();
                }catch(Exception ex){
                    // ignore.
                }
            }
        }
        if(player!=null && player.isPlaying()){
            player.stop();
            if(playbackListener!=null){
                playbackListener.button=null;
                playbackListener.id=null;
                playbackListener.position=null;
            }
            if(ard!=null){
                ard.stoppedPlaying();
            }
        }
    }

    /**
     * The first message sets RESULT_MESSAGES_RECEIVED, once; every message triggers a cursor
     * refresh.
     */
    void processChatMessage(ChatMessage message){
        if(!messagesReceived){
            messagesReceived=true;
            setResult(RESULT_MESSAGES_RECEIVED);
        }
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
    }

    void processURL(String url){
        // The toast gives DELAY_OPEN_URL, 5 seconds, of warning before the viewer opens.
        Toast.makeText(this, "Opening "+url+"...", Toast.LENGTH_LONG).show();
        // open the URL after a short delay
        android.os.Message msg = android.os.Message.obtain();
        msg.what = MSG_OPEN_URL;
        msg.obj = url;
        msgHandler.sendMessageDelayed(msg, DELAY_OPEN_URL);
    }

    /**
     * Starts playback of the file named in the attributes' file field and returns true. Missing
     * attributes, no file field, or any failure to parse or play shows a toast and returns false.
     */
    boolean playAudio(String audio){
        if(audio!=null){
            try {
                JSONTokener jt = new JSONTokener(audio);
                JSONObject j = (JSONObject) jt.nextValue();
                if (j.has("file")) {
                    // play the audio through our player
                    playFile(j.getString("file"), true);
                    return true;
                }
            }catch(Exception ex){
                android.util.Log.v("CysatoCore", "Exception playing audio ["+ex.getMessage()+"]", ex);
            }
        }
        android.widget.Toast.makeText(this, "The audio message could not be loaded.", android.widget.Toast.LENGTH_SHORT).show();
        return false;
    }

    void displayImage(String image){
        if(image!=null){
            try {
                JSONTokener jt = new JSONTokener(image);
                JSONObject j = (JSONObject) jt.nextValue();
                Intent intent=new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if(j.has("contenturi")) {
                    intent.setDataAndType(android.net.Uri.parse(j.getString("contenturi")), "image/*");
                    startActivity(intent);
                    return;
                } else if(j.has("file")){
                    intent.setDataAndType(android.net.Uri.parse("file://"+j.getString("file").replace(" ", "%20")), "image/*");
                    startActivity(intent);
                    return;
                }
            }catch(Exception ex){
                android.util.Log.v("CysatoCore", "Exception displaying bitmap ["+ex.getMessage()+"]", ex);
            }
        }
        android.widget.Toast.makeText(this, "The image could not be loaded.", android.widget.Toast.LENGTH_SHORT).show();
    }


    /**
     * The request is made only on a live connection; otherwise the tap does nothing and the row
     * keeps offering Download.
     */
    void downloadFile(Long id){
        if(connection!=null && connection.connected()){
            connection.downloadFile(id);
        }
    }

    /**
     * Called from getView for missing thumbnails, so each redraw while disconnected skips the
     * request without notice.
     */
    void downloadThumb(Long id){
        if(connection!=null && connection.connected()){
            connection.downloadThumb(id);
        }
    }

    /**
     * Expects the recorder prepared by initializeRecorder. The start time doubles as the recording
     * flag, a stop is scheduled after 5*60*1000 = 300,000 ms, and the first 500 ms display tick is
     * queued.
     */
    void startRecording() throws Exception{
        recorder.start();  // Recording is now started
        recording=System.currentTimeMillis();
        // schedule a stop message to be fired in 5 minutes.
        msgHandler.sendEmptyMessageDelayed(MSG_STOP_RECORDING, 5*60*1000);
        // schedule a ui update
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
    }

    /**
     * Clears the recording flag and cancels the automatic stop and the display tick. A failing
     * stop throws before any of this. The dialog checks the true result before switching pages.
     */
    boolean stopRecording() throws Exception{
        recorder.stop();
        recording=-1;
        msgHandler.removeMessages(MSG_STOP_RECORDING);
        msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
        return true;
    }

    /**
     * MediaPlayer needs reset, setDataSource and prepare in this order, and resetting first lets
     * the shared player be reused whatever it was doing. With start false the file is only
     * prepared, so the dialog can show its length.
     */
    void playFile(String path, boolean start) throws Exception {
        player.reset();
        player.setDataSource(path);
        player.prepare();
        if(start) {
            player.start();
        }
    }

    /**
     * Returns the recording path, creating the recorder and a new audio file only when no path
     * exists yet, so a retained recording keeps its file. Source, format, encoder and output file
     * are set before prepare, as MediaRecorder requires. If prepare fails, the path is cleared and
     * null is returned.
     */
    String initializeRecorder(){
        if(recorder==null){
            recorder=new MediaRecorder();
        }
        if(recorderPath==null){
            try{
                recorder.reset();
                recorderPath=connection.createAudioFile(null).getAbsolutePath();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                recorder.setOutputFile(recorderPath);
                try {
                    recorder.prepare();
                }catch(Exception ex2){
                    ex2.printStackTrace();
                    recorderPath=null;
                }
            } catch(Exception ex) {
                android.util.Log.v("CysatoCore", "Exception obtaining audio file ["+ex.getMessage()+"]", ex);
            }
        }
        return recorderPath;
    }


    /**
     * Two-page voice-message dialog in a ViewSwitcher. The first page records and shows the
     * elapsed time; the second plays back, sends or discards the file. It relies on the activity's
     * recorder, player and recorderPath, and is not cancelable, so it closes only through its
     * buttons or dismiss.
     */
    class AudioRecorderDialog extends Dialog implements android.view.View.OnClickListener {

        private android.widget.ViewSwitcher core;
        private android.widget.RelativeLayout recordView;
        private android.widget.RelativeLayout playView;
        private android.widget.Button record;
        private android.widget.Button recordCancel;
        private android.widget.TextView recordElapsedTime;
        private android.widget.Button sendCancel;
        private android.widget.Button play;
        private android.widget.Button send;
        private android.widget.TextView playElapsedTime;
        private String path;

        public AudioRecorderDialog(Context context){
            super(context);
            this.path= initializeRecorder();
            this.setCancelable(false);

            if (path==null){
                android.widget.Toast.makeText(this.getContext(), "The audio message file could not be created: please check that your SD card is plugged in and is not mounted on a computer and try again later.", android.widget.Toast.LENGTH_SHORT).show();
                dismiss();
            }else{
                buildView();
            }
        }

        void stoppedPlaying(){
            play.setText("Play");
        }

        /**
         * Used when recording ends outside the dialog's own buttons, such as at the five-minute
         * limit or when the activity stops. Errors are logged, and the button label is reset
         * either way.
         */
        void stoppedRecording(){
            // stop the recording
            try {
                if (stopRecording()) {
                    // switch the view
                    core.showNext();
                }
            }catch(Exception ex){
                android.util.Log.v("CysatoCore", "Exception stopping recording ["+ex.getMessage()+"]", ex);
            }
            record.setText("Record");
        }

        /**
         * Shows the elapsed recording time from the stored start, or the player position over the
         * duration, for example 00:07/00:12 seven seconds into a twelve-second clip.
         */
        void updateDuration(){
            if(recording!=-1){
                // recording. show the elapsed recording time
                recordElapsedTime.setText(formatMillis(System.currentTimeMillis()-recording, false));
            } else {
                playElapsedTime.setText(formatMillis(player.getCurrentPosition(), false)+"/"+formatMillis(player.getDuration(), false));
            }
        }

        /**
         * Removes the managed dialog so a new one is built next time. It then stops a recording in
         * progress, or playback of the dialog's own clip, which is marked by id 0; other playing
         * messages continue.
         */
        void close(){
            removeDialog(DIALOG_RECORD_AUDIO);
            ard=null;
            if(recording!=-1){
                try {
                    stopRecording();
                }catch(Exception ex){
                    android.util.Log.v("CysatoCore", "Exception stopping recording ["+ex.getMessage()+"]", ex);
                }
            }else if (player!=null && player.isPlaying() && playbackListener!=null && playbackListener.id!=null && playbackListener.id==0l){
                // we're playing a recording.
                player.stop();
            }
        }
        /**
         * Builds both pages, then restores state from the activity. A finished, non-empty
         * recording opens on the play page, and a running recording shows Stop. Playback of
         * another message is stopped, while playback of this clip is reattached to the new Play
         * button.
         */
        void buildView(){
            core=new ViewSwitcher(this.getContext());
            recordView=new RelativeLayout(this.getContext());
            core.addView(recordView);
            playView=new RelativeLayout(this.getContext());
            core.addView(playView);

            RelativeLayout.LayoutParams lp;

            record=new android.widget.Button(this.getContext());
            record.setText("Record");
            // Ids 1, 2 and 3 serve only the RelativeLayout rules within each page, so the two
            // pages can reuse them.
            record.setId(1);
            lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(5, 0, 0, 0);
            recordView.addView(record, lp);
            record.setOnClickListener(this);

            recordCancel=new android.widget.Button(this.getContext());
            recordCancel.setText("Cancel");
            recordCancel.setId(2);
            lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 0, 5, 0);
            recordView.addView(recordCancel, lp);
            recordCancel.setOnClickListener(this);

            recordElapsedTime=new android.widget.TextView(this.getContext());
            recordElapsedTime.setTextColor(text_color);
            recordElapsedTime.setText("00:00");
            lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.RIGHT_OF, 1);
            lp.addRule(RelativeLayout.LEFT_OF, 2);
            lp.setMargins(5, 0, 5, 0);
            recordView.addView(recordElapsedTime, lp);


            play=new android.widget.Button(this.getContext());
            play.setText("Play");
            play.setId(1);
            // A tag of -1 matches the position passed to setupPlayback, which lets the completion
            // listener reset this button to Play.
            play.setTag(Integer.valueOf(-1));
            lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(5, 0, 0, 0);
            playView.addView(play, lp);
            play.setOnClickListener(this);

            sendCancel=new android.widget.Button(this.getContext());
            sendCancel.setText("Cancel");
            sendCancel.setId(2);
            lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 0, 5, 0);
            playView.addView(sendCancel, lp);
            sendCancel.setOnClickListener(this);

            send=new android.widget.Button(this.getContext());
            send.setText("Send");
            send.setId(3);
            lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.LEFT_OF, 2);
            lp.setMargins(0, 0, 5, 0);
            playView.addView(send, lp);
            send.setOnClickListener(this);

            playElapsedTime=new android.widget.TextView(this.getContext());
            playElapsedTime.setText("00:00");
            playElapsedTime.setTextColor(text_color);
            lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.RIGHT_OF, 1);
            lp.addRule(RelativeLayout.LEFT_OF, 3);
            lp.setMargins(5, 0, 5, 0);
            playView.addView(playElapsedTime, lp);

            core.setBackgroundColor(android.graphics.Color.WHITE);
            core.setPadding(0, 5, 0, 0);

            this.setContentView(core);
            this.setTitle("Record Message:");

            // check and set the current state of the player
            if(recording==-1){
                File f=new File(path);
                if(f.exists() && f.length()>0l){
                    // display switcher.
                    core.showNext();
                }
                // currently playing something
                if(player!=null && player.isPlaying()) {
                    if(playbackListener==null || playbackListener.id==null || playbackListener.id!=0l) {
                        // another message is playing: stop it
                        player.stop();
                        if(playbackListener!=null){
                            playbackListener.button=null;
                            playbackListener.id=null;
                            playbackListener.position=null;
                        }
                    }else{
                        // switch the listener to the new button.
                        setupPlayback(0l, -1, play);
                        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                    }
                }
                // not recording. we can play or retry.
            } else {
                // we're recording
                record.setText("Stop");
            }

        }

        @Override
        public void onClick(View v) {

            // The record button toggles. Stopping switches to the play page and prepares the file
            // so its length shows; starting begins a new recording into the prepared file.
            if(v==record) {
                if(recording!=-1){
                    // stop the recording
                    try {
                        if (stopRecording()) {
                            // switch the view
                            core.showNext();
                            // and prepare the player without starting it.
                            playFile(recorderPath, false);
                            // show the duration.
                            updateDuration();
                        }
                    }catch(Exception ex){
                        android.util.Log.v("CysatoCore", "Exception stopping recording ["+ex.getMessage()+"]", ex);
                    }
                } else {
                    // start the recording
                    try {
                        startRecording();
                        record.setText("Stop");
                    }catch(Exception ex){
                        android.util.Log.v("CysatoCore", "Exception starting recording ["+ex.getMessage()+"]", ex);
                    }
                }
            } else if (v==recordCancel){
                // Both cancel buttons close the dialog, delete the recording file and clear
                // recorderPath, so the next dialog prepares a new file.
                if(recorderPath!=null){
                    close();
                    // if the file exists, delete it!
                    File rp=new File(recorderPath);
                    if(rp.exists()){
                        rp.delete();
                    }
                    recorderPath=null;
                }
            } else if (v==sendCancel){
                if(recorderPath!=null){
                    close();
                    // if the file exists, delete it!
                    File rp=new File(recorderPath);
                    if(rp.exists()){
                        rp.delete();
                    }
                    recorderPath=null;
                }
            } else if (v==play){
                // Play toggles playback of the recording and the display tick; a failure to play
                // shows a toast and dismisses the dialog.
                if(recorderPath!=null){
                    if(player.isPlaying()){
                        msgHandler.removeMessages(MSG_UPDATE_DISPLAY_TIME);
                        player.stop();
                        play.setText("Play");
                    }else {
                        try {
                            playFile(recorderPath, true);
                            setupPlayback(0l, -1, (Button)v);
                            msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_DISPLAY_TIME, 500);
                        } catch (Exception ex) {
                            android.widget.Toast.makeText(this.getContext(), "The recorded audio message could not be played. Please try again later.", android.widget.Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    }
                }
            }else if (v==send){
                // Sending closes the dialog, queues the file on the connection and clears
                // recorderPath; the file itself is left to the connection.
                if(recorderPath!=null){
                    close();
                    File rp=new File(recorderPath);
                    connection.queueAudioMessage(Uri.fromFile(rp), rp);
                    recorderPath = null;
                }
            }
        }
    }

    /**
     * Height for the notice bar's text: line count times line height, plus vertical padding, plus
     * 20 px of slack. Three lines of 20 px with no padding give 80.
     */
    int getMessagingHeight(){
        return messaging.getLineCount() * messaging.getLineHeight() + messaging.getPaddingBottom() + messaging.getPaddingTop() + 20;
    }

    /**
     * Static entry point for the host app. It runs a crash report handler once, then installs it
     * as the default handler for uncaught exceptions on every thread.
     */
    public static void setup(final Context context, final String appId, final String product, final String appName) {
        // setup the exception logging handler for the library.
        CrashReportHandler handler=new CrashReportHandler(context, appId, product, appName);
        handler.run();

        // now setup our library based exception handler.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Decodes the status, attachment and audio icons from byte arrays compiled into the library,
     * so no resource files are needed.
     */
    void buildDrawables(){
        online=new BitmapDrawable(BitmapFactory.decodeByteArray(com.cysato.android.binary.Online.bytes, 0, com.cysato.android.binary.Online.bytes.length));
        offline=new BitmapDrawable(BitmapFactory.decodeByteArray(com.cysato.android.binary.Offline.bytes, 0, com.cysato.android.binary.Offline.bytes.length));
        disconnected=new BitmapDrawable(BitmapFactory.decodeByteArray(com.cysato.android.binary.Disconnected.bytes, 0, com.cysato.android.binary.Disconnected.bytes.length));
        attachment=new BitmapDrawable(BitmapFactory.decodeByteArray(com.cysato.android.binary.Attachment.bytes, 0, com.cysato.android.binary.Attachment.bytes.length));
        audio_icon=new BitmapDrawable(BitmapFactory.decodeByteArray(com.cysato.android.binary.AudioIcon.bytes, 0, com.cysato.android.binary.AudioIcon.bytes.length));
        record_icon=new BitmapDrawable(BitmapFactory.decodeByteArray(com.cysato.android.binary.RecordIcon.bytes, 0, com.cysato.android.binary.RecordIcon.bytes.length));
    }

    /**
     * Registers a new transfer's monitor along with its current byte count. It replaces any
     * pending check with one in 10 ms and redraws, so the row switches to its progress bar.
     */
    private void handleUploadStart(Object obj){
        Object[] o=(Object[]) obj;
        String rid=o[0].toString();
        CysatoRemoteConnection.CysatoTransferMonitor monitor=(CysatoRemoteConnection.CysatoTransferMonitor)o[1];

        transfers.put(rid, monitor);
        transferHistory.put(rid, monitor.getTransferredSize());
        // schedule an immediate transfer check.
        msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
        // force update of the adapter.
        adapter.notifyDataSetChanged();
    }

    /**
     * Same handling as handleUploadStart, for incoming files; both share transfers and
     * transferHistory.
     */
    private void handleDownloadStart(Object obj){
        Object[] o=(Object[]) obj;
        String rid=o[0].toString();
        CysatoRemoteConnection.CysatoTransferMonitor monitor=(CysatoRemoteConnection.CysatoTransferMonitor)o[1];

        transfers.put(rid, monitor);
        transferHistory.put(rid, monitor.getTransferredSize());
        // schedule an immediate transfer check.
        msgHandler.removeMessages(MSG_CHECK_TRANSFERS);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 10);
        // force update of the adapter.
        adapter.notifyDataSetChanged();
    }


    /**
     * Polls every tracked transfer. Any change in transferred bytes updates the history and
     * redraws the list, and finished transfers wait so their final state is drawn first. A pass
     * with no change drops the finished ones. Polling repeats every 250 ms while any transfer
     * remains. For example, a transfer going from 9,000 to 10,000 of 10,000 bytes triggers a
     * redraw on one pass and is removed on the next.
     */
    private void checkTransfers(){
        boolean updated=false;
        Iterator<String> i=transfers.keySet().iterator();
        LinkedList<String> completed=new LinkedList<String>();
        String t;
        Long lastSize,currentSize;
        CysatoRemoteConnection.CysatoTransferMonitor mon;
        while(i.hasNext()) {
            t = i.next();
            lastSize=transferHistory.get(t);
            mon=transfers.get(t);
            currentSize=mon.getTransferredSize();
            if(lastSize.longValue()!=currentSize.longValue()){
                // progress has been made and we need to update and mark a change on screen.
                transferHistory.put(t, currentSize);
                updated=true;
            }
            if(mon.getTotalSize()==mon.getTransferredSize()){
                completed.add(t);
            }
        }
        if(updated){
            // this ensures a full refresh
            adapter.notifyDataSetChanged();
        }else{
            // otherwise drop the completed transfers.
            if(completed.size()>0){
                while(!completed.isEmpty()){
                    t=completed.removeFirst();
                    transfers.remove(t);
                    transferHistory.remove(t);
                }
            }
        }

        if(transfers.size()>0) {
            // reschedule
            msgHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFERS, 250);
        }

    }

    /**
     * Formats milliseconds as [HH:]MM:SS with an optional .mmm ending. Hours appear only when
     * there is at least one, and negatives get a leading minus. 3,725,000 ms gives 01:02:05,
     * 65,432 ms with the ending gives 01:05.432, and -1,500 ms gives -00:01.
     */
    private static String formatMillis(long millis, boolean trailer){
        StringBuilder sb=new StringBuilder(12);
        if(millis<0l) {
            sb.append('-');
            millis = Math.abs(millis);
        }
        long hours=millis/(3600*1000);
        if(hours>0l){
            String hour="0"+hours;
            // Hours are padded to two digits but never cut: 5 gives 05, 12 gives 12 and 123 gives
            // 123.
            sb.append(hour.length()>2?hour.substring(1):hour);
            sb.append(":");
        }
        String minute="0"+(millis%(3600*1000))/(60*1000);
        sb.append(minute.substring(minute.length()-2));
        sb.append(":");
        String second="0"+(millis%(60*1000))/1000;
        sb.append(second.substring(second.length()-2));
        if(trailer){
            sb.append(".");
            String msec="00"+(millis%1000);
            sb.append(msec.substring(msec.length()-3));
        }
        return sb.toString();
    }
}
