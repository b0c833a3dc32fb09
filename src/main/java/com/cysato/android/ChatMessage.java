package com.cysato.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message, as it is sent, received and stored by the DbAdapter.
 */
public class ChatMessage {
	public static final int NOT_QUEUED = 0;
	public static final int QUEUED = 1;

	/** The row id once the message is stored; null for a message not yet stored. */
	public Long id;
	public String type;
	public String subtype;
	public String body;
	public String from;
	public String to;
	public String remoteId;
	public String sender;
	public String context;
	public Long created;
	public int queued;
	public JSONObject attributes = new JSONObject();

	public void setAttribute(String key, String value) {
		this.put(key, value);
	}
	public void setAttribute(String key, long value) {
		this.put(key, value);
	}
	private void put(String key, Object value) {
		try {
			this.attributes.put(key, value);
		} catch (JSONException x) { // only a null key
			throw new IllegalArgumentException(x);
		}
	}
}
