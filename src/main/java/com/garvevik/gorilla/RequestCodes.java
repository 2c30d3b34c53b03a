package com.garvevik.gorilla;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A request code not handed out before in this process.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
