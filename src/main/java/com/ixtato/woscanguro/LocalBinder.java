/*
 * Wraps a service in a weak reference; clients call get(), which returns null once the service is
 * collected.
 */
package com.ixtato.woscanguro;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder for in-process services: clients get the service from serviceReference. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
