package com.huawei.pv.inverterapp.ui.base;

import java.io.Serializable;

/**
 * 
 * The message of file
 * 
 */
public class FileItem implements Serializable
{
    /**
     * Identifier
     */
    public String key;

    /**
     * Label
     */
    public String label;

    /**
     * Path
     */
    public String path;

    /**
     * True if selected
     */
    public boolean checked = false;

    /**
     * Get path
     * 
     * @return Path
     */
    public String getPath()
    {
        // May be null; nothing here assigns or checks it.
        return path;
    }

    /**
     * Set checked
     * 
     * @param checked
     *            True if selected
     */
    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

}
