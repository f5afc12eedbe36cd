/*
 * Callbacks a USB connection uses to report device enumeration, connection status, received data
 * packets and shutdown back to its owner.
 */
package com.raldazo.usbsw;

public interface IUsbConnectionHandler {
    // 枚举消息
    void onEmuDevice(String szMsg);
    //未找到连接
    void onDeviceNotFound();
    //操作用的LOOP已经开启
    void onErrorLooperRunningAlready();
    //找到USB设备
    void onDeviceFound();

    //取得一数据包
    void onReadResult(byte[] data);
    //USB连接终止
    void onUsbStopped();
}
