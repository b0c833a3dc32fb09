package com.cysato.android.websocket;

import java.nio.charset.StandardCharsets;

/**
 * A message or control frame payload received on a WebSocket.
 */
public class WebSocketMessage {
	private final byte[] message;

	WebSocketMessage(byte[] message) {
		this.message = message;
	}

	public String getText() {
		return new String(this.message, StandardCharsets.UTF_8);
	}

	public byte[] getMessage() {
		return this.message;
	}
}
