package com.cysato.android.websocket;

/**
 * A failure to connect to or to send on a WebSocket.
 */
public class WebSocketException extends Exception {
	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
