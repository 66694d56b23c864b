/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.priroto.player.render;

public class MediaPlayerThreadTest {
}
