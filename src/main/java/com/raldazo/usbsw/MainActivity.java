/*
 * A plugin activity that opens a USB device with a fixed vendor and product ID and sends it a
 * one-number command. The open button replaces the shared static UsbController, which reports back
 * through mConnectionHandler. The test button builds a 64-byte command from the number field and
 * sends it through that controller. A broadcast receiver logs device attach and detach, and stops
 * the controller on detach; onDestroy stops the controller and clears it. msg appends timestamped
 * lines to the log field on the UI thread, and the number field is restored from preferences in
 * onCreate and saved in onStop.
 */
package com.raldazo.usbsw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.qihoo360.replugin.loader.a.PluginActivity;
import com.raldazo.usbsw.common.CconverUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity  extends PluginActivity {
    private final static String USB_ACTION = "android.hardware.usb.action.USB_STATE";

    /**
     * Vendor and product IDs handed to each new UsbController built by the open button.
     */
    private static final int VID = 0x5131;
    private static final int PID = 0x2019;

    Button btnclear;
    Button btnopen;
    Button btntest;

    EditText edtNum;

 // --------------------------------------------------------------------
    // UI 公共函数 及 事件
    // --------------------------------------------------------------------
    private void dmsg(String smsg) {
        // Unlike msg, the toast is shown directly, so dmsg must run on the UI thread, as it does
        // from the click handler.
        Toast.makeText(this, smsg, Toast.LENGTH_SHORT).show();
        msg(smsg);
    }
    private void delay(int mSecond)
    {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Saving before super.onStop keeps the typed number whenever the activity leaves the
        // screen, not only when it is destroyed.
        savecfg();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call at the end of onCreate.
        unregisterReceiver(mBroadcastReceiver);
        // The static controller holds this activity and the USB connection; open makes a new one.
        if (sUsbController != null) {
            sUsbController.stop();
            sUsbController = null;
        }
    }

    /**
     * edtNum must already be assigned, which is why onCreate calls this only after findViewById.
     */
    public void loadcfg()
    {
        // "num" falls back to "2" when nothing has been saved yet.
        SharedPreferences settings = getSharedPreferences("PREFS_CONF", MODE_PRIVATE);

        edtNum.setText(settings.getString("num", "2"));

    }
    void savecfg()
    {
        SharedPreferences settings = getSharedPreferences("PREFS_CONF", MODE_PRIVATE);
        SharedPreferences.Editor edtor = settings.edit();

        edtor.putString("num", edtNum.getText().toString());

        // commit writes synchronously on the calling thread; its boolean result is ignored here.
        edtor.commit();
    }

    // USB操作类
    private static UsbController sUsbController;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
                //USB已连接
                msg("USB设备已连接");
            }else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
                //USB已断开
                msg("USB设备已断开");
                // A detach can arrive before any open or after onDestroy cleared the field. The
                // reference stays set after stop, so the next open click calls stop again before
                // replacing it.
                if (sUsbController != null) {
                    sUsbController.stop();
                }
            }
        }
    };

    // USB连接回调接口
    // --------------------------------------------------------------------
    private final IUsbConnectionHandler mConnectionHandler = new IUsbConnectionHandler() {

        @Override
        public void onUsbStopped() {


        }

        @Override
        public void onErrorLooperRunningAlready() {

            msg("Looper already running!");
        }

        @Override
        public void onDeviceNotFound() {

            msg("未找到设备");
        }

        @Override
        public void onDeviceFound() {

            msg("目标设备已连接！");

            runOnUiThread(new Runnable() {
                                public void run() {
                                }});
        }

        @Override
        public void onEmuDevice(String szDev) {
            msg("枚举设备:" + szDev + "");
        }

        @Override
        public void onReadResult(final byte[] data) {
            // Posted to the UI thread; data is captured by the Runnable, so the caller must not
            // reuse the array afterwards.
            runOnUiThread(new Runnable() {
                public void run() {
                    CconverUtils.bytes2HexStr(data, "");
                    byte[] pad = new byte[64];
                    // Needs data of at least 64 bytes, otherwise System.arraycopy throws
                    // IndexOutOfBoundsException.
                    System.arraycopy(data, 4, pad, 0, 60);
                    // Masking reads the first byte as unsigned 0..255, so a byte of -1 gives 255.
                    int count = data[0] & 0xff;
                }

            });
        }

    };

    // UI 主函数 公共开启按钮
    // --------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        setTitle ("USB蜂鸣器");

        // A missing USB host feature is only logged; the rest of the setup still runs.
        boolean usbhost = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        if ( !usbhost )
        {
            msg("您的手机不支持OTG功能 不能连接USB");
        }

        edtNum = (EditText) findViewById(R.id.edtnum);
        edtNum.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        btnclear = (Button) findViewById(R.id.buttonclear);
        btnclear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((EditText) findViewById(R.id.edtMsg)).setText("\n");
            }
        });

        btntest = (Button) findViewById(R.id.btntest);
        btntest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first successful open click there is no controller, and the click
                // does nothing.
                if (sUsbController == null) {
                }
                else
                {
                    // Layout sent: bytes 0 to 2 are zero, byte 3 is 0xA0, byte 4 is the number,
                    // and bytes 5 to 63 stay zero because new Java arrays start zeroed. For
                    // example, 2 gives 00 00 00 A0 02 followed by zeros.
                    byte[] beep_cmd = new byte[64];
                    beep_cmd[0] = 0;
                    beep_cmd[3] = (byte) 0xA0;
                    // trim lets input such as " 5 " parse as 5.
                    String para = edtNum.getText().toString().trim();
                    // Empty or non-numeric text sends nothing. The byte
                    // cast keeps the low 8 bits, so 300 is sent as 44 and -1 as 0xFF.
                    try {
                        beep_cmd[4] = (byte) Integer.parseInt(para);
                    } catch (NumberFormatException e) {
                        dmsg("请输入数字");
                        return;
                    }
                    // The hex dump is logged before sending, so it appears even if send fails.
                    msg("发送控制指令："+CconverUtils.bytes2HexStr(beep_cmd));
                    sUsbController.send(beep_cmd);
                }

                }
        });

        btnopen = (Button) findViewById(R.id.btnopen);
        btnopen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The old connection is stopped and dropped first, so at most one controller is
                // alive at a time.
                if  (sUsbController != null) {
                    msg("主动断开连接...");
                    sUsbController.stop();
                    sUsbController = null;
                }
                sUsbController = new UsbController(MainActivity.this, mConnectionHandler, VID, PID);
                if (  sUsbController.bFoundUSB )
                {

                }

            }
        });
        // Runs after edtNum is found so the saved value can be written into it.
        loadcfg();

        IntentFilter usbDeviceStateFilter = new IntentFilter();
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Only attach and detach actions are registered, so onReceive sees no other action.
        registerReceiver(mBroadcastReceiver, usbDeviceStateFilter);
    }

    public void msg(String smsg)
    {
        // Posting through runOnUiThread lets USB callbacks and other threads log safely.
        runOnUiThread(new Runnable() {
            public void run() {
                EditText edtMsg = (EditText) findViewById(R.id.edtMsg);
                // The whole log is cleared once it grows past 1500 lines, which keeps the field
                // from growing without bound.
                if ( edtMsg.getLineCount() > 1500 ) edtMsg.setText("");
                // Each entry reads like " 09:05:30 USB设备已连接".
                SimpleDateFormat df = new SimpleDateFormat(" HH:mm:ss ");
                edtMsg.append(df.format(new Date())+smsg+"\n"  );
            }
        });
    };
}
