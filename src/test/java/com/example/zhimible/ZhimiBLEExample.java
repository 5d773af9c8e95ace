/*
 * Shared fixture for the BLE tests. Helpers build a module wired to a page callback, make
 * Robolectric's shadow scanner deliver an advertisement, drive the GATT connection state and push
 * notification chunks. Static fields carry the device, gatt and characteristic between the helpers
 * and into ZhimiBLEModuleTest. The run test prints what the page and the peripheral see instead of
 * asserting.
 */
package com.example.zhimible;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/** The start: the host's part and a page's calls in order, against a stand-in peripheral. */
@RunWith(RobolectricTestRunner.class)
public class ZhimiBLEExample {

    static final String NAME = "ZHIMI-BLE";
    static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";

    static BluetoothDevice device;
    static BluetoothGatt gatt;
    static BluetoothGattCharacteristic characteristic;

    /**
     * Registers the page callback first and enables the shadow adapter, so initBLE reports
     * Bluetooth as on.
     */
    static zhimiBLEModule module(JSCallback callback) {
        zhimiBLEModule module = new zhimiBLEModule();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        module.setDataCallback(callback);
        shadowOf(adapter()).setEnabled(true);
        return module;
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    static void advertise(int rssi) {
        device = adapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        // Every registered scan callback gets the result with callbackType 1 and no scan record;
        // after a stop none are registered, so the advertisement goes unheard.
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(device, null, rssi, 0));
        }
    }

    static void link(int status, int state) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the newest gatt the device opened, so a reconnect drives the fresh link; status 0
        // is GATT_SUCCESS.
        gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, state);
    }

    static void send(String chunk) {
        // ECBLE reads the chunk from the characteristic rather than from the passed bytes, so the
        // chunk is stored there first.
        characteristic.setValue(chunk);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, chunk.getBytes());
    }

    static void connect(zhimiBLEModule module) {
        module.startBluetoothDevicesDiscovery();
        advertise(-58);
        module.stopBluetoothDevicesDiscovery();
        module.connect(NAME);
        // The scan must see NAME before connect can find it; the service then gets write and
        // notify properties, a 0x2902 descriptor, and permission on the shadow for notifications
        // to be enabled.
        link(0, BluetoothGatt.STATE_CONNECTED);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), 0);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Discovery must come before the characteristic listing, which reads the gatt's discovered
        // services.
        module.discoverServices();
        module.discoverCharacteristics(SERVICE);
    }

    @Test
    public void run() throws InterruptedException {
        zhimiBLEModule module = module(data -> System.out.println("page hears " + data));
        module.initBLE();
        connect(module);
        module.setNotifyValueforCharacteristic(CHARACTERISTIC);
        for (boolean isHex : new boolean[] {true, false}) {
            module.writeValue(CHARACTERISTIC, isHex, isHex ? "68656C6C6F" : "world", BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            System.out.println("peripheral got " + new String(shadowOf(gatt).getLatestWrittenBytes()));
        }

        module.setReceiveIntervalTime(200);
        module.setOutTime(100);
        // Each receive type gets the same two chunks and 500 ms for any batching timer to flush,
        // then the 200 ms interval is reset before the next type.
        for (int type = 0; type < 3; type++) {
            module.setReceiveType(type);
            send("one");
            send("two");
            Thread.sleep(500);
            module.resetReceiveIntervalTime(200);
        }
        module.disconnect();
    }
}
