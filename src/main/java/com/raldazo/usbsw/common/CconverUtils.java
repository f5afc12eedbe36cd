/*
 * Turns byte arrays into text with two uppercase hex digits per byte.
 */
package com.raldazo.usbsw.common;

public class CconverUtils {
    // 字节数组转十六进制字符串，以空格分隔
    public static String bytes2HexStr(byte[] data) {
        return bytes2HexStr(data, " ");
    }

    // 字节数组转十六进制字符串，每字节两位，以 separator 分隔
    public static String bytes2HexStr(byte[] data, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(separator);
            // Masking with 0xff stops sign extension, so (byte)0xA0 prints "A0", not a negative
            // value; an empty array gives "".
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
