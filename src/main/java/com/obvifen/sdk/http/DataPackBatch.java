/*
 * Splits a stream of bytes into fixed-size chunks and hands each one, tagged with its device id,
 * start time, record id and a zero-based stream index, to a BatchSender. start sets the tags and
 * enables writing; write queues full chunks for upload on one shared background thread; flush
 * sends any remainder on the calling thread and disables writing until start is called again.
 */
package com.obvifen.sdk.http;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataPackBatch {

    /**
     * Gets each chunk in order; full chunks arrive on the executor thread and the final partial
     * chunk arrives on the thread that called flush.
     */
    public interface BatchSender {
        void upload(String deviceId, long startTime, long recordId, int streamIndex, byte[] data);
    }

    public interface BatchCallback {
        void upload(String deviceId, long startTime, long recordId, int streamIndex, byte[] data);
    }

    /**
     * Static and single-threaded, so chunks from every instance upload one at a time in the order
     * they were queued.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private int capacity;
    private BatchSender listener;
    private BatchCallback callback;
    private int streamIndex = 0;
    private long recordId;
    private long startTime;
    private String deviceId;
    private boolean active=false;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public DataPackBatch(int capacity, BatchSender listener, BatchCallback callback) {
        this.capacity = capacity;
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Returns false and drops the packet unless start was called. With capacity 4 and a 10-byte
     * packet, chunks 0 and 1 get four bytes each and two bytes stay buffered.
     */
    public synchronized boolean write(byte[] packet) {
        if(!active)
            return false;

        for (int i = 0; i < packet.length; i++) {
            buffer.write(packet[i]);
            if (buffer.size() >= capacity) {
                Log.e("DataPackBatch", "MQBgService recordId--" + recordId+ "streamIndex--" + streamIndex);
                // toByteArray returns a copy, so the reset below does not change the chunk already
                // queued; the tags are copied too, so a later start cannot change them.
                final byte[] chunk = buffer.toByteArray();
                final int index = streamIndex;
                final String chunkDeviceId = deviceId;
                final long chunkStartTime = startTime;
                final long chunkRecordId = recordId;
                if (listener != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.upload(chunkDeviceId, chunkStartTime, chunkRecordId, index, chunk);
                        }
                    });
                }
                buffer.reset();
                streamIndex++;
            }
        }
        return true;
    }

    public long getRecordId() {
        return this.recordId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * st and id are unboxed, so passing null throws NullPointerException; restarting also resets
     * the stream index to 0.
     */
    public void start(String dId, Long st, Long id) {
        this.active=true;
        this.deviceId = dId;
        this.startTime = st;
        this.recordId = id;
        this.streamIndex = 0;
    }

    /**
     * 完成上传
     *
     * @param context
     */
    public void flush(Context context) {
        // Runs the upload on the caller's thread with the next stream index, e.g. 2 after the
        // example in write; an empty buffer sends nothing.
        if (listener != null) {
            final byte[] chunk = buffer.toByteArray();
            if(chunk.length>0)
                listener.upload(deviceId, startTime, recordId, streamIndex, chunk);
        }
        this.streamIndex = 0;
        buffer.reset();
        buffer = new ByteArrayOutputStream();
        active=false;
    }

}
