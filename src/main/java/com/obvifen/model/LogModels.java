/*
 * Groups the nested LogModel type under the name LogModels.
 */
package com.obvifen.model;

/**
 * 上传到服务器的日志。
 */
public class LogModels {

    public static class LogModel {
    }
}
