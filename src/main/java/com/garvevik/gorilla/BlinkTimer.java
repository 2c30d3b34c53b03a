package com.garvevik.gorilla;

/**
 * Holds the task that flips a blinking view each time it runs.
 */
public class BlinkTimer {
    final Runnable task;

    public BlinkTimer(Runnable task) {
        this.task = task;
    }
}
