/*
 * Stores and reads raw ECG bytes as files named "ecgData_" plus a record id, under a "Cunw/test"
 * folder on external storage, with a "holter" subfolder for a second kind of recording. Writers
 * either replace a whole file or append to its end, and readers return a fixed 15000-byte window,
 * a caller-sized chunk, whatever lies past an EcgRecord's position, or the whole file. Callers can
 * stream a growing file by passing a larger offset on each call. Every method rebuilds its path
 * from the external storage root, and the class keeps no state except the log tag.
 */
package com.obvifen.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obvifen.localdb.model.EcgRecord;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class EcgFileUtil {

    private static final String logTag = "FileUtil";

    /**
     * Makes data the complete content of the file for ecgId. Any existing file is deleted first,
     * so no bytes from an older, longer file remain after it. Exceptions are printed and not
     * rethrown, so the caller gets no signal that the write failed.
     */
    public static void saveEcgData(long ecgId, byte[] data) {
        File ecgPath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test");
        if (!ecgPath.exists()) {
            // mkdirs creates both "Cunw" and "test" in one call when neither exists.
            ecgPath.mkdirs();
        }
        File ecgFile = new File(ecgPath, "ecgData_" + ecgId);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            if (ecgFile.exists()) {
                ecgFile.delete();
            }
            ecgFile.createNewFile();
            fos = new FileOutputStream(ecgFile);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works like saveEcgData but writes into the holter subfolder. The readers in this class only
     * look in the test folder itself, so the only other method here that reaches these files is
     * deleteHolterEcgData.
     */
    public static void saveHolterEcgData(long ecgId, byte[] data) {
        File ecgPath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test" + File.separator + "holter");
        if (!ecgPath.exists()) {
            ecgPath.mkdirs();
        }
        File ecgFile = new File(ecgPath, "ecgData_" + ecgId);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            if (ecgFile.exists()) {
                ecgFile.delete();
            }
            ecgFile.createNewFile();
            fos = new FileOutputStream(ecgFile);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scans the top test folder and deletes each entry whose last modification is at least 30 days
     * before now. An empty or unreadable folder is logged and the method returns.
     */
    public static void deleteOldTestFiles(){
        File ecgPath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test");
        if (ecgPath.exists() && ecgPath.isDirectory()){
            //遍历该目录
            File[] files = ecgPath.listFiles();
            if(files == null || files.length == 0){
                Log.e(logTag,"Dir is empty");
                return;
            }

            for (File file : files) {
                if(file == null || !file.exists()){
                    // A missing entry ends the whole scan instead of moving to the next one, so
                    // the entries after it are not checked on this call.
                    return;
                }

                //先转为相同的日期格式
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");

                //转为yyyy-MM-dd HH:mm日期格式
                long lastModifiedTime = file.lastModified();
                try {
                    // Formatting and then parsing with a minute pattern drops the seconds and
                    // milliseconds from both times, so their difference is a whole number of
                    // minutes.
                    Date lastModifiedDate = sdf.parse(sdf.format(new Date(lastModifiedTime)));
                    Date currentModifiedDate = sdf.parse(sdf.format(new Date(System.currentTimeMillis())));

                    //修改时间距离现在超过30天就删除
                    long duringTime = (currentModifiedDate.getTime() - lastModifiedDate.getTime()) / (24 * 3600 * 1000);
                    // The division above truncates. An age of 29 days 23 hours gives 29, so the
                    // file is kept. An age of exactly 30 days (2,592,000,000 ms) gives 30, so the
                    // file is deleted.
                    if (duringTime >= 30){
                        file.delete();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * The file name is logged even when no file existed to delete.
     */
    public static void deleteTestEcgData(long ecgId) {
        File ecgPath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test");
        File ecgFile = new File(ecgPath, "ecgData_" + ecgId);
        if (ecgFile.exists()) {
            ecgFile.delete();
        }
        Log.d(logTag, "删除本地原始数据文件 " + ecgFile.getName());
    }

    public static void deleteHolterEcgData(long ecgId) {
        File ecgPath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test" + File.separator + "holter");
        File ecgFile = new File(ecgPath, "ecgData_" + ecgId);
        if (ecgFile.exists()) {
            ecgFile.delete();
        }
        Log.d(logTag, "删除本地原始数据文件 " + ecgFile.getName());
    }

    /**
     * Returns up to 15000 bytes starting at position, taken from a single read. It returns null
     * when the file is missing, when position equals the file length, or on an I/O error. For
     * example, a 40000-byte file read at 0, 15000 and 30000 gives 15000, 15000 and 10000 bytes,
     * and a read at 40000 gives null.
     */
    public static byte[] readEcgData(String ecgId, long position) {
        File ecgFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test" + File.separator + "ecgData_" + ecgId);
        if (!ecgFile.exists()) {
            Log.i(logTag, "data文件不存在" + ecgId);
            return null;
        }
        /**
         * 读取完了的话就返回空
         */
        if (position == ecgFile.length()) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(ecgFile);
            byte[] tmp = new byte[15000];
            int len = 0;
            fis.skip(position);
            len = fis.read(tmp);
            if (len < tmp.length) {
                // A position past the end makes read return -1, and Math.max turns that into an
                // empty array instead of a negative-size copy.
                tmp = Arrays.copyOf(tmp, Math.max(len, 0));
            }
            Log.i(logTag, "读取本地波形数据大小=" + tmp.length);
            fis.close();
            Log.d(logTag, "成功读取本地数据");
            return tmp;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(logTag, "文件不存在");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads up to chunkSize bytes from startPos with a single read call. It returns null if the
     * file is missing or on an I/O error, and an empty array when nothing is left. When the file
     * ends inside the chunk it returns a shorter copy: with a 1000-byte file, startPos 900 and
     * chunkSize 500, it returns 100 bytes.
     */
    public static byte[] readEcgChunk(long ecgId, long startPos, int chunkSize) {
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test", "ecgData_" + ecgId);
        try {
            byte[] chunk = new byte[chunkSize];
            if (!file.exists()) {
                return null;
            }
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            dis.skip(startPos);
            int len = dis.read(chunk);
            dis.close();
            if (len < 0) {
                return new byte[0];
            }
            if(len < chunkSize) {
                byte[] b = new byte[len];
                System.arraycopy(chunk,0,b,0,len);
                return b;
            }
            return chunk;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * For an open record that is not on its first start, the amount to read comes from time. It
     * returns null until that many bytes exist past ecgRecord.position. For a closed record, or on
     * the first start, it reads everything from position to the end. ecgRecord.position is not
     * changed here.
     */
    public static byte[] readRemainingEcgData(EcgRecord ecgRecord, long time, boolean isFirstStart) {
        File ecgFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test", "ecgData_" + ecgRecord.getEcgId());
        byte[] tmp = null;
        try {

            int len = 0;
            if (!ecgFile.exists()) {
                return null;
            }
            if (!ecgRecord.isClose && !isFirstStart) {
                long remaining = ecgFile.length() - ecgRecord.position;
                // time / 1000 is integer division done first. time 2500 gives 2 * 250 = 500 bytes,
                // and any time under 1000 ms gives 0.
                len = (int) (time / 1000 * 250);
                if (remaining < len) {
                    return null;
                }
            } else {
                len = (int) (ecgFile.length() - ecgRecord.position);
                Log.d(logTag, ",isFirstStart=" + isFirstStart + "," + "读取剩余大小" + len + ",ecgRecord" + ecgRecord.toString());
            }
            Log.d(logTag, "读取目标大小" + len);

            // With nothing to read, a closed record gets an empty array and an open record gets
            // null. This lets a caller tell a finished recording from one that has no new data
            // yet.
            if (len <= 0) {
                return ecgRecord.isClose ? new byte[0] : null;
            }
            tmp = new byte[len];
            DataInputStream dis = new DataInputStream(new FileInputStream(ecgFile));
            dis.skip(ecgRecord.position);
            int dataLen = dis.read(tmp);
            dis.close();
            Log.d(logTag, "读取文件大小" + len + ",dataLen=" + dataLen);
        } catch (Exception e) {
            Log.e(logTag, "读取文件失败" + e.getMessage());
        }
        return tmp;
    }







    /**
     * Checks only the test folder, not the holter subfolder.
     */
    public static boolean hasEcgData(long ecgId) {
        File data = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test", "ecgData_" + ecgId);
        return data.exists();
    }

        /**
         * Appends data to the end of the file for ecgId, creating the folders and the file when
         * they are missing. Any I/O exception is thrown to the caller.
         */
        public static void appendEcgData (Context context, long ecgId, byte[] data) throws Exception
        {
            //设置路径
            File filePath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw");
            if (!filePath.exists()) {
                filePath.mkdirs();
            }

            File ecgPath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test");
            if (!ecgPath.exists()) {
                ecgPath.mkdirs();
            }

            File ecgFile = new File(ecgPath, "ecgData_" + ecgId);
            if (!ecgFile.exists()) {
                ecgFile.createNewFile();
            }
            RandomAccessFile randomFile = new RandomAccessFile(ecgFile, "rw");
            randomFile.seek(0);
            // Seeking to the current length puts the write after the existing bytes, so earlier
            // data is kept.
            randomFile.seek(randomFile.length());
            randomFile.write(data);
            Log.e("文件写入", "成功." + ecgFile.getAbsolutePath());
            randomFile.close();
        }


        /**
         * Reads the whole test-folder file for ecgId into an array sized by available(), using a
         * single read call. It returns null on any error, including a missing file, and the stream
         * is closed in every case.
         */
        public static byte[] readFileToBytes ( long ecgId){
            FileInputStream fis = null;
            try {
                File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test", "ecgData_" + ecgId);
                fis = new FileInputStream(file);
                byte[] bytes = new byte[fis.available()];                //创建输入流字节缓冲区
                fis.read(bytes);                    //将流读到缓冲区去
                return bytes;
            } catch (Exception e) {
                Log.e(logTag, "readFileToBytes error:" + e.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

}
