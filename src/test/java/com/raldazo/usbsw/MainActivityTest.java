/*
 * Robolectric tests of MainActivity that drive UsbController through its buttons and USB
 * broadcasts. Devices are fake UsbDevice objects added to the shadow UsbManager with or without
 * permission, and reports are read back from the shadow connection. Reflection reaches the static
 * sUsbController on MainActivity and the controller's mConnection and mReadThread, so renaming
 * those fields breaks these tests. The log() helper runs pending main-looper work before reading
 * the message box.
 */
package com.raldazo.usbsw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * Taken from the activity instance before setup(), so devices can be attached before the
     * activity starts.
     */
    private final UsbManager usbManager = (UsbManager) controller.get().getSystemService(Context.USB_SERVICE);

    @After
    public void stopController() throws Exception {
        // sUsbController is static and survives into the next test in the same JVM, so it is
        // stopped and cleared after each test.
        UsbController usb = usb();
        if (usb != null) usb.stop();
        Field field = MainActivity.class.getDeclaredField("sUsbController");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void launchShowsTitleSavedCountAndOtgWarning() {
        MainActivity activity = controller.setup().get();
        assertEquals("USB蜂鸣器", activity.getTitle().toString());
        // A fresh install shows 2 in the count box.
        assertEquals("2", text(activity, R.id.edtnum));
        assertTrue(text(activity, R.id.edtMsg).contains("您的手机不支持OTG功能 不能连接USB"));

        // With the USB host feature turned on, a newly built activity must not show the OTG
        // warning.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        MainActivity withHost = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(text(withHost, R.id.edtMsg).contains("OTG"));
    }

    @Test
    public void logAppendsTimedLinesAndClearEmptiesIt() {
        MainActivity activity = controller.setup().get();
        activity.findViewById(R.id.buttonclear).performClick();
        assertEquals("\n", text(activity, R.id.edtMsg));
        activity.msg("hello");
        // Each log line is a newline, a space, an HH:mm:ss time, the text and a closing newline.
        assertTrue(text(activity, R.id.edtMsg).matches("\n \\d\\d:\\d\\d:\\d\\d hello\n"));
    }

    @Test
    public void countIsKeptBetweenRuns() {
        MainActivity activity = controller.setup().get();
        ((EditText) activity.findViewById(R.id.edtnum)).setText("7");
        // Destroying the activity and building a new one must bring back 7, so the count is stored
        // outside the activity.
        controller.pause().stop().destroy();
        assertEquals("7", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.edtnum));
    }

    @Test
    public void openWithoutBuzzerReportsNotFound() {
        MainActivity activity = controller.setup().get();
        activity.findViewById(R.id.btnopen).performClick();
        assertTrue(log(activity).contains("未找到设备"));
    }

    @Test
    public void openListsDevicesConnectsBuzzerAndReopenStopsOldLoop() throws Exception {
        // The first device's ids don't match the buzzer's, so it should be listed but not opened.
        attach(device("/dev/bus/usb/001/002", 0x1234, 0x0001), true);
        attach(buzzer(), true);
        MainActivity activity = controller.setup().get();
        activity.findViewById(R.id.btnopen).performClick();
        String log = log(activity);
        assertTrue(log.contains("枚举设备:/dev/bus/usb/001/002"));
        assertTrue(log.contains("枚举设备:/dev/bus/usb/001/003"));
        assertTrue(log.contains("目标设备已连接！"));

        Thread oldLoop = (Thread) get(usb(), "mReadThread");
        assertTrue(oldLoop.isAlive());
        // Opening again must stop the old controller, log the disconnect and end its read thread
        // within a second.
        activity.findViewById(R.id.btnopen).performClick();
        assertTrue(log(activity).contains("主动断开连接..."));
        oldLoop.join(1000);
        assertFalse(oldLoop.isAlive());

        Thread loop = (Thread) get(usb(), "mReadThread");
        // Destroying the activity must end the new loop too and leave sUsbController null.
        controller.pause().stop().destroy();
        loop.join(1000);
        assertFalse(loop.isAlive());
        assertEquals(null, usb());
    }

    @Test
    public void beepSendsCountInReportAndNothingBeforeOpen() throws Exception {
        attach(buzzer(), true);
        MainActivity activity = controller.setup().get();
        ((EditText) activity.findViewById(R.id.edtnum)).setText("3");
        // Before open there is no controller, so nothing is sent and no send line is logged.
        activity.findViewById(R.id.btntest).performClick();
        assertFalse(log(activity).contains("发送控制指令"));

        activity.findViewById(R.id.btnopen).performClick();
        activity.findViewById(R.id.btntest).performClick();
        // The expected report is 64 bytes, all zero except byte 3 = 0xA0 and byte 4 = the count 3.
        byte[] expected = new byte[64];
        expected[3] = (byte) 0xA0;
        expected[4] = 3;
        byte[] sent = new byte[64];
        connection().readOutgoingData(sent);
        assertArrayEquals(expected, sent);
        // Exactly one report was sent: after reading 64 bytes nothing is left in the stream.
        assertEquals(0, connection().getOutgoingDataStream().available());
        assertTrue(log(activity).contains("发送控制指令：00 00 00 A0 03 00"));

        ((EditText) activity.findViewById(R.id.edtnum)).setText("x");
        activity.findViewById(R.id.btntest).performClick();
        assertTrue(log(activity).contains("请输入数字"));
        assertEquals(0, connection().getOutgoingDataStream().available());
    }

    @Test
    public void readLoopHandsEachReportToHandler() throws Exception {
        attach(buzzer(), true);
        final List<byte[]> reports = new ArrayList<>();
        // The proxy records only onReadResult calls and notifies under the list's lock, because
        // the call arrives on the read thread while the test waits on its own thread.
        IUsbConnectionHandler handler = (IUsbConnectionHandler) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IUsbConnectionHandler.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onReadResult")) {
                        synchronized (reports) {
                            reports.add((byte[]) args[0]);
                            reports.notifyAll();
                        }
                    }
                    return null;
                });
        // The buzzer is attached with permission, so the constructor opens it at once and starts
        // the read loop.
        UsbController usb = new UsbController(controller.setup().get(), handler, 0x5131, 0x2019);
        byte[] report = new byte[64];
        report[0] = 5;
        report[63] = 9;
        ((ShadowUsbDeviceConnection) Shadow.extract(get(usb, "mConnection"))).writeIncomingData(report);
        synchronized (reports) {
            // Waits at most 2 seconds, and only if the report hasn't already arrived.
            if (reports.isEmpty()) reports.wait(2000);
        }
        usb.stop();
        assertEquals(1, reports.size());
        // The handler must get a 64-byte array equal in content to what was written.
        assertArrayEquals(report, reports.get(0));
    }

    @Test
    public void buzzerOpensOnlyAfterPermissionIsGranted() throws Exception {
        UsbDevice buzzer = buzzer();
        // Without permission, open must not connect; the controller waits for the broadcast.
        attach(buzzer, false);
        MainActivity activity = controller.setup().get();
        activity.findViewById(R.id.btnopen).performClick();
        assertFalse(log(activity).contains("目标设备已连接！"));

        // Permission is granted on the shadow manager before the broadcast, so openDevice in the
        // receiver succeeds.
        attach(buzzer, true);
        // FLAG_NO_CREATE returns only a PendingIntent the controller already made, so this fails
        // if no request was sent; the fill-in intent adds the device and the grant flag.
        PendingIntent.getBroadcast(activity, 0, new Intent(UsbController.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE)
                .send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, buzzer)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(log(activity).contains("目标设备已连接！"));
    }

    @Test
    public void attachAndDetachAreLoggedAndDetachStopsController() throws Exception {
        attach(buzzer(), true);
        MainActivity activity = controller.setup().get();
        // Device attach and detach broadcasts are only logged by the activity; attaching does not
        // open the device.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(log(activity).contains("USB设备已连接"));

        activity.findViewById(R.id.btnopen).performClick();
        ShadowUsbDeviceConnection connection = connection();
        Thread loop = (Thread) get(usb(), "mReadThread");
        // Detaching must end the read loop, and a later test click must send nothing on the old
        // connection.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertTrue(log(activity).contains("USB设备已断开"));
        loop.join(1000);
        assertFalse(loop.isAlive());
        activity.findViewById(R.id.btntest).performClick();
        assertEquals(0, connection.getOutgoingDataStream().available());
    }

    private static String text(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static String log(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return text(activity, R.id.edtMsg);
    }

    private void attach(UsbDevice device, boolean permitted) {
        // Calling this again for the same device updates its permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
    }

    private static UsbDevice buzzer() {
        return device("/dev/bus/usb/001/003", 0x5131, 0x2019);
    }

    private static UsbDevice device(String name, int vid, int pid) {
        // Every fake device has one HID interface (class 3) with an interrupt IN endpoint 0x81 and
        // an interrupt OUT endpoint 0x02, each 64-byte packets, matching the controller's report
        // size.
        UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
        hid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x02, 3, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new Parcelable[] {hid});
        // UsbDevice.Builder needs a serial reader; this stub always answers "serial".
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[] {config}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    private static UsbController usb() throws Exception {
        // A null owner makes get read the static field on MainActivity.
        return (UsbController) get(null, "sUsbController");
    }

    private static ShadowUsbDeviceConnection connection() throws Exception {
        return Shadow.extract((UsbDeviceConnection) get(usb(), "mConnection"));
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field field = (owner == null ? MainActivity.class : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
