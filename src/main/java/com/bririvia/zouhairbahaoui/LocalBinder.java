/*
 * A Binder that only holds the service given to it, so a client in the same process can call that
 * service directly through getService.
 */
package com.bririvia.zouhairbahaoui;

import android.os.Binder;

/**
 * Binder handed to clients in the same process; it gives them the bound service itself.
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
