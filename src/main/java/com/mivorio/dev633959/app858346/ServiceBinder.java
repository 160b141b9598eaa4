/*
 * A Binder that carries a weak reference to the service that made it, for clients to fetch with
 * service.get().
 */
package com.mivorio.dev633959.app858346;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The reference does not keep a destroyed
 * service alive, so get() may return null.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<>(service);
    }
}
