/*
 * Public request methods wrap each call in a queue operation and add it to operationQueue. When an
 * operation runs, it calls back into the do* methods, which issue the call through
 * sdsInternalWrapper and store the operation's MdsResponseHandler under the returned task id. The
 * wrapper reports back through the three delegate callbacks. Responses and incoming PUT
 * notifications are queued on responseQueue as operations that look up the stored handlers by task
 * id or by subscription location. Requests aimed at locally registered resources are served
 * synchronously, and their JSON response is returned. Registered resources are tracked in two
 * maps, descriptor path to location and location to resource, which the register and unregister
 * steps keep in step.
 */
package com.elnoro.mds.internal.operation;

import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsNotificationListener;
import com.elnoro.mds.MdsResource;
import com.elnoro.mds.MdsResponse;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.mds.MdsSubscription;
import com.elnoro.mds.SDSInternalDelegate;
import com.elnoro.mds.SDSInternalWrapper;
import com.elnoro.mds.internal.workqueue.QueueOperation;
import com.elnoro.mds.internal.workqueue.WorkQueue;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MdsOperationHandler implements SDSInternalDelegate {

    private static final String TAG = MdsOperationHandler.class.getSimpleName();

    /**
     * Prepended to the registration and notification endpoints and to every location returned by a
     * successful registration.
     */
    static final String SCHEME_PREFIX = "selrozo://";
    /**
     * Used as the body of the delete that unregisters a resource.
     */
    static final String EMPTY_CONTRACT = "";

    private static final String REGISTER_URI = "MDS/ServiceManager";
    /**
     * JSON key shared with the notification contract built by MdsNotificationOperation.
     */
    static final String CONTRACT_FIELD_URI = "Uri";

    private final SDSInternalWrapper sdsInternalWrapper;
    private final Handler responseHandler;
    private final WorkQueue operationQueue;
    private final WorkQueue responseQueue;
    /**
     * Passed as waitResponse to REST and notification operations so they stay running until their
     * response arrives; it also switches on the timeout set in addOperationToQueue.
     */
    private final boolean blockingOperations;
    /**
     * Applied to queued operations only when blockingOperations is true.
     */
    private final int operationTimeoutMs;

    /**
     * Task id to pending response handler. Every access in this class synchronizes on the array
     * itself, because SparseArray has no locking of its own.
     */
    private final SparseArray<MdsResponseHandler> responseHandlers;
    /**
     * Subscription location to the handler that MdsPutOperation feeds incoming notifications to.
     */
    private final Map<String, MdsNotificationHandler> notificationHandlers;
    /**
     * Location with SCHEME_PREFIX to the registered resource, looked up by the URI in a resource
     * request's header.
     */
    private final Map<String, MdsResource> resources;
    /**
     * Descriptor path given to registerResource, mapped to its prefixed location;
     * getDescriptorFromLocation walks it in reverse.
     */
    private final Map<String, String> resourceLocations;

    public MdsOperationHandler(SDSInternalWrapper sdsInternalWrapper, Handler handler,
                               WorkQueue operationQueue, WorkQueue responseQueue,
                               boolean blockingOperations, int operationTimeoutMs) {
        this.sdsInternalWrapper = sdsInternalWrapper;
        this.responseHandler = handler;
        this.operationQueue = operationQueue;
        this.responseQueue = responseQueue;
        this.blockingOperations = blockingOperations;
        this.operationTimeoutMs = operationTimeoutMs;

        responseHandlers = new SparseArray<MdsResponseHandler>();
        // These maps are touched by public calls, queued operations and wrapper callbacks, so each
        // is a synchronized map; iterating one still needs the explicit lock taken in
        // getDescriptorFromLocation.
        notificationHandlers = Collections.synchronizedMap(new HashMap<>());
        resources = Collections.synchronizedMap(new HashMap<>());
        resourceLocations = Collections.synchronizedMap(new HashMap<>());

        // Routes all wrapper callbacks to this instance; without it, responses, notifications and
        // resource requests would never reach the queues or resources.
        this.sdsInternalWrapper.setDelegate(this);
    }

    /**
     * Operation for GET
     *
     * @param path     path of URI
     * @param parameters URI parameters
     * @param listener receiving callback in MdsResponseListener
     */
    public void get(@NonNull String path, String parameters, MdsResponseListener listener) {
        // The operation calls back into doGet when the queue runs it; with blockingOperations it
        // keeps the queue busy until its response or timeout.
        addOperationToQueue(new MdsRestOperation(MdsRestOperation.OperationType.GET,
                path,
                parameters,
                listener,
                blockingOperations,
                this));
    }

    /**
     * Operation for PUT
     *
     * @param path     path of URI
     * @param contract parameters in JSON format
     * @param listener receiving callback in MdsResponseListener
     */
    public void put(@NonNull String path, String contract, MdsResponseListener listener) {
        addOperationToQueue(new MdsRestOperation(MdsRestOperation.OperationType.PUT,
                path,
                contract,
                listener,
                blockingOperations,
                this));
    }

    /**
     * Operation for POST
     *
     * @param path     path of URI
     * @param contract parameters in JSON format
     * @param listener receiving callback in MdsResponseListener
     */
    public void post(@NonNull String path, String contract, MdsResponseListener listener) {
        addOperationToQueue(new MdsRestOperation(MdsRestOperation.OperationType.POST,
                path,
                contract,
                listener,
                blockingOperations,
                this));
    }

    /**
     * Operation for DELETE
     *
     * @param path path of URI
     * @param contract parameters in JSON format
     * @param listener receiving callback in MdsResponseListener
     */
    public void delete(@NonNull String path, String contract, MdsResponseListener listener) {
        addOperationToQueue(new MdsRestOperation(MdsRestOperation.OperationType.DELETE,
                path,
                contract,
                listener,
                blockingOperations,
                this));
    }

    /**
     * Operation for SUBSCRIBE
     *
     * @param path Subscribe URI
     * @param contract parameters in JSON format
     * @param listener receiving callback in MdsNotificationListener
     */
    public MdsSubscription subscribe(@NonNull String path, String contract, MdsNotificationListener listener) {
        // One notification handler is shared by the subscription object and the subscribe
        // operation, so later notifications and errors reach the same listener on
        // responseHandler's thread.
        MdsNotificationHandler notificationHandler = new MdsNotificationHandler(responseHandler, listener);
        MdsSubscriptionImpl mdsSubscription = new MdsSubscriptionImpl(notificationHandler, this);
        MdsSubscribeOperation operation = new MdsSubscribeOperation(path, contract, blockingOperations, mdsSubscription, notificationHandler, this);
        addOperationToQueue(operation);
        // Returned before the queued subscribe has run, so the subscription exists before the
        // service has accepted it.
        return mdsSubscription;
    }

    public void registerResource(String path, @NonNull MdsResource resource) {
        addOperationToQueue(new MdsRegisterOperation(path, this, resource));
    }

    public void unregisterResource(String path) {
        // Resolves the descriptor when called; a path never registered, or already unregistered,
        // queues nothing.
        String resourceLocation = resourceLocations.get(path);
        if (resourceLocation == null) {
            return;
        }

        addOperationToQueue(new MdsUnregisterOperation(path, this, getMdsResource(resourceLocation)));
    }

    public void unsubscribe(String path) {
        // Added straight to operationQueue rather than through addOperationToQueue, so no timeout
        // is set even when blockingOperations is on.
        operationQueue.add(new MdsUnsubscribeOperation(path, this));
    }

    public void sendNotification(@NonNull String path, String contract, MdsResponseListener listener){
        addOperationToQueue(new MdsNotificationOperation(path, contract, listener, blockingOperations, this));
    }

    Handler getHandler() {
        return responseHandler;
    }

    void doGet(@NonNull String path, String contract, @Nullable MdsResponseHandler responseHandler) {
        // The lock is held across the wrapper call and the map insert, so getResponseHandler,
        // which takes the same lock, cannot look up this task id before its handler is stored. A
        // negative id throws before anything is stored.
        synchronized (this.responseHandlers) {
            int taskId = sdsInternalWrapper.get(path, contract);
            validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    void doPut(@NonNull String path, String contract, @Nullable MdsResponseHandler responseHandler) {
        synchronized (responseHandlers) {
            int taskId = sdsInternalWrapper.put(path, contract);
            validateTaskId(taskId);
            if (responseHandler != null) {
                responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    int doPost(@NonNull String path, String contract, @Nullable MdsResponseHandler responseHandler) {
        synchronized (responseHandlers) {
            // Same locking as doGet; this is the only do* method that returns the task id, and
            // MdsRestOperation ignores it.
            int taskId = sdsInternalWrapper.post(path, contract);
            validateTaskId(taskId);
            if (responseHandler != null) {
                responseHandlers.put(taskId, responseHandler);
            }
            return taskId;
        }
    }

    void doDel(@NonNull String path, String contract, @Nullable MdsResponseHandler responseHandler) {
        synchronized (responseHandlers) {
            int taskId = sdsInternalWrapper.del(path, contract);
            validateTaskId(taskId);
            if (responseHandler != null) {
                responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    void doRegisterMdsResource(@NonNull String contract, @Nullable MdsResponseHandler responseHandler) {
        Log.i(TAG, "Registering a new MDS resource with contract: " + contract);
        synchronized (responseHandlers) {
            // Registration always targets the fixed ServiceManager URI; the descriptor travels
            // inside the contract.
            int taskId = sdsInternalWrapper.registerMdsResource(SCHEME_PREFIX + REGISTER_URI, contract);
            validateTaskId(taskId);
            if (responseHandler != null) {
                responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    void doRegisterWbResource(@NonNull String contract, @Nullable MdsResponseHandler responseHandler) {
        synchronized (responseHandlers) {
            int taskId = sdsInternalWrapper.registerWbResource(SCHEME_PREFIX + REGISTER_URI, contract);
            Log.i(TAG, "doRegisterWbResource taskid: " + taskId);
            validateTaskId(taskId);
            if (responseHandler != null) {
                responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    void doUnregisterResource(@NonNull String path, @Nullable MdsResponseHandler responseHandler) {
        // Re-resolved when the operation runs. If an earlier unregister already removed the path,
        // this returns without issuing a delete or storing responseHandler.
        String resourceLocation = resourceLocations.get(path);
        if (resourceLocation == null) {
            return;
        }

        synchronized (responseHandlers) {
            int taskId = sdsInternalWrapper.del(resourceLocation, EMPTY_CONTRACT);
            validateTaskId(taskId);
            // The mapping is dropped as soon as the delete is issued, before its response, so
            // resource requests that arrive afterwards find no resource and get "".
            removeMdsResource(path);
            if (responseHandler != null) {
                responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    @Nullable
    MdsResponseHandler getResponseHandler(int taskId) {
        synchronized (responseHandlers) {
            // A negative id, such as one a callback might report, throws here instead of returning
            // null.
            validateTaskId(taskId);
            return responseHandlers.get(taskId);
        }
    }

    void removeResponseHandler(int taskId) {
        synchronized (responseHandlers) {
            validateTaskId(taskId);
            responseHandlers.remove(taskId);
        }
    }

    void putMdsNotificationHandler(@NonNull String resourceLocation, @NonNull MdsNotificationHandler notificationHandler) {
        // A second subscription on the same location replaces the earlier handler.
        notificationHandlers.put(resourceLocation, notificationHandler);
    }

    @Nullable
    MdsNotificationHandler getNotificationHandler(String resourceLocation) {
        return notificationHandlers.get(resourceLocation);
    }

    void removeMdsNotificationHandler(String resourceLocation) {
        notificationHandlers.remove(resourceLocation);
    }

    void addMdsResource(@NonNull String path, @NonNull String resourceLocation, @NonNull MdsResource resource) {
        Log.i(TAG, "Added new MDS resource with location: " + resourceLocation);
        resources.put(resourceLocation, resource);
        resourceLocations.put(path, resourceLocation);
    }

    void removeMdsResource(@NonNull String path) {
        // For an unknown path the location is null, and neither remove changes anything, since
        // HashMap accepts a null key.
        String resourceLocation = resourceLocations.get(path);
        resources.remove(resourceLocation);
        resourceLocations.remove(path);
    }

    private String getDescriptorFromLocation(@NonNull String resourceLocation) {
        // Iterating a synchronized map's entry set must hold the map's lock. The scan is linear
        // and returns the first descriptor whose location matches, or "" when none does; callers
        // test for "" before unregistering.
        synchronized (resourceLocations) {
            for (Map.Entry<String, String> entry : resourceLocations.entrySet()) {
                if (resourceLocation.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    @Nullable
    MdsResource getMdsResource(@NonNull String resourceLocation) {
        return resources.get(resourceLocation);
    }

    private void addOperationToQueue(QueueOperation<?> operation) {
        // Only blocking operations get a timeout; non-blocking ones complete on their own once
        // their call is issued.
        if (blockingOperations) {
            operation.setTimeout(operationTimeoutMs);
        }
        operationQueue.add(operation);
    }

    private void validateTaskId(int taskId) {
        // Zero and positive ids are accepted; a negative id marks a failed wrapper call and aborts
        // the calling operation with an MdsException.
        if (taskId < 0) {
            throw new MdsException("Invalid taskId: " + taskId);
        }
    }

    @Override
    public void SDSInternalCallback(int taskId, int sdsCallType, String header, byte[] body) {
        Log.i(TAG, "SDSInternalCallback with call type: " + sdsCallType + " header: " + header);
        // Only incoming PUT notifications and responses are queued. POST, GET and DELETE arriving
        // here are ignored.
        switch (sdsCallType) {
            case SDS_POST:
            case SDS_GET:
            case SDS_DEL:
                break;
            case SDS_PUT: // notification
                // MdsPutOperation routes the body to the notification handler stored under the
                // header's location, or under its URI when no location is given.
                responseQueue.add(new MdsPutOperation(taskId, header, body, this));
                break;
            case SDS_RESPONSE:
                // MdsResponseOperation hands the response to whatever handler the do* methods
                // stored under this task id.
                responseQueue.add(new MdsResponseOperation(taskId, header, body, this));
                break;
            default:
                Log.w(TAG, "SDSInternalCallback: Unhandled MdsCallType: " + sdsCallType);
                break;
        }
    }

    @NonNull
    @Override
    public String MdsResourceCallback(int taskId, int sdsCallType, String header, byte[] body) {
        // Responses arriving through this callback are queued exactly as in SDSInternalCallback,
        // and nothing is returned to the wrapper.
        if (sdsCallType == SDS_RESPONSE) {
            responseQueue.add(new MdsResponseOperation(taskId, header, body, this));
            return "";
        }

        MdsHeader mdsHeader;
        MdsResource resource = null;

        // parse header
        try {
            // With an unreadable header the request cannot be routed, so "" is returned and no
            // resource is told.
            mdsHeader = MdsHeader.fromJsonString(header);
        } catch (MdsException error) {
            Log.w(TAG, "Parsing of header for resource request failed", error);
            return "";
        }

        // get resource and perform request
        try {
            final String uri = mdsHeader.getUri();
            // Looked up by the header URI, which must match the prefixed location stored at
            // registration.
            resource = getMdsResource(uri);
            if (resource == null) {
                Log.e(TAG, "Could not find resource for location: " + mdsHeader.getUri());
                return "";
            }

            // The body is decoded as UTF-8 and passed as the contract, with the URI parsed into an
            // android Uri, to the resource method matching the call type.
            final String bodyString = new String(body, Charset.forName("UTF-8"));
            MdsResponse response = null;
            // SDS_RESPONSE is handled above. Any other type leaves response null and yields "".
            switch (sdsCallType) {
                case SDS_POST:
                    response = resource.post(Uri.parse(uri), bodyString);
                    break;
                case SDS_GET:
                    response = resource.get(Uri.parse(uri), bodyString);
                    break;
                case SDS_PUT:
                    response = resource.put(Uri.parse(uri), bodyString);
                    break;
                case SDS_DEL:
                    response = resource.delete(Uri.parse(uri), bodyString);
                    break;
            }
            // The resource's response is serialized to JSON as the reply; a null response gives
            // "".
            return response != null ? response.toJsonString() : "";
        } catch (Throwable error) {
            Log.e(TAG, "Unhandled exception in MdsResource", error);
            if (resource != null) {
                try {
                    resource.onError(new MdsException("Unhandled exception", error));
                } catch (Throwable t) {
                    Log.e(TAG, "Unhandled exception in MdsResource", t);
                }

                // Empty when the location is no longer mapped, for example after an earlier
                // unregister, in which case nothing more is queued.
                String fromLocation = getDescriptorFromLocation(mdsHeader.getUri());
                if (!fromLocation.isEmpty()) {
                    unregisterResource(fromLocation);
                }
            }
        }
        return "";
    }

    @NonNull
    @Override
    public String WbResourceCallback(int taskId, int sdsCallType, String header, byte[] body) {
        // Same queuing of responses as in MdsResourceCallback.
        if (sdsCallType == SDS_RESPONSE) {
            responseQueue.add(new MdsResponseOperation(taskId, header, body, this));
            return "";
        }

        MdsHeader mdsHeader;
        MdsResource resource = null;

        // parse header
        try {
            mdsHeader = MdsHeader.fromJsonString(header);
        } catch (MdsException error) {
            Log.e(TAG, "Parsing of header for resource request failed", error);
            return "";
        }

        final String bodyString = new String(body, Charset.forName("UTF-8"));
        // The request body is parsed according to sdsCallType; null means it could not be parsed,
        // so "" is returned and no resource is told.
        final WbResourceRequestBody requestBody = WbResourceRequestBody.parse(sdsCallType, bodyString);
        if (requestBody == null) {
            Log.e(TAG, "Parsing of body for resource request failed");
            return "";
        }

        try {
            // An ERROR request is not served: the resource receives the error and is unregistered,
            // and "" is returned whether or not it was found.
            if (requestBody.getRequestType() == WbResourceRequestBody.RequestType.ERROR) {
                resource = getMdsResource(mdsHeader.getUri());
                if (resource == null) {
                    return "";
                }
                resource.onError(new MdsException(requestBody.getError()));
                String path = getDescriptorFromLocation(mdsHeader.getUri());
                if (!path.isEmpty()) {
                    unregisterResource(path);
                }
                return "";
            }

            // Unlike MdsResourceCallback, a missing resource here returns "" without logging.
            resource = getMdsResource(mdsHeader.getUri());

            if (resource == null) {
                return "";
            }

            MdsResponse response = null;
            switch (requestBody.getRequestType()) {
                case GET:
                    response = resource.get(requestBody.getRequestUri(), requestBody.getContract());
                    break;
                case PUT:
                    response = resource.put(requestBody.getRequestUri(), requestBody.getContract());
                    break;
                case POST:
                    response = resource.post(requestBody.getRequestUri(), requestBody.getContract());
                    break;
                case DEL:
                    response = resource.delete(requestBody.getRequestUri(), requestBody.getContract());
                    break;
                case SUBSCRIBE:
                    response = resource.subscribe(requestBody.getRequestUri(), requestBody.getContract());
                    break;
                case UNSUBSCRIBE:
                    response = resource.unsubscribe(requestBody.getRequestUri(), requestBody.getContract());
                    break;
                case PUT_STREAM:
                    // Stream puts use the overload taking data, offset and total length instead of
                    // a contract string.
                    response = resource.put(requestBody.getRequestUri(), requestBody.getStreamData(), requestBody.getStreamOffset(), requestBody.getStreamTotalLength());
                    break;
            }
            // A request type not listed leaves the response null and yields "".
            return response != null ? response.toJsonString() : "";
        } catch (Throwable error) {
            Log.e(TAG, "Unhandled exception in MdsResource", error);
            if (resource != null) {
                try {
                    resource.onError(new MdsException("Unhandled exception", error));
                } catch (Throwable t) {
                    Log.e(TAG, "Unhandled exception in MdsResource", t);
                }

                String fromLocation = getDescriptorFromLocation(mdsHeader.getUri());
                if (!fromLocation.isEmpty()) {
                    unregisterResource(fromLocation);
                }
            }
        }
        return "";
    }
}
