/*
 * Checks whether any network interface the JVM lists is up and not loopback. It says nothing about
 * whether any given host can be reached.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectivityChecker {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        // If the interfaces cannot be listed, the result is false, the same as having no
        // connection.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && ! networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException cause) {
        }
        return false;
    }
}
