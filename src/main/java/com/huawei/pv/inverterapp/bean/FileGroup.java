/*
 * Pairs a group name with the list of FileInfo entries in that group; both stay null until their
 * setters run, because the no-argument constructor sets nothing.
 */
package com.huawei.pv.inverterapp.bean;

import java.util.List;

/**
 * 分组bean
 * 
 */
public class FileGroup
{
    
    /**
     * 分组名
     */
    private String name;
    
    /**
     * 该组下的文件
     */
    private List<FileInfo> files;
    
    /**
     * 空的构造方法
     */
    public FileGroup()
    {   
        super();
    }

    public String getName()
    {
        return name;
    }

    /**
     * set name
     * 
     * @param nameStr  nameStr
     */
    public void setName(String nameStr)
    {
        this.name = nameStr;
    }
    
    public List<FileInfo> getFiles()
    {   
        return files;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getFiles.
     */
    public void setFiles(List<FileInfo> fileList)
    {
        this.files = fileList;
    }
    
}
