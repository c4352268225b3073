// Stands in for the UVC camera library's com.serenegiant.usb.USBMonitor: USB attach/detach/permission handling over Android's UsbManager.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All listener calls arrive on the main thread, between register() and unregister().
 */
public final class USBMonitor {
    private static final String TAG = "USBMonitor";
    private static final boolean DEBUG = false;

    /**
     * Action of the permission result broadcast (extras: UsbManager.EXTRA_DEVICE and
     * UsbManager.EXTRA_PERMISSION_GRANTED).
     */
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * The opened connection to one permitted device. Its connection is null when opening failed.
     */
    public static final class UsbControlBlock {
        private final UsbDeviceConnection mConnection;

        private UsbControlBlock(UsbDeviceConnection connection) {
            mConnection = connection;
        }

        public UsbDeviceConnection getConnection() {
            return mConnection;
        }

        private void close() {
            if (mConnection != null) {
                mConnection.close();
            }
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mOnDeviceConnectListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HashMap<UsbDevice, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    private PendingIntent mPermissionIntent;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mOnDeviceConnectListener = listener;
    }

    /**
     * Starts listening and reports the devices already attached through onAttach.
     */
    public void register() {
        if (mPermissionIntent != null) {
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, filter);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                    mOnDeviceConnectListener.onAttach(device);
                }
            }
        });
    }

    public void unregister() {
        mHandler.removeCallbacksAndMessages(null);
        if (mPermissionIntent != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mPermissionIntent = null;
        }
    }

    public void destroy() {
        unregister();
        for (UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
            ctrlBlock.close();
        }
        mCtrlBlocks.clear();
    }

    /**
     * The attached devices that match any of the filters, in UsbManager's order.
     */
    public List<UsbDevice> getDeviceList(List<DeviceFilter> filters) {
        // An empty filter list gives an empty result in this stub, and a null list throws. The
        // library instead returns every attached device when the filters are null or empty.
        List<UsbDevice> result = new ArrayList<>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            for (DeviceFilter filter : filters) {
                if (filter.matches(device)) {
                    result.add(device);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Connects at once when permission is already held, otherwise asks the user; the answer
     * arrives as onConnect or onCancel.
     */
    public void requestPermission(final UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    processConnect(device);
                }
            });
        } else {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    private void processConnect(UsbDevice device) {
        UsbControlBlock ctrlBlock = mCtrlBlocks.get(device);
        boolean createNew = ctrlBlock == null;
        if (createNew) {
            ctrlBlock = new UsbControlBlock(mUsbManager.openDevice(device));
            mCtrlBlocks.put(device, ctrlBlock);
        }
        if (DEBUG) Log.v(TAG, "processConnect:" + device.getDeviceName() + " createNew=" + createNew);
        mOnDeviceConnectListener.onConnect(device, ctrlBlock, createNew);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                } else {
                    mOnDeviceConnectListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mOnDeviceConnectListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device);
                if (ctrlBlock != null) {
                    mOnDeviceConnectListener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                mOnDeviceConnectListener.onDetach(device);
            }
        }
    };
}
