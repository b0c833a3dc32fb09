package com.cysato.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;

import com.cysato.android.websocket.WebSocket;
import com.cysato.android.websocket.WebSocketEventHandler;
import com.cysato.android.websocket.WebSocketException;
import com.cysato.android.websocket.WebSocketMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This is the root Cysato instance. You instantiate this object using the host object and
 * it manages the connection for you, interfacing the incoming and outgoing messages.
 * It also stores information in the database. Use the method createImageFile() to create a new
 * file to hold your captured images. Use createAudioFile() to create a new file
 * to hold your captured audio. The created file names are unique, so they do not
 * clobber other files on disk.
 * <p>
 * Messages sent or received trigger onMessage events on the Cysato host.
 */
public class CysatoRemoteConnection implements Runnable {
	/** Use this filter to update the user email. The associated value is the user email. */
	public static final String CYSATO_ACTION_UPDATE_EMAIL = "CysatoRemoteConnection.UPDATE_EMAIL";
	/** Use this filter to update the user name. The associated value is the user name. */
	public static final String CYSATO_ACTION_UPDATE_NAME = "CysatoRemoteConnection.UPDATE_NAME";
	/** Use this filter to update user context. The associated value is the context. */
	public static final String CYSATO_ACTION_UPDATE_CONTEXT = "CysatoRemoteConnection.UPDATE_CONTEXT";
	/**
	 * The update broadcasts are taken only from holders of the permission named by the package name
	 * followed by this: the app declares it with signature protection and uses it.
	 */
	public static final String CYSATO_PERMISSION_UPDATE = ".permission.CYSATO_UPDATE";
	/** 
	 * Ordered broadcast sent when a URL is received. Set the result code to RESULT_OK if you
	 * handle the URL yourself; otherwise the host's onUrl is called. The associated value is the URL.
	 */
	public static final String CYSATO_ACTION_URL_NOTIFICATION = "CysatoRemoteConnection.URL_NOTIFICATION";
	/** The key in the intent containing the URL. */
	public static final String CYSATO_EXTRA_URL = "CysatoRemoteConnection.URL";

	static final int THUMBNAIL_WIDTH = 96;
	static final int THUMBNAIL_HEIGHT = 96;

	private static final String TAG = "com.cysato.android.RemoteConnection";
	private static final int VERSION = 2;
	private static final String AUTH_BASE_URI = System.getProperty("cysato.auth.url", "https://babble.cysato.com/auth/");
	private static final String PENDING_BASE_URI = System.getProperty("cysato.pending.url", "https://api.cysato.com/pending/");
	private static final String CHAT_BASE_URI = "wss://babble.cysato.com/live/";
	private static final int PENDING_TYPE_CONNECT = 1;
	private static final int PENDING_TYPE_MESSAGE = 2;
	private static final int PENDING_TYPE_OPERATOR_ONLINE = 3;
	private static final int PENDING_TYPE_OPERATOR_OFFLINE = 4;
	private static final int PENDING_TYPE_URL = 5;
	private static final int PENDING_TYPE_DISCONNECT = 6;
	private static final int PENDING_TYPE_RECONNECT_FAILED = 7;
	private static final int PENDING_TYPE_AUTH_FAILED = 8;
	private static final int PENDING_TYPE_QUEUED = 9;
	private static final int PENDING_TYPE_COMPLETED = 10;

	private static final int CHECK_PENDING_MESSAGES = 1;
	private static final long INITIAL_CHECK_PENDING_INTERVAL = 30000L;
	private static final long INCREMENTAL_CHECK_PENDING_INTERVAL = 60000L;
	
	private boolean disabled, idled, connecting, transitioning, operatorOnline, peerRequested;
	private Host parent;
	private BroadcastReceiver receiver;
	private DbAdapter mDbHelper;
	private String deviceId, authblock;
	private Vector<Pending> pending;
	private URLClient client;
	private URI gatewayURI;
	private WebSocket webSocket;
	private String appname;
	private boolean connected, available, canWriteExternal;
	private Context context;
	private ConcurrentLinkedQueue<String> outbound;
	private ExecutorService exec;
	private SimpleDateFormat sdf;
	private WebSocketEventHandler wshandler = new WebSocketEventHandler() {
		public void onClose() {
			if (!CysatoRemoteConnection.this.idled) {
				CysatoRemoteConnection.this.processClose(0,"unknown",true);
			}
		    CysatoRemoteConnection.this.idled = false;
		    CysatoRemoteConnection.this.connecting = false;
			CysatoRemoteConnection.this.connected = false;
			CysatoRemoteConnection.this.available = false;
        }
		public void onMessage(WebSocketMessage message) {
			CysatoRemoteConnection.this.processMessage(message.getText());
        }
		public void onOpen() {
			CysatoRemoteConnection.this.startTransmissions();
			CysatoRemoteConnection.this.processOpen();
        }
		public void onPing(WebSocketMessage message) {
			try {
				CysatoRemoteConnection.this.webSocket.sendPong(message.getMessage());
			} catch (WebSocketException e) {
	            Log.v(TAG,"Exception sending pong ["+e.getMessage()+"]",e);
			}
        }
		public void onPong(WebSocketMessage message) {
        }
	};
	private Runnable transmissions = new Runnable() {
		public void run() {
			while (CysatoRemoteConnection.this.available) {
				String s = CysatoRemoteConnection.this.outbound.poll();
				if (s==null) {
					// nothing to do... sleep for a bit!
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					continue;
				}
				try {
					// check for a disconnect...
					if (CLOSE==s)
						CysatoRemoteConnection.this.webSocket.close();
					else // send it.
						CysatoRemoteConnection.this.webSocket.send(s);
				} catch (WebSocketException e) {
		            Log.v(TAG,"Exception sending message ["+e.getMessage()+"]",e);
				}
			}
			// if we're outside of this loop, we should clear the buffer...
			CysatoRemoteConnection.this.outbound.clear();
		}
	};
	private static final String CLOSE = "CLOSE";
	private static boolean keepAliveChecked = false;
	private TimerHandler handler;
	private long checkPendingDuration;
	private CysatoPendingMessageListener checkListener = new CysatoPendingMessageListener() {
		public void pendingMessageCount(int i) {
        	if (i>0) {
        		if (!CysatoRemoteConnection.this.disabled && !CysatoRemoteConnection.this.connecting && !CysatoRemoteConnection.this.connected && !CysatoRemoteConnection.this.transitioning && CysatoRemoteConnection.this.parent!=null)
        			CysatoRemoteConnection.this.start();
        	}
        };
		public void pendingMessageLookupFailed() {
        }
	};
	
