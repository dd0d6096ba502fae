package com.mirira.classassistant.utils;

import com.orhanobut.logger.Logger;
import com.vilyever.socketclientnew.util.CharsetUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Builds the binary frames sent over the socket and converts between ints, bytes and hex text.
 * Every frame builder writes the same 13-byte header: the two bytes in head, a constant 0x01, the
 * request id, a flag byte, a big-endian 4-byte order number and a big-endian 4-byte payload
 * length, followed by the payload. All builders share the static orderNum counter, raising it by
 * one per frame until clear() resets it. The send builders log the finished bytes.
 */
public class ByteDataUtils {

    private static byte[] head = new byte[]{(byte) 0xEC, (byte) 0xEF};
    /**
     * Incremented before each frame is written, so the first frame after clear() carries 1; the
     * value is shared by every builder.
     */
    private static int orderNum = 0;
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static void clear() {
        orderNum = 0;
    }

    /**
     * The payload is the UTF-8 bytes of data, and an empty string sends a header only. For
     * example, "ab" gives a 15-byte frame whose length field is 2.
     */
    public static byte[] parseSendData(String data, byte requestId) {

        orderNum++;
        byte[] stringData = null;
        if (!StringUtils.isEmpty(data)) {
            stringData = CharsetUtil.stringToData(data, "UTF-8");
        }
        // Both the allocation and the length field fall back to 0 when data is empty, so the
        // buffer is filled exactly.
        ByteBuffer buffer = ByteBuffer.allocate(13 + (stringData == null ? 0 : stringData.length))
                .put(head)
                .put((byte) 0x01)
                .put(requestId)
                .put((byte) 0)
                .putInt(orderNum)
                .putInt(StringUtils.isEmpty(data) ? 0 : stringData.length);
        if (!StringUtils.isEmpty(data)) {
            buffer.put(stringData);
        }
        byte[] result = buffer.array();
        String hexData = "";
        for (int i = 0; i < result.length; i++) {
            // The hex text is built only for the log line below and does not affect the returned
            // bytes.
            hexData += to16(0xFF & result[i]);
        }
        Logger.e("send:" + Arrays.toString(result) + "\n" + hexData);
        return result;
    }

    /**
     * The payload is rawData followed by the UTF-8 bytes of data. The size and the length field
     * both count rawData as 4 bytes, so rawData must be exactly 4 bytes long. A longer array
     * overflows the ByteBuffer, and a shorter one leaves zero bytes at the end that the length
     * field still counts.
     */
    public static byte[] parseSendRawAndStringData(byte[] rawData, String data, byte requestId) {

        orderNum++;
        byte[] stringData = null;
        if (!StringUtils.isEmpty(data)) {
            stringData = CharsetUtil.stringToData(data, "UTF-8");
        }
        ByteBuffer buffer = ByteBuffer.allocate(13 + (stringData == null ? 4 : (stringData.length + 4)))
                .put(head)
                .put((byte) 0x01)
                .put(requestId)
                .put((byte) 0)
                .putInt(orderNum)
                .putInt(StringUtils.isEmpty(data) ? 4 : 4 + stringData.length)
                .put(rawData);

        if (!StringUtils.isEmpty(data)) {
            buffer.put(stringData);
        }
        byte[] result = buffer.array();
        String hexData = "";
        for (int i = 0; i < result.length; i++) {
            hexData += to16(0xFF & result[i]);
        }
        Logger.e("send:" + Arrays.toString(result) + "\n" + hexData);
        return result;
    }

    public static byte[] parseSendRawData(byte[] data, byte requestId) {
        orderNum++;
        // ByteBuffer writes ints big-endian by default, so the order number 1 goes out as 00 00 00
        // 01.
        byte[] result = ByteBuffer.allocate(13 + data.length).put(head).put((byte) 0x01).put(requestId).put((byte) 0).putInt(orderNum).putInt(data.length).put(data).array();
        Logger.e("send:" + Arrays.toString(result));
        return result;
    }

    /**
     * The fifth byte carries ackFlag instead of 0.
     */
    public static byte[] parseSendSingleFingerCoordinatesRawData(byte[] data, byte requestId, byte ackFlag) {
        orderNum++;
        return ByteBuffer.allocate(13 + data.length).put(head).put((byte) 0x01).put(requestId).put(ackFlag).putInt(orderNum).putInt(data.length).put(data).array();
    }

