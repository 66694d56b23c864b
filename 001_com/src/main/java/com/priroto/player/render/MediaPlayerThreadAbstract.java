/*
 * Bundles Runnable with the surface and MediaPlayer callback interfaces, so one subclass object
 * can be run, registered as the surface callback and set as every player listener.
 */
package com.priroto.player.render;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public abstract class MediaPlayerThreadAbstract implements Runnable,
		SurfaceHolder.Callback, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener {
}
