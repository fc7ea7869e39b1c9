package com.elnoro.mds.internal.operation;

import android.support.annotation.NonNull;
import android.util.Log;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsSubscription;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only one transition out of WAITING or SUBSCRIBED can win its compareAndSet. That is why
 * unsubscribe, onError and a late response together send at most one unsubscribe request.
 */
class MdsSubscriptionImpl implements MdsSubscription, MdsResponseHandler {
    private static final String TAG = "MdsSubscriptionImpl";
    private static final String ERROR_MSG_FORMAT = "Failed status: %d, reason: %s";

    // Life cycle of a subscription, started with WAITING ->
    // either SUBSCRIBED or UNSUBSCRIBED(no client listener), when unsubscribe method is called.
    private static final int WAITING = 0;
    private static final int SUBSCRIBED = 1;
    private static final int UNSUBSCRIBED = 2;

    private final AtomicInteger state;
    private final MdsNotificationHandler handler;
    private final MdsOperationHandler mdsOperationHandler;
    private String location;

    MdsSubscriptionImpl(@NonNull MdsNotificationHandler handler,
            @NonNull MdsOperationHandler mdsOperationHandler) {
        this.handler = handler;
        this.mdsOperationHandler = mdsOperationHandler;
        state = new AtomicInteger(WAITING);
    }

    void setLocation(String location) {
        this.location = location;
    }

    ///////////////////////////////////
    // Elnoro Subscription methods
    ///////////////////////////////////
    @Override
    public void unsubscribe() {
        // If still WAITING, nothing is sent now. A later success response finds UNSUBSCRIBED and
        // releases the device subscription and the handler.
        if (!state.compareAndSet(WAITING, UNSUBSCRIBED)) {
            if (state.compareAndSet(SUBSCRIBED, UNSUBSCRIBED)) {
                mdsOperationHandler.unsubscribe(location);
            }
        }

        // Runs on every call, including repeated calls and calls from finalize.
        mdsOperationHandler.removeMdsNotificationHandler(location);
    }

    ///////////////////////////////////
    // MdsResponseHandler
    ///////////////////////////////////
    @Override
    public void onResponse(MdsHeader header, String data) {
        if (header.isSuccess()) {
            if (state.compareAndSet(WAITING, SUBSCRIBED)) {
                // location was preset by MdsSubscribeOperation; the header's location replaces it
                // either way, and the handler moves with it.
                if (location != null && !location.equals(header.getLocation())) {
                    Log.e(TAG, "Preset location does not match with Header!");
                    mdsOperationHandler.removeMdsNotificationHandler(location);
                }
                location = header.getLocation();
                mdsOperationHandler.putMdsNotificationHandler(location, handler);
            } else {
                // Success arrived after the client already unsubscribed or failed, so the new
                // device subscription is released at once, with the handler that the operation
                // registered under the preset location.
                mdsOperationHandler.removeMdsNotificationHandler(location);
                mdsOperationHandler.unsubscribe(header.getLocation());
                state.set(UNSUBSCRIBED);
            }
        } else {
            String error = String.format(Locale.ENGLISH, ERROR_MSG_FORMAT, header.getStatus(),
                    header.getReason());
            onError(new MdsException(error));
        }

    }

    ///////////////////////////////////
    // MdsResponse handler
    ///////////////////////////////////
    @Override
    public void onError(MdsException error) {
        // Failed before subscribing: only the client is told, since there is nothing on the device
        // to remove.
        if (state.compareAndSet(WAITING, UNSUBSCRIBED)) {
            handler.onError(error);
        } else {
            if (state.compareAndSet(SUBSCRIBED, UNSUBSCRIBED)) {
                mdsOperationHandler.removeMdsNotificationHandler(location);
                mdsOperationHandler.unsubscribe(location);
                handler.onError(error);
            }
        }

        // Runs even when the state was already UNSUBSCRIBED.
        mdsOperationHandler.removeMdsNotificationHandler(location);
    }

    ///////////////////////////////////
    // Object methods
    ///////////////////////////////////
    @Override
    public void finalize() throws Throwable{
        // A subscription dropped by the client without unsubscribing is unsubscribed when
        // collected.
        unsubscribe();
        super.finalize();
    }
}
