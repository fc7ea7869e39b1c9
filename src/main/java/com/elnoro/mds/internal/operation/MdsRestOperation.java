/*
 * Runs one GET, PUT, POST or DELETE. When the queue runs it, protectedRun issues the call through
 * the matching do* method of MdsOperationHandler and registers itself as the response handler for
 * the task id. With waitResponse false the operation completes as soon as the call is issued;
 * otherwise it stays open until onResponse or onError. Both outcomes reach the MdsResponseListener
 * by posting to the handler from getHandler. A non-success status is turned into an MdsException.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResponseListener;

import java.util.Locale;

class MdsRestOperation extends MdsOperation<Void> implements MdsResponseHandler {

    enum OperationType {
        GET, PUT, POST, DELETE
    }

    /**
     * Status 404 with reason Not Found formats as "Failed status: 404, reason: Not Found";
     * MdsRegisterOperation uses the same format.
     */
    static final String FAILURE_MESSAGE = "Failed status: %d, reason: %s";

    private final OperationType type;
    private final String uri;
    private final String contract;
    private final boolean waitResponse;
    private final MdsResponseListener listener;

    /**
     * @param type     Operation type
     * @param uri      URI of resource
     * @param contract JSON formatted parameter string
     */
    MdsRestOperation(OperationType type, String uri, String contract, MdsResponseListener listener,
                     boolean waitResponse, MdsOperationHandler mdsOperationHandler) {
        super(mdsOperationHandler);
        this.type = type;
        this.uri = uri;
        this.contract = contract;
        this.listener = listener;
        this.waitResponse = waitResponse;
    }

    @Override
    protected void protectedRun() throws Throwable {
        switch (type) {
            case GET:
                mdsOperationHandler.doGet(uri, contract, this);
                break;
            case PUT:
                mdsOperationHandler.doPut(uri, contract, this);
                break;
            case POST: {
                mdsOperationHandler.doPost(uri, contract, this);
            }
            break;
            case DELETE:
                mdsOperationHandler.doDel(uri, contract, this);
                break;
            default:
                break;
        }
        // A non-blocking call lets the queue move on at once, and its response still reaches
        // onResponse later through the stored handler.
        if (!waitResponse) {
            onCompleted();
        }
    }

    @Override
    public void onResponse(MdsHeader header, final String data) {
        if (header.isSuccess()) {
            // Posted so the listener runs on the handler's thread rather than on the response
            // queue.
            mdsOperationHandler.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(data);
                }
            });
            // Only a blocking operation is still open here; a non-blocking one already completed
            // in protectedRun.
            if (waitResponse) {
                onCompleted();
            }
        } else {
            String error = String.format(Locale.ENGLISH, FAILURE_MESSAGE, header.getStatus(), header.getReason());
            onError(new MdsException(error));
        }
    }

    @Override
    public void onError(final MdsException error) {
        // The listener callback is posted first; super.onError then ends the operation with the
        // same error.
        mdsOperationHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
        super.onError(error);
    }
}
