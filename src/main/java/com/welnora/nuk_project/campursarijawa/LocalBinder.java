package com.welnora.nuk_project.campursarijawa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client of this process the service itself. The screens read it under two names.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;
    public final WeakReference<T> reference;

    public LocalBinder(T service)
    {
        // A weak reference, so a client's binder does not keep a destroyed service in memory.
        // get() may return null.
        serviceRef = new WeakReference<>(service);
        reference = serviceRef;
    }
}
