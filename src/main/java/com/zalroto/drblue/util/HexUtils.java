package com.zalroto.drblue.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Converts characteristic value to hex string.
     *
     * @param characteristic The value of characteristic to convert.
     * @return Hex string.
     */
    public static String toHexString(final BluetoothGattCharacteristic characteristic) {
        return toHexString(characteristic.getValue());
    }

    /**
     * Converts descriptor value to hex string.
     *
     * @param descriptor The value of descriptor to convert.
     * @return Hex string.
     */
    public static String toHexString(final BluetoothGattDescriptor descriptor) {
        return toHexString(descriptor.getValue());
    }

    /**
     * Converts byte array to hex string.
     *
     * @param bytes The bytes to convert.
     * @return Hex string.
     */
    public static String toHexString(final byte[] bytes) {
        // Null and empty input both give an empty string, without the prefix.
        if(bytes == null || bytes.length == 0)
            return "";

        // Two digits per byte plus a dash between bytes: 3 bytes give 8 characters, e.g. "(0x)
        // 0A-FF-10".
        final char[] hexChars = new char[bytes.length * 3 - 1];
        for(int j = 0; j < bytes.length; j++) {
            // Masking keeps negative bytes in 0 to 255 so the digit indexes stay within 0 to 15.
            final int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_DIGITS[v >>> 4];
            hexChars[j * 3 + 1] = HEX_DIGITS[v & 0x0F];
            if (j != bytes.length - 1)
                hexChars[j * 3 + 2] = '-';
        }
        return "(0x) " + new String(hexChars);
    }

}
