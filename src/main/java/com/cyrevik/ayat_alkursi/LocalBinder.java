package com.cyrevik.ayat_alkursi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to the screens by a local service; it holds the service weakly. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
