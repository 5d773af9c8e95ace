/*
 * Wraps Android BLE in static calls that share one adapter, one GATT link and one slot per kind of
 * callback. A scan records named devices, easyConnect opens a link to one of them by name, and
 * later calls list services and characteristics, enable notifications and write values on that
 * link. Results arrive asynchronously through the single gattCallback, which forwards to whichever
 * listener was set last. Order matters: bluetoothAdapterInit before scanning, a scan that saw the
 * name before connecting, and a live link before any service call.
 */
package com.example.zhimible;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ECBLE {

    interface WriteCallback {
        void onWrite(String uuid, String result, boolean success);
    }

    private static BluetoothAdapter adapter;
    /**
     * Keyed by advertised name, so a later device with the same name replaces the earlier one;
     * nothing here clears the map.
     */
    private static final Map<String, BluetoothDevice> devices = new HashMap<>();
    private static ScanCallback scanCallback;
    private static BluetoothGatt gatt;
    private static BiConsumer<Boolean, Integer> connectCallback;
    private static Consumer<Boolean> connectionStateListener;
    private static Consumer<List<String>> servicesCallback;
    private static WriteCallback writeCallback;
    private static BiConsumer<String, String> valueListener;

    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Only GATT_SUCCESS together with STATE_CONNECTED counts as connected; status 133 with
            // STATE_DISCONNECTED, or 0 after a drop, is a loss, and the client is closed at once.
            boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                g.close();
            }
            // The optional listener hears first; the connect callback then also gets the raw
            // status, e.g. 0 for a drop versus 133 for a refused connect.
            if (connectionStateListener != null) {
                connectionStateListener.accept(connected);
            }
            connectCallback.accept(connected, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            servicesCallback.accept(g.getServices().stream()
                    .map(service -> service.getUuid().toString()).collect(Collectors.toList()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            boolean success = status == BluetoothGatt.GATT_SUCCESS;
            // On success the value is read back as hex, e.g. bytes 0x6F 0x6B give "6F6B"; on
            // failure the text carries the GATT status.
            writeCallback.onWrite(characteristic.getUuid().toString(),
                    success ? bytesToHex(characteristic.getValue()) : "write failed: " + status, success);
        }

        // The manager's timers flush under this same class lock.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            synchronized (ECBLE.class) {
                valueListener.accept(bytesToHex(value), new String(value));
            }
        }
    };

    public static boolean bluetoothAdapterInit(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void startBluetoothDevicesDiscovery(BiConsumer<String, Integer> callback) {
        // Each start overwrites the stored callback, so stop ends only the latest scan; nameless
        // results are dropped because the name is both the map key and the connect key.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getDevice().getName();
                if (name != null) {
                    devices.put(name, result.getDevice());
                    callback.accept(name, result.getRssi());
                }
            }
        };
        adapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    public static void stopBluetoothDevicesDiscovery() {
        adapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    public static void easyConnect(Context context, String name, BiConsumer<Boolean, Integer> callback) {
        // The callback is stored before the lookup; an unknown name answers at once with (false,
        // -1) and opens nothing, otherwise onConnectionStateChange answers later.
        connectCallback = callback;
        BluetoothDevice device = devices.get(name);
        if (device == null) {
            callback.accept(false, -1);
            return;
        }
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public static void onBLEConnectionStateChange(Consumer<Boolean> listener) {
        connectionStateListener = listener;
    }

    public static void offBLEConnectionStateChange() {
        connectionStateListener = null;
    }

    public static void closeBLEConnection() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public static void getBLEDeviceServices(Consumer<List<String>> callback) {
        servicesCallback = callback;
        gatt.discoverServices();
    }

    public static List<String> getBLEDeviceCharacteristics(String serviceId) {
        // Reads the services cached by the last discovery; an unknown service gives an empty list.
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceId));
        return service == null ? new ArrayList<>() : service.getCharacteristics().stream()
                .map(characteristic -> characteristic.getUuid().toString()).collect(Collectors.toList());
    }

    public static boolean notifyBLECharacteristicValueChange(String serviceId, String characteristicId) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceId, characteristicId);
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        // Notifications flow only once the client characteristic configuration descriptor holds
        // the enable value; a missing descriptor or a refused descriptor write still returns true.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        return true;
    }

    public static void setBLEWriteCallback(WriteCallback callback) {
        writeCallback = callback;
    }

    public static void writeBLECharacteristicValueType(String serviceId, String characteristicId, String value, boolean isHex, int writeType) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceId, characteristicId);
        if (characteristic == null) {
            // Local failures are answered synchronously; an accepted write is answered later by
            // onCharacteristicWrite, so the write callback must be set first.
            writeCallback.onWrite(characteristicId, "characteristic not found", false);
            return;
        }
        // writeType passes straight through, e.g. 1 for no response or 2 for the default
        // acknowledged write.
        byte[] bytes = isHex ? hexToBytes(value) : value.getBytes();
        characteristic.setWriteType(writeType);
        characteristic.setValue(bytes);
        if (!gatt.writeCharacteristic(characteristic)) {
            writeCallback.onWrite(characteristicId, "write failed", false);
        }
    }

    public static void onBLECharacteristicValueChange(BiConsumer<String, String> listener) {
        valueListener = listener;
    }

    private static BluetoothGattCharacteristic getCharacteristic(String serviceId, String characteristicId) {
        // UUID.fromString ignores case, so an uppercase id finds the same characteristic.
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceId));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicId));
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static byte[] hexToBytes(String hex) {
        // An odd trailing character is ignored ("ABC" gives the one byte 0xAB); digits may be
        // either case, and "FF" wraps to -1 on the byte cast.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
