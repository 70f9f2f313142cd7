/*
 * Wraps an input stream and reports byte-count progress to an OSS progress callback as bytes are
 * read one at a time, passing null as the request.
 */
package com.obvifen.oss;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
    private InputStream source; // 源输入流

    // 传输进度
    private long totalBytes;
    private long bytesRead = 0;
    private long progressStep = 1;

    // 进度监听
    private OSSProgressCallback progressListener;

    public ProgressInputStream(InputStream input, OSSProgressCallback listener,
                               long total) {
        this.source = input;
        this.progressListener = listener;
        this.totalBytes = total;

        // progressStep aims at about 100 reports: a total of 250 gives step 2, reporting at 2, 4,
        // ..., 250; 150 gives 1 by integer division, reporting every byte, as does any total up to
        // 100.
        if (totalBytes > 100) {
            progressStep = totalBytes / 100;
        }
    }

    @Override
    public int read() throws IOException {
        int partByte = source.read();
        if (partByte == -1) {
            return partByte;
        }

        bytesRead++;
        if (bytesRead % progressStep == 0 || bytesRead == totalBytes) {
            progressListener.onProgress(null, bytesRead, totalBytes);
        }
        return partByte;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
