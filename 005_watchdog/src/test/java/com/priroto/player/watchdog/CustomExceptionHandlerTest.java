package com.priroto.player.watchdog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomExceptionHandlerTest {

    @Test
    public void crashIsPostedToNeticLogError() throws Exception {
        try (ServerSocket netic = new ServerSocket(9090)) {
            netic.setSoTimeout(10000);
            new CustomExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            try (Socket s = netic.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("POST /log_error HTTP/1.1", in.readLine());
                String line;
                while (!(line = in.readLine()).isEmpty()) { }
                String body = in.readLine();
                assertTrue(body, body.startsWith("msg=The Watchdog APK crashed unexpectedly. Error=java.lang.IllegalStateException: boom"));
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
