package com.huawei.pv.inverterapp.ui.base;

import android.graphics.Bitmap;

/**
 * 
 * This entity include name of the bitmap
 * 
 */
public class BitmapHolder
{

    /**
     * Bitmap
     */
    public Bitmap bitmap;

    /**
     * Name of bitmap
     */
    public String name;

    /**
     * Checked or not
     */
    public boolean checked = false;

    /**
     * Get bitmap
     * 
     * @return bitmap
     */
    public Bitmap getBitmap()
    {
        // Returns the stored reference itself, so changes to it are seen by every holder of that
        // bitmap.
        return bitmap;
    }

    /**
     * Set bitmap
     * 
     * @param bitmap
     *            Bitmap
     */
    public void setBitmap(Bitmap bitmap)
    {
        // Stored by reference; null is accepted.
        this.bitmap = bitmap;
    }

    /**
     * Get name
     * 
     * @return Name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set file name
     * 
     * @param name
     *            File name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Set checked or not
     * 
     * @param checked
     *            Checked or not
     */
    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

}
