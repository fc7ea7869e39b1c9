/*
 * Runs a subscribe request as a queued operation. It posts the uri and contract through the
 * operation handler, builds a location from the returned task id, stores that location on the
 * subscription and registers the notification handler under it. When waitResponse is false it
 * completes at once; otherwise it completes when a response arrives. Responses and errors are then
 * passed to the subscription, which handles the rest of the subscription's life cycle.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

class MdsSubscribeOperation extends MdsOperation<Void> implements MdsResponseHandler {
    private final String uri;
    private final boolean waitResponse;
    private final String contract;
    private final MdsSubscriptionImpl mdsSubscription;
    private final MdsNotificationHandler notificationHandler;

    MdsSubscribeOperation(String uri, String contract, boolean waitResponse,
            MdsSubscriptionImpl mdsSubscription, MdsNotificationHandler notificationHandler,
            MdsOperationHandler mdsOperationHandler) {
        super(mdsOperationHandler);
        this.uri = uri;
        this.contract = contract;
        this.waitResponse = waitResponse;
        this.mdsSubscription = mdsSubscription;
        this.notificationHandler = notificationHandler;
    }

    @Override
    protected void protectedRun() throws Throwable {
        final int taskId = mdsOperationHandler.doPost(uri, contract, this);
        // The location is built locally rather than read from a response, so the handler is in
        // place before any notification can arrive; on success the subscription replaces it with
        // the header's location.
        final String location = generateLocation(uri, taskId);
        mdsSubscription.setLocation(location);
        // Register the notification handler before the response arrives
        mdsOperationHandler.putMdsNotificationHandler(location, notificationHandler);
        if (!waitResponse) {
            onCompleted();
        }
    }

    //////////////////////
    // Response handler
    //////////////////////
    @Override
    public void onResponse(MdsHeader header, String data) {
        if (waitResponse) {
            // Repeated responses change nothing here: once the operation is FINISHED, onCompleted
            // matches no state.
            onCompleted();
        }
        mdsSubscription.onResponse(header, data);
    }

    @Override
    public void onError(MdsException error) {
        // The subscription sees the error first, so its state and the client handler are settled
        // before the base class handles the error.
        mdsSubscription.onError(error);
        super.onError(error);
    }

    ///////////////
    // private
    ///////////////
    private String generateLocation(String uri, int taskId) {
        // Strips SCHEME_PREFIX and appends the task id after exactly one slash, e.g. SCHEME_PREFIX
        // + "a/b" with task id 5 gives "a/b/5", and "a/b/" gives the same.
        String location = uri;
        if (uri.startsWith(MdsOperationHandler.SCHEME_PREFIX)) {
            location = uri.substring(MdsOperationHandler.SCHEME_PREFIX.length());
        }

        if (!location.endsWith("/")) {
            location += "/";
        }
        location += taskId;
        return location;
    }
}
