/*
 * Turns an avatar Bitmap into PNG bytes for upload through ImageFileUtil.
 */
package com.obvifen.ui.activity;

import android.graphics.Bitmap;

import com.obvifen.utils.ImageFileUtil;

/**
 * 用户信息设置：头像转为上传用的字节
 */
public class UserInfoSetting {

    public byte[] bitmapToBytes(Bitmap bitmap) {
        return ImageFileUtil.bitmapToPngBytes(bitmap, false);
    }
}