    /**
     * Here the fifth byte carries ackFlag, while parseNullSendData(requestId, payload) puts it in a
     * 1-byte payload instead.
     */
    public static byte[] parseSendAckRawData(byte[] data, byte requestId, byte ackFlag) {
        orderNum++;
        return ByteBuffer.allocate(13 + data.length).put(head).put((byte) 0x01).put(requestId).put(ackFlag).putInt(orderNum).putInt(data.length).put(data).array();
    }

    /**
     * Builds a frame with no payload: 13 bytes whose length field is 0.
     */
    public static byte[] parseNullSendData(byte requestId) {
        orderNum++;
        byte[] result = ByteBuffer.allocate(13).put(head).put((byte) 0x01).put(requestId).put((byte) 0).putInt(orderNum).putInt(0).array();
        Logger.e("send:" + Arrays.toString(result) + "orderNum:" + orderNum);
        return result;
    }

    /**
     * Sends a single payload byte, so the length field is 1 and the frame is 14 bytes long.
     */
    public static byte[] parseNullSendData(byte requestId, byte payload) {
        orderNum++;
        byte[] result = ByteBuffer.allocate(13 + 1).put(head).put((byte) 0x01).put(requestId).put((byte) 0).putInt(orderNum).putInt(1).put(payload).array();
        Logger.e("send:" + Arrays.toString(result) + "orderNum:" + orderNum);
        return result;
    }

    /**
     * 10进制数字转换为16进制字符串，并在左边补0
     *
     * @param value  ：需要转换的数
     * @param length ：转换后的字节数，不足时在左边补零
     */
    public static String Convert2HexStr(int value, int length) {
        String temp = to16(value);
        // Pads to whole bytes: value 255 with length 2 gives "00ff", value 256 gives "0100".
        while (temp.length() < length * 2) {
            temp = "0" + temp;
        }

        return temp;
    }

    /**
     * Reads the bytes as one big-endian unsigned number, so {0x01, 0x02} gives 258. Any byte
     * before the last four is shifted out of the int, and an empty array gives 0.
     */
    public static int convertByteToInt(byte[] data) {
        int result = 0;
        for (int i = 0; i < data.length; i++) {
            result = (result << 8) | (data[i] & 0xFF);
        }
        return result;
    }

    /**
     * Reads each pair of hex characters as one byte, so "0aff" gives {10, -1}. When the length is
     * odd, the last character is ignored. A character that is not hex makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static byte[] convert2HexArray(String hexStr) {
        String temp = "";
        int hexLength = hexStr.length() / 2;
        char[] nums = hexStr.toCharArray();
        String[] hex = new String[hexLength];
        byte[] data = new byte[hexLength];

        int point = 0;

        for (int i = 0; i < hexLength; i++) {
            temp = "";
            temp += String.valueOf(nums[point]);
            point++;

            temp += String.valueOf(nums[point]);
            point++;

            hex[i] = temp;
            data[i] = (byte) Integer.parseInt(hex[i], 16);
        }

        return data;
    }

    /**
     * Writes each byte as two uppercase hex digits taken from hexArray, high nibble first. Masking
     * with 0xFF keeps negative bytes in the range 0–255.
     */
    public static String byteArray2Hex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * For values from 0 to 255 this always gives two lowercase characters, for example 10 gives
     * "0a". Larger values give as many digits as Integer.toHexString produces.
     */
    public static String to16(int num) {
        if (num < 16) {
            return "0" + Integer.toHexString(num);
        } else {
            return Integer.toHexString(num);
        }
    }

    public static int to10(String num) {
        return Integer.parseInt(num, 16);
    }

    public static long to10L(String num) {
        return Long.parseLong(num, 16);
    }

    public static byte[] parseBroadCastData(String data, byte requestId) {
        String[] ips = data.split("\\.");
        byte[] ipData = new byte[4];
        ipData[0] = (byte) Integer.parseInt(ips[0]);
        ipData[1] = (byte) Integer.parseInt(ips[1]);
        ipData[2] = (byte) Integer.parseInt(ips[2]);
        ipData[3] = (byte) Integer.parseInt(ips[3]);
        orderNum++;
        byte[] result = ByteBuffer.allocate(13 + ipData.length)
                .put(head)
                .put((byte) 0x01)
                .put(requestId)
                .put((byte) 0)
                .putInt(orderNum)
                .putInt(4)
                .put(ipData)
                .array();

        String hexData = "";
        for (int i = 0; i < result.length; i++) {
            hexData += to16(0xFF & result[i]);
        }
        Logger.e("send:" + Arrays.toString(result) + "byte[] ip:" + Arrays.toString(ipData));
        return result;
    }


}
