/*
 * Runs one WebSocket address through Java-WebSocket's client and reports its events to a single
 * WebSocketEventHandler. Each connect() closes a still-open earlier client and connects a new
 * inner Client, and only the client held in the shared volatile field passes events on; handler()
 * compares against that field, so a replaced connection's late events are dropped. Library
 * RuntimeExceptions from connecting and sending are rethrown as WebSocketException.
 * setEventHandler() should come before connect() so the first events are not lost.
 */
package com.cysato.android.websocket;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PongFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A WebSocket to one address; the protocol is handed on to Java-WebSocket. Every connect()
 * opens a new connection, so the socket can be connected again after it closed.
 */
public class WebSocket {
	private final URI uri;
	private WebSocketEventHandler handler;
	/**
	 * Volatile because the library's threads read it in handler() while connect() on the caller's
	 * thread replaces it.
	 */
	private volatile Client client;

	public WebSocket(URI uri) {
		this.uri = uri;
	}

	public void setEventHandler(WebSocketEventHandler handler) {
		this.handler = handler;
	}

	public void connect() throws WebSocketException {
		Client old = this.client;
		// The earlier client is closed only if still open; once replaced, its callbacks are
		// ignored anyway.
		if (old != null && !old.isClosed())
			old.close();
		try {
			// The field is set before connect(), so the new client's onOpen already finds itself
			// current and reaches the handler.
			this.client = new Client();
			this.client.connect();
		} catch (RuntimeException x) {
			throw new WebSocketException("Unable to connect to " + this.uri, x);
		}
	}

	public void send(String data) throws WebSocketException {
		try {
			this.current().send(data);
		} catch (RuntimeException x) {
			throw new WebSocketException("Unable to send", x);
		}
	}

	public void sendPong(byte[] payload) throws WebSocketException {
		try {
			PongFrame pong = new PongFrame();
			// A null payload is sent as an empty pong.
			pong.setPayload(ByteBuffer.wrap(payload == null ? new byte[0] : payload));
			this.current().sendFrame(pong);
		} catch (RuntimeException x) {
			throw new WebSocketException("Unable to send a pong", x);
		}
	}

	public void close() {
		// The field is not cleared, so the closing client stays current and its onClose still
		// reaches the handler; a later connect() replaces it.
		Client c = this.client;
		if (c != null)
			c.close();
	}

	private Client current() throws WebSocketException {
		Client c = this.client;
		if (c == null)
			throw new WebSocketException("Not connected", null);
		return c;
	}

	private static byte[] bytes(ByteBuffer b) {
		byte[] data = new byte[b.remaining()];
		// Copies only the remaining bytes through a duplicate, so the library's buffer keeps its
		// position: a buffer at position 2 with limit 5 gives 3 bytes.
		b.duplicate().get(data);
		return data;
	}

	private class Client extends WebSocketClient {
		Client() {
			super(WebSocket.this.uri);
		}
		/** Events of a connection that another connect() replaced are dropped. */
		private WebSocketEventHandler handler() {
			// Compares with the client currently in the field; a client that a later connect()
			// replaced gets null here and delivers nothing.
			return WebSocket.this.client == this ? WebSocket.this.handler : null;
		}
		@Override
		public void onOpen(ServerHandshake handshake) {
			WebSocketEventHandler h = this.handler();
			if (h != null) h.onOpen();
		}
		@Override
		public void onMessage(String message) {
			WebSocketEventHandler h = this.handler();
			// Text frames are turned into UTF-8 bytes, so getText() on the message gives back the
			// same string.
			if (h != null) h.onMessage(new WebSocketMessage(message.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		}
		@Override
		public void onMessage(ByteBuffer message) {
			WebSocketEventHandler h = this.handler();
			if (h != null) h.onMessage(new WebSocketMessage(bytes(message)));
		}
		@Override
		public void onClose(int code, String reason, boolean remote) {
			WebSocketEventHandler h = this.handler();
			if (h != null) h.onClose();
		}
		@Override
		public void onError(Exception x) {
		}
		@Override
		public void onWebsocketPing(org.java_websocket.WebSocket conn, Framedata f) {
			WebSocketEventHandler h = this.handler();
			if (h != null) h.onPing(new WebSocketMessage(bytes(f.getPayloadData())));
		}
		@Override
		public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata f) {
			WebSocketEventHandler h = this.handler();
			if (h != null) h.onPong(new WebSocketMessage(bytes(f.getPayloadData())));
		}
	}
}
