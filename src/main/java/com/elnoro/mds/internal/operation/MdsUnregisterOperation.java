/*
 * Queued operation that asks the operation handler to unregister the resource with the given
 * descriptor and completes right after sending. Responses are ignored, and errors are passed to
 * the base class.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResource;

public class MdsUnregisterOperation extends MdsOperation<Void> implements MdsResponseHandler {
    private final String descriptor;
    private final MdsResource resource;

    MdsUnregisterOperation(String descriptor, MdsOperationHandler mdsOperationHandler,
            MdsResource resource) {
        super(mdsOperationHandler);
        this.descriptor = descriptor;
        this.resource = resource;
    }

    @Override
    protected void protectedRun() throws Throwable {
        // Completes right away without waiting for a response
        mdsOperationHandler.doUnregisterResource(descriptor, this);
        onCompleted();
    }

    //////////////////////////
    // MdsResponseHandler
    //////////////////////////
    @Override
    public void onResponse(MdsHeader header, String data) {
    }

    @Override
    public void onError(MdsException error) {
        super.onError(error);
    }
}
