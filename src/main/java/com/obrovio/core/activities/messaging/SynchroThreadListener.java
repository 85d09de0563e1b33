/*
 * Callbacks that a SynchroThread invokes on its worker thread.
 */
package com.obrovio.core.activities.messaging;

public interface SynchroThreadListener {
    void onSuccess(Object... args);
    void onError(Exception e);

}
