/*
 * Moves subscription callbacks onto the thread of the given Handler. Each onNotification or
 * onError call posts one Runnable that forwards the value to the MdsNotificationListener, so the
 * listener runs on the Handler's thread rather than on the queue thread that received the data.
 */
package com.elnoro.mds.internal.operation;

import android.os.Handler;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsNotificationListener;

class MdsNotificationHandler {

    private final Handler handler;
    private final MdsNotificationListener listener;

    MdsNotificationHandler(Handler handler, MdsNotificationListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    void onNotification(final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNotification(data);
            }
        });
    }

    void onError(final MdsException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
