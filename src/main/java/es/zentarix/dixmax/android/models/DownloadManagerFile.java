/*
 * Pairs a DownloadManager with the reference number of a download, so both can be passed on as one
 * object.
 */
package es.zentarix.dixmax.android.models;

import android.app.DownloadManager;

public class DownloadManagerFile {
    private DownloadManager downloadManager;
    /**
     * Boxed Long, so it may be null, and unboxing a null value throws NullPointerException.
     */
    private Long downloadReference;

    public DownloadManagerFile(DownloadManager downloadManager, Long downloadReference){
        this.downloadManager = downloadManager;
        this.downloadReference = downloadReference;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public Long getDownloadReference() {
        return downloadReference;
    }

}
