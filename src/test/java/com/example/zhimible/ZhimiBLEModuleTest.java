/*
 * Robolectric tests that drive the module through ZhimiBLEExample's helpers and check the events a
 * page would get. Every callback payload is collected in heard. assertHeard then joins the data of
 * one event name with ';', swapping double quotes for single, so two onBLEStatus events true and
 * false become "true;false;".
 */
package com.example.zhimible;

import static com.example.zhimible.ZhimiBLEExample.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class ZhimiBLEModuleTest {

    /**
     * Synchronized because batched receive events can be added from timer threads while
     * assertHeard reads a snapshot.
     */
    private final List<JSONObject> heard = Collections.synchronizedList(new ArrayList<>());
    private zhimiBLEModule module;

    @Before
    public void setUp() {
        module = module(data -> heard.add((JSONObject) data));
        // The manager comes from getInstance, so receive type 0 and a zero interval are set again
        // in case an earlier test changed them.
        module.setReceiveType(0);
        module.resetReceiveIntervalTime(0);
        module.initBLE();
    }

    /** Waits up to 5 s for the data of the events of that name, each followed by ';'. */
    private void assertHeard(String expected, String event) {
        String data = "";
        for (int i = 0; i < 100 && !data.equals(expected); i++) {
            // The first pass checks without waiting; later passes wait 50 ms and rebuild the
            // string from a fresh snapshot, stopping once it matches.
            LockSupport.parkNanos(i == 0 ? 0 : 50_000_000);
            data = "";
            for (JSONObject json : heard.toArray(new JSONObject[0])) {
                data += event.equals(json.get("event")) ? (json.get("data") + ";").replace('"', '\'') : "";
            }
        }
        assertEquals(expected, data);
    }

    @Test
    public void bluetoothStatusFollowsTheAdapter() {
        // setUp already reported true with the adapter on; disabling it and initialising again
        // adds false.
        shadowOf(adapter()).setEnabled(false);
        module.initBLE();
        assertHeard("true;false;", "onBLEStatus");
    }

    @Test
    public void scanReportsNamedAdvertisementsUntilStopped() {
        List<zhimiBLEManager.DeviceInfo> found = zhimiBLEManager.getInstance().deviceListData;
        // The list belongs to the singleton, so it is emptied first. connect's own scan gives the
        // -58 report, -30 comes after the stop and is unheard, and -40 after the restart updates
        // the one entry for the name.
        found.clear();
        connect(module);
        advertise(-30);
        module.startBluetoothDevicesDiscovery();
        advertise(-40);
        assertHeard("{'rssi':-58,'name':'ZHIMI-BLE'};{'rssi':-40,'name':'ZHIMI-BLE'};", "onDeviceFounded");
        assertEquals(1, found.size());
        assertEquals(-40, found.get(0).rssi);
    }

    @Test
    public void connectReportsSuccessFailureAndLoss() {
        // The unknown name fails at once with -1 and opens no link, so it adds no state change; a
        // drop with status 0 comes as onDisconnect, a refused connect with 133 as onConnectFailed.
        module.connect("NOBODY");
        connect(module);
        link(0, BluetoothGatt.STATE_DISCONNECTED);
        module.connect(NAME);
        link(133, BluetoothGatt.STATE_DISCONNECTED);
        assertHeard(";", "onConnectSuccess");
        assertHeard("0;", "onDisconnect");
        assertHeard("-1;133;", "onConnectFailed");
        assertHeard("true;false;false;", "onBLEConnectionStateChange");
    }

    @Test
    public void disconnectClosesTheLinkWithoutAStateChange() {
        connect(module);
        // The gatt is closed, and a late disconnect report adds no second state change.
        module.disconnect();
        link(0, BluetoothGatt.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertHeard("true;", "onBLEConnectionStateChange");
    }

    @Test
    public void servicesAndCharacteristicsAreListed() {
        connect(module);
        // A characteristic id used as a service id finds no service, so the list is empty.
        module.discoverCharacteristics(CHARACTERISTIC);
        assertHeard("{'services':['" + SERVICE + "']};", "didDiscoverServices");
        assertHeard("{'characteristics':['" + CHARACTERISTIC + "']};{'characteristics':[]};",
                "didDiscoverCharacteristicsForService");
    }

    @Test
    public void subscribeTurnsNotificationsOnOrReportsTheError() {
        connect(module);
        // Case does not matter for the id; a service id used as a characteristic id is not found
        // and comes back as error 'false'.
        module.setNotifyValueforCharacteristic(CHARACTERISTIC.toUpperCase());
        module.setNotifyValueforCharacteristic(SERVICE);
        assertHeard("{'value':'success'};{'error':'false'};", "didUpdateNotificationStateForCharacteristic");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptors().get(0).getValue());
    }

    @Test
    public void writeSendsHexOrTextAndReportsTheOutcome() {
        connect(module);
        // "6F6b" is written as the bytes of "ok" and reported back as "6F6B"; a missing
        // characteristic reports its id with an error text.
        module.writeValue(CHARACTERISTIC, true, "6F6b", 2);
        assertEquals("ok", new String(shadowOf(gatt).getLatestWrittenBytes()));
        module.writeValue(CHARACTERISTIC, false, "hi", 1);
        module.writeValue(SERVICE, false, "hi", 1);
        assertHeard("{'success':'6F6B','UUID':'" + CHARACTERISTIC + "'};{'success':'6869','UUID':'" + CHARACTERISTIC
                + "'};{'UUID':'" + SERVICE + "','error':'characteristic not found'};", "didWriteValue");
    }

    @Test
    public void receiveSendsEachChunkOrBatchesByType() {
        connect(module);
        send("ok");
        send("hi");
        String ok = "{'string':'ok','hex':'6F6B'};";
        String hi = "{'string':'hi','hex':'6869'};";
        assertHeard(ok + hi, "didUpdateValue");

        heard.clear();
        // Type 0 delivers each chunk as it arrives; type 1 with a 200 ms interval joins "o" and
        // "k" into one "ok".
        module.setReceiveType(1);
        module.setReceiveIntervalTime(200);
        send("o");
        send("k");
        assertHeard(ok, "didUpdateValue");

        module.resetReceiveIntervalTime(0);
        module.setReceiveType(2);
        // Type 2 with a 600 ms timeout keeps buffering while the gaps are 450 ms, so a check made
        // at once sees only the earlier "ok", and "hi" arrives after the quiet period.
        module.setOutTime(600);
        send("h");
        LockSupport.parkNanos(450_000_000);
        send("i");
        LockSupport.parkNanos(450_000_000);
        assertHeard(ok, "didUpdateValue");
        assertHeard(ok + hi, "didUpdateValue");
        send("o");
        // Disconnecting between chunks keeps the buffer, so "o" and "k" still arrive as one "ok";
        // three startUpdateValue events with null data match the three batches since the clear.
        module.disconnect();
        send("k");
        LockSupport.parkNanos(1_500_000_000);
        assertHeard(ok + hi + ok, "didUpdateValue");
        assertHeard("null;null;null;", "startUpdateValue");
    }
}
