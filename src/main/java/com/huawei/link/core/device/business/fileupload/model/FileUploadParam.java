/*
 * Holds the file that FileUploader fetches; its type and sub type are each cast to one byte in the
 * request frames.
 */
package com.huawei.link.core.device.business.fileupload.model;

/**
 * The file that FileUploader fetches from the device.
 */
public class FileUploadParam {
    /**
     * Sent only in the start frame.
     */
    private int subType;

    /**
     * Sent in the start, data and finish frames.
     */
    private int fileType;

    private String fileName;

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
