/*
 * Finds one nearby Bluetooth Low Energy device, connects to it and exchanges bytes with it over a
 * single GATT characteristic. startScan runs an LE scan for a set period, during which
 * MyLeScanCallback collects matching devices keyed by address with their strongest signal.
 * StopScanRunnable then picks the strongest one, opens a GATT connection through a new
 * MyBluetoothGattCallback and arms a 5000 ms TimeoutRunnable. The GATT callback discovers
 * services, enables notifications and buffers incoming bytes until a length-prefixed frame is
 * complete, then tells the listener to call read(). Callers are expected to get true from
 * requestEnabled and requestAuthority before startScan.
 */
package com.lorratec.bleane;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * 提供蓝牙操作功能
 */
@SuppressLint("NewApi")
public class MyBluetoothManager {
    /**
     * Both the enable-Bluetooth intent and the location permission request use this code, so the
     * caller tells them apart by which Activity callback receives it: onActivityResult or
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_ENABLE_BT = 0;

    /**
     * Replaced on every startScan, so each scan starts with an empty device map. stopScan passes
     * this same instance so the adapter stops the matching scan.
     */
    private MyLeScanCallback scanCallback;
    /**
     * Created only when a scan finds a device. write() and read() delegate to it, so both throw
     * until the first successful find.
     */
    private MyBluetoothGattCallback callback;
    /**
     * Handle returned by connectGatt for the latest attempt, released by close().
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Listener from the most recent startScan, shared by the stop, timeout and GATT callbacks.
     */
    private StateChangeListener onStateChangeListener;

    private StopScanRunnable stopScanRunnable;
    /**
     * Latest connection timeout. TimeoutRunnable compares itself to this by identity, and
     * onServicesDiscovered removes it from the handler.
     */
    private TimeoutRunnable timeoutRunnable;

    private boolean scanning = false;
    /**
     * Set true only when service discovery succeeds, and while it is true startScan does nothing.
     */
    private boolean connected = false;

    protected final BluetoothAdapter mBluetoothAdapter;
    /**
     * A no-argument Handler binds to the looper of the thread running the constructor, so
     * stop-scan and timeout runnables run on that thread. The constructor must therefore run on a
     * looper thread such as the activity's main thread.
     */
    private final Handler handler;

    protected Activity activity;

    public MyBluetoothManager(Activity activity) {
        Log.w("TestScan", "MyBluetoothManager In ");
        this.activity = activity;
        final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // A null adapter means the device has no Bluetooth, and throwing here lets every other
        // method use mBluetoothAdapter without a null check.
        if (mBluetoothAdapter == null) {
            throw new UnsupportedOperationException("bluetooth is not supported on this device.");
        }

        handler = new Handler();
        stopScanRunnable = new StopScanRunnable();
    }

    /**
     * 返回true代表蓝牙在开启状态
     */
    public boolean isEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * 如果返回true代表蓝牙在开启状态，如果false请等待Activity的onActivityResult回调
     *
     * @return 是否开启蓝牙
     */
    public boolean requestEnabled() {

        boolean enable = false;
        // When Bluetooth is off, the system prompt is launched and false is returned at once. The
        // user's answer arrives later in onActivityResult with REQUEST_ENABLE_BT.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            enable = true;
        }

