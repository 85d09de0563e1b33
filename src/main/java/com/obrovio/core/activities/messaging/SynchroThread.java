/*
 * Runs doRun on its own thread; subclasses report by calling success or error, which forward to
 * the listener set before start, and are ignored when none is set.
 */
package com.obrovio.core.activities.messaging;

abstract class SynchroThread extends Thread {
    SynchroThreadListener listener;

    abstract public void doRun();

    public void setSynchroThreadListener(SynchroThreadListener listener) {
        this.listener = listener;
    }

    public void success(Object... args) {
        if (listener != null)
            listener.onSuccess(args);
    }

    public void error(Exception e) {
        if (listener != null)
            listener.onError(e);
    }

    @Override
    public void run() {
        doRun();
    }
}
