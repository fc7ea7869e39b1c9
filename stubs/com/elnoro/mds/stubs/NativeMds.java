package com.elnoro.mds.stubs;

import com.elnoro.mds.SDSInternalDelegate;
import com.selrozo.komposti.NGBLEDelegate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's native MDS library (libmds), which can't be had here. The shadows of
 * SDSInternalWrapper, NGBLEWrapper and Logger hand their native calls to it. It answers every
 * request on its own thread: subscriptions on MDS/EventListener, the MDS/ConnectedDevices events,
 * resources registered on MDS/ServiceManager and their notifications, and requests to a linked
 * device's paths, which it sends over BLE as plain JSON text; anything else is 404.
 */
public final class NativeMds {

    private static final String SCHEME = "selrozo://";
    private static final String EVENT_LISTENER = "MDS/EventListener";
    private static final String SERVICE_MANAGER = "MDS/ServiceManager";
    private static final String NOTIFICATION = "MDS/ServiceManager/Notification";
    private static final String CONNECTED_DEVICES = "MDS/ConnectedDevices";
    private static final String WB_EXTENSION = ".wbr";
    private static final String[] METHODS = {"POST", "GET", "PUT", "DEL"};

    private static final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "native-mds");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger taskIds = new AtomicInteger();
    private static volatile boolean started;
    static volatile SDSInternalDelegate delegate;
    static volatile NGBLEDelegate bleDelegate;

    // Touched on the native thread only.
    private static final Map<Integer, String> subscriptions = new LinkedHashMap<>(); // task id -> path
    private static final Map<String, Boolean> resources = new HashMap<>(); // path -> is .wbr
    private static final Map<String, String> serials = new HashMap<>(); // BLE address -> serial
    private static final Map<Integer, String> serialRequests = new HashMap<>(); // id -> BLE address
    private static final Map<Integer, String> deviceRequests = new HashMap<>(); // task id -> uri

    private NativeMds() {
    }

    /** The BLE delegate that the library gave the native side. */
    public static NGBLEDelegate bleDelegate() {
        return bleDelegate;
    }

    static void start() {
        started = true;
    }

    /** Queues a request and returns its task id, or -1 before the service is started. */
    static int request(int method, String uri, String contract) {
        if (!started) {
            return -1;
        }
        int taskId = taskIds.incrementAndGet();
        thread.execute(() -> {
            try {
                handle(taskId, method, uri, contract);
            } catch (Exception e) {
                respond(taskId, uri, strip(uri), 400, e.getMessage());
            }
        });
        return taskId;
    }

    private static void handle(int taskId, int method, String uri, String contract) throws Exception {
        String path = strip(uri);
        if (method == SDSInternalDelegate.SDS_POST && path.equals(EVENT_LISTENER)) {
            subscribe(taskId, uri, strip(new JSONObject(contract).getString("Uri")));
        } else if (method == SDSInternalDelegate.SDS_DEL && path.startsWith(EVENT_LISTENER + "/")) {
            String target = subscriptions.remove(Integer.parseInt(path.substring(EVENT_LISTENER.length() + 1)));
            if (target != null && Boolean.TRUE.equals(resources.get(target))) {
                callWbResource(taskId, SDSInternalDelegate.SDS_DEL, target, "Unsubscription", new JSONObject());
            }
            respond(taskId, uri, path, target == null ? 404 : 200, "");
        } else if (method == SDSInternalDelegate.SDS_POST && path.equals(SERVICE_MANAGER)) {
            JSONObject registration = new JSONObject(contract);
            boolean wb = registration.has("MetadataPath");
            String resource = wb ? registration.getString("MetadataPath").replace(WB_EXTENSION, "")
                    : strip(registration.getString("Uri"));
            resources.put(resource, wb);
            respond(taskId, uri, resource, 200, "");
        } else if (method == SDSInternalDelegate.SDS_PUT && path.equals(NOTIFICATION)) {
            JSONObject notification = new JSONObject(contract);
            notifySubscribers(strip(notification.getString("Uri")), "PUT", notification.opt("Content"));
            respond(taskId, uri, path, 200, "");
        } else if (method == SDSInternalDelegate.SDS_GET && path.equals(CONNECTED_DEVICES)) {
            respond(taskId, uri, path, 200, new JSONArray(serials.values()).toString());
        } else if (method == SDSInternalDelegate.SDS_DEL && uri.startsWith(SCHEME) && resources.containsKey(path)) {
            resources.remove(path);
            respond(taskId, uri, path, 200, "");
        } else if (resources.containsKey(path)) {
            serveResource(taskId, method, uri, path, contract);
        } else if (addressOfSerial(path.split("/")[0]) != null) {
            sendToDevice(taskId, method, uri, path, contract);
        } else {
            respond(taskId, uri, path, 404, "");
        }
    }

    private static void subscribe(int taskId, String uri, String target) throws Exception {
        String location = EVENT_LISTENER + "/" + taskId;
        int status = 200;
        if (Boolean.TRUE.equals(resources.get(target))) {
            status = new JSONObject(callWbResource(taskId, SDSInternalDelegate.SDS_POST, target,
                    "Subscription", new JSONObject())).getInt("Status");
        }
        if (status / 100 == 2) {
            subscriptions.put(taskId, target);
        }
        respond(taskId, uri, location, status, "");
    }

    private static void notifySubscribers(String path, String method, Object body) throws Exception {
        for (Map.Entry<Integer, String> subscription : new ArrayList<>(subscriptions.entrySet())) {
            if (subscription.getValue().equals(path)) {
                JSONObject header = new JSONObject().put("Uri", SCHEME + path)
                        .put("Location", EVENT_LISTENER + "/" + subscription.getKey());
                JSONObject data = new JSONObject().put("Uri", path).put("Method", method)
                        .put("Response", new JSONObject().put("Status", 200)).put("Body", body);
                delegate.SDSInternalCallback(subscription.getKey(), SDSInternalDelegate.SDS_PUT,
                        header.toString(), data.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void serveResource(int taskId, int method, String uri, String path, String contract) throws Exception {
        String answer;
        if (resources.get(path)) {
            Object content = contract == null || contract.isEmpty() ? new JSONObject()
                    : new JSONTokener(contract).nextValue();
            if (method == SDSInternalDelegate.SDS_PUT && content instanceof JSONObject
                    && ((JSONObject) content).has("Stream")) {
                answer = delegate.WbResourceCallback(taskId, method, resourceHeader(path),
                        ((JSONObject) content).put("Uri", path).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                answer = callWbResource(taskId, method, path, "Content", content);
            }
        } else {
            answer = delegate.MdsResourceCallback(taskId, method, resourceHeader(path),
                    (contract == null ? "" : contract).getBytes(StandardCharsets.UTF_8));
        }
        if (answer.isEmpty()) {
            respond(taskId, uri, path, 500, "");
            return;
        }
        JSONObject response = new JSONObject(answer);
        respond(taskId, uri, path, response.getInt("Status"), String.valueOf(response.opt("Body")));
    }

    private static String callWbResource(int taskId, int method, String path, String field, Object value) throws Exception {
        byte[] body = new JSONObject().put("Uri", path).put(field, value).toString().getBytes(StandardCharsets.UTF_8);
        return delegate.WbResourceCallback(taskId, method, resourceHeader(path), body);
    }

    private static String resourceHeader(String path) throws Exception {
        return new JSONObject().put("Uri", SCHEME + path).toString();
    }

    private static void sendToDevice(int taskId, int method, String uri, String path, String contract) throws Exception {
        String serial = path.split("/")[0];
        deviceRequests.put(taskId, uri);
        if (!sendToDevice(addressOfSerial(serial), taskId, METHODS[method], path.substring(serial.length()).replaceFirst("^/", ""), contract)) {
            deviceRequests.remove(taskId);
            respond(taskId, uri, path, 503, "");
        }
    }

    private static boolean sendToDevice(String address, int id, String method, String path, String body) throws Exception {
        byte[] message = new JSONObject().put("Id", id).put("Method", method).put("Path", path)
                .put("Body", body).toString().getBytes(StandardCharsets.UTF_8);
        return bleDelegate.sendCb(address, message, message.length, id);
    }

    /** A link came up: the device is asked for its serial, and its answer makes it connected. */
    static void linkUp(String address) {
        onThread(() -> {
            int id = taskIds.incrementAndGet();
            serialRequests.put(id, address);
            if (!sendToDevice(address, id, "GET", "Info/Serial", null)) {
                serialRequests.remove(id);
            }
        });
    }

    static void linkDown(String address) {
        onThread(() -> {
            String serial = serials.remove(address);
            if (serial != null) {
                notifySubscribers(CONNECTED_DEVICES, "DEL", new JSONObject().put("Serial", serial));
            }
        });
    }

    static void sendCompleted(long id, boolean success) {
        if (success) {
            return;
        }
        onThread(() -> {
            serialRequests.remove((int) id);
            String uri = deviceRequests.remove((int) id);
            if (uri != null) {
                respond((int) id, uri, strip(uri), 503, "");
            }
        });
    }

    /** A device's answer: {"Id": id, "Status": status, "Body": text}. */
    static void dataReceived(String address, byte[] data) {
        onThread(() -> {
            JSONObject answer = new JSONObject(new String(data, StandardCharsets.UTF_8));
            int id = answer.getInt("Id");
            String body = answer.optString("Body");
            String uri = deviceRequests.remove(id);
            if (address.equals(serialRequests.remove(id))) {
                serials.put(address, body);
                JSONArray addressInfo = new JSONArray().put(new JSONObject().put("name", "BLE")
                        .put("address", address.replace(':', '-')));
                notifySubscribers(CONNECTED_DEVICES, "POST", new JSONObject().put("Serial", body)
                        .put("DeviceInfo", new JSONObject().put("addressInfo", addressInfo)));
            } else if (uri != null) {
                respond(id, uri, strip(uri), answer.getInt("Status"), body);
            }
        });
    }

    private interface Task {
        void run() throws Exception;
    }

    /** Runs a task on the native thread. */
    private static void onThread(Task task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static String addressOfSerial(String serial) {
        for (Map.Entry<String, String> device : serials.entrySet()) {
            if (device.getValue().equals(serial)) {
                return device.getKey();
            }
        }
        return null;
    }

    private static void respond(int taskId, String uri, String location, int status, String body) {
        try {
            JSONObject header = new JSONObject().put("Uri", uri).put("Location", location)
                    .put("Status", status).put("Reason", reason(status));
            delegate.SDSInternalCallback(taskId, SDSInternalDelegate.SDS_RESPONSE, header.toString(),
                    (body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default: return status / 100 == 2 ? "OK" : "Error";
        }
    }

    private static String strip(String uri) {
        return uri != null && uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
    }
}
