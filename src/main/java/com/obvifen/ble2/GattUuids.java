/*
 * Holds the UUID strings used to find the device's GATT service and characteristics; the write and
 * notify ones are also parsed into UUID objects. describeUuid maps a UUID string to a readable
 * name from the table filled in the static block and falls back to the caller's default.
 */
package com.obvifen.ble2;

import java.util.HashMap;
import java.util.UUID;

public class GattUuids {
    private static HashMap<String, String> uuidNames = new HashMap<>();
    // 主要 Service UUID
    public static String fitPatchServiceUuid = "0000ecf0-0000-1000-8000-00805f9b34fb";
    // OAD Service 相关 UUID
    public static String oadServiceUuid = "f000ffc0-0451-4000-b000-000000000000";
    public static String oadImgIdentifyUuid = "f000ffc1-0451-4000-b000-000000000000";
    public static String oadImgBlockUuid = "f000ffc2-0451-4000-b000-000000000000";
    public static String oadImgCountUuid = "f000ffc3-0451-4000-b000-000000000000";
    public static String oadImgStatusUuid = "f000ffc4-0451-4000-b000-000000000000";
    public static String oadImgStatus1Uuid = "f000ffc5-0451-4000-b000-000000000000";
    // 读取数据相关 UUID
    public static String notifyUuidText = "0000ecf2-0000-1000-8000-00805f9b34fb";
    /**
     * notifyUuid and writeUuid are parsed once, when the class loads;
     * BleDevice.onCharacteristicWrite compares incoming writes against writeUuid.
     */
    public static UUID notifyUuid = UUID.fromString(notifyUuidText);
    // 写入数据相关 UUID
    public static String writeUuidText = "0000ecf1-0000-1000-8000-00805f9b34fb";
    public static UUID writeUuid = UUID.fromString(writeUuidText);
    // 启用读取通知Descriptor UUID
    public static String cccdUuidText = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        uuidNames.put(fitPatchServiceUuid, "FitPatch Service");
        uuidNames.put(oadServiceUuid, "OAD Service");
        uuidNames.put(oadImgIdentifyUuid, "OAD Img Indentify");
        uuidNames.put(oadImgBlockUuid, "OAD Img Block CHARACTERISTIC");
        uuidNames.put(oadImgCountUuid, "OAD Img Count CHARACTERISTIC");
        uuidNames.put(oadImgStatusUuid, "OAD Img Status CHARACTERISTIC");
        uuidNames.put(oadImgStatus1Uuid, "OAD Img Status CHARACTERISTIC - 1");
    }

    /**
     * Lookup is an exact string match, so an upper-case form of a listed UUID, or an unlisted one
     * such as the CCCD UUID, returns defaultName.
     */
    public static String describeUuid(String uuidText, String defaultName) {
        String name = uuidNames.get(uuidText);
        return name != null ? name : defaultName;
    }
}
