/*
 * Exposes the BLE functions to Weex pages as @JSMethod calls, each forwarding its arguments
 * unchanged to the shared zhimiBLEManager. The methods return nothing: outcomes reach the page as
 * events on the callback given to setDataCallback. A page therefore registers that callback first,
 * then calls initBLE, scans, connects and works with services, in that order.
 */
package com.example.zhimible;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class zhimiBLEModule extends WXModule {

    /**
     * Each call fetches the singleton and passes it this module's Weex context before forwarding.
     */
    private zhimiBLEManager manager() {
        zhimiBLEManager manager = zhimiBLEManager.getInstance();
        manager.setContext(mWXSDKInstance.getContext());
        return manager;
    }

    @JSMethod
    public void setDataCallback(JSCallback callback) {
        manager().setDataCallback(callback);
    }

    @JSMethod
    public void initBLE() {
        manager().initBLE();
    }

    @JSMethod
    public void startBluetoothDevicesDiscovery() {
        manager().startBluetoothDevicesDiscovery();
    }

    @JSMethod
    public void stopBluetoothDevicesDiscovery() {
        manager().stopBluetoothDevicesDiscovery();
    }

    @JSMethod
    public void connect(String name) {
        manager().connect(name);
    }

    @JSMethod
    public void disconnect() {
        manager().disconnect();
    }

    @JSMethod
    public void discoverServices() {
        manager().discoverServices();
    }

    @JSMethod
    public void discoverCharacteristics(String serviceId) {
        manager().discoverCharacteristics(serviceId);
    }

    @JSMethod
    public void setNotifyValueforCharacteristic(String characteristicId) {
        manager().setNotifyValueforCharacteristic(characteristicId);
    }

    @JSMethod
    public void writeValue(String characteristicId, boolean isHex, String value, int writeType) {
        manager().writeValue(characteristicId, isHex, value, writeType);
    }

    @JSMethod
    public void setReceiveIntervalTime(int intervalTime) {
        manager().setReceiveIntervalTime(intervalTime);
    }

    @JSMethod
    public void resetReceiveIntervalTime(int intervalTime) {
        manager().resetReceiveIntervalTime(intervalTime);
    }

    @JSMethod
    public void setReceiveType(int type) {
        manager().setReceiveType(type);
    }

    @JSMethod
    public void setOutTime(int outTime) {
        manager().setOutTime(outTime);
    }
}
