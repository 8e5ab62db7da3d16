package com.telteria;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: a bound client in the same process gets the service
 * itself from it.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
