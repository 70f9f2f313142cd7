/*
 * Queues outgoing commands and writes them one at a time to an OkHttp WebSocket from a background
 * thread that the constructor starts. Commands dequeued before connect has opened a socket are not
 * delivered. A command that needs an ack stays in currentCmd until the binary-frame listener sees
 * a matching pack index, the socket fails, or about 4 seconds pass. Each of these outcomes reaches
 * the command's callback on a second single-thread executor. The send loop also re-dials the
 * stored URL after a disconnect, and close stops both threads and the socket.
 */
package com.stream;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class MessageClient {
    public static final int CMD_RETRY_TIMES_DEFAULT = 0;

    private MessageCallback connectCb;
    private String connectUrl;
    private int retryTimes = 0;
    /**
     * Runs only the send loop. shutdownNow in close interrupts its sleeps, so the loop sees
     * isShutdown and exits.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Single thread for command callbacks and parsed binary messages, so they run in order and off
     * the socket and send threads. The listener checks isShutdown before posting because a
     * shut-down executor rejects new tasks.
     */
    private final ExecutorService executorCB = Executors.newSingleThreadExecutor();
    /**
     * Pending commands in FIFO order, guarded by their own monitor, which also guards the hand-off
     * of currentCmd. The 200 is only an initial capacity, not a limit.
     */
    protected final List<WebCommand> cmdQueue = new ArrayList<>(200);
    /**
     * Set true on open. Set false on a socket-level failure, on close of the current socket, after
     * repeated timeouts, and by close.
     */
    public volatile boolean isConnected = false;
    /**
     * The command last taken from the queue; for acked commands, the one awaiting its ack. The
     * ack, failure and timeout paths each read and null it under the cmdQueue lock, so only one of
     * them reports a given command.
     */
    private volatile WebCommand currentCmd;
    private WebSocket webSocket;
    protected String token;
    private String clientId;

    /**
     * Counts consecutive acked commands that got no ack. Any answered command resets it, and the
     * fourth in a row drops the socket.
     */
    private int timeoutCount = 0;

    public MessageClient(String token, String clientId) {
        this.token = token;
        this.clientId = clientId;
        // The send thread starts here and polls the queue even before connect is called.
        startSendTask();
    }

    private void startSendTask() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // These two throttle re-dials: a disconnected pass first arms needReconnect, a
                // later pass dials, and the flag is re-armed only 10 s after that dial.
                boolean needReconnect = false;
                long lastReconnectTime = 0;

                sendLoop:
                while (!executor.isShutdown()) {
                    try {
                        // Polls every 2 ms instead of blocking. The size is read outside the lock,
                        // but the take below is locked.
                        while (cmdQueue.size() == 0) {
                            Thread.sleep(2);
                        }

                        synchronized (cmdQueue) {
                            currentCmd = cmdQueue.get(0);
                            cmdQueue.remove(0);
                        }

                        // Example: while disconnected with a URL stored, the first command finds
                        // lastReconnectTime at 0, so it only arms needReconnect, and the next
                        // command dials. The socket opens asynchronously, so that same command
                        // still sees isConnected false.
                        if (!isConnected) {
                            if (needReconnect && connectUrl != null) {
                                lastReconnectTime = System.currentTimeMillis();
                                needReconnect = false;
                                connect(connectCb);
                            }
                            if (!needReconnect && System.currentTimeMillis() - lastReconnectTime > 10000) {
                                needReconnect = true;
                            }
                        }

                        // Commands without an ack are written and forgotten: no callback fires,
                        // and timeoutCount is untouched.
                        if (!currentCmd.isNeedAck()) {
                            webSocket.send(ByteString.of(currentCmd.toBytes()));
                            continue;
                        }

                        // Acked commands are not held while disconnected; they fail at once with a
                        // Disconnected exception on executorCB.
                        if (!isConnected) {
                            final WebCommand theCmd = currentCmd;
                            currentCmd = null;

                            executorCB.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        theCmd.cb.onFailure(new Exception("Disconnected. >>> CMD: [ " + theCmd.getCmdType() + "] Pack Index: " + theCmd.getPackIndex()));
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            });

                            continue;
                        }

                        // 2000 polls of 2 ms give the ack about 4 seconds.
                        try {
                            webSocket.send(ByteString.of(currentCmd.toBytes()));
                            // the ack handler clears currentCmd; wait for it in 2 ms steps
                            for (int i = 0; i < 2000; i++) {
                                if (currentCmd == null) {
                                    timeoutCount = 0;
                                    continue sendLoop;
                                } else {
                                    Thread.sleep(2);
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        // Taken under the lock because the ack or failure handler may have cleared
                        // it after the last poll; in that case the command counts as answered.
                        final WebCommand timedOut;
                        synchronized (cmdQueue) {
                            timedOut = currentCmd;
                            currentCmd = null;
                        }
                        if (timedOut == null) {
                            timeoutCount = 0;
                            continue;
                        }
                        timeoutCount++;


                        // Example: four timeouts in a row give counts 1, 2, 3 and 4. Only at 4 is
                        // the socket closed with code 1000 and dropped, and the next dequeued
                        // command re-dials.
                        if (timeoutCount > 3) {
                            isConnected = false;
                            timeoutCount = 0;
                            needReconnect = true;

                            webSocket.close(1000, "Disconnect");
                            webSocket = null;
                        }
                        // The timed-out command's callback gets a Timeout exception, after the
                        // socket has been dropped if the limit was reached.
                        if (timedOut.cb != null) {
                            final WebCommand theCmd = timedOut;
                            executorCB.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        theCmd.cb.onFailure(new Exception("Timeout >>> CMD: [ " + theCmd.getCmdType() + "] Pack Index: " + theCmd.getPackIndex()));
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Throwable throwable) {
                        // Any other error is logged and the loop goes on; only executor shutdown
                        // ends it.
                        throwable.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Both the send executor and executorCB are shut down.
     */
    public void close() {
        // Interrupts the send thread: its sleeps throw, the catch logs, and the loop exits on
        // isShutdown.
        executor.shutdownNow();
        final WebSocket ws = webSocket;
        if (ws != null) {
            ws.close(1000, "Disconnect");
        }
        webSocket = null;
        isConnected = false;
        // shutdown rather than shutdownNow, so callbacks already queued still run, while the
        // listener's isShutdown checks drop later events.
        executorCB.shutdown();
    }

    /**
     * onMessage(String), onSuccess and onClose run directly on the socket listener's thread, while
     * onMessage(WebDataPack) and onFailure go through executorCB.
     */
    public interface MessageCallback<T> {
        void onMessage(String msg);

        void onMessage(WebCommand.WebDataPack msg);

        void onSuccess();

        void onFailure(Throwable t);

        void onClose(int closeCode,String reason);
    }

    /**
     * Stores the full URL, with clientId and token as query parameters, plus the callback, so that
     * the send loop can re-dial with both after a disconnect.
     */
    public void connect(final String url, final MessageCallback cb) {
        connectUrl = url + "?username=" + clientId + "&token=" + token;

        connectCb = cb;

        connect(connectCb);
    }

    /**
     * Any existing socket is closed with code 1008 first. Every call builds a fresh OkHttpClient
     * with 6 s read and write timeouts and a 60 s connect timeout.
     */
    private void connect(final MessageCallback cb) {
        if (webSocket != null) {
            try {
                webSocket.close(1008, "");
            } catch (Throwable throwable) {
            }
        }

        Request request = new Request.Builder().url(connectUrl).build();
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(6, TimeUnit.SECONDS)
                .writeTimeout(6, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();

        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);

                if (cb != null) {
                    try {
                        cb.onMessage(text);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // Only onOpen sets isConnected, so commands dequeued before this point are handled
                // as disconnected.
                isConnected = true;

                if (cb != null) {
                    try {
                        cb.onSuccess();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, final Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                if (executorCB.isShutdown()) {
                    return;
                }

                // Only socket-level exceptions mark the connection down and report onClose with
                // code 1003. Other failures leave isConnected as it was.
                if (t != null && SocketException.class.isAssignableFrom(t.getClass())) {
                    isConnected = false;

                    if (cb != null) {
                        cb.onClose(1003, t.getMessage());
                    }
                }

                // A pending command gets the error in place of the connection callback. Clearing
                // currentCmd also ends the send loop's wait as if the command were acked, which
                // resets timeoutCount.
                final WebCommand theCmd;
                synchronized (cmdQueue) {
                    theCmd = currentCmd;
                    currentCmd = null;
                }
                if (theCmd != null && theCmd.cb != null) {
                    executorCB.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                theCmd.cb.onFailure(t);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                } else if (cb != null) {
                    executorCB.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cb.onFailure(t);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                if (executorCB.isShutdown()) {
                    return;
                }
                final byte[] data = bytes.toByteArray();
                final WebCommand.WebDataPack packData = new WebCommand.WebDataPack(data);

                // An ack whose pack index matches the pending command completes it. An ack with
                // another index is left unanswered. Frames that are not acks go to the
                // connection callback.
                if (packData.isAck()) {
                    final WebCommand theCmd;
                    synchronized (cmdQueue) {
                        theCmd = currentCmd;
                        if (theCmd != null && packData.getPackIndex() != theCmd.getPackIndex()) {
                            return;
                        }
                        // An ack that arrives with no pending command is consumed here without any
                        // callback.
                        currentCmd = null;
                    }
                    if (theCmd != null && theCmd.cb != null) {
                        executorCB.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    theCmd.cb.onSuccess(packData);
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        });
                    }
                } else if (cb != null) {
                    executorCB.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cb.onMessage(packData);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                // A socket replaced by connect also reports its close here. The identity check
                // keeps that close from marking the newer connection down, while cb.onClose fires
                // either way.
                if (webSocket == MessageClient.this.webSocket) {
                    isConnected = false;
                }
                if (cb != null) {
                    try {
                        cb.onClose(code, reason);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        });
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public boolean sendData(byte[] data) {
        // Queued with no ack and no callback.
        WebCommand cmd = new WebCommand.BytesCommand(data, false);
        return sendData(cmd);
    }

    public boolean sendDataStream(WebCommand.StreamCommand cmd) {
        return sendData(cmd);
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * Both subscribe and unSubscribe queue an acked command, so cb gets success on a matching ack
     * or a failure.
     */
    public void subscribe(String topic, final WebCommand.Callback<WebCommand.WebDataPack> cb) {
        WebCommand cmd = new WebCommand.Subscribe(topic, true);
        sendData(cmd, cb);
    }

    public void unSubscribe(String topic, final WebCommand.Callback<WebCommand.WebDataPack> cb) {
        WebCommand cmd = new WebCommand.UnSubscribe(topic, true);
        sendData(cmd, cb);
    }

    /**
     * Queued with an ack. cb receives either success or a failure: timeout, disconnection or socket error.
     */
    public boolean sendData(byte[] data, final WebCommand.Callback<WebCommand.WebDataPack> cb) {
        WebCommand cmd = new WebCommand.BytesCommand(data, true);
        return sendData(cmd, cb);
    }

    public boolean sendData(WebCommand cmd) {
        return sendData(cmd, null);
    }

    public boolean sendData(WebCommand cmd, WebCommand.Callback<WebCommand.WebDataPack> cb) {

        // Overwrites any callback already on the command, even with null. Always returns true
        // because the queue has no bound.
        cmd.cb = cb;
        synchronized (cmdQueue) {
            cmdQueue.add(cmd);
        }
        return true;
    }

    /**
     * Text messages skip the queue and go straight to the current socket; with no socket they are
     * dropped, as the socket itself drops them once it is closed.
     */
    public void sendData(String msg) {
        final WebSocket ws = webSocket;
        if (ws != null) {
            ws.send(msg);
        }
    }
}
