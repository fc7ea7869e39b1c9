/*
 * Sends a notification for a path by issuing a PUT to the service manager's notification URI, with
 * SCHEME_PREFIX in front. Its contract wraps the target path and the caller's content, and the
 * result reaches the MdsResponseListener through the inherited MdsRestOperation handling.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsResponseListener;

class MdsNotificationOperation extends MdsRestOperation {

    private static final String RESOURCE_NOTIFICATION_URI = "MDS/ServiceManager/Notification";
    private static final String CONTRACT_FIELD_NOTIFICATION = "Content";

    MdsNotificationOperation(String path, String contract, MdsResponseListener listener,
                             boolean waitResponse, MdsOperationHandler mdsOperationHandler) {
        super(MdsRestOperation.OperationType.PUT, MdsOperationHandler.SCHEME_PREFIX + RESOURCE_NOTIFICATION_URI,
                formatContract(path, contract), listener, waitResponse, mdsOperationHandler);
    }

    /**
     * The path is inserted between quotes as given and the contract is inserted unquoted, so the
     * contract must itself be a JSON value; for path /Foo and contract {"a":1} the result is
     * {"Uri":"/Foo", "Content":{"a":1}}.
     */
    private static String formatContract(String path, String contract) {
        return "{\"" + MdsOperationHandler.CONTRACT_FIELD_URI + "\":\"" + path + "\", \"" + CONTRACT_FIELD_NOTIFICATION + "\":" + contract + "}";
    }
}
