/*
 * Cuts a stream of ECG bytes into packs of batchSize bytes and hands each pack to a
 * PackCompleteListener, together with the ecgId, uid, recordId and a pack index that counts up
 * from 0 in each session. start opens a session and resets the index. append buffers bytes and
 * sends full packs through a shared single-thread executor. finish sends any remaining partial
 * pack directly and closes the session; append refuses data before start and after finish.
 */
package com.obvifen.ecg.upload;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 上传数据组装
 *
 */
public class DataPackBatch {

    /**
     * 包索引
     */
    private int streamIndex = 0;

    /**
     * Gate for append; start sets it and finish clears it.
     */
    private boolean started = false;

    private long uid;
    private long recordId;
    private String ecgId;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PackCompleteListener listener;

    private int batchSize;

    public DataPackBatch(int batchSize, PackCompleteListener listener) {
        this.batchSize = batchSize;
        this.listener = listener;
    }

    /**
     * Returns false without buffering anything when no session is open. With batchSize 250 and an
     * empty buffer, appending 600 bytes emits packs 0 and 1 of 250 bytes each and keeps 100 bytes
     * for the next call or for finish.
     */
    synchronized public boolean append(byte[] data) {
        if (!started) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            buffer.write(data[i]);
            if (buffer.size() >= batchSize) {
                Log.e("DataPackBatch", "MQBgService recordId--" + recordId + "streamIndex--" + streamIndex);
                // The copy, the index and the session ids are taken before the reset and the
                // increment, because the task runs later on the executor.
                final byte[] binary = buffer.toByteArray();
                final int packIndex = streamIndex;
                final String packEcgId = ecgId;
                final long packUid = uid;
                final long packRecordId = recordId;
                // Without a listener a full pack is dropped, but the buffer is still reset and the
                // index still advances.
                if (listener != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPackComplete(packEcgId, packUid, packRecordId, packIndex, binary);
                        }
                    });
                }
                buffer.reset();
                streamIndex++;
            }
        }
        return true;
    }


    /**
     * Static, so every batch shares one worker thread and packs are delivered in the order they
     * were submitted.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public long getRecordId() {
        return recordId;
    }

    public String getEcgId() {
        return ecgId;
    }

    public long getUid() {
        return uid;
    }

    /**
     * Leaves the buffer as it is, so bytes still buffered from an unfinished session go out under
     * the new ids; a null uid or recordId throws NullPointerException on unboxing.
     */
    public void start(String ecgId, Long uid, Long recordId) {
        this.started = true;
        this.ecgId = ecgId;
        this.uid = uid;
        this.recordId = recordId;
        streamIndex = 0;
        Log.i(getClass().getSimpleName(), "start uid=" + this.uid + ",recordId=" + this.recordId);
    }


    /**
     * The last partial pack keeps the current index and is delivered on the calling thread; an
     * empty buffer sends nothing.
     */
    synchronized public void finish(Context context) {
        if (listener != null) {
            byte[] binary = buffer.toByteArray();
            if (binary.length > 0) {
                listener.onPackComplete(ecgId, uid, recordId, streamIndex, binary);
            }
        }
        streamIndex = 0;
        buffer.reset();
        buffer = new ByteArrayOutputStream();
        this.started = false;
    }


}
