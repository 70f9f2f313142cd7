/*
 * Collects one ECG recording's bytes in memory, either appended in pieces or loaded whole from a
 * file named ecgData_<dataId> in a fixed folder under external storage. dataId tags the buffer,
 * and loadFromFile and append overwrite it without clearing the buffer, so bytes keep accumulating
 * across ids. getBytesFor hands back a copy only for the current id.
 */
package com.obvifen.utils;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class EcgByteWriter {

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public long dataId;


    /**
     * Copies len bytes starting at buffer index base-2: for base 10 and len 4 it returns bytes 8
     * to 11, and it throws if that range runs past the buffer.
     */
    public byte[] readSlice(int base,int len){
        byte[] slice=new byte[len];
        System.arraycopy(buffer.toByteArray(),base-2,slice,0, len);
        return slice;
    }

    public EcgByteWriter() {
    }

    public byte[] getBytesFor(long id) {
        if (this.dataId == id) {
            return buffer != null ? buffer.toByteArray() : null;
        }
        return null;
    }

    public EcgByteWriter(long dataId) {
        this.dataId = dataId;
    }

    public void loadFromFile(long dataId){
        this.dataId = dataId;
        File sd = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + "Cunw" + File.separator + "test");
        // A missing folder or file leaves the buffer untouched, meaning nothing was recorded for
        // that id.
        if(!sd.exists()){
            return;
        }
        File dataFile = new File(sd,"ecgData_"+dataId);
        if(!dataFile.exists()){//文件不存在，未录制
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dataFile);
            // The array is sized from available() and filled by a single read, then appended after
            // whatever the buffer already holds.
            byte[] wavDataBytes=new byte[fis.available()];
            Log.e("EcgByteWriter    ","dataFile.size  "+fis.available());
            fis.read(wavDataBytes);
            buffer.write(wavDataBytes);
            fis.close();
        } catch (OutOfMemoryError e) {
            Runtime.getRuntime().freeMemory();
            e.printStackTrace();
        }catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void append(long dataId, byte[] bytes) {
        this.dataId = dataId;
        try {
            buffer.write(bytes);
        } catch (OutOfMemoryError e) {
            Runtime.getRuntime().freeMemory();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
