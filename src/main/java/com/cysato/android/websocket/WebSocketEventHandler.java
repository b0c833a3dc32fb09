package com.cysato.android.websocket;

/**
 * Receives the events of a WebSocket, on its own thread.
 */
public interface WebSocketEventHandler {
	public void onOpen();
	public void onMessage(WebSocketMessage message);
	public void onClose();
	public void onPing(WebSocketMessage message);
	public void onPong(WebSocketMessage message);
}
