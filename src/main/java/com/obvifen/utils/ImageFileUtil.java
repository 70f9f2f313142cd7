/*
 * Static helpers for bitmaps and external storage: encode a bitmap as PNG bytes, decode an image
 * file, create the avatar folder, and test whether external storage is mounted.
 */
package com.obvifen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageFileUtil {
    // 图片转PNG字节
	public static byte[] bitmapToPngBytes(Bitmap bt, boolean isRecycler) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect. When isRecycler is true the
		// bitmap is recycled after encoding, and the caller must not use it again.
		bt.compress(Bitmap.CompressFormat.PNG, 100, baos);
		if (isRecycler) {
			bt.recycle();
		}
		byte[] result = baos.toByteArray();

		try {
			baos.close(); // 关闭缓存流
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	// 创建头像的目录
	public static void createHeadDirectory() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File file = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/ExampleCo/head");
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}

    /**
     * 把文件转换成Bitmap
     */
    public static Bitmap decodeBitmapFile(String filePath){
        // Returns null when the file is missing or decoding fails.
        Bitmap bitmap=null;
        try {
            File file=new File(filePath);
            if(file.exists()) {
                bitmap = BitmapFactory.decodeFile(filePath);
            }
        }catch(Exception e){

        }
        return bitmap;
    }

	public static boolean isExternalStorageMounted(){
		boolean flag=false;
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			flag=true;
		}
		return flag;
	}
}
