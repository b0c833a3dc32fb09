/*
 * Keeps one app id's chat messages and string properties in an SQLite file of its own, created on
 * first open by the helper. open() must be called first: the property and message methods use the
 * db field directly, while the fetch methods return null instead of a cursor when the store is not
 * open. saveMessage() inserts a message without an id and updates one with an id; every loader
 * turns rows back into ChatMessage objects through the static loadMessage(Cursor). The cursors
 * that the fetch methods return stay open and are the caller's to close.
 */
package com.cysato.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The message and property store of one app id, in SQLite.
 */
class DbAdapter {
	/**
	 * The file name is this prefix followed by the app id (see the constructor), so each app id
	 * gets its own database.
	 */
	private static final String DATABASE_NAME = "cysato_";
	/**
	 * onUpgrade does nothing, so raising this number leaves the existing tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String MESSAGES = "messages";
	private static final String PROPERTIES = "properties";
	/**
	 * Every query selects these columns; loadMessage(Cursor) looks each one up by name, so it does
	 * not depend on their order.
	 */
	private static final String[] COLUMNS = {"_id", "_type", "_subtype", "_from", "_to", "_body", "_sender", "_created", "_rid", "_context", "_attributes", "_queued"};
	/** An upload's original row turns to this type beside its delivered copy: only the copy is listed. */
	private static final String LISTED = " AND _type<>'queue'";

	private final DatabaseHelper helper;
	/**
	 * Null until open() and again after close(); isOpen() tests this field.
	 */
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// With AUTOINCREMENT, SQLite does not hand out the id of a deleted row again, so an id
			// kept by a caller never comes to mean a different message.
			db.execSQL("CREATE TABLE " + MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _type TEXT, _subtype TEXT, _from TEXT, _to TEXT, _body TEXT, _sender TEXT, _created INTEGER, _rid TEXT, _context TEXT, _attributes TEXT, _queued INTEGER)");
			// _key is the primary key, so saveProperty's CONFLICT_REPLACE swaps the old value for
			// the new one instead of failing.
			db.execSQL("CREATE TABLE " + PROPERTIES + " (_key TEXT PRIMARY KEY, _value TEXT)");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	DbAdapter(Context context, String appId) {
		this.helper = new DatabaseHelper(context, DATABASE_NAME + appId);
	}

	/**
	 * Returns this so that construction and opening can be chained.
	 */
	DbAdapter open() {
		this.db = this.helper.getWritableDatabase();
		return this;
	}

	void close() {
		this.helper.close();
		// Clearing the field makes isOpen() false, so the fetch methods return null rather than
		// query a closed database.
		this.db = null;
	}

	boolean isOpen() {
		// The field is read once, so the null test and the isOpen() call look at the same object.
		SQLiteDatabase d = this.db;
		return d != null && d.isOpen();
	}

