package com.elnoro.mds.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an MDS sensor device: a BLE peripheral in Robolectric's Bluetooth shadows. It has
 * the GATT service that BleManager uses and answers each request that the native side writes to
 * it, {"Id", "Method", "Path", "Body"}, with a notification {"Id", "Status", "Body"} from a small
 * store of path to text, which holds its serial at Info/Serial.
 */
public final class SensorDevice {

    private static final UUID SERVICE = UUID.fromString("7b1f6dca-9fa3-43e4-8677-0632d433a8ac");
    private static final UUID WRITE = UUID.fromString("abd7541d-174b-40c0-8915-952815e695e3");
    private static final UUID NOTIFY = UUID.fromString("ccbc11e1-9e55-41e5-974a-5fab5f9ba2ab");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Map<String, String> store = new ConcurrentHashMap<>();

    private SensorDevice(String serial) {
        store.put("Info/Serial", serial);
    }

    /** A device at this address that accepts links. */
    public static void create(String address, String serial) {
        SensorDevice sensor = new SensorDevice(serial);
        BluetoothDevice device = enabledAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> sensor.accept(gatt, address));
        // Lets a disconnect close the link at once.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    }

    /** A device at this address that refuses every link at once. */
    public static void refusing(String address) {
        BluetoothDevice device = enabledAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(
                gatt -> shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED));
    }

    private static BluetoothAdapter enabledAdapter() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private void accept(BluetoothGatt gatt, String address) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Forwarding(shadowGatt.getGattCallback()) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                super.onCharacteristicWrite(g, c, status);
                if (WRITE.equals(c.getUuid())) {
                    byte[] out = answer(shadowGatt.getLatestWrittenBytes());
                    notify.setValue(out);
                    app.onCharacteristicChanged(g, notify, out);
                }
            }
        });
        shadowGatt.notifyConnection(address);
    }

    private byte[] answer(byte[] request) {
        try {
            JSONObject message = new JSONObject(new String(request, StandardCharsets.UTF_8));
            String path = message.getString("Path");
            String body = null;
            switch (message.getString("Method")) {
                case "GET":
                    body = store.get(path);
                    break;
                case "PUT":
                case "POST":
                    store.put(path, message.optString("Body"));
                    body = "";
                    break;
                case "DEL":
                    body = store.remove(path);
                    break;
            }
            return new JSONObject().put("Id", message.getInt("Id")).put("Status", body == null ? 404 : 200)
                    .put("Body", body).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Hands every callback on to the app's. */
    private static class Forwarding extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Forwarding(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            app.onServiceChanged(g);
        }
    }
}
