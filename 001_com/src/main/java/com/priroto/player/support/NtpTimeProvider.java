/*
 * Fetches the current time from an NTP server and returns the server's transmit timestamp in epoch
 * milliseconds, or -1 when the host cannot be resolved or reached, or when the query fails. The
 * host, the client and the last response are static fields shared across calls. The client is
 * created on the first successful reachability check and reused afterwards.
 */
package com.priroto.player.support;

import com.priroto.player.config.ScalaConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtpTimeProvider {
    private static final Logger Log = LoggerFactory.getLogger(NtpTimeProvider.class);
    private static InetAddress host;
    private static NTPUDPClient ntpClient = null;
    private static TimeInfo time = null;

    /*
     * Get NTP server time.
     */
    public static long getTimeFromNtpServer(String server) {
        long milliseconds = -1;
        try {
            try {
                // The name is resolved twice: once for the reachability test and again to store
                // the address in host.
                if (InetAddress.getByName(server).isReachable(ScalaConstants.NTP_DNS_TIMEOUT)) {
                    host = InetAddress.getByName(server);
                    Log.debug(server + " is reachable");
                } else {
                    Log.error(server + " is not reachable");
                    return milliseconds;
                }
            } catch (UnknownHostException e) {
                Log.error("Failed to determine InetAddress of " + server);
                return milliseconds;
            }

            if (ntpClient == null) {
                ntpClient = new NTPUDPClient();
                // The client's default timeout of 10000 ms applies to every later getTime call.
                ntpClient.setDefaultTimeout(10000);
            }
            try {
                time = ntpClient.getTime(host);
            } catch (IOException e) {
                Log.error("Failed to getTime", e);
                return milliseconds;
            }

            // This is the server's send time, with no correction for network delay.
            milliseconds = time.getMessage().getTransmitTimeStamp().getTime();
        } catch (Exception e) {
            Log.error("NTPc failed", e);
        }

        return milliseconds;
    }
}
