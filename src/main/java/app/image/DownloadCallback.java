/*
 * Receives a download's start, percent progress, saved file path and failure messages.
 */
package app.image;

public interface DownloadCallback {

    void onSuccess(String msg);

    void onProgress(int progress);

    void onStart();

    void onFail(String msg);

}
