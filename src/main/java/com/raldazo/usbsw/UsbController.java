/*
 * Finds a USB device by vendor and product id, opens it once the app holds USB permission, reads
 * fixed-size reports on a background thread and sends reports out. The constructor does the lookup
 * and either opens at once or registers a receiver and asks the user, and the receiver then opens
 * the device. open() claims the first interface, sorts its endpoints into in and out, then starts
 * the read loop. stop() undoes whichever of these steps has happened. Every event goes to the
 * IUsbConnectionHandler; read results arrive on the read thread.
 */
package com.raldazo.usbsw;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * USB操作类: finds the device with the given vendor and product id, opens it once the app may use
 * it, reads its 64-byte reports on a thread of its own and sends reports to it. Every event goes
 * to the IUsbConnectionHandler.
 */
public class UsbController {
    /**
     * Action of the permission broadcast; the receiver is registered for it and the PendingIntent
     * carries it, so both must use this same string.
     */
    static final String ACTION_USB_PERMISSION = "com.raldazo.usbsw.USB_PERMISSION";
    /**
     * Bytes in each report queued on the in endpoint and in each buffer passed to onReadResult.
     */
    private static final int REPORT_SIZE = 64;

    private final Context mContext;
    private final IUsbConnectionHandler mConnectionHandler;
    private final UsbManager mUsbManager;

    /**
     * Set as soon as a matching device is seen, even if permission is still pending or later
     * refused.
     */
    public boolean bFoundUSB = false;

    /**
     * True only while mPermissionReceiver is registered, so the receiver is unregistered exactly
     * once, by itself or by stop().
     */
    private boolean mAwaitingPermission;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEpIn;
    private UsbEndpoint mEpOut;
    private UsbRequest mRequest;
    private Thread mReadThread;

    public UsbController(Context context, IUsbConnectionHandler connectionHandler, int vid, int pid) {
        mContext = context;
        mConnectionHandler = connectionHandler;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        UsbDevice target = null;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            // Every attached device is reported, matching or not. Ids print as unpadded lowercase
            // hex: 0x5131 gives "5131" and 0x0001 gives "1".
            mConnectionHandler.onEmuDevice(device.getDeviceName()
                    + " VID:" + Integer.toHexString(device.getVendorId())
                    + " PID:" + Integer.toHexString(device.getProductId()));
            // No break here, so if several devices match, the last one listed is used.
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                target = device;
            }
        }
        if (target == null) {
            mConnectionHandler.onDeviceNotFound();
            return;
        }
        bFoundUSB = true;
        if (mUsbManager.hasPermission(target)) {
            open(target);
        } else {
            // 等待用户授权，授权后再打开设备
            mAwaitingPermission = true;
            // The receiver must be registered before requestPermission so the answer broadcast is
            // not missed.
            mContext.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            mUsbManager.requestPermission(target,
                    PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
        }
    }

    private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag and unregistering on the first broadcast means a refusal also ends
            // the wait; the device is opened only when the grant extra is true.
            mAwaitingPermission = false;
            mContext.unregisterReceiver(this);
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                open(device);
            }
        }
    };

    private void open(UsbDevice device) {
        mConnection = mUsbManager.openDevice(device);
        // Only interface 0 is used, and it is claimed with force=true so another driver bound to
        // it is detached.
        mInterface = device.getInterface(0);
        mConnection.claimInterface(mInterface, true);
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = mInterface.getEndpoint(i);
            // An endpoint whose direction is IN becomes mEpIn and any other becomes mEpOut; with
            // several of one direction, the last wins.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                mEpIn = endpoint;
            } else {
                mEpOut = endpoint;
            }
        }
        // The loop starts before onDeviceFound, so reports can reach the handler right after
        // connection.
        startReadLoop();
        mConnectionHandler.onDeviceFound();
    }

    private void startReadLoop() {
        // A second loop is refused while the old thread is alive, since both would queue on the
        // same endpoint.
        if (mReadThread != null && mReadThread.isAlive()) {
            mConnectionHandler.onErrorLooperRunningAlready();
            return;
        }
        // The thread keeps its own copies, so stop() nulling the fields doesn't change what the
        // running loop uses.
        final UsbDeviceConnection connection = mConnection;
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, mEpIn);
        mRequest = request;
        mReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends when stop() closes the request or the connection.
                ByteBuffer buffer = ByteBuffer.allocate(REPORT_SIZE);
                // Each pass queues one 64-byte read and blocks in requestWait; the loop stops as
                // soon as queue fails or requestWait returns something other than this request.
                while (request.queue(buffer, REPORT_SIZE) && connection.requestWait() == request) {
                    // A copy is handed over because the same buffer is cleared and reused for the
                    // next read.
                    mConnectionHandler.onReadResult(buffer.array().clone());
                    buffer.clear();
                }
            }
        }, "UsbController");
        mReadThread.start();
    }

    public void send(byte[] data) {
        if (mConnection != null) {
            // Sends the whole array on the out endpoint with a 1000 ms timeout; after stop(),
            // mConnection is null and the call does nothing.
            mConnection.bulkTransfer(mEpOut, data, data.length, 1000);
        }
    }

    /**
     * Safe to call in any state: each step checks what exists, and onUsbStopped is reported even
     * when nothing was opened.
     */
    public void stop() {
        if (mAwaitingPermission) {
            mAwaitingPermission = false;
            mContext.unregisterReceiver(mPermissionReceiver);
        }
        if (mConnection != null) {
            // Closing the connection and the request makes the read thread's queue or requestWait
            // fail, which ends the loop.
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
        if (mRequest != null) {
            mRequest.close();
            mRequest = null;
        }
        mConnectionHandler.onUsbStopped();
    }
}
