/*
 * Builds RFCOMM sockets to one Bluetooth device and runs connection attempts on a ConnectThread.
 * setDevice must be called before any socket method, since each one uses the stored device. Hidden
 * BluetoothDevice methods are looked up by reflection once, when the class loads. A method that is
 * not found is stored as null and becomes a NoSuchMethodException when its socket method is
 * called. connect, disconnect and stopConnecting each reset the current thread's retry count,
 * interrupt it and drop the reference; disconnect also calls the thread's onConnectFail.
 */
package com.huawei.pv.inverterapp.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * BluetoothConnector
 *
 */
public class BluetoothConnector {

    /**
     * Resolved once at class load. It is null when the platform's BluetoothDevice has no such
     * public method.
     */
    private static final Method createRfcommSocketMethod = getMethodSafely(BluetoothDevice.class,
        "createRfcommSocket", new Class[] {int.class});

    private static final Method createInsecureRfcommSocketMethod = getMethodSafely(BluetoothDevice.class,
        "createInsecureRfcommSocket", new Class[] {int.class});

    private static final Method setPinMethod = getMethodSafely(BluetoothDevice.class,
        "setPin", new Class[] {byte[].class});

    private ConnectThread connectThread;

    private BluetoothDevice device = null;

    /**
     * Result listener
     */
    public interface ConnectResultListener {
        void onConnectResult(int connectResult);
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothSocket createSocket() throws IOException {
        // The UUID is the standard Bluetooth Serial Port Profile service UUID, so the channel is
        // found through a service lookup on the device.
        return device.createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * Opens a socket on an explicit RFCOMM channel number instead of a service lookup. It throws
     * NoSuchMethodException when the method was not found at class load. It returns null when the
     * reflective call fails with an access, argument or invocation error, so callers must check
     * for null.
     */
    public BluetoothSocket createSocketOnChannel(int port) throws NoSuchMethodException {
        if (createRfcommSocketMethod == null) {
            throw new NoSuchMethodException("buildNoSuchMetod");
        }

        try {
            return (BluetoothSocket) createRfcommSocketMethod.invoke(device, port);
        } catch (IllegalAccessException e) {
            LogUtils.logInfo("buildSocket_1.invoke IllegalAccessException:"
                + e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtils.logInfo("buildSocket_1.invoke IllegalArgumentException:"
                + e.getMessage());
        } catch (InvocationTargetException e) {
            LogUtils.logInfo("buildSocket_1.invoke InvocationTargetException:"
                + e.getMessage());
        }
        return null;
    }

    /**
     * Has the same contract as createSocketOnChannel, including the null return on a failed
     * invoke, but calls the insecure channel variant.
     */
    public BluetoothSocket createInsecureSocketOnChannel(int port) throws NoSuchMethodException {
        if (createInsecureRfcommSocketMethod == null) {
            throw new NoSuchMethodException("buildInsecureSocket");
        }

        try {
            return (BluetoothSocket) createInsecureRfcommSocketMethod.invoke(device, port);
        } catch (IllegalAccessException e) {
            LogUtils.logInfo("buildSocket_2.invoke IllegalAccessException:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtils.logInfo("buildSocket_2.invoke IllegalArgumentException:" + e.getMessage());
        } catch (InvocationTargetException e) {
            LogUtils.logInfo("buildSocket_2.invoke InvocationTargetException:" + e.getMessage());
        }
        return null;
    }

    /**
     * Starts a new connect thread, stopping any running one first.
     * 
     * @param application
     *            application
     * @param listener
     *            result listener
     */
    public void connect(MyApplication application, ConnectResultListener listener) {
        // Keeps at most one ConnectThread referenced at a time. The old thread is interrupted but
        // not joined, so it may still be winding down while the new one starts.
        if (connectThread != null) {
            connectThread.resetRetryCount();
            connectThread.interrupt();

            connectThread = null;
        }

        connectThread = new ConnectThread(application, listener);
        connectThread.start();
    }

    public void disconnect() {
        if (connectThread != null) {
            connectThread.resetRetryCount();
            connectThread.interrupt();
            // Unlike stopConnecting, this path also calls onConnectFail on the thread after
            // interrupting it.
            connectThread.onConnectFail();

            connectThread = null;
        }
    }

    public void stopConnecting() {
        if (connectThread != null) {
            connectThread.resetRetryCount();
            connectThread.interrupt();

            connectThread = null;
        }
    }

    /**
     * Returns null instead of throwing, so the static field initializers above cannot abort class
     * loading. The log records the lookup failure message.
     */
    private static Method getMethodSafely(Class<?> clazz, String methodName, Class<?>[] paramTypes) {
        try {
            return clazz.getMethod(methodName, paramTypes);
        } catch (NoSuchMethodException e) {
            LogUtils.logInfo("BluetoothConnect fail: " + e.getMessage());
            return null;
        }
    }

}
