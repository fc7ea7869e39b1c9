/*
 * Handles one incoming PUT notification taken from the response queue. The header gives a
 * subscription key, which is the location or else the URI. The body is handed to the
 * MdsNotificationHandler stored under that key, which posts it to the listener. When no handler is
 * registered, an unsubscribe for the key is queued instead. If running fails, the listener gets
 * the error, its handler is removed and an unsubscribe is queued.
 */
package com.elnoro.mds.internal.operation;

import android.support.annotation.Nullable;
import android.util.Log;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

class MdsPutOperation extends MdsResponseOperationBase<Void> {

    private static final String TAG = MdsPutOperation.class.getSimpleName();

    MdsPutOperation(int taskId, String header, byte[] body, MdsOperationHandler mdsOperationHandler) {
        super(taskId, header, body, mdsOperationHandler);
    }

    @Override
    protected void protectedRun() throws Throwable {
        String key = getSubscriptionKey();
        MdsNotificationHandler notificationHandler = mdsOperationHandler.getNotificationHandler(key);
        if (notificationHandler != null) {
            notificationHandler.onNotification(getData());
        } else {
            // A notification nobody listens for leads to an unsubscribe on its key; this also
            // happens on every later notification until the service stops sending them.
            mdsOperationHandler.unsubscribe(key);
        }
        // Reached in both branches, so the notification is consumed whether or not a listener
        // exists.
        onCompleted();
    }

    @Override
    protected void onError(@Nullable Throwable throwable) {
        // getSubscriptionKey throws when the header cannot be parsed; then no listener is told and
        // nothing is unsubscribed, but super.onError still runs below.
        try {
            String key = getSubscriptionKey();
            MdsNotificationHandler notificationHandler = mdsOperationHandler.getNotificationHandler(key);
            if (notificationHandler != null) {
                notificationHandler.onError(MdsException.from(throwable));
            }
            mdsOperationHandler.removeMdsNotificationHandler(key);
            mdsOperationHandler.unsubscribe(key);
        } catch (Exception e) {
            Log.e(TAG, "Could not parse header of MdsPutOperation", e);
        }
        super.onError(throwable);
    }

    /**
     * The header's location, or its URI when the location is null or empty.
     */
    private String getSubscriptionKey() throws MdsException {
        MdsHeader mdsHeader = getMdsHeader();
        String key = mdsHeader.getLocation();
        if (key == null || key.isEmpty()) {
            key = mdsHeader.getUri();
        }
        return key;
    }
}
