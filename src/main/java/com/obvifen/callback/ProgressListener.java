/*
 * Callback that receives an int progress value; OssStorage passes one into file uploads.
 */
package com.obvifen.callback;

public interface ProgressListener {

    void progress(int progress);

}
