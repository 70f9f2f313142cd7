package utils;

import com.obvifen.utils.AesUtil;

/**
 * Stand-in for the vendor's ECG library (utils.DataCoder): undoes what BleDevice does to the
 * app's frames, where AesUtil.encrypt turns the first 16 bytes into one AES-128-ECB block and
 * the rest goes in clear. So the first block is decrypted with the same key and the rest kept.
 */
public class DataCoder {

    public static byte[] Decode(byte[] data) {
        byte[] block = new byte[16];
        System.arraycopy(data, 0, block, 0, 16);
        byte[] result = data.clone();
        System.arraycopy(AesUtil.decrypt(block), 0, result, 0, 16);
        return result;
    }
}
