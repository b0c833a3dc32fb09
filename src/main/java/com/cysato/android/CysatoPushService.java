/*
 * Receives push messages through Google Cloud Messaging and turns each one into a status-bar
 * notification that opens a configurable activity. The static setup and teardown methods are
 * called by the app to register or unregister the device, and the registration id is copied into
 * CysatoCore and CysatoChatView through setGCMID. The instance callbacks are driven by
 * GCMBaseIntentService, and each one first runs initialize to load sender ids, titles, templates,
 * flags and the target class from the application's manifest meta-data. onMessage then formats the
 * text and hands it to showNotification, which applies the configured flags.
 */
package com.cysato.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class CysatoPushService extends GCMBaseIntentService {
	private static final String TAG = "CysatoPushService";
	/**
	 * Static, so it is shared by every service instance; it stays null until setup finds a stored
	 * id or onRegistered receives one.
	 */
	private static String gcmId = null;
	/**
	 * Per instance, and set at the start of initialize, so a load that throws partway is not
	 * retried by later callbacks.
	 */
	private boolean initialized = false;
	private String[] senderIds;
	private int icon;
	private String appName;
	/**
	 * The same id is passed to every notify call, so each new message replaces the notification
	 * shown before it.
	 */
	private int notificationId;
	private String[] notificationSettings;
	private String[] intentFlags;
	/**
	 * When this stays null, onMessage shows the raw "message" extra instead of a formatted text.
	 */
	private String messageTemplate = null;
	private String singleMessageTemplate;
	private Class targetComponent;

	/**
	 * Keeps the registration id the same in this class, CysatoCore and CysatoChatView.
	 */
	private static void setGCMID(String rid) {
		gcmId = rid;
		CysatoCore.setGCMID(rid);
		CysatoChatView.setGCMID(rid);
	}

	public static String getGCMID() {
		return gcmId;
	}

	/**
	 * Returns false below API level 8. When no registration id is stored yet, it only starts
	 * registration, and the id arrives later in onRegistered; otherwise it publishes the stored id
	 * at once.
	 */
	public static boolean setup(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			Log.v(context.getPackageName() + "/" + TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
			return false;
		}
		GCMRegistrar.checkDevice(context);
		final String regId = GCMRegistrar.getRegistrationId(context);

		if (regId.equals("")) {
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle metaData = ai.metaData;
				// The value is either an Integer string-resource reference or a literal, and it is
				// split on commas, so "12,34" gives {"12", "34"}; here the entries are not trimmed
				// one by one.
				Object o = metaData.get("cysato_push_sender_ids");
				String[] senderIds;
				if (Integer.class.isInstance(o)) {
					senderIds = context.getString(((Integer) o).intValue()).trim().split(",");
				} else
					senderIds = o.toString().trim().split(",");
				GCMRegistrar.register(context, senderIds);
			} catch (Exception e) {
				Log.v(TAG, "Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.", e);
				// A missing meta-data bundle or key surfaces as a NullPointerException, which is
				// logged and rethrown wrapped.
				throw new RuntimeException("Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.", e);
			}
		} else {
			// already registered.
			setGCMID(regId);
		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	private void initialize(Context context) {
		initialized = true;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			Object o;
			icon = ai.icon;
			notificationId = ai.labelRes;
			// labelRes is 0 when the label is not a resource; the fallback is a random id in
			// 0..Integer.MAX_VALUE, fixed for this instance.
			if (notificationId == 0)
				notificationId = (int) Math.rint(Math.random() * Integer.MAX_VALUE);
			appName = ai.loadLabel(pm).toString();
			o = metaData.get("cysato_push_sender_ids");
			if (Integer.class.isInstance(o))
				senderIds = context.getString(((Integer) o).intValue()).trim().split(",");
			else
				senderIds = o.toString().trim().split(",");
			intentFlags = null;
			if (metaData.containsKey("cysato_notification_intent_flags")) {
				o = metaData.get("cysato_notification_intent_flags");
				if (Integer.class.isInstance(o))
					intentFlags = context.getString(((Integer) o).intValue()).trim().split(",");
				else
					intentFlags = o.toString().trim().split(",");
				// Entries are trimmed so that "FLAG_ACTIVITY_CLEAR_TOP, FLAG_ACTIVITY_SINGLE_TOP"
				// matches both names in setIntentFlags.
				for (int i = 0, l = intentFlags.length; i < l; i++)
					intentFlags[i] = intentFlags[i].trim();
			}
			notificationSettings = null;
			if (metaData.containsKey("cysato_notification_settings")) {
				o = metaData.get("cysato_notification_settings");
				if (Integer.class.isInstance(o))
					notificationSettings = context.getString(((Integer) o).intValue()).trim().split(",");
				else
					notificationSettings = o.toString().trim().split(",");
				for (int i = 0, l = notificationSettings.length; i < l; i++)
					notificationSettings[i] = notificationSettings[i].trim();
			}
			// Overrides the application label loaded above as the notification title.
			if (metaData.containsKey("cysato_notification_title")) {
				o = metaData.get("cysato_notification_title");
				if (Integer.class.isInstance(o))
					appName = context.getString(((Integer) o).intValue());
				else
					appName = o.toString().trim();
			}
			if (metaData.containsKey("cysato_notification_text")) {
				o = metaData.get("cysato_notification_text");
				if (Integer.class.isInstance(o))
					messageTemplate = context.getString(((Integer) o).intValue());
				else
					messageTemplate = o.toString().trim();
			}
			if (metaData.containsKey("cysato_notification_text_single")) {
				o = metaData.get("cysato_notification_text_single");
				if (Integer.class.isInstance(o))
					singleMessageTemplate = context.getString(((Integer) o).intValue());
				else
					singleMessageTemplate = o.toString().trim();
				}
			// This key has no containsKey guard; when it is absent, o is null and the resulting
			// exception is wrapped below. The value must be a fully qualified class name.
			o = metaData.get("cysato_notification_target");
			if (Integer.class.isInstance(o))
				this.targetComponent = Class.forName(context.getString(((Integer) o).intValue()));
			else
				this.targetComponent = Class.forName(o.toString().trim());
		} catch (Exception e) {
			throw new RuntimeException("Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"cysato_push_sender_ids\" metadata entry is present.", e);
		}
	}

	/**
	 * Asks GCM to unregister; the result is delivered later to onUnregistered.
	 */
	public static boolean teardown(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			Log.v(context.getPackageName() + "/" + TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
			return false;
		}
		GCMRegistrar.unregister(context);
		return true;
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// GCMBaseIntentService may call any callback first, so each one loads the configuration
		// lazily before using the fields.
		if (!initialized)
			initialize(context);
		return senderIds;
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		if (!initialized)
			initialize(context);
	}

	@Override
	public void onError(Context context, String errorId) {
		if (!initialized)
			initialize(context);
		return;
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if (!initialized)
			initialize(context);
		String message = intent.getStringExtra("message");
		// Integer.parseInt throws NumberFormatException when the "count" extra is missing or not
		// numeric.
		int messageCount = Integer.parseInt(intent.getStringExtra("count"));
		// A subclass can supply its own intent; null falls back to the manifest target with the
		// count extra and the configured flags.
		Intent i = getTargetIntent(messageCount);
		if (i == null) {
			i = new Intent(context, targetComponent);
			i.putExtra("count", messageCount);
			setIntentFlags(i);
		}
		// With the template "You have {{count}} new messages" and count "3", the text becomes "You
		// have 3 new messages".
		if (messageTemplate != null)
			message = messageTemplate.replace("{{count}}", String.valueOf(messageCount));
		// Checked after the count template, so with a count of 1 the single-message text replaces
		// it.
		if((messageCount == 1)&&(singleMessageTemplate != null))
			message = singleMessageTemplate;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		this.showNotification(notificationManager, message, appName, i);
	}

	/**
	 * Called once per incoming message with the parsed count.
	 */
	protected Intent getTargetIntent(int messageCount) {
		// default behaviour....
		// you can override this to target a specific activity.
		// if you choose to return null, an intent to the class specified by
		// the cysato_notification_target meta-data will be created with all the settings
		// specified in the manifest installed, including the count value.
		return null;
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		if (!initialized)
			initialize(context);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		if (!initialized)
			initialize(context);
		setGCMID(registrationId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!initialized)
			initialize(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (!initialized)
			initialize(context);
		// The id is replaced with "<flush>" only when GCMRegistrar still marks the device as
		// registered on the server.
		if (GCMRegistrar.isRegisteredOnServer(context))
			setGCMID("<flush>");
	}

	/**
	 * Maps each configured name to its Intent flag and ignores unknown names. Without
	 * configuration, setFlags leaves only FLAG_ACTIVITY_NEW_TASK; a configured list that omits it
	 * adds no NEW_TASK flag.
	 */
	private void setIntentFlags(Intent i) {
		if (intentFlags != null) {
			for (int j = 0, l = intentFlags.length; j < l; j++) {
				if ("FLAG_ACTIVITY_CLEAR_TOP".equals(intentFlags[j]))
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				else if ("FLAG_ACTIVITY_SINGLE_TOP".equals(intentFlags[j]))
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				else if ("FLAG_ACTIVITY_NEW_TASK".equals(intentFlags[j]))
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				else if ("FLAG_ACTIVITY_REORDER_TO_FRONT".equals(intentFlags[j]))
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				else if ("FLAG_ACTIVITY_PREVIOUS_IS_TOP".equals(intentFlags[j]))
					i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				else if ("FLAG_ACTIVITY_NO_HISTORY".equals(intentFlags[j]))
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				else if ("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET".equals(intentFlags[j]))
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				else if ("FLAG_RECEIVER_REGISTERED_ONLY".equals(intentFlags[j]))
					i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			}
		} else
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Without configuration, the notification cancels itself on tap and uses the default sound,
	 * vibration and lights. A configured list applies only the names it contains.
	 */
	private void applyNotificationSettings(Notification n) {
		if (notificationSettings != null) {
			for (int i = 0, l = notificationSettings.length; i < l; i++) {
				if ("FLAG_AUTO_CANCEL".equals(notificationSettings[i]))
					n.flags |= Notification.FLAG_AUTO_CANCEL;
				else if ("FLAG_INSISTENT".equals(notificationSettings[i]))
					n.flags |= Notification.FLAG_INSISTENT;
				else if ("FLAG_NO_CLEAR".equals(notificationSettings[i]))
					n.flags |= Notification.FLAG_NO_CLEAR;
				else if ("FLAG_FOREGROUND_SERVICE".equals(notificationSettings[i]))
					n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
				else if ("FLAG_ONGOING_EVENT".equals(notificationSettings[i]))
					n.flags |= Notification.FLAG_ONGOING_EVENT;
				else if ("FLAG_ONLY_ALERT_ONCE".equals(notificationSettings[i]))
					n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				else if ("FLAG_SHOW_LIGHTS".equals(notificationSettings[i]))
					n.flags |= Notification.FLAG_SHOW_LIGHTS;
				else if ("FLAG_NO_CLEAR".equals(notificationSettings[i]))
					n.flags |= Notification.FLAG_NO_CLEAR;
				else if ("DEFAULT_VIBRATE".equals(notificationSettings[i]))
					n.defaults |= Notification.DEFAULT_VIBRATE;
				else if ("DEFAULT_ALL".equals(notificationSettings[i]))
					n.defaults |= Notification.DEFAULT_ALL;
				else if ("DEFAULT_SOUND".equals(notificationSettings[i]))
					n.defaults |= Notification.DEFAULT_SOUND;
				else if ("DEFAULT_LIGHTS".equals(notificationSettings[i]))
					n.defaults |= Notification.DEFAULT_LIGHTS;
			}
		} else {
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		}
	}

	/**
	 * tickerText is the formatted message and contentTitle is appName.
	 */
	private void showNotification(NotificationManager notificationManager, CharSequence tickerText, CharSequence contentTitle, Intent contentIntent) {
		Notification notification = new Notification();
		// A zero icon from ApplicationInfo leaves the notification's own icon field unchanged.
		if (icon != 0)
			notification.icon = icon;
		notification.tickerText = tickerText;
		notification.when = System.currentTimeMillis();
		// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending intent, so a tap
		// delivers the latest count extra.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = pendingIntent;
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
		// The text is wrapped in a paragraph and parsed as HTML, so markup in the message is
		// rendered rather than shown literally.
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, Html.fromHtml("<p>" + tickerText + "</p>"));
		applyNotificationSettings(notification);
		notificationManager.notify(notificationId, notification);
	}

}
