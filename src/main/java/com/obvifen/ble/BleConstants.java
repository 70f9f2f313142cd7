package com.obvifen.ble;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE设备常量配置类
 * 集中管理BLE通信相关的配置、状态、广播和数据参数
 */
public class BleConstants {

  // ====================== 广播事件 ======================
  /** BLE设备连接状态变化广播 */
  public final static String ACTION_CONNECTED_STATE = "com.cunw.bleDevice.connectedState";
   /** BLE电池电量更新广播 */
  public final static String ACTION_BATTERY = "com.cunw.bleDevice.battery";
  /** BLE测试状态变化广播 */
  public final static String ACTION_TEST_STATE = "com.cunw.ble.testState";

  /** 广播数据传递Key */
  public static final String EXTRA_DATA_KEY = "com.cunw.controller.EXTRA_DATA";

  // ====================== 应用标识 ======================
  /** 应用统一标识 */
  public static final String APP_ID = "com.cunw.ecg";


  // ====================== 范围常量 ======================
  /** 最大字节值 (255) */
  public static final int MAX_BYTE_VALUE = 255;

  // ====================== 其他常量 ======================
  /** 通知渠道ID */
  public static final String NOTIFICATION_CHANNEL_ID = "life_Channel";
  /** 品牌标识 */
  public static final String TAG_BRAND = "Cunw";
  /** 测试标识 */
  public static final String TAG_TEST = "test";
  /** 心电数据存储文件名前缀 */
  public static final String ECG_DATA_FILE_PREFIX = "ecgData_";
  /** 动态心电(Holter)标识 */
  public static final String HOLTER_TAG ="holter";

  // ====================== 状态变量 ======================
  /** 扫描结果列表 */
  public static List<ScanResult> scanResults = new ArrayList<>();

  /** 已扫描到充电座WiFi热点 */
  public static Boolean isStandWifiFound = false;

  /** 已扫描到充电座蓝牙 */
  public static Boolean isStandBleFound = false;

  /** Holter数据上传索引 */
  public static Long holterUploadIndex = 0L;

  /** Holter数据ECG ID */
  public static Long holterEcgId = 0L;

  /** Holter数据总点数 */
  public static Long holterTotalDots = 0L;

  /** OAD固件更新进行状态 */
  public static Boolean isOadInProgress = false;

  /** 固件更新进行状态 */
  public static Boolean isFirmwareUpdating = false;

  /** OAD固件文件名 */
  public static String oadFirmwareFile = "simple_peripheral_oad_offchip_app_oadV.bin";

  /** FitPatch固件文件名 */
  public static String fitPatchFirmwareFile = "FitPatchUpdata.hex";

  /** Holter数据请求重发次数 */
  public static int holterRetryCount = 0;
}
