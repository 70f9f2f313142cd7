/*
 * Holds build metadata as static final constants: debug switch, application id, build type,
 * version code and name, and four custom flags. Being compile-time constants, they are inlined
 * into callers, so a change needs those callers rebuilt.
 */
package com.obvifen;

/**
 * 提供应用构建配置信息的类
 * 包含版本号、调试模式、包名等构建相关元数据
 */
public final class AppBuildConfig {

  // 是否处于调试模式
  public static final boolean DEBUG = false;

  // 应用唯一标识符/包名
  public static final String APPLICATION_ID = "com.cunw.ecg";

  // 构建变体类型(debug/release)
  public static final String BUILD_TYPE = "release";

  // 应用版本号(用于区分不同发布版本)
  public static final int VERSION_CODE = 14;

  // 应用版本名称(用户可见的版本字符串)
  public static final String VERSION_NAME = "2.9.4";

  // 自定义构建标识位
  public static final boolean FIRST_CUSTOM_FLAG = false;
  public static final boolean SECOND_CUSTOM_FLAG = false;
  public static final boolean THIRD_CUSTOM_FLAG = false;
  public static final boolean FOURTH_CUSTOM_FLAG = false;
}
