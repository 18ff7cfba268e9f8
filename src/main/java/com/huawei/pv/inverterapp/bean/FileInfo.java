/*
 * Serializable record of one file entry: a name, an int icon, size and modification time held as
 * text, a path, a file flag and a selection flag that can be toggled. Every field is set only
 * through its setter, with no checks on the values.
 */
package com.huawei.pv.inverterapp.bean;

import java.io.Serializable;

/**
 * 文件信息对象
 * 
 */
public class FileInfo implements Serializable
{
    
    private String name;
    
    private int icon;
    
    private String size;
    
    private boolean fileFlag;
    
    private String fileModify;
    
    private String filePath;
    
    /**
     * Starts false, so a new entry is unselected until setSelected(true) is called.
     */
    private boolean selected = false;
    
    public String getName()
    {   
        return name;
    }
    
    public void setName(String nameStr)
    {
        this.name = nameStr;
    }
    
    public int getIcon()
    {   
        return icon;
    }
    
    public void setIcon(int iconInt)
    {
        this.icon = iconInt;
    }
    
    public String getSize()
    {   
        return size;
    }
    
    public void setSize(String sizeStr)
    {
        this.size = sizeStr;
    }
    
    /**
     * toString reports this flag under the label isFile.
     */
    public boolean getFileFlag()
    {   
        return fileFlag;
    }
    
    public void setFileFlag(boolean isFileBool)
    {
        this.fileFlag = isFileBool;
    }
    
    public String getFileModify()
    {   
        return fileModify;
    }
    
    public void setFileModify(String fileModifyStr)
    {
        this.fileModify = fileModifyStr;
    }
    
    public boolean getSelected()
    {   
        return selected;
    }
    
    public void setSelected(boolean isSelectBool)
    {
        this.selected = isSelectBool;
    }
    
    public String getFilePath()
    {   
        return filePath;
    }
    
    public void setFilePath(String filePathStr)
    {
        this.filePath = filePathStr;
    }
    
    /**
     * Prints every field, labelling fileFlag as isFile and selected as isSelect; the int icon is
     * printed as its plain number.
     */
    @Override
    public String toString()
    {
        return "FileInfo [name=" + name + ", icon=" + icon + ", size="
                + size + ", isFile=" + fileFlag + ", fileModify=" + fileModify + ", filePath=" + filePath + ", isSelect=" + selected + "]";
    }
}
