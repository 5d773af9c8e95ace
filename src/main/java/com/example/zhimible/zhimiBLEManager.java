/*
 * Bridges a Bluetooth LE helper (ECBLE) to a Weex JavaScript callback: it registers listeners on
 * ECBLE and turns scans, connections, service and characteristic lookups, writes and incoming data
 * into named events sent through CallbackUtil.onKeepAliveCallback with the one stored JSCallback.
 * Incoming data is either passed on per chunk, batched on a fixed period, or batched until the
 * stream goes quiet, chosen by timerType when each chunk arrives. These modes share the two text
 * buffers, the timerIsStart flag and the current Timer. setDataCallback should run first so events
 * have a target, and discoverCharacteristics must run before notify or write, because it stores
 * the service id they use.
 */
package com.example.zhimible;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class zhimiBLEManager {

    /**
     * Created lazily by getInstance and then reused, so every caller shares one set of listeners,
     * buffers and timer.
     */
    private static zhimiBLEManager instance = null;
    /**
     * Target of every event sent here; until setDataCallback runs, null is what gets passed along.
     */
    protected JSCallback mDataCallback = null;
    private Context mContext;
    /**
     * One entry per advertised name, filled during discovery; a repeated name only updates its
     * rssi.
     */
    List<DeviceInfo> deviceListData = new ArrayList<>();
    /*
    * 服务对应的ID
    * */
    private String serviceId = "";
    /**
     * 接收数据间隔时间（毫秒）
     */
    private int receiveIntervalTime = 0;
    /*
    * receiveIntervalTime 大于0的时候才起作用，接收数据间隔时间内，接收到的数据
    * */
    private  String intervalString = "";
    /*
     * receiveIntervalTime 大于0的时候才起作用， 接收数据间隔时间内，接收到的数据(十六进制数)
     * */
    private  String intervalHex = "";

    /*
    * 拦截数据类型：//0 正常拦截数据无处理 1等间隔时间拦截  2连续不间断推送完毕
    * */
    private int timerType = 0;
    //判断定时器是否开启
    private boolean timerIsStart;
    /**
     * The most recently created batching timer; the data callback, disconnect and
     * resetReceiveIntervalTime all reach it through this field.
     */
    Timer timer;

    /*
    * timerType=2 连续不间断推送完毕相关参数
    * */
    private int outTime=0;
    /**
     * Timer ticks counted since the last chunk in type 2; reaching outTime ends the batch.
     */
    private  int outTimeCount=0;


    /**
     * The instance is checked once without the lock and again inside it, so that two threads
     * racing here do not both create one.
     */
    public static zhimiBLEManager getInstance() {
        if (instance == null) {
            synchronized (zhimiBLEManager.class) {
                if (instance == null) {
                    instance = new zhimiBLEManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The only method marked for calls from Weex JavaScript; it replaces the stored callback and
     * re-registers the write, data and connection-state listeners on ECBLE.
     */
    @JSMethod
    public void setDataCallback(JSCallback callback) {
        mDataCallback = callback;

        // On a write result, the result goes under "success" or under "error" depending on the
        // flag, always next to the characteristic UUID.
        ECBLE.setBLEWriteCallback((uuid, result, success) -> {
            JSONObject json = new JSONObject();
            json.put("UUID", uuid);
            if (success) {
                json.put("success", result);
            } else {
                json.put("error", result);
            }
            CallbackUtil.onKeepAliveCallback("didWriteValue", json, mDataCallback);
        });

        // timerType is read again for every chunk, so a type change applies from the next chunk
        // on.
        ECBLE.onBLECharacteristicValueChange((hexStr, string) -> {
            /*
            * 数据拦截类型
            * */
            if(timerType == 1) {
                /*
                * 在一定的间隔时间内，接收数据提示
                * */
                if (!timerIsStart) {
                    // Set before the timer is created, so chunks arriving before the first tick
                    // are appended instead of starting a second timer.
                    timerIsStart = true;
                    intervalHex += hexStr;
                    intervalString += string;
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Flushing runs on the Timer's own thread, and the ECBLE.class lock
                            // makes the read and clear of both buffers one step.
                            synchronized (ECBLE.class) {
                                // Ticks that find nothing buffered send no event. With an interval
                                // of 100, chunks at 0, 30 and 70 ms go out together as one event
                                // at 100 ms.
                                if (intervalHex.length() > 0 && intervalString.length() > 0) {
                                    JSONObject json = new JSONObject();
                                    json.put("hex", intervalHex);
                                    json.put("string", intervalString);
                                    CallbackUtil.onKeepAliveCallback("didUpdateValue", json, mDataCallback);
                                    intervalHex = "";
                                    intervalString = "";
                                }
                            }
                        }
                    };
                    // Timer.schedule throws IllegalArgumentException when the period is zero or
                    // negative, so receiveIntervalTime must be above 0 before type 1 receives
                    // data. This timer runs until resetReceiveIntervalTime or disconnect stops it.
                    timer.schedule(task, receiveIntervalTime, receiveIntervalTime);
                } else {
                    intervalHex += hexStr;
                    intervalString += string;
                }
            }else if(timerType == 2) {
                /*
                * 在一定的间隔时间内，接收数据到接收不到数据为止提示
                * */
                if (!timerIsStart) {
                    //拦截成功
                    CallbackUtil.onKeepAliveCallback( "startUpdateValue", null, mDataCallback);

                    // The startUpdateValue event above is sent once per batch, when its first
                    // chunk arrives.
                    timerIsStart = true;
                    intervalHex += hexStr;
                    intervalString += string;
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (ECBLE.class) {
                                // With outTime 3, ticks raise the count to 1, 2 and 3, and the
                                // fourth tick flushes. With outTime 0, the first tick flushes, and
                                // that tick runs at once because the delay is 0.
                                if(outTime>outTimeCount) {
                                    //做超时检测
                                    outTimeCount++;
                                }else{
                                    //数据接收完毕
                                    JSONObject json = new JSONObject();
                                    json.put("hex", intervalHex);
                                    json.put("string", intervalString);
                                    CallbackUtil.onKeepAliveCallback("didUpdateValue", json, mDataCallback);
                                    intervalHex = "";
                                    intervalString = "";
                                    //定时器关闭
                                    timer.cancel();
                                    //定时参数还原
                                    outTimeCount=0;
                                    // Clearing the flag lets the next chunk start a new batch and
                                    // a new Timer.
                                    timerIsStart=false;
                                }
                            }


                        }
                    };
                    // This timer ticks every millisecond from the first chunk. outTimeCount counts
                    // ticks up to outTime, and the next tick flushes the batch. Each later chunk
                    // sets the count back to 0, so the wait runs from the last chunk.
                    timer.schedule(task, 0, 1);
                } else {
                    intervalHex += hexStr;
                    intervalString += string;
                    outTimeCount=0;
                }
            }else{
                //默认


                JSONObject json = new JSONObject();
                // Used for type 0 and for any value other than 1 or 2: each chunk is sent at once,
                // unbuffered.
                json.put("hex", hexStr);
                json.put("string", string);
                CallbackUtil.onKeepAliveCallback("didUpdateValue", json, mDataCallback);
            }
        });

        // The connection-state value is forwarded as it is, without a JSON wrapper.
        ECBLE.onBLEConnectionStateChange(success -> CallbackUtil.onKeepAliveCallback("onBLEConnectionStateChange", success, mDataCallback));
    }
    
    public void initBLE() {
        // Needs mContext, so setContext must run first; the init result is reported as
        // onBLEStatus.
        CallbackUtil.onKeepAliveCallback("onBLEStatus", ECBLE.bluetoothAdapterInit(mContext), mDataCallback);
    }
    
    public void startBluetoothDevicesDiscovery() {
        ECBLE.startBluetoothDevicesDiscovery((name, rssi) -> {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("rssi", rssi);
            boolean isExisted = false;
            // Matching is by exact name, so two devices sharing a name share one entry.
            for (DeviceInfo deviceInfo : deviceListData) {
                if (deviceInfo.name.equals(name)) {
                    deviceInfo.rssi = rssi;
                    isExisted = true;
                    break;
                }
            }
            if (!isExisted) {
                // onDeviceFounded below is sent for every sighting, new or repeated.
                deviceListData.add(new DeviceInfo(name, rssi));
            }
            CallbackUtil.onKeepAliveCallback("onDeviceFounded", json, mDataCallback);
        });
    }

    public void stopBluetoothDevicesDiscovery() {
        ECBLE.stopBluetoothDevicesDiscovery();
    }

    public void connect(String name) {
        ECBLE.easyConnect(mContext, name, (success, reason) -> {
            if (success) {
                CallbackUtil.onKeepAliveCallback("onConnectSuccess", "", mDataCallback);
            } else {
                // A failure with reason 0 is reported as onDisconnect; any other reason is
                // reported as onConnectFailed.
                if (reason == 0) {
                    CallbackUtil.onKeepAliveCallback("onDisconnect", reason, mDataCallback);
                } else {
                    CallbackUtil.onKeepAliveCallback("onConnectFailed", reason, mDataCallback);
                }
            }
        });
    }

    public void disconnect() {
        // The state listener registered in setDataCallback is removed before the link is closed.
        ECBLE.offBLEConnectionStateChange();
        ECBLE.closeBLEConnection();
        // Resetting the flag and count means the next incoming chunk starts a new batch with a new
        // Timer.
        timerIsStart=false;
        outTimeCount=0;
        if (timer != null) {
            timer.cancel();
        }
    }

    public void discoverServices() {
        // Services arrive through a callback, while characteristics below come back directly from
        // the call.
        ECBLE.getBLEDeviceServices(services -> {
            JSONObject json = new JSONObject();
            json.put("services", services);
            CallbackUtil.onKeepAliveCallback("didDiscoverServices", json, mDataCallback);
        });
    }

    public void discoverCharacteristics(String serviceId) {
        // Stored for later setNotifyValueforCharacteristic and writeValue calls, which pass it to
        // ECBLE.
        this.serviceId=serviceId;
        List<String> characteristics = ECBLE.getBLEDeviceCharacteristics(serviceId);
        JSONObject json = new JSONObject();
        json.put("characteristics", characteristics);
        CallbackUtil.onKeepAliveCallback("didDiscoverCharacteristicsForService", json, mDataCallback);
    }

    public void setNotifyValueforCharacteristic(String characteristicId) {
        // Success is reported as value "success"; failure as error "false".
        boolean success = ECBLE.notifyBLECharacteristicValueChange(serviceId, characteristicId);
        JSONObject json = new JSONObject();
        if(success)
        {
            json.put("value", "success");
        }else
        {
            json.put("error", "false");
        }
        CallbackUtil.onKeepAliveCallback("didUpdateNotificationStateForCharacteristic", json, mDataCallback);
    }

    public void writeValue(String characteristicId, boolean isHex, String value, int writeType) {
        // isHex and writeType are passed through unchanged; serviceId is whatever
        // discoverCharacteristics stored last.
        ECBLE.writeBLECharacteristicValueType(serviceId, characteristicId, value, isHex, writeType);
    }

    /*
    * 设置数据拦截时间间隔
    * */
    public void setReceiveIntervalTime(int intervalTime){
        //默认只在timerType 大于0的情况下起作用
        this.receiveIntervalTime = intervalTime;

    }
    /*
    * 数据拦截时间间隔还原
    * */
    public void resetReceiveIntervalTime(int intervalTime){
        //默认只在timerType 大于0的情况下起作用
        this.receiveIntervalTime = intervalTime;
        //定时参数还原
        timerIsStart=false;
        //定时器关闭（尚未收到数据时定时器还未创建）
        if (timer != null) {
            // With the flag cleared and the old timer cancelled, the next type 1 chunk schedules a
            // Timer with the new interval.
            timer.cancel();
        }
    }
    /*
    * 设置数据拦截类型 //0 正常拦截数据无处理 1等间隔时间拦截  2连续不间断推送完毕
    * 在一定的间隔时间内，接收数据提示
    * */
    public void setReceiveType(int type){
        this.timerType = type;
    }
    /*
* 设置数据拦截超时参数，timerType=2才起作用，毫秒单位
* */
    public void setOutTime(int outTime){
        // Compared against 1 ms ticks in type 2; a new value applies to a batch already in
        // progress.
        this.outTime = outTime;
    }

    /**
     * Holds the latest rssi for a discovered name.
     */
    static class DeviceInfo {
        String name;
        int rssi;

        DeviceInfo(String name, int rssi) {
            this.name = name;
            this.rssi = rssi;
        }
    }


}
