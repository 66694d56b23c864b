/*
 * Robolectric tests for the watchdog's crash reporting. CustomExceptionHandler must post the crash
 * to /log_error on local port 9090, then pass the throwable on to the default uncaught-exception
 * handler that was in place when it was created. HttpPostString must report exactly one outcome
 * per request, even when the server leaves the connection open. Each test plays the server on a
 * ServerSocket and reads the raw HTTP request line by line.
 */
package com.priroto.player.watchdog;

import android.os.AsyncTask;
import android.os.Looper;

import com.priroto.player.watchdog.support.HttpCallback;
import com.priroto.player.watchdog.support.HttpPostString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomExceptionHandlerTest {

    @Test
    public void crashIsPostedToNeticLogErrorAndHandedOn() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is replaced before CustomExceptionHandler is built, so the handing
        // on lands in handedOn; finally puts the old one back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        IllegalStateException boom = new IllegalStateException("boom");
        try (ServerSocket netic = new ServerSocket(9090)) {
            netic.setSoTimeout(10000);
            // Called directly on the test thread; the post must reach the socket within the 10 s
            // accept timeout.
            new CustomExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            try (Socket s = netic.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("POST /log_error HTTP/1.1", in.readLine());
                String line;
                // Skips the headers up to the blank line that precedes the body.
                while (!(line = in.readLine()).isEmpty()) { }
                String body = in.readLine();
                // Only the start is fixed; whatever follows the exception text isn't checked.
                assertTrue(body, body.startsWith("msg=The Watchdog APK crashed unexpectedly. Error=java.lang.IllegalStateException: boom"));
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Exactly one handing on, of the same throwable.
        assertEquals(Collections.singletonList(boom), handedOn);
    }

    /** The server keeps the connection open after its reply, as a keep-alive server does. */
    @Test
    public void postEndsAtItsStatusAndReportsOneOutcome() throws Exception {
        List<String> outcomes = new CopyOnWriteArrayList<>();
        HttpCallback cb = new HttpCallback() {
            public void onSuccess(String result) { outcomes.add("success"); }
            public void onFailure(Exception failure) { outcomes.add("failure"); }
        };
        try (ServerSocket netic = new ServerSocket(0)) {
            netic.setSoTimeout(10000);
            String[] replies = {"200 OK", "500 Internal Server Error"};
            for (int n = 0; n < replies.length; n++) {
                // msg=arrêté has 10 chars but 12 UTF-8 bytes, so the Content-Length check below
                // shows whether bytes were counted.
                new HttpPostString(cb, "msg=arrêté", "http://127.0.0.1:" + netic.getLocalPort() + "/log_error")
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                try (Socket s = netic.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    int length = -1;
                    // 16 is the length of the "Content-Length: " prefix.
                    for (String line; !(line = in.readLine()).isEmpty(); ) {
                        if (line.startsWith("Content-Length: ")) length = Integer.parseInt(line.substring(16));
                    }
                    assertEquals("msg=arrêté".getBytes(StandardCharsets.UTF_8).length, length);
                    // Content-Length 0 while the socket stays open until this block ends, so the
                    // client must finish on the status and headers.
                    s.getOutputStream().write(("HTTP/1.1 " + replies[n] + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    // Idles the main looper for up to 5 s until outcome n+1 arrives.
                    for (int i = 0; i < 100 && outcomes.size() <= n; i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(50);
                    }
                }
            }
        }
        // A late, second callback would show up after this pause and break the exact list.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success", "failure"), outcomes);
    }
}
