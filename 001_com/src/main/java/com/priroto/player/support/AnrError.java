/*
 * An Error rather than an Exception, so catch (Exception) blocks won't swallow it.
 */
package com.priroto.player.support;

/**
 * Thrown by AnrWatchdog when the main thread has stopped answering.
 */
public class AnrError extends Error {

    public AnrError() {
        super("Application Not Responding: the main thread stopped answering");
    }
}
