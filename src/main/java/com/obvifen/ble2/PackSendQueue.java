/*
 * Sends queued BleResponse packets to a PackSender at a steady pace. A Timer fires every 55 ms,
 * and while the queue is running each tick takes the next pack, waiting up to about 200 ms for
 * one. A pack that breaks the index sequence, or no pack at all, is replaced by an empty pack, and
 * the result goes to sendPack on a single-thread executor. enqueuePack accepts packets only
 * between start and stop, and 30 seconds without one makes a tick call onQueueEmpty.
 */
package com.obvifen.ble2;

import android.util.Log;

import com.obvifen.utils.DateUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PackSendQueue<T> {

    private final List<BleResponse> packQueue = new LinkedList<>();
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private boolean running = false;
    /**
     * Index of the last pack nextPack returned, real or filler. The next real pack must carry this
     * value plus one, with byte wrap, so 127 is followed by -128.
     */
    private byte lastPackIndex = 0;

    private PackSender packSender;
    private int channelCount;
    private int sampleRate;

    private Timer timer;
    private long lastSendTime;
    
    private String userPhone;
    private long accountId;
    private long recordId;
    private Date startDate;
    
    public PackSendQueue(PackSender packSender) {
        // Defaults to a sampleRate of 125 and a channelCount of 7.
        this(packSender, 125, 7);
    }

    public PackSendQueue(PackSender packSender, int sampleRate, int channelCount) {
        this.packSender = packSender;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        lastSendTime = System.currentTimeMillis();
        timer = new Timer();
        // Ticks start at once and repeat every 55 ms; sendTask is a field initializer, so it is
        // already set when this body runs. stop does not cancel the timer; ticks simply do nothing
        // while stopped.
        timer.schedule(sendTask, 0, 55);
    }

    private final TimerTask sendTask = new TimerTask() {
        public void run() {
            try {
                if (isRunning()) {
                    // lastSendTime is refreshed by each enqueuePack, so onQueueEmpty fires at most
                    // once per 30 seconds without input, and the 30 seconds then start again.
                    if (System.currentTimeMillis() - lastSendTime > 30000) {
                        lastSendTime = System.currentTimeMillis();
                        packSender.onQueueEmpty();
                    }
                    // nextPack never returns null, so every tick with no input still sends a
                    // filler pack.
                    final BleResponse pack = nextPack();
                    sendExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                packSender.sendPack(pack);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Checks the queue up to 200 times, sleeping 1 ms after each empty check, and gives up early
     * once BleManager reports it is disconnected.
     */
    private BleResponse nextPack() {
        BleResponse pack = null;
        for (int i = 0; i < 200; i++) {
            if (packQueue.size() > 0) {
                synchronized (packQueue) {
                    // Checked again under the lock because size() was read outside it; finding it
                    // empty here costs one round without a sleep.
                    if (packQueue.isEmpty()) continue;
                    pack = packQueue.get(0);
                    packQueue.remove(pack);
                    // 把上次的index和本次的比较
                    if (pack.getPackIndex() != (byte)(lastPackIndex + 1)) {
                        Log.e("BleData", "--PackIndex=="+pack.getPackIndex()+",time="+DateUtils.formatTime(System.currentTimeMillis()));
                        pack = BleResponse.withIndex(pack.getPackIndex());
                    }
                    break;
                }
            } else {
                try {
                    final int timeOut = 1;
                    Thread.sleep(timeOut);
                    if (!BleManager.getInstance().isConnected()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Nothing arrived, so the empty pack repeats lastPackIndex, and the next real pack is
        // still expected at lastPackIndex + 1.
        if (pack == null) {
            pack = BleResponse.withIndex(lastPackIndex);
            Log.e("BleData", "return empty pack " + pack.getPackIndex() + ",time="+DateUtils.formatTime(System.currentTimeMillis()));
        }
        lastPackIndex = pack.getPackIndex();
        return pack;
    }

    /**
     * Drops every pending pack and clears startDate, so the first enqueue after the next start
     * records a new start time.
     */
    public void stop() {
        running = false;
        synchronized (packQueue) {
            packQueue.clear();
        }
        this.startDate = null;
    }

    /**
     * The boxed ids are unboxed, so passing null throws NullPointerException.
     */
    public void start(String userPhone, Long accountId, Long recordId) {
        running = true;
        this.userPhone = userPhone;
        this.accountId = accountId;
        this.recordId = recordId;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Packs given before start or after stop are discarded. Each accepted pack is stamped with its
     * enqueue time, and startDate records the first enqueue of a run.
     */
    public void enqueuePack(BleResponse pack) {
        if (!isRunning())
            return;
        if(this.startDate==null){
            this.startDate = new Date();
        }
        long time = System.currentTimeMillis();
        lastSendTime = time;
        pack.timestamp = time;
        synchronized (packQueue) {
            packQueue.add(pack);
        }
    }

    public String getUserPhone() {
        return userPhone;
    }
    
    public long getAccountId() {
        return accountId;
    }
    
    public long getRecordId(){
        return recordId;
    }
}
