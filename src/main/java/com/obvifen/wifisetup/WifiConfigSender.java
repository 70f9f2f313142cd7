/*
 * Sends Wi-Fi credentials to a device over a TCP socket and reports its reply through a callback.
 * sendConfig connects on the calling thread, hands a reader task to a single-thread executor, then
 * writes one configuration line. The reader waits for the first reply chunk, closes the socket and
 * calls onSuccess or onFailure. The executor is shut down after the first task, so each instance
 * serves one call; a later call's execute throws RejectedExecutionException, which the outer catch
 * reports through onFailure.
 */
package com.obvifen.wifisetup;

import com.obvifen.service.ws.BasicService;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiConfigSender{
    private ExecutorService worker;
    private String response;

    public WifiConfigSender() {
        worker = Executors.newSingleThreadExecutor();
    }

    public interface ConfigCallback {
        void onSuccess(String response);
        void onFailure(Throwable t);
    }

    public void sendConfig(String remoteIP, int remotePort, final String ssid,
                           final String password, final ConfigCallback callback) {
        try {
            final Socket socket = new Socket(remoteIP, remotePort);
            OutputStream out = socket.getOutputStream();
            final InputStream in = socket.getInputStream();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    int retry = 5;
                    int readInterval = 200;
                    boolean received = false;
                    Throwable failure = null;
                    // Makes up to five reads of at most 12 bytes each. read blocks until data
                    // arrives, the stream ends or an error occurs. A return of -1 sleeps 200 ms
                    // and tries again, so a closed connection gives up after about one second.
                    while (retry-- > 0) {
                        try {
                            byte[] buf = new byte[12];
                            int n = in.read(buf);
                            if (n > 0) {
                                // Only the first chunk is kept, decoded with the platform default
                                // charset; anything beyond its 12 bytes is not read.
                                response = new String(buf, 0, n);
                                received = true;
                                break;
                            } else {
                                Thread.sleep(readInterval);
                            }
                        } catch (Exception e) {
                            // A failed read ends the loop and is reported once below.
                            e.printStackTrace();
                            failure = e;
                            break;
                      }

                    }
                    if (received) {
                        try {
                            socket.shutdownInput();
                            socket.shutdownOutput();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    try {
                        socket.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    if (callback != null) {
                        if (received) {
                            try {
                                callback.onSuccess(response);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } else {
                            callback.onFailure(failure != null ? failure
                                    : new EOFException("Connection closed without a reply"));
                        }
                    }
                }
            });
            worker.shutdown();


            PrintWriter out1 = new PrintWriter(out, true);
            // For ssid home and password abc this sends SSID:home,KEY:abc,IP:...,PORT:...; as one
            // line. PrintWriter does not throw on write errors, so a failed send shows up only as
            // a missing reply in the reader task.
            out1.write("SSID:" + ssid + ",KEY:" + password + ",IP:" + BasicService.WIFI_CNF_IP + "," +
                    "PORT:" + BasicService.PORT + ";");
            // write does not trigger the writer's auto-flush, which only println, printf and
            // format do, so this flush is what pushes the bytes to the socket.
            out1.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(e);
            }
        }
        }
}
