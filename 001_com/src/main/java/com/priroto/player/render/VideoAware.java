/*
 * Contract for starting, stopping and querying videos by element id; the second playVideo form
 * also takes scaling, alignment, video size and channel size values.
 */
package com.priroto.player.render;

public interface VideoAware {
	public void playVideo(String videoClipPath, String videoElementId);

	public void playVideo(final String videoClipPath,
			final String videoElementId, int scaleDenominatorNumerator,
			int scaleAlignment, int videoWidth, int videoHeight,
			int channelWidth, int channelHeight);

	public boolean isPlayingVideo();

	public void stopVideo(String id, boolean resetBackground,
			boolean triggerOnCompletionEvent);

	public int getVideoDuration(String id);

	public int getVideoPosition(String id);
}