        return enable;

    }


    /**
     * 请求权限，如果可以进行扫描请返回true，如果false请等待权限请求的回调
     * android 6.0 以后需要动态申请定位权限
     * AndroidManifest:
     * <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION"/>
     *
     * @return 是否可以扫描蓝牙
     */
    public boolean requestAuthority() {

        // Defaults to M (23) so that if the package lookup fails, runtime permission rules are
        // applied.
        int targetSdkVersion = Build.VERSION_CODES.M;
        //系统版本和targetSdkVersion都不小于23时，才需要动态申请权限
        try {
            Log.w("TestScan", "requestAuthority try In111231 ");
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
            Log.w("TestScan", "targetSdkVersion : " + targetSdkVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Below Android 6.0 no check is made, so true is returned.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }

                if (!result) {
                    // The system dialog answers asynchronously through onRequestPermissionsResult,
                    // so this call returns false even if the user then grants the permission.
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ENABLE_BT);
                }
            } else {
                // An app targeting below 23 gets the permission at install, but the user can still
                // revoke it. PermissionChecker reports that case, and no request is made here, so
                // false just means scanning is not possible.
                if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }

            }
        }

        return result;
    }


    /**
     * 扫描指定时长后连接信号最强的设备
     *
     * @param scanPeriod         扫描时长
     * @param onStateChangeListener 状态变化回调
     */
    public void startScan(int scanPeriod, StateChangeListener onStateChangeListener) {
        // Scanning is skipped while connected; a running scan is stopped, and a fresh callback
        // clears the results of any earlier scan.
        if (!connected) {
            if (scanning) stopScan();
            this.onStateChangeListener = onStateChangeListener;
            scanCallback = new MyLeScanCallback();
            // Matching advertisements flow into the new callback's map until stopScanRunnable
            // fires after scanPeriod milliseconds.
            mBluetoothAdapter.startLeScan(scanCallback);
            scanning = true;
            //扫描指定时长后停止扫描
            handler.postDelayed(stopScanRunnable, scanPeriod);
        }
    }

    /**
     * 关闭一个BluetoothGatt客户端
     */
    public void close() {
        if (bluetoothGatt != null) {
            // Closing frees the GATT client; the handle and the callback stay set, so write() after
            // a completed connection does not throw.
            bluetoothGatt.close();//关闭设备连接
            connected = false;
        }

    }

    /**
     * 停止扫描蓝牙设备 通常无需主动调用此方法，除非有需要
     */
    public void stopScan() {
        scanning = false;
        mBluetoothAdapter.stopLeScan(scanCallback);
        // Removing the pending stop means a manual stopScan skips the choose-and-connect step that
        // StopScanRunnable would have done.
        handler.removeCallbacks(stopScanRunnable);
    }

    public void write(byte[] b) {
        if (callback == null) {
            throw new IllegalStateException("not connected");
        }
        Log.d("MyBluetoothManager", "byte[] b = " + b.length);
        // Throws IllegalStateException if services have not yet been discovered on the current
        // connection.
        callback.write(b);
    }

    public byte[] read() {
        if (callback == null) {
            throw new IllegalStateException("not connected");
        }
        // Returns all bytes buffered since the previous read and empties the buffer.
        return callback.read();
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * One instance per connection attempt, holding the listener that was current when the attempt
     * began.
     */
    public class TimeoutRunnable implements Runnable {

        private StateChangeListener stateChangeListener;

        public TimeoutRunnable(StateChangeListener stateChangeListener) {
            this.stateChangeListener = stateChangeListener;
        }

        @Override
        public void run() {
            // Only the latest attempt's connection is closed; a later connect may have replaced it.
            if (this == timeoutRunnable) close();
            // This runs on the handler's thread and is not posted through runOnUiThread like the
            // other listener calls.
            stateChangeListener.onFindFailure();
        }
    }

    private class StopScanRunnable implements Runnable {
        @Override
        public void run() {
            stopScan();
            // Runs after stopScan, so the device map no longer changes while it is searched.
            MyScanResult nearest = findNearestDevice();
            if (nearest != null) {
                // The callback exists only for a found device, so write() and read() keep throwing
                // "not connected" after a failed find.
                callback = new MyBluetoothGattCallback();

                // The listener hears about the chosen device before connectGatt is called.
                onStateChangeListener.onFindNearestDevice(nearest.getDevice());
                // autoConnect false requests a direct connection. GATT callbacks arrive off the
                // main thread, which is why the listener calls in MyBluetoothGattCallback go
                // through runOnUiThread.
                bluetoothGatt = nearest.getDevice().connectGatt(activity, false, callback);
                Log.d("MyBluetoothManager", "connecting " + nearest);
                // 5秒内未完成连接则视为失败
                timeoutRunnable = new TimeoutRunnable(onStateChangeListener);
                // If onServicesDiscovered does not succeed within 5000 ms, the pending connection is
                // closed and onFindFailure is reported.
                handler.postDelayed(timeoutRunnable, 5000);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStateChangeListener.onFindFailure();
                    }
                });
                // With no matching device, no callback or GATT handle is created and no timeout is
                // armed.
                connected = false;
            }

        }

        private MyScanResult findNearestDevice() {

            MyScanResult nearest = null;

            for (Iterator<String> iterator = scanCallback.getDevices().keySet().iterator(); iterator.hasNext(); ) {
                MyScanResult scanResult = scanCallback.getDevices().get(iterator.next());

                // The strict comparison keeps the first of equal signals, and HashMap order is
                // unspecified, so ties are resolved arbitrarily. Example: entries at -70 and -55
                // dBm give -55, the stronger one.
                if (nearest == null || nearest.getRssi() < scanResult.getRssi()) {
                    nearest = scanResult;
                }

            }

            return nearest;
        }
    }

    /**
     * Pairs a device with the strongest RSSI seen for it during one scan.
     */
    public class MyScanResult {
        private BluetoothDevice device;
        private int rssi;

        private MyScanResult(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }

        public void setRssi(int rssi) {
            // Only a stronger reading replaces the stored one. Example: stored -80, then -60 gives
            // -60, and a later -90 is ignored.
            if (this.rssi < rssi)
                this.rssi = rssi;
        }

        public int getRssi() {
            return rssi;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MyScanResult)) return false;

            MyScanResult that = (MyScanResult) o;

            // Equality and hashCode use the device alone, so two results for the same device are
            // equal whatever their RSSI.
            return device.equals(that.device);

        }

        @Override
        public int hashCode() {
            return device.hashCode();
        }

        @Override
        public String toString() {
            return "MyScanResult{" + "device.getAddress()=" + device.getAddress() + "device.getName()=" + device.getName() + ", rssi=" + rssi + '}';
        }
    }

    /**
     * Receives every LE advertisement during a scan and records only the accepted devices.
     */
    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {


        /**
         * Keyed by device address, so repeated advertisements from one device update a single
         * entry.
         */
        private Map<String, MyScanResult> devices = new HashMap<String, MyScanResult>();

        public MyLeScanCallback() {}

        public Map<String, MyScanResult> getDevices() {
            return devices;
        }

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {

            // Only LE-only devices with a non-null name starting with one of the three prefixes
            // are kept. Dual-mode and unnamed devices are dropped.
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && device.getName() != null && (
                    device.getName().startsWith("blockbotV2") ||
                            device.getName().startsWith("KaKaRobot") ||
                            device.getName().startsWith("kakabot"))) {
                MyScanResult scanResult = devices.get(device.getAddress());
                if (scanResult == null) {
                    scanResult = new MyScanResult(device, rssi);
                    devices.put(scanResult.getDevice().getAddress(), scanResult);
                } else {
                    scanResult.setRssi(rssi);
                }
            }

        }
    }

    /**
     * 蓝牙状态变化的回调
     */
    public interface StateChangeListener {
        void onFindNearestDevice(BluetoothDevice device);
        void onFindFailure();
        void onConnected();
        void onDisconnected();
        void onReceived();

        void onRequestAuthority();
    }

    class MyBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * Service and characteristic carrying data both ways. The 0x2902 descriptor below is the
         * standard Client Characteristic Configuration descriptor that switches notifications on.
         */
        public static final String CUSTOM_SERVICE = "0000FFE0-0000-1000-8000-00805F9B34FB";

        public static final String CUSTOM_CHARACTERISTIC = "0000FFE1-0000-1000-8000-00805F9B34FB";

        public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805F9B34FB";
        private BluetoothGattCharacteristic gattCharacteristic;
        private BluetoothGatt gatt;
        /**
         * Collects notification bytes across calls until read() takes and resets them.
         */
        private ByteArrayOutputStream byteArrayOutputStream;

        public MyBluetoothGattCallback() {
            byteArrayOutputStream = new ByteArrayOutputStream();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected and disconnected states are handled; connecting and disconnecting
            // are ignored.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // 启动Services 方法
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onStateChangeListener.onDisconnected();
                        }
                    });
                    // 断开连接
                    connected = false;
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("MyBluetoothGattCallback", "onServicesDiscovered status = " + status);
            // Kept so that write() can send through the same connection.
            this.gatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 连接成功
                connected = true;
                handler.removeCallbacks(timeoutRunnable);
                // 获取服务通道
                gattCharacteristic = gatt.getService(UUID.fromString(CUSTOM_SERVICE)).getCharacteristic(UUID.fromString(CUSTOM_CHARACTERISTIC));
                // 开启蓝牙数据通知
                gatt.setCharacteristicNotification(gattCharacteristic, true);
                // setCharacteristicNotification only enables local delivery. Writing
                // ENABLE_NOTIFICATION_VALUE to this descriptor tells the peripheral to start
                // sending notifications.
                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                // onConnected is posted right after the descriptor write is queued, without
                // waiting for that write's result.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStateChangeListener.onConnected();
                    }
                });
            } else {
                // 连接失败
                connected = false;
                handler.removeCallbacks(timeoutRunnable);
                // Dropping the failed link makes onConnectionStateChange report the disconnected
                // state as well.
                gatt.disconnect();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStateChangeListener.onDisconnected();
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                // Each notification's bytes are appended to what is already buffered, so one frame
                // may span several notifications.
                byteArrayOutputStream.write(characteristic.getValue());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The whole buffer is checked. Once a frame is complete, every further notification
            // also triggers onReceived until read() empties the buffer.
            if (isEnd(byteArrayOutputStream.toByteArray())) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStateChangeListener.onReceived();
                    }
                });
            }
        }

        public void write(byte[] b) {
            if (gattCharacteristic == null) {
                throw new IllegalStateException("not connected");
            }
            gattCharacteristic.setValue(b);
            // The characteristic object is shared, so its value is set and the write queued in one
            // step.
            gatt.writeCharacteristic(gattCharacteristic);
        }

        public byte[] read() {
            // Taking the bytes and resetting hold the buffer's lock, so a notification arriving
            // meanwhile waits and is kept for the next read.
            synchronized (byteArrayOutputStream) {
                byte[] result = byteArrayOutputStream.toByteArray();
                // Reset happens inside the same lock, so bytes appended after toByteArray cannot
                // be lost between the copy and the reset.
                byteArrayOutputStream.reset();
                return result;
            }
        }

        // 第二个字节为数据长度，收齐后视为一帧结束
        public boolean isEnd(byte[] data) {
            // A frame ends once the buffer holds a two-byte header plus the length in byte 1.
            // Example: bytes {0x01, 0x03, a, b, c} give 5 >= 3 + 2, so the frame is complete. The
            // length byte is read as unsigned, so lengths of 0x80 to 0xFF count in full.
            return data.length >= 2 && data.length >= ((data[1] & 0xFF) + 2);
        }

    }

}
