package com.huawei.pv.inverterapp.ui.base;

/**
 * 
 * Class for log information.
 * 
 */
public class LogManageType
{
    /**
     * fileType
     */
    String fileType;

    /**
     * Log type as a hex string
     */
    String logType;

    /**
     * logName
     */
    String logName;

    /**
     * progress
     */
    int progress = -1;

    /**
     * isFailed
     */
    int failed = 0;

    /**
     * Whether the log file is selected.
     */
    boolean checked = false;

    /**
     * Whether the log file is being stored.
     */
    boolean storing = false;

    /**
     * Whether the log file is being downloaded.
     */
    boolean downing = false;

    /**
     * getter method of fileType.
     * 
     * @return file type
     */
    public String getFileType()
    {
        return fileType;
    }

    /**
     * setter method of fileType.
     * 
     * @param fileType
     *            file type
     */
    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    /**
     * Parse logtype hex string to int.
     * 
     * @return int
     */
    public int getLogTypeCode()
    {
        // Strips every "0x" occurrence and parses base 16, so "0x1A" and "1A" both give 26. An
        // uppercase "0X" prefix or a non-hex string throws NumberFormatException, and a null
        // logType throws NullPointerException.
        return Integer.parseInt(getLogType().replace("0x", ""), 16);
    }

    /**
     * Getter method of logType
     * 
     * @return logType
     */
    public String getLogType()
    {
        return logType;
    }

    /**
     * setter method of logType.
     * 
     * @param logType
     *            logType
     */
    public void setLogType(String logType)
    {
        this.logType = logType;
    }

    /**
     * getter method of logName.
     * 
     * @return object
     */
    public String getLogName()
    {
        return logName;
    }

    /**
     * setter method of logName.
     * 
     * @param logName
     *            logName
     */
    public void setLogName(String logName)
    {
        this.logName = logName;
    }

    /**
     * setter method of progress.
     * 
     * @param progress
     *            progress
     */
    public void setProgress(int progress)
    {
        // No range check is done; -1 is the initial value until progress is first set.
        this.progress = progress;
    }

    /**
     * getter method of failed.
     * 
     * @return failed
     */
    public int getFailed()
    {
        return failed;
    }

    /**
     * setter method of failed.
     * 
     * @param failed
     *            failed
     */
    public void setFailed(int failed)
    {
        // Stored as an int, not a boolean, and any value is accepted; 0 is the initial value.
        this.failed = failed;
    }

    /**
     * getter method of checked.
     * 
     * @return checked
     */
    public boolean isChecked()
    {
        return checked;
    }

    /**
     * setter method of checked.
     * 
     * @param checked
     *            checked
     */
    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    /**
     * getter method of storing.
     * 
     * @return storing
     */
    public boolean isStoring()
    {
        return storing;
    }

    /**
     * setter method of storing.
     * 
     * @param storing
     *            storing
     */
    public void setStoring(boolean storing)
    {
        this.storing = storing;
    }

    /**
     * getter method of downing.
     * 
     * @return downing
     */
    public boolean isDowning()
    {
        return downing;
    }

    /**
     * setter method of downing.
     * 
     * @param downing
     *            downing
     */
    public void setDowning(boolean downing)
    {
        this.downing = downing;
    }

    @Override
    public String toString()
    {
        // The labels "isFailed", "isChecked", "isStoving" and "isDowning" differ from the field
        // names, and anything reading this text depends on those exact labels.
        return "LogManageType [fileType=" + fileType + ", logType=" + logType + ", logName=" + logName + ", progress=" + progress + ", isFailed="
            + failed + ", isChecked=" + checked + ", isStoving=" + storing + ", isDowning=" + downing + "]";
    }
}
