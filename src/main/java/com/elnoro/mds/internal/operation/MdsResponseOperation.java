/*
 * Delivers one response taken from the response queue to the MdsResponseHandler stored under its
 * task id, passing the parsed header and the body decoded as UTF-8. A task with no stored handler,
 * such as one issued with a null handler, is simply completed. The entry is removed after
 * delivery, after an error and again on completion.
 */
package com.elnoro.mds.internal.operation;

import android.support.annotation.Nullable;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

class MdsResponseOperation extends MdsResponseOperationBase<Void> {

    MdsResponseOperation(int taskId, String header, byte[] body, MdsOperationHandler mdsOperationHandler) {
        super(taskId, header, body, mdsOperationHandler);
    }

    @Override
    protected void protectedRun() throws Throwable {
        MdsResponseHandler responseHandler = mdsOperationHandler.getResponseHandler(taskId);
        if (responseHandler != null) {
            MdsHeader header = getMdsHeader();
            String data = getData();
            responseHandler.onResponse(header, data);
            mdsOperationHandler.removeResponseHandler(taskId);
        }
        onCompleted();
    }

    @Override
    protected void onError(@Nullable Throwable throwable) {
        // The stored handler gets the failure, which may be a header parse error from
        // protectedRun, before the operation itself ends with it.
        MdsResponseHandler responseHandler = mdsOperationHandler.getResponseHandler(taskId);
        if (responseHandler != null) {
            responseHandler.onError(MdsException.from(throwable));
            mdsOperationHandler.removeResponseHandler(taskId);
        }
        super.onError(throwable);
    }

    @Override
    protected void onCompleted(@Nullable Void value) {
        // Putting the removal in onCompleted clears the entry on every completing path, including
        // when no handler was found.
        mdsOperationHandler.removeResponseHandler(taskId);
        super.onCompleted(value);
    }
}
