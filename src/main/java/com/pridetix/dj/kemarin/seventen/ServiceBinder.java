package com.pridetix.dj.kemarin.seventen;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It keeps only a weak reference, so a client that
 * holds the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        // get() returns null once the service has been collected, so callers must check it.
        serviceRef = new WeakReference<>(service);
    }
}