	class TimerHandler extends Handler {
		TimerHandler(Context c) {
			super(c.getMainLooper());
		}
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CHECK_PENDING_MESSAGES:
	        	    // reschedule this thing.
					if (!CysatoRemoteConnection.this.disabled && !CysatoRemoteConnection.this.connecting && !CysatoRemoteConnection.this.connected && !CysatoRemoteConnection.this.transitioning && CysatoRemoteConnection.this.parent!=null) {
		        	    if (CysatoRemoteConnection.this.checkPendingDuration==INITIAL_CHECK_PENDING_INTERVAL)
		        	    	CysatoRemoteConnection.this.checkPendingDuration = INCREMENTAL_CHECK_PENDING_INTERVAL;
		        	    else
		        	    	if (CysatoRemoteConnection.this.checkPendingDuration < (30l * INCREMENTAL_CHECK_PENDING_INTERVAL))
		        	    		CysatoRemoteConnection.this.checkPendingDuration+=INCREMENTAL_CHECK_PENDING_INTERVAL;
		    	            CysatoRemoteConnection.this.handler.sendEmptyMessageDelayed(CHECK_PENDING_MESSAGES, CysatoRemoteConnection.this.checkPendingDuration);
	        			CysatoRemoteConnection.this.checkForMessages(CysatoRemoteConnection.this.parent.getAppId());
        			}
					break;
			}
		}
	};
	/**
	 * Instantiate a new instance of the remote connection. We will open the database
	 * and create a new client. To connect to the chatserver, call <code>start()</code>
	 * @param parent the host of the instance. IE: the activity this instance is running in.
	 */
	public CysatoRemoteConnection(Host parent) {
		// sanity checks
		if (parent==null) throw new NullPointerException("Host can not be null");
		if (parent.getContext()==null) throw new NullPointerException("Context can not be null");
		if (!CysatoRemoteConnection.keepAliveChecked) {
			CysatoRemoteConnection.keepAliveChecked = true;
			// disable HTTP keep-alive below API level 8
			if (Integer.parseInt(Build.VERSION.SDK)<8)
				System.setProperty("http.keepAlive","false");
		}
		PackageManager pm = parent.getContext().getPackageManager();
		if (PackageManager.PERMISSION_GRANTED==pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",parent.getContext().getPackageName()))
			canWriteExternal = true;
		else
			canWriteExternal = false;
		// now do the rest.
		this.parent = parent;
		authblock = null;
		disabled = false;
		idled = false;
		connecting = false;
		transitioning = false;
		operatorOnline = false;
		peerRequested = false;
		appname = pm.getApplicationLabel(parent.getContext().getApplicationInfo()).toString();
		mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
		mDbHelper.open();
		loadDeviceId();
		pending = new Vector<Pending>(5);
		StringBuilder sb = new StringBuilder(1024);
		sb.append("Android Cysato 1.0; ");
		sb.append("OS Version: "+System.getProperty("os.version")+"(");
		sb.append(android.os.Build.VERSION.INCREMENTAL+");");
		sb.append("OS API Level: "+android.os.Build.VERSION.SDK_INT);
		sb.append(";Device: "+android.os.Build.DEVICE);
		sb.append("; Model: "+android.os.Build.MODEL);
		sb.append(" ("+android.os.Build.PRODUCT+")");
		client = new URLClient(sb.toString());
		webSocket = null;
		connected = false;
		available = false;
		outbound = new ConcurrentLinkedQueue<String>();
		exec = Executors.newSingleThreadExecutor();
		sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		try {
			gatewayURI = new URI(CysatoRemoteConnection.CHAT_BASE_URI+VERSION);
		} catch (URISyntaxException x) {
			Log.v(TAG,CysatoRemoteConnection.CHAT_BASE_URI+VERSION+" is not a valid WebSocket URI");
		} catch (Exception x) {
			Log.v(TAG,"Exception connecting to server [" + x.getMessage()+"]", x);
		}
		setupReceiver();
		handler = new TimerHandler(parent.getContext());
	}
	void loadDeviceId() {
		this.deviceId = this.mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
		if (this.deviceId==null) {
			this.deviceId = UUID.randomUUID().toString();
			this.mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", this.deviceId);
		}
	}
	private void setupReceiver() {
		this.context = this.parent.getContext();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(CysatoRemoteConnection.CYSATO_ACTION_UPDATE_NAME);
		iFilter.addAction(CysatoRemoteConnection.CYSATO_ACTION_UPDATE_EMAIL);
		iFilter.addAction(CysatoRemoteConnection.CYSATO_ACTION_UPDATE_CONTEXT);
		this.receiver = new UpdateReceiver();
		this.context.registerReceiver(this.receiver, iFilter, this.context.getPackageName()+CYSATO_PERMISSION_UPDATE, null);
	}
	private void teardownReceiver() {
		if (this.receiver!=null) {
			this.context.unregisterReceiver(this.receiver);
			this.context = null;
			this.receiver = null;
		}
	}
	class UpdateReceiver extends BroadcastReceiver {
		public void onReceive(Context ctx, Intent intent) {
			CysatoRemoteConnection.this.processIntent(intent);
		}
	}
	/**
	 * Broadcasts a new user context to the running connection.
	 */
	public static void updateContext(Context c, String value) {
		if (value!=null) {
			Intent i = new Intent();
			i.setAction(CYSATO_ACTION_UPDATE_CONTEXT);
			i.putExtra(Intent.EXTRA_SUBJECT, value);
			c.sendBroadcast(i);
		}
	}
	/**
	 * Broadcasts a new user email to the running connection. Blank values are ignored.
	 */
	public static void updateEmail(Context c, String value) {
		if (value!=null && !"".equals(value.trim())) {
			Intent i = new Intent();
			i.setAction(CYSATO_ACTION_UPDATE_EMAIL);
			i.putExtra(Intent.EXTRA_SUBJECT, value.trim());
			c.sendBroadcast(i);
		}
	}
	/**
	 * Broadcasts a new user name to the running connection.
	 */
	public static void updateName(Context c, String value) {
		if (value!=null) {
			Intent i = new Intent();
			i.setAction(CYSATO_ACTION_UPDATE_NAME);
			i.putExtra(Intent.EXTRA_SUBJECT, value);
			c.sendBroadcast(i);
		}
	}
	public static CysatoURLCallback onURLReceived(Context c, onURLReceivedListener listener) {
		return new CysatoURLCallback(c.getApplicationContext(), listener);
	}
	/**
	 * Decodes a netstring ("length:data,"). Returns null if the input is not a valid netstring.
	 */
	public static String netstring_decode(String s) {
		String decoded = null;
		if (s!=null) {
			int colon = s.indexOf(':');
			if (colon!=-1) {
				int length = s.length();
				try {
					// the declared length covers everything between the colon and the trailing comma
					if (Integer.parseInt(s.substring(0, colon))==length-colon-2)
						decoded = s.substring(colon+1, length-1);
				} catch (Exception ignored) {}
			}
		}
		return decoded;
	}
	/**
	 * Encodes a string as a netstring ("length:data,").
	 */
	public static String netstring_encode(String s) {
		int length = s.length();
		StringBuilder sb = new StringBuilder(length+6);
		sb.append(String.valueOf(length)).append(':').append(s).append(",");
		return sb.toString();
	}
	/**
	 * Implemented by the component hosting the connection. It supplies the
	 * registration data and receives the connection and message events.
	 */
	public interface Host {
		public void authError(String error);
		/** Return the associated Android context. */
		public Context getContext();
		/** Return the app ID provided when registering with Cysato. */
		public String getAppId();
		/** Return the platform used when registering with Cysato. */
		public String getPlatform();
		/** Return the platform version that was used when registering with Cysato. */
		public String getVersion();
		public String getPermission();
		/**
		 * Return a JSON Object describing the user. It is sent along with the
		 * authentication request.
		 */
		public JSONObject getUserData();
		/** 
		 * Return the id of the peer to talk to directly. Return null if none. 
		 */
		public String getPeer();
		/** 
		 * Return the permission token string with which to connect to the peer. Return null if none. 
		 */
		public String getPeerPermission();
		/** 
		 * Called if there was an issue authenticating the device.
		 */
		public void onAuthFailed(Exception x);
		/**
		 * Called when the service is disabled and can no longer be used on the device.
		 */
		public void onServiceDisabled();
		/**
		 * Called when the service is not available.
		 */
		public void onServiceUnavailable();
		/**
		 * Called when the server reports a connection error during authentication.
		 */
		public void onConnectionError();
		/**
		 * Called when you connect to the service. 
		 * Triggered by a "connected" stat message from the server.
		 */
		public void onConnect();
		/**
		 * Called when the connection closes before it was established.
		 */
		public void onReconnectFailed(int errCode, String reason, boolean clean);
		/**
		 * Called when an established connection closes.
		 */
		public void onDisconnect(int errCode, String reason, boolean clean);
		/**
		 * Called when the server signals that it is done.
		 * Triggered by a "done" message from the server.
	 	 */
		public void onConnectionCompleted();
		/**
		 * Called when the connection has gone idle. The connection will be closed
		 * and pending messages are checked periodically. Triggered by an "idle" message from
		 * the server.
     	 */
		public void onConnectionIdle();
		/**
		 * Called when the given peer comes online. 
		 */
		public void onPeerOnline(String peer, String name);
		/**
		 * Called when the given peer goes offline. 
		 */
		public void onPeerOffline(String peer, String name);
		/**
		 * Called when the operator comes online. 
		 * Triggered by an "operatoronline" message from
		 * the server.
		 */
		public void onOperatorOnline();
		/**
		 * Called when the operator goes offline. 
		 * Triggered by an "operatoroffline" message from
		 * the server.
		 */
		public void onOperatorOffline();
		/**
		 * Called when a message is sent, received or updated.
		 */
		public void onMessage(ChatMessage msg);
		/**
		 * Called when a URL is delivered.
		 * Triggered by an "url" message from
		 * the server.
		 */
		public void onUrl(String url);
		public void onNewMessages();
		/**
		 * This method will be called with a CysatoTransferMonitor on the 
		 * progress of the upload. It is called on a background thread.
		 */
		public void onUploadStart(String remoteid, CysatoTransferMonitor monitor);
		/**
		 * This method will be called with a CysatoTransferMonitor on the 
		 * progress of the download. It is called on a background thread.
		 */
		public void onDownloadStart(String remoteid, CysatoTransferMonitor monitor);
	}
	/**
	 * Whether the WebSocket has been created.
	 */
	public boolean ready() {
		return this.webSocket!=null;
	}
	public void start() {
		// load up the exeucutor
		if (this.exec.isShutdown())
			this.exec = Executors.newSingleThreadExecutor();
		this.exec.execute(this);
	}
	/** 
	 * Call this to connect to the chat server. 
	 *
	 */
	void connect() {
		if (!this.disabled && this.webSocket!=null && !this.connected) {
			try {
				this.webSocket.connect();
			} catch (WebSocketException x) {
				Log.v(TAG, "Exception connecting [" + x.getMessage()+"]", x);
			}
		}
	}
	/** 
	 * Call this to disconnect from the chat server. 
	 *
	 */
	public void disconnect() {
		if (this.webSocket!=null && this.connected) {
			this.send_data(CysatoRemoteConnection.CLOSE);
		}
	}
	/**
	 * Call this method to shutdown the remote connection.
	 */
	public void shutdown() {
		this.teardownReceiver();
		if (this.handler!=null) this.handler.removeMessages(CHECK_PENDING_MESSAGES);
		this.exec.shutdown();
		if (this.mDbHelper!=null)
			this.mDbHelper.close();
	}
	/**
	 * Use this to check whether or not the connection is open with the chat server.
	 */
	public boolean connected() { return this.connected; }
	/**
	 * Use this to check whether or not the operator is online.
	 */
	public boolean isOperatorOnline() { return this.operatorOnline; }
	/**
	 * Use this to check whether or not the connection is being constructed with the chat server.
	 */
	public boolean connecting() { return this.connecting; }
	/**
	 * Use this to check whether a host transition is in progress.
	 */
	public boolean isTransitioning() { return this.transitioning; }
	/**
	 * Detaches the current host. While no host is attached, events are kept in the
	 * pending queue. Useful if you need to pause (ie: capture an image) while in an
	 * ongoing chat session.
	 * <p>
	 * Call endTransition() from the new host to attach it.
	 */
	public void startTransition() {
		this.transitioning = true;
		this.teardownReceiver();
		this.parent = null;
		// close the database
		if (this.mDbHelper!=null) {
			this.mDbHelper.close();
			this.mDbHelper = null;
		}
		this.handler.removeMessages(CHECK_PENDING_MESSAGES);
		this.handler = null;
	}
	/**
	 * Use this to ensure that the CysatoRemoteConnection passes things to the 
	 * host after a transition phase.
	 * Attaches the new host so that the onXXX methods are passed to it and don't
	 * go in the pending queue.
	 */
	public void endTransition(Host parent) {
		this.transitioning = false;
		// sanity checks
		if (parent==null) throw new NullPointerException("Host can not be null");
		if (parent.getContext()==null) throw new NullPointerException("Context can not be null");

		this.parent = parent;
		// reopen the database
		this.setupReceiver();
		this.mDbHelper = new DbAdapter(parent.getContext(), parent.getAppId());
		this.mDbHelper.open();
		this.handler = new TimerHandler(this.context);
		if (this.idled)
			this.handler.sendEmptyMessageDelayed(CHECK_PENDING_MESSAGES, this.checkPendingDuration);
	}
	static class PendingMessageChecker extends Thread {
		CysatoPendingMessageListener listener;
		Context c;
		String appId;
		String deviceid;
		PendingMessageChecker(Context c, String appId, String deviceid, CysatoPendingMessageListener listener) {
			this.listener = listener;
			this.c = c;
			this.appId = appId;
			this.deviceid = deviceid;
		}
		public void run() {
            DbAdapter mDbHelper = null;
            boolean countReceived = false;
            try {
                mDbHelper = new DbAdapter(this.c, this.appId);
                mDbHelper.open();
                JSONObject message = CysatoRemoteConnection.checkPendingMessages(mDbHelper, this.appId, this.deviceid, false);
            	if (message!=null && message.has("count")) {
            		countReceived = true;
            		if (listener!=null)
		            	this.listener.pendingMessageCount(message.getInt("count"));
            	}
            } catch (Exception x) {
                Log.e(TAG, "Exception checking pending messages ["+x.getMessage()+"]", x);
            } finally {
            	if (mDbHelper!=null) try {
                    mDbHelper.close();
            	} catch (Exception x) {/* ignore */}
            }
        	if (!countReceived && this.listener!=null)
        		this.listener.pendingMessageLookupFailed();

			this.listener = null;
			this.c = null;
		}
	}
	/**
	 * Checks in the background whether there are pending messages. The
	 * result is delivered to the given CysatoPendingMessageListener.
	 * If no device id is given, the stored one is used (and created if missing).
	 */
	public static void checkPendingMessages(Context c, String appId, String deviceid, CysatoPendingMessageListener listener) {
		(new PendingMessageChecker(c, appId, deviceid, listener)).start();
	}
	static JSONObject checkPendingMessages(DbAdapter dbhelper, String appid, String deviceid, boolean delete) throws IOException,JSONException {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("Android Cysato 1.0; ");
		sb.append("OS Version: "+System.getProperty("os.version")+"(");
		sb.append(android.os.Build.VERSION.INCREMENTAL+");");
		sb.append("OS API Level: "+android.os.Build.VERSION.SDK_INT);
		sb.append(";Device: "+android.os.Build.DEVICE);
		sb.append("; Model: "+android.os.Build.MODEL);
		sb.append(" ("+android.os.Build.PRODUCT+")");
		URLClient funcs = new URLClient(sb.toString());
		StringBuilder form = new StringBuilder(300);
		form.append("appid=");
		form.append(URLEncoder.encode(appid));
		if (deviceid==null) {
			deviceid = dbhelper.getProperty("com.cysato.android.KEY_DEVICEID");
			if (deviceid==null) {
				deviceid = UUID.randomUUID().toString();
				dbhelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceid);
			}
		}
		form.append("&deviceid=");
		form.append(URLEncoder.encode(deviceid));
		try {
			String raw = funcs.executePost(CysatoRemoteConnection.PENDING_BASE_URI+VERSION, form.toString());
			if (raw!=null) { // got something back!
				JSONTokener parser = new JSONTokener(raw);
				return (JSONObject)parser.nextValue();
			}
		} catch (SSLException sx) {
			// ignored, no result
		}
		return null;
	}
	void checkForMessages(String appId) {
		(new PendingMessageChecker(this.context, appId, this.deviceId, this.checkListener)).start();
	}
	public void run() {
		if (this.connected)
			// if we have an established connection, let's just flush the pending buffer
			this.flushPending();
		else 
			if (this.disabled) {
				this.parent.onServiceDisabled();	
			} else { // try to connect
				this.connecting = true;
		        try {
					if (this.parent==null) {
						try { Thread.sleep(5000); } catch (Exception ignored) {} // sleep for 5 seconds!
					}
					if (this.parent!=null) {
						{
							  // okay, first, let's fire off a chat open request.
			                  StringBuilder payload = new StringBuilder(300);
			                  payload.append("appid=");
			                  payload.append(URLEncoder.encode(this.parent.getAppId()));
			                  payload.append("&deviceid=");
			                  payload.append(URLEncoder.encode(this.deviceId));
			                  payload.append("&platform=");
			                  payload.append(URLEncoder.encode(this.parent.getPlatform()));
			                  payload.append("&version=");
			                  payload.append(URLEncoder.encode(this.parent.getVersion()));
			                  payload.append("&userdata=");
			                  payload.append(URLEncoder.encode(this.parent.getUserData().toString()));
			                  String raw = this.client.executePost(AUTH_BASE_URI+VERSION,payload.toString());
			                  if (raw!=null) { // got something back!
			                        JSONTokener parser = new JSONTokener(raw);
			                        JSONObject message = (JSONObject)parser.nextValue();
			                        if (message.has("auth")) {
			                        	this.authblock = message.getString("auth");
			                        	if (message.has("gateway")) {
			                        		try {
			                        			this.gatewayURI = new URI(message.getString("gateway"));
			                        		} catch (URISyntaxException x) {
			        						Log.v(TAG,CHAT_BASE_URI+VERSION+" is not a valid WebSocket URI");
			                        		}
			                        	}
			            				if (this.webSocket==null) {
			            					this.webSocket = new WebSocket(this.gatewayURI);
			                				this.webSocket.setEventHandler(this.wshandler);
			            				}
			            				this.connect();
			                        } else {
			                        	this.connecting = false;
			                        	// if there is an error field, let's respond to it.
			                        	if (message.has("err")) {
			                        		if ("disabled".equals(message.getString("err"))) {
			                        			this.parent.onServiceDisabled();
			                        			this.disabled = true;
			                        		} else {
			                        			if ("connectionerror".equals(message.getString("err")))
			                        				this.parent.onConnectionError();
			                        			else 
			                        				this.parent.onServiceUnavailable();
			                        		}
				            			}
			                        }
			                } else {
		                		this.connecting = false;
		                		this.parent.onAuthFailed(null);
		                	}
						}
					}
				} catch (Exception x) {
					this.connecting = false;
					Log.v(TAG, "Exception opening chat session:" + x.getMessage()+"["+x.getCause()+"]", x);
					if (this.parent!=null)
						this.parent.onAuthFailed(x);
					else
						this.pending.add(new Pending(PENDING_TYPE_AUTH_FAILED,new Object[]{x}));
					Throwable c = x.getCause();
					while (c!=null) {
						Log.v(TAG, "Exception opening chat session:" + c.getMessage(), c);
						if (c.getCause()==null)
							break;
						c = c.getCause();
					}
				}
			}
	}
	void flushPending() {
		// called when we have to flush the contents to the interface.
		if (this.parent!=null && this.pending.size()>0) {
			Pending p = this.pending.remove(0);
			while (p!=null) {
				switch (p.type) {
					case PENDING_TYPE_AUTH_FAILED:
							this.parent.onAuthFailed((Exception)p.blob[0]);
						break;
					case PENDING_TYPE_QUEUED:
							this.send_data(p.blob[0].toString());
						break;
					case PENDING_TYPE_CONNECT:
							// connected while no host was attached: do now what the connected stat does
							this.processMessage("{\"type\":\"stat\",\"value\":\"connected\"}");
						break;
					case PENDING_TYPE_COMPLETED:
							this.parent.onConnectionCompleted();
						break;
					case PENDING_TYPE_DISCONNECT:
							this.parent.onDisconnect(((Integer)p.blob[0]).intValue(),p.blob[1].toString(),((Boolean)p.blob[2]).booleanValue());
						break;
					case PENDING_TYPE_RECONNECT_FAILED:
							this.parent.onReconnectFailed(((Integer)p.blob[0]).intValue(),p.blob[1].toString(),((Boolean)p.blob[2]).booleanValue());
						break;
					case PENDING_TYPE_OPERATOR_ONLINE:
							this.parent.onOperatorOnline();
						break;
					case PENDING_TYPE_OPERATOR_OFFLINE:
							this.parent.onOperatorOffline();
						break;
					case PENDING_TYPE_MESSAGE:
						if (this.mDbHelper!=null) this.mDbHelper.saveMessage((ChatMessage)p.blob[0]);
						this.parent.onMessage((ChatMessage)p.blob[0]);
						break;
					case PENDING_TYPE_URL:
						if (this.mDbHelper!=null) this.mDbHelper.saveMessage((ChatMessage)p.blob[0]);
						this.parent.onMessage((ChatMessage)p.blob[0]);
						this.forwardURL(p.blob[1].toString());
						break;
				}
				p = this.pending.isEmpty() ? null : this.pending.remove(0);
			}
		}
	}

    class CountingOutputStream extends OutputStream implements CysatoTransferMonitor {
        private final OutputStream proxy;
        private long total;
        private long count;
        
        /**
         * Constructs a new CountingOutputStream.
         * @param proxy the target OutputStream
         */
        public CountingOutputStream(final OutputStream proxy, Long total) {
          super();
          count = 0;
          assert proxy != null;
          this.proxy = proxy;
          this.total = total;
        }
        
        /**
         * @see java.io.OutputStream#write(int)
         */
        @Override
        public void write(final int b) throws IOException {
          ++count;
          this.proxy.write(b);
        }
        
        /**
         * @see java.io.OutputStream#write(byte[])
         */
        @Override
        public void write(final byte[] bts) throws IOException {
          count += bts.length;
          this.proxy.write(bts);
        }
        
        /**
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
          count += len;
          this.proxy.write(b, off, len);
        }
        
        /**
         * @see java.io.OutputStream#flush()
         */
        @Override
        public void flush() throws IOException {
          this.proxy.flush();
        }
        
        /**
         * @see java.io.OutputStream#close()
         */
        @Override
        public void close() throws IOException {
          this.proxy.close();
        }

        public long getTotalSize() {
        	return total;
        }
        public long getTransferredSize() {
            if (count<0 || count>Long.MAX_VALUE) { throw new IllegalStateException("out bytes exceeds Long.MAX_VALUE: "+count); }
            return count;
        }
        
        /**
         * Set the byte count back to 0.
         */
        public void reset() { count = 0; }
      }
    class CountingInputStream extends FilterInputStream implements CysatoTransferMonitor {
    	private long total;
    	private long byteCount = 0;
	    public CountingInputStream (InputStream in, long total) {
			super(in);
			this.total = total;
		}
		public long getTotalSize() {
			return total;
		}
		public long getTransferredSize() {
			return byteCount;
		}
		public int read() throws IOException {
			int result = super.read();
			this.byteCount+=(result >= 0 ? 1 : 0);
			return result;
		}
		public int read(byte[] b, int off, int len) throws IOException {
			int result = super.read(b, off, len);
			this.byteCount+=(result >= 0 ? result : 0);
			return result;
		}
    }
	/**
	 * The CysatoTransferMonitor interface defines a mechanism for 
	 * estimating the upload or download progress of data transfers. 
	 * It defines the methods you need to implement to use the interface.
	 */
	public interface CysatoTransferMonitor {

		/** The total number of bytes to transfer. */
		long getTotalSize();
		
		/** The number of bytes so far transferred. */
		long getTransferredSize();
	}
	public interface onURLReceivedListener {
		boolean onURLReceived(Context c, String url);
	}
	void forwardURL(final String url) {
		if (this.parent!=null) {
			Intent i = new Intent();
			i.setPackage(this.parent.getContext().getPackageName());
			i.setAction(CYSATO_ACTION_URL_NOTIFICATION);
			i.putExtra(CYSATO_EXTRA_URL,url);
			this.parent.getContext().sendOrderedBroadcast(i, null, new BroadcastReceiver() {
				public void onReceive(Context c, Intent intent) {
					if (this.getResultCode() != Activity.RESULT_OK)
					{
						if (CysatoRemoteConnection.this.parent!=null)
							CysatoRemoteConnection.this.parent.onUrl(url);
					}
				}
			}, null, 0, null, null);
		}
	}
	/**
	 * Returns the device ID being used with this 
	 * installation.
	 */
	public String getDeviceID() { return this.deviceId; }
	void processMessage(String text) {
		try {
                        JSONTokener parser = new JSONTokener(text);
                        JSONObject message = (JSONObject)parser.nextValue();
                        boolean needsThumb = false;
                        if (message.has("type")) {
                              if ("ping".equals(message.get("type"))) {
                            	  try {
                                      JSONObject ret = new JSONObject();
                                      ret.put("type","pong");
                                      this.send_data(ret.toString());
                            	  } catch (JSONException x) {
         	                            Log.v(TAG,"Exception sending message ["+x.getMessage()+"]",x);
                            	  }                      	  
                              } else {
                            	  if ("queue".equals(message.get("type")) && message.has("auth") && message.has("date") && message.has("url") && message.has("use")) {
                            		  // special handling for an operator requesting an upload of the image!
                                      String auth = message.getString("auth");
                                      String date = message.getString("date");
                                      String url = message.getString("url");
                                      String use = message.getString("use");
                                      ChatMessage queued = this.mDbHelper.loadMessageUsingRemoteID(use);
                                      if (queued!=null) processQueuedMessage(queued, url, auth, date);
                            	  } else {
		                                if ("msg".equals(message.get("type")) && message.has("from") && message.has("body")) {
		                                      ChatMessage msg = new ChatMessage();
		                                      msg.type = "msg";
		                                      if (message.has("as")) {
		                                    	  msg.subtype = message.getString("as");
		                                      } else {
		                                    	  msg.subtype = "text";
		                                      }
		                                      msg.body = message.getString("body");
		                                      msg.from = message.getString("from");
		                                      msg.remoteId = message.getString("rid");
		                                      msg.sender = message.getString("sender");
		                                      msg.created = null;
		                                      if (message.has("stamp")) {
		                                            Time t = new Time();
		                                            if (t.parse3339(message.getString("stamp")))
		                                                  msg.created =  t.toMillis(true);
		                                      }
		                                      if (msg.created==null)
		                                            msg.created = System.currentTimeMillis();
		                                      msg.queued = ChatMessage.NOT_QUEUED; // inbound message
		                                      if ("text".equals(msg.subtype)) {
		                                    	  msg.context = "delivered";
		                                      } else
		                                    	  if ("image".equals(msg.subtype)) {
		                                    		  msg.context = "pending";
		                                    		  if (message.has("url") && message.has("size") && message.has("thumb") && message.has("thumbsize")) {
		                                    			  msg.setAttribute("url", message.getString("url"));
		                                    			  msg.setAttribute("size", message.getLong("size"));
		                                    			  msg.setAttribute("thumb", message.getString("thumb"));
		                                    			  msg.setAttribute("thumbsize", message.getLong("thumbsize"));
		                                    			  if (this.mDbHelper!=null) this.mDbHelper.saveMessage(msg);
		                                    			  this.downloadThumb(msg);
		                                    			  needsThumb=true;
		                                    		  }
		                                    	  } else
			                                    	  if ("audio".equals(msg.subtype)) {
			                                    		  msg.context = "pending";
			                                    		  if (message.has("url") && message.has("size") && message.has("format") && message.has("duration")) {
			                                    			  msg.setAttribute("url", message.getString("url"));
			                                    			  msg.setAttribute("size", message.getLong("size"));
			                                    			  msg.setAttribute("format", message.getString("format"));
			                                    			  String s = message.getString("duration");
			                                    			  String[] ss = s.split(":");
			                                    			  StringBuilder duration = new StringBuilder(10);
			                                    			  for (int i = 0; i < ss.length; i++) {
			                                    				  if (!"00".equals(ss[i]) || duration.length()>0) {
			                                    					  if (duration.length()>0) duration.append(":");
			                                    					  // this is to strip out decimals
			                                    					  int k = ss[i].indexOf(".");
			                                    					  if (k!=-1)
			                                    						  duration.append(ss[i].substring(0, k));
			                                    					  else
			                                    						  duration.append(ss[i]);
			                                    				  }
			                                    			  }
			                                    			  if (duration.length() < 3) duration.insert(0, "00:");
			                                    			  msg.setAttribute("duration", duration.toString());		                                    			  
			                                    		  }
			                                    	  }
		                                      if (!needsThumb && this.mDbHelper!=null)
		                                            this.mDbHelper.saveMessage(msg);
		                                      if (this.parent!=null) {
		                                    	  if (!needsThumb) {
		                                    		  this.parent.onMessage(msg);
		                                    	  }
		                                      } else {
		                                            this.pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[] {msg}));
		                                      }
		                                } else {
		                                      if ("stat".equals(message.get("type")) && message.has("value")) {
		                                            String value = message.getString("value");
		                                            if ("connected".equals(value)) {
		                                                  this.connected = true;
		                                                  this.connecting = false;
		                                                  if (this.parent==null) { // the rest waits until a host is attached
		                                                	  this.pending.add(new Pending(PENDING_TYPE_CONNECT));
		                                                	  return;
		                                                  }
		                                                  // let's attempt to seed our peer request. We can only send this once.
		                                                  if (!this.peerRequested) {
			                                            	  this.peerRequested = true;
		                                            		  String peer = this.parent.getPeer();
		                                            		  if (peer!=null) {
		                                            			  try {
		                                                              JSONObject ret = new JSONObject();
		                                                              ret.put("type","peer");
		                                                              ret.put("peer", peer);
		                                            	              String peerPermission = this.parent.getPeerPermission();
		                                            	              if (peerPermission!=null)
			                                                              ret.put("token", peerPermission);
		                                                              this.send_data(ret.toString());
		                                            			  } catch (JSONException x) {
		                                            				  Log.v(TAG,"Exception sending message ["+x.getMessage()+"]",x);
		                                            			  }
		                                            		  }
		                                            	  }
		                                                  this.sendQueuedMessages();
		                                                  this.sendPendingMessages();
			                                            if (this.parent!=null) {
			                                        		  this.parent.onConnect();
			                                        	} else {
			                                        		  this.pending.add(new Pending(PENDING_TYPE_CONNECT));
			                                        	}
		                                            } else {
		                                            	if ("operatoronline".equals(value)) {
		                                            		this.operatorOnline = true;
			                                            	if (this.parent!=null) {
			                                        		  this.parent.onOperatorOnline();
			                                        	  } else {
			                                        		  this.pending.add(new Pending(PENDING_TYPE_OPERATOR_ONLINE));
			                                        	  }
		                                            	} else
		                                                  if ("operatoroffline".equals(value)) {
			                                                  this.operatorOnline = false;
			                                                  if (this.parent!=null) {
			                                            		  this.parent.onOperatorOffline();
			                                            	  } else {
			                                            		  this.pending.add(new Pending(PENDING_TYPE_OPERATOR_OFFLINE));
			                                            	  }
		                                                  } else 
		                                                	  if ("boot".equals(value)) {
		                                                		  this.disabled = true;
		                                                	  } else
		                                                		  if ("done".equals(value)) {
		                                                			  if (this.parent!=null) this.parent.onConnectionCompleted();
		                                                			  else this.pending.add(new Pending(PENDING_TYPE_COMPLETED));
		                                                		  } else
			                                                		  if ("idle".equals(value)) {
			                                                			  this.idled = true;
			                                                			  this.checkPendingDuration = INITIAL_CHECK_PENDING_INTERVAL;
			                                                			  if (this.handler!=null) this.handler.sendEmptyMessageDelayed(CHECK_PENDING_MESSAGES, this.checkPendingDuration);
			                                                			  if (this.parent!=null) this.parent.onConnectionIdle();
			                                                			  this.webSocket.close();
			                                                		  } else 
			                                                        	  if ("unavailable".equals(value)) {
			                                                        		  if (this.parent!=null)
			                                                        			  this.parent.onServiceUnavailable();
			                                                        		  this.webSocket.close();
			                                                        	  } else {
			                                                        		  if ("disabled".equals(value)) {
			                                                        			  if (this.parent!=null)
				                                                        			  this.parent.onServiceDisabled();
			                                                        			  this.disabled = true;
			                                                        			  this.webSocket.close();
			                                                        		  } else {
			                                                        			  if ("visible".equals(value) && this.parent!=null && message.has("peer") && message.has("name")) {
				                                                        			  this.parent.onPeerOnline(message.getString("peer"), message.getString("name"));
			                                                        			  } else {
			                                                        				  if ("invisible".equals(value) && this.parent!=null && message.has("peer") && message.has("name")) 
			                                                        					  this.parent.onPeerOffline(message.getString("peer"), message.getString("name"));
			                                                        			  }
			                                                        		  }
			                                                        	  }
		                                            }
		                                      } else {
		                                            if ("url".equals(message.get("type")) && message.has("from") && message.has("body")) {
		                                                  ChatMessage msg = new ChatMessage();
		                                                  msg.type = "text";
		                                                  msg.subtype = "url";
		                                                  msg.body = message.getString("body");
		                                                  msg.from = message.getString("from");
		                                                  msg.remoteId = message.getString("rid");
		                                                  msg.sender = message.getString("sender");
		                                                  msg.created = null;
		                                                  if (message.has("stamp")) {
		                                                        Time t = new Time();
		                                                        if (t.parse3339(message.getString("stamp")))
		                                                              msg.created =  t.toMillis(true);
		                                                  }
		                                                  if (msg.created==null)
		                                                        msg.created = System.currentTimeMillis();
		                                                  msg.context = "delivered";
		                                                  msg.queued = ChatMessage.NOT_QUEUED; // inbound message
		                                                  if (this.parent!=null) {
		                                                        if (this.mDbHelper!=null) this.mDbHelper.saveMessage(msg);
		                                                        this.parent.onMessage(msg);
		                                                        this.forwardURL(msg.body);
		                                                  } else 
		                                                        this.pending.add(new Pending(PENDING_TYPE_URL, new Object[] {msg,msg.body}));
		                                            }
		                                      }
		                                }
                            		  }
                              }
                        }
              } catch (Exception e) {
                  // malformed messages are ignored
              }		
	}
	void processClose(int errCode, String reason, boolean clean) {
		if (this.parent!=null) {
			if (this.connected)
				this.parent.onDisconnect(errCode, reason, clean);
			else
				this.parent.onReconnectFailed(errCode, reason, clean);
		} else {
			if (this.connected)
				this.pending.add(new Pending(PENDING_TYPE_DISCONNECT, new Object[]{Integer.valueOf(errCode),reason,Boolean.valueOf(clean)}));
			else
				this.pending.add(new Pending(PENDING_TYPE_RECONNECT_FAILED, new Object[]{Integer.valueOf(errCode),reason,Boolean.valueOf(clean)}));
		}
		this.connected = false;
	}
	void processOpen() {
		try {
	        // send handler....  
		      JSONObject init = new JSONObject();
		      init.put("type", "init");
		      init.put("auth", this.authblock);
		      	// reset the authblock, just to be sure it's not there anymore.
			  this.authblock = null;
		      this.send_data(init.toString());
		} catch (JSONException x) {
		    Log.v(TAG, "Exception initializing connection [" + x.getMessage()+"]", x);
		}
	}
	void processIntent(Intent intent) {
		if (CysatoRemoteConnection.CYSATO_ACTION_UPDATE_EMAIL.equals(intent.getAction())) {
			if (intent.hasExtra(Intent.EXTRA_SUBJECT))
				sendUpdate("com.cysato.email", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		} else if (CysatoRemoteConnection.CYSATO_ACTION_UPDATE_NAME.equals(intent.getAction())) {
			if (intent.hasExtra(Intent.EXTRA_SUBJECT))
				sendUpdate("com.cysato.name", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		} else if (CysatoRemoteConnection.CYSATO_ACTION_UPDATE_CONTEXT.equals(intent.getAction())) {
			if (intent.hasExtra(Intent.EXTRA_SUBJECT))
				sendUpdate("com.cysato.context", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		}
	}
	void startTransmissions() {
    	this.available = true;
    	this.outbound.clear();
    	new Thread(this.transmissions).start();
	}
	void sendUpdate(String key, String value) {
        try {
                  JSONObject wrapper = new JSONObject();
                  wrapper.put("type","update");
                  wrapper.put("category","userdata");
                  wrapper.put("key", key);
                  wrapper.put("value", value);
                  if (this.connected) {
                	  this.send_data(wrapper.toString());
                  } else {
                	  this.pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[]{wrapper.toString()}));
                  }
        } catch (JSONException x) {
        	Log.v(TAG,"Exception sending message ["+x.getMessage()+"]",x);
        }
	}
	void sendUpdate(String key, Number value) {
        try {
                  JSONObject wrapper = new JSONObject();
                  wrapper.put("type","update");
                  wrapper.put("category","userdata");
                  wrapper.put("key", key);
                  wrapper.put("value", value);
                  if (this.connected) {
	                  this.send_data(wrapper.toString());
	            } else {
	            	this.pending.add(new Pending(PENDING_TYPE_QUEUED, new Object[]{wrapper.toString()}));
	            }
        } catch (JSONException x) {
        	Log.v(TAG,"Exception sending message ["+x.getMessage()+"]",x);
        }
	}
	void processError(Exception x) {
    	Log.v(TAG,"Exception from websocket ["+x.getMessage()+"]", x);
	}
	private void send_data(String msg) {
		this.outbound.add(msg);
	}
	class Pending {
		int type;
		Object[] blob;
		Pending(int i) { this(i,null); }
		Pending(int i, Object[] o) { this.type = i; this.blob = o; }
	}
	void sendQueuedMessages() {
		// send all of the messages that were queued while we were offline.
        if (!this.mDbHelper.isOpen()) return; // if the DB is closed, RUN!
        Cursor c = mDbHelper.fetchQueuedMessages();
        if (c!=null) { // can be null after we've shutdown database connections
        	if (c.moveToFirst()) {
	            do {
	                  this.sendMessage(DbAdapter.loadMessage(c));
            	} while (c.moveToNext());
            }
            c.close();
        }
	}
	void sendPendingMessages() {
		// send any messages that were not sent for this device
        if (!this.mDbHelper.isOpen()) return; // if the DB is closed, RUN!
        Cursor c = mDbHelper.fetchPendingMessages();
        if (c!=null) { // can ever be null after we've shutdown database connections
        	if (c.moveToFirst()) {
	            do {
	            	ChatMessage msg = DbAdapter.loadMessage(c);
	            	if (this.deviceId.equals(msg.sender)) this.sendMessage(msg);
            	} while (c.moveToNext());
            }
            c.close();
        }
        this.flushPending();
	}
	/**
	 * Once a pending message has been fully uploaded, you can call this method
	 * to dump it more or less directly into the UI.
	 */
	public void deliverAudioMessage(ChatMessage msg, final String url, final File audioFile) {
		// mark the correct message as now arriving
		long now = System.currentTimeMillis();
		try {
			msg.queued = ChatMessage.QUEUED;
			msg.context = "delivered";
			msg.type = "queue";
			msg.attributes.put("delivered", now);
		} catch (Exception ignored) {}
        if (this.parent!=null) mDbHelper.saveMessage(msg);
        else this.pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[] {msg}));
        ChatMessage dlv = new ChatMessage();
        dlv.context = "delivered";
        dlv.from = "Me";
        dlv.remoteId = "_";
        dlv.created = now;
        dlv.queued = ChatMessage.NOT_QUEUED;
        dlv.type = "msg";
        dlv.subtype = "audio";
        dlv.body = url;
        dlv.attributes = msg.attributes;
		try { // point to the original ID
			dlv.attributes.put("origin", msg.remoteId);
		} catch (Exception ignored) {}
		String peer = this.parent!=null ? this.parent.getPeer() : msg.to;
		if (peer!=null)
			dlv.to = peer;
        this.sendMessage(dlv);
        if (this.parent!=null)
        	this.parent.onMessage(dlv);
        else
        	this.pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[] {dlv}));
	}
	/**
	 * Once a pending message has been fully uploaded, you can call this method
	 * to dump it more or less directly into the UI.
	 */
	public void deliverPictureMessage(ChatMessage msg, final String url, final File imageFile) {
		// mark the correct message as now arriving
		long now = System.currentTimeMillis();
		try {
			msg.queued = ChatMessage.QUEUED;
			msg.context = "delivered";
			msg.type = "queue";
			msg.attributes.put("delivered", now);
		} catch (Exception ignored) {}
        if (this.parent!=null) mDbHelper.saveMessage(msg);
        else this.pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[] {msg}));
        ChatMessage dlv = new ChatMessage();
        dlv.context = "delivered";
        dlv.from = "Me";
        dlv.remoteId = "_";
        dlv.created = now;
        dlv.queued = ChatMessage.NOT_QUEUED;
        dlv.type = "msg";
        dlv.subtype = "image";
        dlv.body = url;
        dlv.attributes = msg.attributes;
		try { // point to the original ID
			dlv.attributes.put("origin", msg.remoteId);
			// might need to save this.
			if (dlv.attributes.has("savetomediastore")) {
				Uri u = this.saveToMediaStore(dlv, "Sent by "+appname+" using Cysato");
				if (u!=null)
					dlv.setAttribute("contenturi", u.toString());
			}
		} catch (Exception ignored) {}
		String peer = this.parent!=null ? this.parent.getPeer() : msg.to;
		if (peer!=null)
			dlv.to = peer;
        this.sendMessage(dlv);
        if (this.parent!=null)
        	this.parent.onMessage(dlv);
        else
        	this.pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[] {dlv}));
	}
	/**
	 * Uploads the file of a pending image or audio message to the given URL and then
	 * delivers the message. If the <code>savetomediastore</code> attribute is present
	 * on an image message, the image is added to the media store once delivered.
	 */
	public void processQueuedMessage(final ChatMessage msg, final String url, final String auth, final String date) {
		try {
			if ("pending".equals(msg.context) && ("image".equals(msg.subtype) || "audio".equals(msg.subtype))) {
				final HashMap<String,String> headers = new HashMap<String,String>(5);
				headers.put("Authorization", auth);
				headers.put("Date", date);
				headers.put("Content-Type", "application/octet-stream");
				// upload the file in the background.
				this.exec.execute(new Runnable() {
					public void run() {
						if (!CysatoRemoteConnection.this.mDbHelper.isOpen()) return;
						try {
						      File f = null;
							  if (msg.attributes.has("file")) {
								  f = new File(msg.attributes.getString("file"));
							  } else {
								  if (msg.attributes.has("uri")) {
									  f = CysatoRemoteConnection.this.saveImageFile(Uri.parse(msg.attributes.getString("uri")));
								  }
							  }
						      if (f!=null) {
								  CysatoRemoteConnection.CountingInputStream monitor = new CysatoRemoteConnection.CountingInputStream(new FileInputStream(f), f.length());
								  if (CysatoRemoteConnection.this.parent!=null)
									  CysatoRemoteConnection.this.parent.onUploadStart(msg.remoteId,monitor);
								  boolean delivered = CysatoRemoteConnection.this.client.executePut(url, headers, monitor, f.length());
								  if (delivered) {
									  if ("image".equals(msg.subtype)) CysatoRemoteConnection.this.deliverPictureMessage(msg, url, f);
									  else if ("audio".equals(msg.subtype)) CysatoRemoteConnection.this.deliverAudioMessage(msg, url, f);
								  }
							  }
						} catch (IOException x) {
						      Log.v("CysatoRemoteConnection", "Exception uploading file ["+x.getMessage()+"]", x);
						} catch (JSONException x) {
						      Log.v("CysatoRemoteConnection", "Exception copying file ["+x.getMessage()+"]", x);
						}
					}
				});
			}
		} catch (Exception x) {
		      Log.v("CysatoRemoteConnection", "Exception processing file ["+x.getMessage()+"]", x);
		}
	}
	boolean sendMessage(ChatMessage msg) {
		boolean sent=false;
		if (this.connected) {
			// And filling the message object with the new message properties
			msg.sender = this.deviceId;
			try {
			      JSONObject wrapper = new JSONObject();
			      wrapper.put("type", msg.type);
			      wrapper.put("body", msg.body);
					if (msg.to!=null)
						wrapper.put("to", msg.to);
		      if ("image".equals(msg.subtype) || "audio".equals(msg.subtype)) {
		      	wrapper.put("as", msg.subtype);
		      	if ("pending".equals(msg.context)) wrapper.put("type","queue");
		      }
			      this.send_data(wrapper.toString());
			      sent=true;
			} catch (JSONException x) {
			    Log.v(TAG, "Exception sending message [" + x.getMessage()+"]", x);
			}
		}
		if (!sent) // the message wasn't sent, switch it to queued
			msg.queued = ChatMessage.QUEUED; 
		else
			msg.queued = ChatMessage.NOT_QUEUED;
        if (mDbHelper!=null) this.mDbHelper.saveMessage(msg);
    	return false;
	}
	/**
	 * Save the passed in message. This will send the actual message and save it to the database.
	 */
	public void sendTextMessage(String message) {
        // Creating the message object to be saved
        ChatMessage msg = new ChatMessage();
        msg.type = "msg";
        msg.subtype = "text";
        msg.context = "delivered";
        msg.body = message;
        msg.from = "Me";
        msg.remoteId = "_";
        msg.created = System.currentTimeMillis();
        msg.queued = ChatMessage.NOT_QUEUED; 
		String peer = this.parent.getPeer();
		if (peer!=null)
			msg.to = peer;
        sendMessage(msg);
	}
	/**
	 * Call this to create an image file you can use as the "Output" for taking photos. Our image names are unique.
	 */
	public File createImageFile() throws IOException {
    	return CysatoRemoteConnection.this.createImageFile(null);
    }
	File createImageFile(Uri u) throws IOException {
		// <external storage>/<package name>/cysato/Cysato Images
        String packageName = this.parent.getContext().getPackageName();
		File outdir = new File(Environment.getExternalStorageDirectory(), packageName);
		if (!outdir.exists())
			outdir.mkdir();
		else
			if (!outdir.isDirectory()) {
				outdir = new File(Environment.getExternalStorageDirectory(), packageName+".dir");
				outdir.mkdir();
			}
		// else it is a directory
		outdir = new File(outdir,"cysato");
		if (!outdir.exists()) outdir.mkdir();
		outdir = new File(outdir,"Cysato Images");
		if (!outdir.exists()) outdir.mkdir();

	    String prefix = sdf.format(new Date());
	    // add a counter to the name until it is unique
		File outfile = new File(outdir, prefix+".jpg");
		int k = 0;
		while (outfile.exists()) {
			k++;
			outfile = new File(outdir, prefix+"."+k+".jpg");
		}
		return outfile;
	}
	/**
	 * Call this to create an audio file you can use as the "Output" for recording audio. 
	 * Our audio names are unique.
	 */
	public File createAudioFile() throws IOException {
		return CysatoRemoteConnection.this.createAudioFile(null);
	}
	File createAudioFile(Uri u) throws IOException {
		// <external storage>/<package name>/cysato/Cysato Audio
        String packageName = this.parent.getContext().getPackageName();
		File outdir = new File(Environment.getExternalStorageDirectory(), packageName);
		if (!outdir.exists())
			outdir.mkdir();
		else
			if (!outdir.isDirectory()) {
				outdir = new File(Environment.getExternalStorageDirectory(), packageName+".dir");
				outdir.mkdir();
			}
		// else it is a directory
		outdir = new File(outdir,"cysato");
		if (!outdir.exists()) outdir.mkdir();
		outdir = new File(outdir,"Cysato Audio");
		if (!outdir.exists()) outdir.mkdir();

	    String prefix = sdf.format(new Date());
	    // add a counter to the name until it is unique
		File outfile = new File(outdir, prefix+".3gpp");
		int k = 0;
		while (outfile.exists()) {
			k++;
			outfile = new File(outdir, prefix+"."+k+".3gpp");
		}
		return outfile;
	}

	/**
	 * Queues an audio message for the given recording. The file is uploaded
	 * once the server requests it.
	 */
	public void queueAudioMessage(final Uri audioUri, final File audioFile) {
        ChatMessage msg = new ChatMessage();
        msg.context = "pending";
        msg.from = "Me";
        msg.remoteId = UUID.randomUUID().toString();
        msg.created = System.currentTimeMillis();
        msg.queued = ChatMessage.NOT_QUEUED; 
        msg.type = "msg";
        msg.subtype = "audio";
        msg.body = msg.remoteId;
        msg.attributes = new JSONObject();
        try {
        	msg.attributes.put("uri",audioUri.toString());
        	msg.attributes.put("file",audioFile.getAbsolutePath());
    	} catch (Exception ignored) {}
		String peer = this.parent.getPeer();
		if (peer!=null)
			msg.to = peer;
        sendMessage(msg);
        if (this.parent!=null) this.parent.onMessage(msg);
	}
	/**
	 * Queues a picture message for the given image. The content is copied into
	 * a file of our own and uploaded once the server requests it.
	 */
	public void queuePictureMessage(final Uri imageUri) {
		this.queuePictureMessage(imageUri, null, null);
	}
	/**
	 * If you know the original file, you can use this API. 
	 * @param imageFile the image file; a thumbnail named file+".thumb" will be generated
	 * 		  next to it.
	 */
	public void queuePictureMessage(final Uri imageUri, final File imageFile) {
		this.queuePictureMessage(imageUri, imageFile, null);
	}
	void queuePictureMessage(final Uri imageUri, final File imageFile, final File thumbFile) {
        ChatMessage msg = new ChatMessage();
        msg.context = "pending";
        msg.from = "Me";
        msg.remoteId = UUID.randomUUID().toString();
        msg.created = System.currentTimeMillis();
        msg.queued = ChatMessage.NOT_QUEUED; 
        msg.type = "msg";
        msg.subtype = "image";
        msg.body = msg.remoteId;
        msg.attributes = new JSONObject();
        try {
        	msg.attributes.put("uri",imageUri.toString());
        	File f = null;
        	if (imageFile==null) {
        		// copy the content into our own file, keeping the original content uri
        		msg.setAttribute("contenturi", imageUri.toString());
        		f = this.saveImageFile(imageUri);
        	} else {
        		msg.attributes.put("savetomediastore", "true");
        		this.createThumb(imageFile, msg);
        		f = imageFile;
            }
        	msg.attributes.put("file",f.getAbsolutePath());
        	msg.attributes.put("thumbfile",f.getAbsolutePath()+".thumb");
    	} catch (Exception ignored) {}
		String peer = this.parent.getPeer();
		if (peer!=null)
			msg.to = peer;
        sendMessage(msg);
        if (parent!=null) parent.onMessage(msg);
	}
	private void createThumb(File f, ChatMessage msg) throws IOException {
		try {
	        InputStream image_stream = new FileInputStream(f);
	        // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(image_stream, null, options);
	        image_stream.close();
	        if (msg!=null && options.outMimeType!=null)
	        	msg.setAttribute("format", options.outMimeType);
	        int source_width = options.outWidth;
	        int source_height = options.outHeight;
			image_stream = new FileInputStream(f);
			BitmapFactory.Options options2 = new BitmapFactory.Options();
	        options2.inSampleSize = Math.max(source_width / THUMBNAIL_WIDTH, source_height / THUMBNAIL_HEIGHT);
	        Bitmap thumbnail = BitmapFactory.decodeStream(image_stream, null, options2);
	        image_stream.close();
            Matrix normalizationMatrix = new Matrix();
            normalizationMatrix.setRectToRect(new RectF(0, 0, thumbnail.getWidth(), thumbnail.getHeight()), new RectF(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT), Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            normalizationMatrix.getValues(values);
            int dstWidth = (int) (thumbnail.getWidth() * values[0]);
            int dstHeight = (int) (thumbnail.getHeight() * values[4]);
            thumbnail = Bitmap.createScaledBitmap(thumbnail, dstWidth, dstHeight, true);
            OutputStream out = new FileOutputStream(new File(f.getAbsolutePath() + ".thumb"));
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
		} catch (IOException x) {
	        Log.e("Image", x.getMessage(), x);
		} 
	}	
	private File saveImageFile(Uri u) throws FileNotFoundException, IOException {
        File f = this.createImageFile(u);
		InputStream instream = parent.getContext().getContentResolver().openInputStream(u);
		OutputStream outstream = new FileOutputStream(f);
		byte[] buf = new byte[8192];
		int len;
		while ((len = instream.read(buf))>0)
			outstream.write(buf,0,len);
		instream.close();
		outstream.close();
		this.createThumb(f, null);
		return f;
	}
	class ThumbDownload implements Runnable {
		ChatMessage msg;
		ThumbDownload(ChatMessage msg) { this.msg = msg; }
		public void run() {
			if (!CysatoRemoteConnection.this.mDbHelper.isOpen()) return;
			try {
			      File f = null;
				      if (msg.attributes.has("thumbfile")) {
				    	  f = new File(msg.attributes.getString("thumbfile"));
				      } else {
				    	  f = CysatoRemoteConnection.this.createImageFile(null);
				    	  msg.setAttribute("thumbfile", f.getAbsolutePath());
						  if (!CysatoRemoteConnection.this.mDbHelper.isOpen()) return;
				    	  CysatoRemoteConnection.this.mDbHelper.saveMessage(msg);
				      }
				      Long size = null;
					  if (msg.attributes.has("thumbsize")) size = msg.attributes.getLong("thumbsize");
					  String url = null;
					  if (msg.attributes.has("thumb")) url = msg.attributes.getString("thumb");
					  if (url!=null && f!=null && size!=null) {
						  int status = CysatoRemoteConnection.this.client.executeGet(url,new FileOutputStream(f));						  
						  if (status==200) {
						      msg.setAttribute("thumbavailable", String.valueOf(System.currentTimeMillis()));
							  if (!CysatoRemoteConnection.this.mDbHelper.isOpen()) return;
						      CysatoRemoteConnection.this.mDbHelper.saveMessage(msg);
						      CysatoRemoteConnection.this.parent.onMessage(msg);
						  } else
							  if (status==404) {
							      msg.setAttribute("thumbunavailable", "true");
								  if (!CysatoRemoteConnection.this.mDbHelper.isOpen()) return;
							      CysatoRemoteConnection.this.mDbHelper.saveMessage(msg);
							      CysatoRemoteConnection.this.parent.onMessage(msg);
							  }
					  }
			} catch (IOException x) {
			      Log.v("CysatoRemoteConnection", "Exception downloading thumb ["+x.getMessage()+"]", x);
			} catch (JSONException x) {
			      Log.v("CysatoRemoteConnection", "Exception downloading thumb ["+x.getMessage()+"]", x);
			}			
		}
	}
	void downloadThumb(ChatMessage msg) {
		this.exec.execute(new ThumbDownload(msg));
	}
	Uri saveToMediaStore(final ChatMessage msg, final String description) {
		InputStream instream = null;
		OutputStream outstream = null;
		Uri newloc = null;
		ContentValues values = null;
		try {
			File f = new File(msg.attributes.getString("file"));
			String basename = f.getName();
			values = new ContentValues(10);
			values.put(MediaStore.Images.ImageColumns.TITLE, basename);
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, basename);
			values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, msg.created);
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, msg.attributes.getString("format"));
			values.put("_data", f.getAbsolutePath());
			ContentResolver resolver = this.parent.getContext().getContentResolver();
			newloc = resolver.insert("audio".equals(msg.subtype) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception x) {
	        newloc=null;
			values = null;
		} finally {
			if (instream!=null) try { instream.close(); } catch (IOException x) {}
			if (outstream!=null) try { outstream.close(); } catch (IOException x) {}
		}
		return newloc;
	}
	class FileDownload implements Runnable {
		ChatMessage msg;
		FileDownload(ChatMessage msg) { this.msg = msg; }
		public void run() {
			if (!CysatoRemoteConnection.this.mDbHelper.isOpen()) return;
			try {
			      File f = null;
				      if (msg.attributes.has("file")) {
				    	  f = new File(msg.attributes.getString("file"));
				      } else {
				    	  f = CysatoRemoteConnection.this.createImageFile(null);
				    	  msg.setAttribute("file", f.getAbsolutePath());
						  if (!CysatoRemoteConnection.this.mDbHelper.isOpen()) return;
				    	  CysatoRemoteConnection.this.mDbHelper.saveMessage(msg);
				      }
				      Long size = null;
					  if (msg.attributes.has("size")) size = msg.attributes.getLong("size");
					  String url = null;
					  if (msg.attributes.has("url")) url = msg.attributes.getString("url");
					  if (url!=null && f!=null && size!=null) {
						  CysatoRemoteConnection.CountingOutputStream monitor = new CysatoRemoteConnection.CountingOutputStream(new FileOutputStream(f), size);
						  if (CysatoRemoteConnection.this.parent!=null)
							  CysatoRemoteConnection.this.parent.onDownloadStart(msg.remoteId,monitor);
						  int status = 200;
						  if ("image".equals(msg.subtype))
						      status = CysatoRemoteConnection.this.client.executeGet(url,monitor, msg.attributes); // save with the attributes
						  else
							  status = CysatoRemoteConnection.this.client.executeGet(url,monitor);						  
						  if (status==200) {
						      msg.context = "delivered";
							  if (!CysatoRemoteConnection.this.mDbHelper.isOpen()) return;
						      // register the file with the media store before saving the message
							  Uri u = CysatoRemoteConnection.this.saveToMediaStore(msg, "Received by "+appname+" using Cysato");
                              if (u!=null)
                                    msg.setAttribute("contenturi", u.toString());
						      CysatoRemoteConnection.this.mDbHelper.saveMessage(msg);
						      CysatoRemoteConnection.this.parent.onMessage(msg);
						  } else
							  if (status==404) {
							      msg.context = "delivered";
							      msg.setAttribute("unavailable", "true");
								  if (!CysatoRemoteConnection.this.mDbHelper.isOpen()) return;
							      CysatoRemoteConnection.this.mDbHelper.saveMessage(msg);
							      CysatoRemoteConnection.this.parent.onMessage(msg);							      
							  }
					  }
			} catch (IOException x) {
			      Log.v("CysatoRemoteConnection", "Exception downloading image ["+x.getMessage()+"]", x);
			} catch (JSONException x) {
			      Log.v("CysatoRemoteConnection", "Exception downloading image ["+x.getMessage()+"]", x);
			}			
		}
	}
	public void downloadFile(Long id) {
		final ChatMessage msg = CysatoRemoteConnection.this.mDbHelper.loadMessage(id);
		if (msg!=null && !"delivered".equals(msg.context) && !msg.attributes.has("unavailable")) {
			this.exec.execute(new FileDownload(msg));
		}
	}
	public void downloadThumb(Long id) {
		final ChatMessage msg = CysatoRemoteConnection.this.mDbHelper.loadMessage(id);
		if (msg!=null && !msg.attributes.has("thumbavailable") && !msg.attributes.has("thumbunavailable")) {
			this.downloadThumb(msg);
		}
	}
	public Cursor loadPeerMessages(String peerid) {
		return this.loadPeerMessages(peerid,null);
	}
	public Cursor loadPeerMessages(String peerid,String order) {
		if (order==null) order = "_created ASC";
		return mDbHelper.fetchPeerMessages(peerid, order);
	}
	public Cursor loadSupportMessages() {
		return this.loadSupportMessages(null);
	}
	public Cursor loadSupportMessages(String order) {
		if (order==null) order = "_created ASC";
        return mDbHelper.fetchSupportMessages(order);
	}
	/**
	 * Stores the path where the camera should capture the image.
	 * <p>
	 * You can check the value using <code>getCapturePath()</code>.
	 * 
	 * @param filename the path to capture the image to 
	 */
	public void setCapturePath(String filename) {
		mDbHelper.saveProperty("capturefile", filename);
	}
	/**
	 * You can fetch the value set for the capture path. This is useful if you need to set up
	 * a broadcast recipient for when camera picture intents return.
	 */
	public String getCapturePath() {
		return mDbHelper.getProperty("capturefile");
	}
	/**
	 * If you're procesing onActivityResult and need to clear out the capture path,
	 * call this method to ensure you don't pass the incorrect intent.
	 */
	public void clearCapturePath() {
		mDbHelper.deleteProperty("capturefile");
	}
	/**
	 * Returns whether the app holds the WRITE_EXTERNAL_STORAGE permission,
	 * which file messaging needs.
	 */
    public boolean isFileMessagingEnabled() {
    	return this.canWriteExternal;
    }
}
