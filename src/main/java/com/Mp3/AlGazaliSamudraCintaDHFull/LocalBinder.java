/*
 * Lets a client in the same process cast the IBinder from onServiceConnected to LocalBinder and
 * call the service object directly, as MainActivity does.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import android.os.Binder;

/**
 * Hands a bound client the service itself, within this process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
