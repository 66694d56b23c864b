/*
 * Screen dimensions and pixel-to-dp conversion that an implementing class supplies.
 */
package com.priroto.player.render;

public interface ScreenAware {
	public int getScreenWidth();

	public int getScreenHeight();

	public int convertToDp(int pixels);
}
