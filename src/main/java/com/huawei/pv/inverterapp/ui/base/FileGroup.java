package com.huawei.pv.inverterapp.ui.base;

import java.util.List;

/**
 * 
 * The message of file group
 * 
 */
public class FileGroup
{

    /**
     * Label
     */
    public String name;

    /**
     * Node level
     */
    public int level = 0;

    /**
     * Contained files
     */
    public List<FileItem> items;
}
