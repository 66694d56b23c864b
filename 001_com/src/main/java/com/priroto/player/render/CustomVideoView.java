/*
 * Lets the player choose between VideoView's own measuring and a size set through changeVideoSize.
 */
package com.priroto.player.render;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that can be stretched to fill its space, or else keeps the size of the video.
 */
public class CustomVideoView extends VideoView {

	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mCanStretch = false;

	public CustomVideoView(Context context) {
		super(context);
	}

	public void setCanStretch(boolean canStretch) {
		mCanStretch = canStretch;
	}

	/**
	 * requestLayout makes onMeasure run again with the new size.
	 */
	public void changeVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mCanStretch) {
			// getDefaultSize takes the parent's size under EXACTLY or AT_MOST and uses the stored
			// video size only when the spec is unspecified, so the view fills its space.
			setMeasuredDimension(getDefaultSize(mVideoWidth, widthMeasureSpec), getDefaultSize(mVideoHeight, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
