package com.cysato.android;

/**
 * Receives the result of CysatoRemoteConnection.checkPendingMessages.
 */
public interface CysatoPendingMessageListener {
	/** Called with the number of messages waiting for this device. */
	public void pendingMessageCount(int count);
	/** Called when the number of waiting messages could not be looked up. */
	public void pendingMessageLookupFailed();
}
