/*
 * Subclasses the nanohttpd server, adding a Response built from text that is stored as UTF-8 bytes
 * with a fixed length.
 */
package com.priroto.player.configui.support;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The embedded HTTP server, handed on to org.nanohttpd:nanohttpd. Adds the
 * Response(status, mime type, text) constructor that the service code uses.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }

    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        public Response(IStatus status, String mimeType, String txt) {
            this(status, mimeType, txt.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The length is the byte count, not the character count, so "é" counts as two.
         */
        private Response(IStatus status, String mimeType, byte[] bytes) {
            super(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
        }
    }
}
