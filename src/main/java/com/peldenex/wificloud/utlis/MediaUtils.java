package com.peldenex.wificloud.utlis;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/**
 * the media operation kit
 * 
 * 
 */
public class MediaUtils {

	/**
	 * Throwing also blocks instantiation through reflection.
	 */
	private MediaUtils() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * gain or abandon the control of audio
	 * 
	 * @param con
	 * @param getOrLost
	 *            true:gain, false:abandon
	 * @return 暂停成功，否则为false
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static boolean muteAudioFocus(Context con, boolean getOrLost) {
		final AudioManager audioM = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
		// With a null listener no focus-change callbacks arrive. Abandoning with null releases the
		// focus requested with null. Returns true only when the request is granted.
		return getOrLost ? audioM.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED : audioM.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

}
