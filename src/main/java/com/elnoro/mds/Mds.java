package com.elnoro.mds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.elnoro.mds.internal.connectivity.BleManager;
import com.elnoro.mds.internal.connectivity.ElnoroConnectedDevices;
import com.elnoro.mds.internal.operation.MdsOperationHandler;
import com.elnoro.mds.internal.workqueue.WorkQueueImpl;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MDS Communication Layer API.
 * <p>
 * The Mds class is the root object for Elnoro SDK and it provides the means for connecting and disconnecting to Elnoro device by address.
 * This class also implements methods to perform GET, PUT, POST, DELETE and SUBSCRIBE operations to Elnoro and allows exposing new MDS resources to other Elnoro devices.
 * <p>
 * The Mds objects must be got with a {@link Mds.Builder#build(Context)} which takes the {@link Context} as parameter
 * and this class should not to be instantiated anywhere else.
 */
public final class Mds {

    private static final String LOG_TAG = Mds.class.getSimpleName();

    /** The device uri which on messages notifies connected device changes and provides a connected serial to the BLE device address */
    public static final String URI_CONNECTEDDEVICES = "selrozo://MDS/ConnectedDevices";

    /** The event listener uri. You can use this to subscribe to device changes */
    public static final String URI_EVENTLISTENER = "selrozo://MDS/EventListener";

    private static final String INVALID_JSON_EXCEPTION_MESSAGE = "Contract not valid JSON '%s'";

    private final Config config;

    private final Context context;

    private final MdsOperationHandler mdsOperationHandler;

    // map for: key = rxBleDevice.getMacAddress()
    private HashMap<String, MdsConnectionListener> macToConnListenerMap = new HashMap<>();

    // map for: key = rxBleDevice.getMacAddress()
    private HashMap<String, BleManager.IBleConnectionMonitor> macToBleConnMonitorMap = new HashMap<>();
    /**
     * Set by disconnect(). onDisconnect drops the connection listener only for addresses marked
     * here, and it clears the mark.
     */
    private HashMap<String, Boolean> macToDisconnectCalled = new HashMap<>();
    /**
     * Created once and shared by every connection. The first connect() subscribes it to
     * URI_CONNECTEDDEVICES events.
     */
    private MdsNotificationListener mdsConnectionListener;
    private MdsSubscription mdsConnectionSubscription;

    /**
     * Only the Builder creates instances.
     */
    private Mds(MdsOperationHandler mdsOperationHandler, Config config, final Context context) {
        this.mdsOperationHandler = mdsOperationHandler;
        this.config = config;
        this.context = context;
    }

    /**
     * Connect to BLE device and notify MDS connection creation.
     * For this, implement a MdsConnectionListener.
     * - onConnect() called when BLE device connection is made
     * - onConnectionComplete() called when MDS connection is made
     *
     * @param address The BLE address of the device
     * @param callback MdsConnectionListener to receive events
     */
    public void connect(@NonNull final String address, @Nullable final MdsConnectionListener callback) {
        Log.i(LOG_TAG, "Connecting to BLE device: " + address);
        Log.i(LOG_TAG, callback == null ? "MdsConnectionListener null" : "MdsConnectionListener exists");

        // Subscribing before the BLE connect starts lets the MDS connection event for this device
        // reach the listener.
        ensureMdsConnectionSubscription();

        // A new monitor is made on each connect() call, and it closes over that call's callback.
        BleManager.IBleConnectionMonitor bleConnMonitor = new BleManager.IBleConnectionMonitor() {

            // BleManager tells every monitor of every link. A monitor answers only for the address
            // it is mapped to, until disconnect() or a later connect() of that address replaces it.
            private boolean isOwn(String bleMacAddress) {
                return macToBleConnMonitorMap.get(bleMacAddress) == this;
            }

            @Override
            public void onDisconnect(String bleMacAddress) {
                if (!isOwn(bleMacAddress)) {
                    return;
                }

                // After a requested disconnect, the listener and the mark are both removed. On any
                // other disconnect, the listener stays mapped.
                if (macToDisconnectCalled.containsKey(bleMacAddress)) {
                    macToConnListenerMap.remove(bleMacAddress);
                    macToDisconnectCalled.remove(bleMacAddress);
                }
                if (null != callback) {
                    callback.onDisconnect(bleMacAddress);
                }
            }

            @Override
            public void onConnectError(String bleMacAddress, Throwable t) {
                if (!isOwn(bleMacAddress)) {
                    return;
                }
                // A failed connect removes the listener, so a later MDS connection event is not
                // routed to it.
                macToConnListenerMap.remove(bleMacAddress);
                if( null != callback) {
                    callback.onError(new MdsException(t));
                }
            }

            @Override
            public void onConnect(final RxBleDevice bleDevice) {
                if (!isOwn(bleDevice.getMacAddress())) {
                    return;
                }
                // Keyed by the device's own address string, the same key the notification lookup
                // uses. A null callback is stored as well.
                macToConnListenerMap.put(bleDevice.getMacAddress(), callback);
                if (null != callback) {
                    callback.onConnect(bleDevice.getMacAddress());
                }
            }
        };
        // Add bleConnMonitor to the address, in place of the one an earlier connect() added
        BleManager.INSTANCE.removeBleConnectionMonitorListener(macToBleConnMonitorMap.put(address, bleConnMonitor));
        // The monitor is added before connect starts, so it sees the first connect result.
        BleManager.INSTANCE.addBleConnectionMonitorListener(bleConnMonitor);
        BleManager.INSTANCE.connect(address, context);
    }

    private void ensureMdsConnectionSubscription() {

        // Subscribes only once. Later connect() calls reuse this listener.
        if (mdsConnectionListener == null) {

            mdsConnectionListener = new MdsNotificationListener() {

                @Override
                public void onNotification(String data) {
                    Log.d(LOG_TAG, "mdsConnectionListener onNotification: " + data);

                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // Method POST means a device was added to ConnectedDevices, and DEL means
                        // one was removed.
                        boolean connected = "POST".equals(jsonObject.getString("Method"));
                        boolean disconnected = "DEL".equals(jsonObject.getString("Method"));
                        // A missing key throws JSONException. The catch below logs it and the
                        // notification is dropped.
                        int status = jsonObject.getJSONObject("Response").getInt("Status");
                        JSONObject body = jsonObject.getJSONObject("Body");
                        String serial = body.getString("Serial");
                        Log.v(LOG_TAG, " - connected: " + connected);
                        Log.v(LOG_TAG, " - disconnected: " + disconnected);
                        Log.v(LOG_TAG, " - status: " + status);
                        Log.v(LOG_TAG, " - serial: " + serial);

                        if (connected) {
                            JSONObject deviceInfo = body.getJSONObject("DeviceInfo");
                            JSONArray addressInfos = deviceInfo.getJSONArray("addressInfo");

                            JSONObject addressInfo = null;
                            // The first entry named BLE, matched case-insensitively, supplies the
                            // address.
                            for (int i = 0; i < addressInfos.length(); i++) {
                                JSONObject ai = addressInfos.getJSONObject(i);
                                if ("BLE".equalsIgnoreCase(ai.getString("name"))) {
                                    addressInfo = ai;
                                    break;
                                }
                            }
                            if (addressInfo == null) {
                                Log.e(LOG_TAG, "No ble connection");
                                return;
                            }

                            // Dashes become colons to match the key format, e.g.
                            // "AA-BB-CC-DD-EE-FF" becomes "AA:BB:CC:DD:EE:FF".
                            String bleMacAddress = addressInfo.getString("address").replace('-', ':');
                            Log.v(LOG_TAG, " - bleMacAddress: " + bleMacAddress);

                            RxBleDevice bleDevice = ElnoroConnectedDevices.getConnectedRxDevice(bleMacAddress);
                            // Only devices connected through this connect() have an entry. Any
                            // other device is logged and ignored.
                            if (bleDevice == null || !macToConnListenerMap.containsKey(bleMacAddress)) {
                                Log.e(LOG_TAG, "BleDevice not among connected devices: " + bleMacAddress);
                            } else {

                                // The listener receives the address in the same form onConnect
                                // gave it.
                                bleMacAddress = bleDevice.getMacAddress();
                                final MdsConnectionListener connectionListener = macToConnListenerMap.get(bleDevice.getMacAddress());
                                // A null callback passed to connect() is still mapped, so the key
                                // can exist with no listener.
                                if (connectionListener != null) {

                                    connectionListener.onConnectionComplete(bleMacAddress, serial);
                                }
                            }

                        } else if (disconnected) {

                            Log.i(LOG_TAG, "MDS connection has beed deleted for device: " + serial);
                        }

                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Error parsing connection notification: ", e);
                    }
                }

                @Override
                public void onError(MdsException e) {
                    Log.e(LOG_TAG, "mdsConnectionListener onError: " + e);
                }
            };

            // The contract names the resource whose changes are delivered to this listener.
            this.mdsConnectionSubscription = this.subscribe(URI_EVENTLISTENER,
                    "{\"Uri\":\"" + URI_CONNECTEDDEVICES + "\"}", mdsConnectionListener);
        }
    }

    /**
     * Disconnect from BLE device.
     *
     * @param bleMacAddress The BLE MAC address of the BLE device to disconnect
     **/
    public void disconnect(@NonNull String bleMacAddress) {

        Log.i(LOG_TAG, "Disconnect BLE device: " + bleMacAddress);
        // The mark is set before BleManager.disconnect, so the resulting onDisconnect finds it.
        macToDisconnectCalled.put(bleMacAddress, true);

        BleManager.INSTANCE.disconnect(bleMacAddress);

        // If disconnect called we shall remove bleConnMonitor from the list
        BleManager.INSTANCE.removeBleConnectionMonitorListener(macToBleConnMonitorMap.remove(bleMacAddress));
    }

    /**
     * Performs MDS GET operation.
     *
     * @param uri       The Elnoro REST resource identifier.
     * @param contract  Optional JSON parameter object.
     * @param callback  Callback to receive Elnoro {@link MdsResponseListener#onSuccess(String)} or {@link MdsResponseListener#onError(MdsException)} response.
     */
    public void get( @NonNull String uri, String contract, MdsResponseListener callback) {
        Log.d(LOG_TAG, String.format(Locale.getDefault(), "Mds get() uri: %s contract: %s", uri, contract));
        // When validation is on and the contract is not JSON, this throws MdsException before the
        // operation is handed on.
        validateJson(contract);
        mdsOperationHandler.get(uri, contract, callback);
    }

    /**
     * Performs MDS PUT operation.
     *
     * @param uri The Elnoro REST resource identifier.
     * @param contract Optional JSON parameter object.
     * @param callback Callback to receive Elnoro {@link MdsResponseListener#onSuccess(String)} or {@link MdsResponseListener#onError(MdsException)} response.
     */
    public void put( @NonNull String uri, String contract, MdsResponseListener callback) {
        Log.d(LOG_TAG, String.format(Locale.getDefault(), "Mds put() uri: %s contract: %s", uri, contract));
        validateJson(contract);
        mdsOperationHandler.put(uri, contract, callback);
    }

    /**
     * Performs MDS POST operation.
     *
     * @param uri The Elnoro REST resource identifier.
     * @param contract Optional JSON parameter object.
     * @param callback Callback to receive Elnoro {@link MdsResponseListener#onSuccess(String)} or {@link MdsResponseListener#onError(MdsException)} response.
     */
    public void post( @NonNull String uri, String contract, MdsResponseListener callback) {
        Log.d(LOG_TAG, String.format(Locale.getDefault(), "Mds post() uri: %s contract: %s", uri, contract));
        validateJson(contract);
        mdsOperationHandler.post(uri, contract, callback);
    }

    /**
     * Performs MDS DELETE operation.
     *
     * @param uri The Elnoro REST resource identifier.
     * @param contract Optional JSON parameter object.
     * @param callback Callback to receive Elnoro {@link MdsResponseListener#onSuccess(String)} or {@link MdsResponseListener#onError(MdsException)} response.
     */
    public void delete( @NonNull String uri, String contract, MdsResponseListener callback) {
        Log.d(LOG_TAG, String.format(Locale.getDefault(), "Mds delete() uri: %s contract: %s", uri, contract));
        validateJson(contract);
        mdsOperationHandler.delete(uri, contract, callback);
    }

    /**
     * Performs MDS SUBSCRIBE operation. Updates of the subscribed resource are delivered
     * through {@link MdsNotificationListener#onNotification(String)}.
     *
     * @param uri The Elnoro REST resource identifier.
     * @param contract Optional JSON parameter object.
     * @param callback Listener to receive notifications or errors.
     * @return The {@link MdsSubscription} of this operation.
     */
    public MdsSubscription subscribe( @NonNull String uri, String contract, MdsNotificationListener callback){
        // Same validation as the other operations. No debug line is logged here.
        validateJson(contract);
        return mdsOperationHandler.subscribe(uri, contract, callback);
    }

    /**
     * Allows exposing a new resource in the network.
     *
     * @param descriptor Descriptor of the resource
     * @param resource The resource to be exposed
     */
    public void registerResource(String descriptor, @NonNull MdsResource resource){
        mdsOperationHandler.registerResource(descriptor, resource);
    }

    /**
     * Allows unexposing a resource in the network.
     *
     * @param descriptor Descriptor of the resource
     */
    public void unregisterResource(String descriptor){
        mdsOperationHandler.unregisterResource(descriptor);
    }

    /**
     * Sends a notification message to a given resource.
     *
     * @param uri The resource identifier
     * @param contract Optional JSON parameter object
     * @param callback Callback to receive the response
     */
    public void sendNotification(@NonNull String uri, String contract, MdsResponseListener callback){
        // The contract goes through unvalidated here, unlike get, put, post, delete and subscribe.
        mdsOperationHandler.sendNotification(uri, contract, callback);
    }

    /**
     * Does nothing when the builder turned validation off.
     */
    private void validateJson(String contract) {
        if (config.validateJson) {
            if (!isJSONValid(contract)) {
                throw new MdsException(String.format(Locale.ENGLISH, INVALID_JSON_EXCEPTION_MESSAGE, contract));
            }
        }
    }

    /**
     * Null or empty counts as valid. Otherwise the text must parse as a JSON object or, failing
     * that, an array: "[1,2]" passes and "abc" fails.
     */
    private boolean isJSONValid(String jsonInString ) {
        if (jsonInString == null || jsonInString.isEmpty()) {
            return true;
        }

        try {
            new JSONObject(jsonInString);
        } catch(JSONException ex1) {

            try {
                new JSONArray(jsonInString);
            } catch (JSONException ex2) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return Builder object to create a new {@link Mds} instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for Mds
     */
    public static class Builder {

        /**
         * Zero is both the default and the lower bound for the timeout.
         */
        public final int DEFAULT_OPERATION_TIMEOUT_MS = 0;

        /**
         * A single instance for the whole process, shared by all builders.
         */
        private static Mds INSTANCE = null;
        private Handler responseHandler;
        private boolean validateJson = true;
        private boolean blockingOperations = true;
        private int operationTimeoutMs = DEFAULT_OPERATION_TIMEOUT_MS;

        /**
         * Message queue {@link Handler} for messages received
         *
         * @param responseHandler Handler for responses; the main looper is used if none is given.
         */
        public Builder responseHandler(Handler responseHandler) {
            this.responseHandler = responseHandler;
            return this;
        }

        public Builder validateJson(boolean validateJson) {
            this.validateJson = validateJson;
            return this;
        }

        public Builder blockingOperations(boolean blockingOperations) {
            this.blockingOperations = blockingOperations;
            return this;
        }

        public Builder operationTimeoutMs(int operationTimeoutMs) {
            // Negative values are raised to 0: -5 becomes 0, while 3000 stays 3000.
            this.operationTimeoutMs = operationTimeoutMs > DEFAULT_OPERATION_TIMEOUT_MS ? operationTimeoutMs : DEFAULT_OPERATION_TIMEOUT_MS;
            return this;
        }

        /**
         * Builds Mds instance
         *
         * @return new Mds instance
         */
        public Mds build(Context context) {

            // Once an instance exists, it is returned as is and this builder's settings and
            // context are ignored.
            if (INSTANCE != null) {
                return INSTANCE;
            }

            // With no handler given, responses are posted to the main looper.
            if (responseHandler == null) {
                responseHandler = new Handler(Looper.getMainLooper());
            }

            MdsOperationHandler mdsOperationHandler = new MdsOperationHandler(SDSInternalWrapper.INSTANCE,
                    responseHandler, new WorkQueueImpl(), new WorkQueueImpl(), blockingOperations, operationTimeoutMs);

            // The app's files directory is used for both paths.
            String dbPath = context.getFilesDir().getPath();
            SDSInternalWrapper.INSTANCE.setPaths(dbPath, dbPath);
            // setPaths is called before startService.
            SDSInternalWrapper.INSTANCE.startService("",null);

            Config config = new Config(validateJson);
            // The instance lives as long as the process, so it keeps the application's context.
            INSTANCE = new Mds(mdsOperationHandler, config, context.getApplicationContext());
            return INSTANCE;
        }
    }

    /**
     * Holds the builder options that Mds reads after construction.
     */
    private static class Config {
        final boolean validateJson;
        Config(boolean validateJson) {
            this.validateJson = validateJson;
        }
    }
}
