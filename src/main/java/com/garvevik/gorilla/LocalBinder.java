package com.garvevik.gorilla;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for clients in this process: it hands over the service itself. The reference is weak,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder extends Binder {
    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service) {
        serviceRef = new WeakReference<Service>(service);
    }
}
