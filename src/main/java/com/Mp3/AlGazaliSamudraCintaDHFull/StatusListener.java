/*
 * Callback taking a URI and the CacheItem status reported for it.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

public interface StatusListener {
    void accept(String fromUri, CacheItem.Status status);
}