	String getProperty(String key) {
		Cursor c = this.db.query(PROPERTIES, new String[]{"_value"}, "_key=?", new String[]{key}, null, null, null);
		try {
			// An unknown key gives null; the finally closes the cursor even when getString throws.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	void saveProperty(String key, String value) {
		ContentValues values = new ContentValues(2);
		values.put("_key", key);
		values.put("_value", value);
		this.db.insertWithOnConflict(PROPERTIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	void deleteProperty(String key) {
		this.db.delete(PROPERTIES, "_key=?", new String[]{key});
	}

	/** Stores a new message and gives it its row id, or updates a stored one. */
	void saveMessage(ChatMessage msg) {
		ContentValues values = new ContentValues(12);
		values.put("_type", msg.type);
		values.put("_subtype", msg.subtype);
		values.put("_from", msg.from);
		values.put("_to", msg.to);
		values.put("_body", msg.body);
		values.put("_sender", msg.sender);
		values.put("_created", msg.created);
		values.put("_rid", msg.remoteId);
		values.put("_context", msg.context);
		// Attributes are stored as JSON text, for example {"format":"image/png"}; a null
		// attributes field stores NULL.
		values.put("_attributes", msg.attributes == null ? null : msg.attributes.toString());
		values.put("_queued", msg.queued);
		// insert() returns the new row id, or -1 when the insert fails, and that value becomes
		// msg.id; an update leaves the id as it is.
		if (msg.id == null)
			msg.id = this.db.insert(MESSAGES, null, values);
		else
			this.db.update(MESSAGES, values, "_id=?", new String[]{String.valueOf(msg.id)});
	}

	ChatMessage loadMessage(Long id) {
		// A null id becomes the string "null", which matches no row, so the result is null.
		return this.loadFirst(this.db.query(MESSAGES, COLUMNS, "_id=?", new String[]{String.valueOf(id)}, null, null, null));
	}

	ChatMessage loadMessageUsingRemoteID(String rid) {
		// When several rows share a remote id, _id DESC makes the most recently inserted row the
		// one returned.
		return this.loadFirst(this.db.query(MESSAGES, COLUMNS, "_rid=?", new String[]{rid}, null, null, "_id DESC"));
	}

	private ChatMessage loadFirst(Cursor c) {
		try {
			// Null when nothing matched; the cursor is closed either way.
			return c.moveToFirst() ? loadMessage(c) : null;
		} finally {
			c.close();
		}
	}

	/** The message at the cursor's current row. */
	static ChatMessage loadMessage(Cursor c) {
		ChatMessage msg = new ChatMessage();
		msg.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		msg.type = c.getString(c.getColumnIndexOrThrow("_type"));
		msg.subtype = c.getString(c.getColumnIndexOrThrow("_subtype"));
		msg.from = c.getString(c.getColumnIndexOrThrow("_from"));
		msg.to = c.getString(c.getColumnIndexOrThrow("_to"));
		msg.body = c.getString(c.getColumnIndexOrThrow("_body"));
		msg.sender = c.getString(c.getColumnIndexOrThrow("_sender"));
		msg.created = c.getLong(c.getColumnIndexOrThrow("_created"));
		msg.remoteId = c.getString(c.getColumnIndexOrThrow("_rid"));
		msg.context = c.getString(c.getColumnIndexOrThrow("_context"));
		msg.queued = c.getInt(c.getColumnIndexOrThrow("_queued"));
		String attributes = c.getString(c.getColumnIndexOrThrow("_attributes"));
		try {
			// A NULL column keeps the empty object from ChatMessage's initializer. Text that does
			// not parse, or that parses to something other than an object, also keeps it: "[1]"
			// yields a JSONArray, the cast throws, and the catch swallows the exception.
			if (attributes != null)
				msg.attributes = (JSONObject) new JSONTokener(attributes).nextValue();
		} catch (Exception ignored) {}
		return msg;
	}

	Cursor fetchQueuedMessages() {
		// Rows whose _queued is 1, oldest first.
		return this.fetch("_queued=?", new String[]{String.valueOf(ChatMessage.QUEUED)}, "_created ASC");
	}

	Cursor fetchPendingMessages() {
		// Rows whose context is "pending", oldest first.
		return this.fetch("_context=?", new String[]{"pending"}, "_created ASC");
	}

	/** The messages sent to or received from the peer. */
	Cursor fetchPeerMessages(String peer, String order) {
		// The peer is matched as either receiver or sender, so both directions of the conversation
		// come back; order is used as the ORDER BY, for example "_created ASC".
		return this.fetch("(_to=? OR _sender=?)" + LISTED, new String[]{peer, peer}, order);
	}

	/** The messages of the support chat: those not sent to a peer. */
	Cursor fetchSupportMessages(String order) {
		// IS NULL needs no argument, hence the null argument array.
		return this.fetch("_to IS NULL" + LISTED, null, order);
	}

	private Cursor fetch(String selection, String[] args, String order) {
		// Returns null instead of throwing when closed, so callers must test the result before
		// using it.
		if (!this.isOpen()) return null;
		return this.db.query(MESSAGES, COLUMNS, selection, args, null, null, order);
	}
}
