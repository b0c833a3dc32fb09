package com.cysato.android;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

/**
 * What a chat screen or view carries across a configuration change.
 */
class Retain {
	CysatoRemoteConnection connection;
	MediaPlayer player;
	MediaRecorder recorder;
	String path;
	long recording;
	/** The id of the message being played, or null. */
	Long id;
}
