/*
 * Checks the JVM's own network interfaces for a live connection, so no Android connectivity
 * service is needed.
 */
package com.bririvia.zouhairbahaoui;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network check that needs no Context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when some network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // No interfaces, or a failure to list or query them, counts as no network rather than
            // an error.
            if (interfaces == null) return false;
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
