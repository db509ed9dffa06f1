package com.velvidor.model;

import java.io.Serializable;

/**
 * A pay-for download attached to a product: file name, size in bytes and the URL it is served
 * from.
 */
public class DownloadFile implements Serializable {
    private String downloadFileName;
    private long downloadFileSize;
    private String path;

    public DownloadFile(String downloadFileName, long downloadFileSize, String path) {
        this.downloadFileName = downloadFileName;
        this.downloadFileSize = downloadFileSize;
        this.path = path;
    }

    public String getDownloadFileName() {
        return downloadFileName;
    }

    public long getDownloadFileSize() {
        return downloadFileSize;
    }

    public String getPath() {
        return path;
    }
}
