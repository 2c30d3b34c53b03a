package com.garvevik.gorilla;

import android.app.Service;

/**
 * The local binder of one service type.
 */
public class ServiceBinder<S extends Service> extends LocalBinder {
    public ServiceBinder(S service) {
        super(service);
    }
}
