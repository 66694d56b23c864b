/*
 * Lets one subclass object be run and receive playback completion and error callbacks.
 */
package com.priroto.player.render;

import android.media.MediaPlayer;

public abstract class VideoViewThreadAbstract implements Runnable, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	
}
