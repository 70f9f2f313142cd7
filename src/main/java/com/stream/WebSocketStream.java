/*
 * Wraps an OkHttp WebSocket with a bounded outgoing queue and one send thread, and passes incoming
 * messages to registered read listeners. Commands queued through send are serialized with
 * WebCommand.toBytes on that thread, and those that need an ack are resent until a matching answer
 * arrives or the retries run out. The OkHttp listener and the send thread share currentAnswerNum
 * and currentAnswerPack: the listener stores an answer whose index matches, and the send thread
 * polls for it.
 */
package com.stream;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketStream<T> {

	/**
	 * Holds at most 20 commands; send blocks the caller while it is full.
	 */
	private BlockingQueue<WebCommand> cmdQueue = new ArrayBlockingQueue<>(20);
	public static int CMD_RETRY_TIMES_DEFAULT = 3;
	private int retryTimes = CMD_RETRY_TIMES_DEFAULT;

	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	/**
	 * Index the send thread is waiting for; written on the send thread and read on OkHttp's reader
	 * thread.
	 */
	private volatile byte currentAnswerNum = 0;
	/**
	 * Set by the listener when the awaited answer arrives; the send thread consumes it and resets
	 * it to null.
	 */
	private volatile WebCommand.WebDataPack currentAnswerPack;
	private OkHttpClient client;

	/**
	 * Stops the send thread, closes the socket, stops OkHttp's dispatcher threads and drops every
	 * read listener.
	 */
	public void close() {
		writeExecutor.shutdownNow();
		mWebSocket.close(1000, null);
		client.dispatcher().executorService().shutdown();
		synchronized (readCallbackList) {
			readCallbackList.clear();
		}
	}

	/**
	 * Copy-on-write, so dispatch loops iterate a snapshot and listeners can be added or removed
	 * during delivery.
	 */
	private List<WebCommand.Callback<WebCommand.WebDataPack>> readCallbackList = new CopyOnWriteArrayList<WebCommand.Callback<WebCommand.WebDataPack>>();

	public WebSocketStream(String url, String token) {
		// The send loop starts before the socket exists. mWebSocket is assigned from newWebSocket,
		// which queues frames sent before the socket opens.
		startSendTask();
		client = new OkHttpClient.Builder().build();

		Request.Builder builder = new Request.Builder().url(url);
		builder = builder.build().newBuilder().header("Authorization", token)
				.header("WebSocket-X", new Date().toString());
		Request request = builder.build();

		mWebSocket = client.newWebSocket(request, new WebSocketListener() {

			@Override
			public void onClosed(WebSocket webSocket, int code, String reason) {
				// Each listener call has its own try block, so one that throws does not stop the
				// rest.
				for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
					try {
						callback.onClose(code, reason);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onClosing(WebSocket webSocket, int code, String reason) {

			}

			@Override
			public void onFailure(WebSocket webSocket, Throwable t, Response response) {
				for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
					try {
						callback.onFailure(t);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onMessage(WebSocket webSocket, String text) {
				mWebSocket = webSocket;
				for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
					try {
						callback.onSuccessString(text);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onMessage(WebSocket webSocket, ByteString bytes) {
				mWebSocket = webSocket;
				// A binary frame shorter than three bytes throws from this method.
				WebCommand.WebDataPack pack = new WebCommand.WebDataPack(bytes.toByteArray());

				// Only an answer for the index currently awaited is kept for the send thread; any
				// other pack, including a late answer, goes to the read listeners.
				if (pack.getCmdType() == WebCommand.CMD_TYPE_ANSWER
						&& pack.getPackIndex() == currentAnswerNum) {
					synchronized (this) {
						currentAnswerNum = 0;
						currentAnswerPack = pack;
					}
				} else {
					for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
						try {
							callback.onSuccess(pack);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onOpen(WebSocket webSocket, Response response) {
				mWebSocket = webSocket;
			}

		});
	}

	public void addReadListener(WebCommand.Callback<WebCommand.WebDataPack> callback) {
		synchronized (readCallbackList) {
			readCallbackList.add(callback);
		}
	}

	private volatile WebSocket mWebSocket;

	private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

	public void removeReadListener(WebCommand.Callback<WebCommand.WebDataPack> callback) {
		synchronized (readCallbackList) {
			readCallbackList.remove(callback);
		}
	}

	public void send(String text) {
		// Bypasses the queue and the ack logic and writes at once from the caller's thread.
		mWebSocket.send(text);
	}

	public void send(ByteString bytes) throws InterruptedException {
		send(new WebCommand.BytesCommand(bytes.toByteArray(), false));

	}

	public void send(WebCommand cmd) throws InterruptedException {
		cmdQueue.put(cmd);
	}

	public void send(WebCommand cmd, WebCommand.Callback<WebCommand.WebDataPack> cb) {

		try {
			// cb is called only on the ack path of the send loop; a command without needAck never
			// reports through it.
			cmd.cb = cb;
			cmdQueue.put(cmd);
		} catch (InterruptedException e) {
			if (cb != null)
				cb.onFailure(e);
		}

	}

	private void startSendTask() {
		writeExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// shutdownNow interrupts take or sleep; a catch logs the interrupt and the loop
				// ends when it next checks isShutdown.
				sendLoop: while (!writeExecutor.isShutdown()) {
					try {
						WebCommand cmd = cmdQueue.take();
						if (cmd.isNeedAck()) {
							currentAnswerNum = cmd.getPackIndex();
							// With retryTimes 0 or less nothing is sent and onFailure runs at
							// once. Each attempt polls up to 1000 times at 3 ms, about 3 s, so the
							// default 3 attempts give up after roughly 9 s.
							for (int i = 0; i < retryTimes; i++) {
								try {
									mWebSocket.send(ByteString.of(cmd.toBytes()));
									// 轮询等待应答包，超时后重发
									for (int j = 0; j < 1000; j++) {
										if (currentAnswerPack != null) {
											if (cmd.cb != null) {
												try {
													cmd.cb.onSuccess(currentAnswerPack);
												} catch (Throwable e) {
													e.printStackTrace();
												}
											}
											currentAnswerPack = null;
											// Goes on to the next queued command and skips the
											// failure report below.
											continue sendLoop;
										}
										Thread.sleep(3);
									}
								} catch (Throwable e) {
									// A failed send is logged and uses up one attempt.
									e.printStackTrace();
								}
							}
							// Stops matching and clears any late answer so it is not credited to
							// the next command.
							currentAnswerNum = 0;
							currentAnswerPack = null;
							if (cmd.cb != null)
								cmd.cb.onFailure(new Exception(
										"CMD:[ " + cmd.getCmdType() + "] Pack Index: " + cmd.getPackIndex()));

						} else {
							// Sent once; a failure here is only logged.
							mWebSocket.send(ByteString.of(cmd.toBytes()));
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
