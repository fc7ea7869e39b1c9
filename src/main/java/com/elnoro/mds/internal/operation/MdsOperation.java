/*
 * Gives queue operations an MDS error path. The Throwable overload converts any fault with
 * MdsException.from and passes it to the MdsException overload; subclasses can override that
 * overload, and it hands the error back to the base class.
 */
package com.elnoro.mds.internal.operation;

import android.support.annotation.Nullable;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.internal.workqueue.QueueOperation;

/**
 * Base of the MDS operations. A failure raised in protectedRun, a cancel and a timeout all reach
 * {@link #onError(MdsException)}.
 */
abstract class MdsOperation<T> extends QueueOperation<T> {

    protected final MdsOperationHandler mdsOperationHandler;

    MdsOperation(MdsOperationHandler mdsOperationHandler) {
        this.mdsOperationHandler = mdsOperationHandler;
    }

    @Override
    protected void onError(@Nullable Throwable fault) {
        onError(MdsException.from(fault));
    }

    public void onError(MdsException error) {
        super.onError(error);
    }
}
