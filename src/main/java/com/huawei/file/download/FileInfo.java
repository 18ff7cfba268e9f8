/*
 * Describes one file to download and loads its bytes and checksum on demand. readContent reads the
 * whole file at filePath once and keeps the array in content, and getCrc runs DataCodec.crc16 over
 * those bytes on first use and caches the result; setContent can supply bytes directly so the disk
 * is not read. toString calls getCrc, so printing an instance can trigger the file read.
 */
package com.huawei.file.download;

import com.huawei.app.sdk.base.log.Logger;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileInfo
{
    private String altName = null;

    // 文件名
    private String filename = null;

    // 完整带路径的文件名
    private String filePath = null;

    private String sourceName = null;

    private int headerA;

    private int headerB;

    // 文件类型
    private int fileType = 0;

    private int bitFlags = 0;

    // 文件子类型
    private int subType = 0;

    private String oldVersion = null;

    // 文件版本号
    private String version = null;

    // 文件CRC校验码
    private int crc = 0;

    private String extraInfo = null;

    private String remark = null;

    // 文件长度
    private int fileLength = 0;

    // 文件内容
    private byte[] content = null;

    public int getFileType()
    {
        return fileType;
    }

    public void setFileType(int fileType)
    {
        this.fileType = fileType;
    }

    public String getVersion()
    {
        return version;
    }

    public int getCrc()
    {
        // Zero doubles as the not-yet-computed marker, so a checksum that really is 0 is
        // recomputed from the content on every call.
        if (0 == crc)
        {
            byte[] data = readContent();
            crc = DataCodec.crc16(data, 0, data.length - 1);
        }

        return crc;
    }

    public int getFileLength()
    {
        return fileLength;
    }

    public void setFileLength(int fileLength)
    {
        this.fileLength = fileLength;
    }

    public String getFileName()
    {
        return filename;
    }

    public byte[] readContent()
    {
        if (null != content)
        {
            return content;
        }

        FileInputStream file = null;
        try
        {
            File pFile = new File(filePath);
            // A length set earlier through setFileLength wins; only when it is 0 is the size taken
            // from the file on disk and cast to int.
            if (0 == fileLength)
            {
                fileLength = (int) pFile.length();
            }
            byte[] data = new byte[fileLength];
            file = new FileInputStream(pFile);
            // The buffer is cached only when the single read returns at least one byte; otherwise,
            // and on any exception, the method falls through to an uncached empty array, so the
            // next call tries the file again.
            if (file.read(data) > 0)
            {
                file.close();
                content = data;
                // Clearing the reference stops the finally block from closing the stream a second
                // time.
                file = null;
                return data;
            }
        }
        catch (FileNotFoundException e)
        {
            Logger.debug("", e.getMessage());
        }
        catch (IOException ioe)
        {
            Logger.debug("", ioe.getMessage());
        }
        finally
        {
            if (null != file)
            {
                try
                {
                    file.close();
                }
                catch (IOException ioe)
                {
                    Logger.debug("", ioe.getMessage());
                }
            }
        }

        return new byte[0];
    }

    public void setContent(byte[] data)
    {
        content = data;
    }

    @Override
    public String toString()
    {
        return "[" + "Filename=" + getFileName() + ", FileType=" + String.format("%X", getFileType()) + ", FileCrc=" + String.format("%X", getCrc()) + ", Version=" + getVersion()
            + ", FileLength=" + getFileLength() + "]";
    }

    public void setHeaderA(int headerA)
    {
        this.headerA = headerA;
    }

    public void setHeaderB(int headerB)
    {
        this.headerB = headerB;
    }

    public int getSubType()
    {
        return subType;
    }

    public void setSubType(int subType)
    {
        this.subType = subType;
    }
}
