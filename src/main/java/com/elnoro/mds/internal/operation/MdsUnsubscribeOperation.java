/*
 * Queued operation that deletes a subscription by its location. It adds the scheme prefix when
 * missing, so a bare "a/b/5" becomes a full uri, and it sends an empty contract with a null
 * response handler.
 */
package com.elnoro.mds.internal.operation;

class MdsUnsubscribeOperation extends MdsOperation<Void> {
    private final String location;

    MdsUnsubscribeOperation(String location, MdsOperationHandler mdsOperationHandler) {
        super(mdsOperationHandler);
        this.location = location;
    }

    @Override
    protected void protectedRun() throws Throwable {
        // Completes right away without waiting for a response
        String uri = location;
        if (!uri.startsWith(MdsOperationHandler.SCHEME_PREFIX)) {
            uri = MdsOperationHandler.SCHEME_PREFIX + uri;
        }
        mdsOperationHandler.doDel(uri, MdsOperationHandler.EMPTY_CONTRACT, null);
        onCompleted();
    }
}
