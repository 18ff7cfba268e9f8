/*
 * Helpers for handling upgrade packages on the device side. unzipFile lists, and optionally
 * extracts, every entry of a zip into one flat directory and reports each entry as a "name#size"
 * string, which findMatchingFileName later splits to pick a file by extension. parseVersionXml
 * turns a version manifest into UpgradeZipBean objects: one header bean from the first Release
 * element, plus one bean per File element. The remaining methods read a whole file, its head or a
 * byte range; count fixed-size blocks; check a trailing CRC16; strip framing bytes; or show a
 * toast. The only shared state is the two static stream fields, which unzipFile reassigns on every
 * call.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;

import com.huawei.pv.inverterapp.bean.UpgradeZipBean;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 文件和字符串         xxx-1.0.0#1444
 */
public class UpgradeFileUtil
{
    /**
     * Limit applied to each extracted entry separately, not to the archive as a whole.
     */
    private static final int MAX_FILE_SIZE = 100*1024*1024;      // 升级包最大值(100M)

    /**
     * Used both as the read buffer size and as the BufferedOutputStream buffer size, so each block
     * read is written in one buffered chunk.
     */
    private static final int ZIP_BLOCK_SIZE = 4096;              // 字节缓存大小

    /**
     * Static, so each unzipFile call overwrites whatever stream the previous call left here.
     * unzipFile points it at the file for the current entry, and its finally block closes it.
     */
    private static FileOutputStream outputStream = null;

    /**
     * Static like outputStream. unzipFile assigns it at the start of each call and closes it in
     * its finally block.
     */
    private static ZipInputStream zipInputStream = null;

    /**
     * 解压zip文件
     *
     * @param zipFilePath String, zip包路径
     * @param isCoverName boolea, 是否写出文件
     * @param unzipPath String, 解压路径
     * @return List<String>, 非绝对路径的文件名和大小；单个文件超过最大值或解压失败时返回null
     */
    public static List<String> unzipFile(String zipFilePath, boolean isCoverName, String unzipPath)
    {
        List<String> zipNameList = new ArrayList<String>();

        FileInputStream ins = null;

        BufferedOutputStream buffOutputStream = null;

        try
        {
            ins = new FileInputStream(zipFilePath);

            // The archive is read sequentially through getNextEntry, so entries are handled in the
            // order they appear in the stream.
            zipInputStream = new ZipInputStream(new BufferedInputStream(ins));

            ZipEntry entry; // 每个zip条目的实例

            zipNameList.clear();
            while ((entry = zipInputStream.getNextEntry()) != null)
            {
                String tempPathName = "";
                byte[] zipFileByteBytes = new byte[ZIP_BLOCK_SIZE];

                // Records the entry in zipNameList before anything is written, and throws for
                // names containing "../". When isCoverName is false this is the only work done per
                // entry, so the call just lists the archive.
                tempPathName = resolveEntryPath(unzipPath, zipNameList, entry);

                // 需要写出文件时才解压条目内容
                if (isCoverName && !entry.isDirectory())
                {
                    // Only the last path segment is kept. Entries with the same file name in
                    // different folders therefore write to the same file, the later one
                    // overwriting the earlier, and both still appear in the list.
                    File zipFile = new File(DeviceCapabilityService.getCanonicalPath(tempPathName));
                    // Ensures unzipPath exists before every write. A failed mkdirs is only logged;
                    // the FileOutputStream below then throws FileNotFoundException, which makes
                    // the method return null.
                    createDirectory(new File(unzipPath));
                    // Replaces the static field for each entry. Closing buffOutputStream below
                    // also closes this underlying stream.
                    outputStream = new FileOutputStream(zipFile);

                    buffOutputStream = new BufferedOutputStream(outputStream, ZIP_BLOCK_SIZE);
                    int count = 0;
                    // Copying stops at the end of the entry or once count exceeds MAX_FILE_SIZE.
                    while (count <= MAX_FILE_SIZE)
                    {

                        /**
                         * 循环读出按字节数组ZIP_BLOCK_SIZE长度（4096） 将输入流文件保存在字节数组temp中 off为字节数组temp开始保存数据的偏移为0
                         */
                        int readByteSize = zipInputStream.read(zipFileByteBytes, 0, ZIP_BLOCK_SIZE);
                        if (readByteSize != -1)
                        {
                            // 将从输入流中读取到的数据读入到输出流中去 从0开始写temp数组中的数据到os流中
                            buffOutputStream.write(zipFileByteBytes, 0, readByteSize);
                            // Flushing after every block keeps the file contents current even when
                            // the loop later stops at the size limit.
                            buffOutputStream.flush();
                            // The check runs after the write, so up to one further block of 4096
                            // bytes past the limit can reach the file before copying stops.
                            count += readByteSize;
                            continue;
                        }
                        break;
                    }
                    // Closed per entry so the next entry starts with a fresh stream and the
                    // finished file is complete before the next getNextEntry.
                    buffOutputStream.close();

                    // A count above 104,857,600 bytes returns null. The bytes already
                    // written, and every earlier entry, stay in unzipPath.
                    if (count > MAX_FILE_SIZE)
                    {
                        LogUtils.logInfo("The zip file is too big!unzip fail!");
                        // The finally block below still runs and closes the input and output
                        // streams.
                        return null;
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            LogUtils.logInfo("1 unZipFile fail!");
            // Names collected before the failure are discarded, so callers see either a complete
            // list or null.
            zipNameList = null;
        }
        catch (IOException e)
        {
            LogUtils.logInfo("2 unZipFile fail:" + e.getMessage());
            zipNameList = null;
        }
        catch (Exception e)
        {
            LogUtils.logInfo("3 unZipFile fail:" + e.getMessage());
            zipNameList = null;
        }
        finally
        {
            // Each close sits in its own try so a failure closing one stream does not prevent the
            // others from being closed.
            try
            {
                if (ins != null)
                {
                    ins.close();
                }
            }
            catch (IOException e)
            {
                LogUtils.logInfo("3 unZipFile fail:" + e.getMessage());
            }
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            }
            catch (IOException e)
            {
                LogUtils.logInfo("4 unZipFile fail:" + e.getMessage());
            }

            try
            {
                if (zipInputStream != null)
                {
                    zipInputStream.close();
                }
            }
            catch (IOException e)
            {
                LogUtils.logInfo("5 unZipFile fail:" + e.getMessage());
            }
            try
            {
                if (buffOutputStream != null)
                {
                    buffOutputStream.close();
                }
            }
            catch (IOException e)
            {
                LogUtils.logInfo("6 unZipFile fail:" + e.getMessage());
            }
        }
        // On any caught exception this is null.
        return zipNameList;
    }

    private static void createDirectory(final File fileDir)
    {
        if (!fileDir.exists())
        {
            boolean ret = fileDir.mkdirs();
            if (!ret)
            {
                LogUtils.logInfo("UpgradeUtil mkdir fail!");
            }
        }
    }

    /**
     * Reduces an entry name to its last "/" segment, appends "name#size" to zipNameList for
     * non-empty names, and returns unzipPath + "/" + name. For example, "fw/app.bin" with size
     * 2048 adds "app.bin#2048"; "fw/" splits to ["fw"] and becomes an empty name that is not
     * listed.
     */
    private static String resolveEntryPath(String unzipPath, List<String> zipNameList, ZipEntry zipEntry)
            throws Exception
    {
        String zipName = zipEntry.getName();

        // A name containing "../" throws here. The catch (Exception) in unzipFile logs it, stops
        // extraction and returns null.
        if (zipName.contains("../"))
        {
            // Thrown as a plain Exception, so it reaches unzipFile's last catch block and not the
            // IOException one.
            throw new Exception("unsecurity zipfile!");
        }
        if (zipName.contains("/"))
        {
            String[] zipNames = zipName.split("/");

            // Leading "/" gives an empty first element: "/a.bin" splits to ["", "a.bin"] and keeps
            // "a.bin". A lone trailing segment such as "dir/" yields a single element and falls to
            // the else branch.
            if (zipNames.length >= 2)
            {
                int indexDesc = zipNames.length - 1;

                zipName = zipNames[indexDesc];
            }
            else
            {
                zipName = "";
            }
        }

        // ZipEntry reports -1 when the size is not known from the entry header; that -1 is
        // recorded in the list unchanged.
        long length = zipEntry.getSize();

        String tempPathName = unzipPath + "/" + zipName;
        // Directory entries reduce to an empty name, so they are not listed. They still return a
        // path, but unzipFile skips them because isDirectory is true.
        if (!zipName.equals(""))
        {
            zipNameList.add(zipName + "#" + length);
        }
        return tempPathName;
    }

    /**
     * 解析xml文件
     *
     * @param filePath String, xml文件路径
     * @return ArrayList<UpgradeZipBean>
     */
    public static ArrayList<UpgradeZipBean> parseVersionXml(String filePath)
    {
        // Built incrementally as parse events arrive. If parsing fails partway, the beans gathered
        // so far are still sorted and returned.
        ArrayList<UpgradeZipBean> zipList = new ArrayList<UpgradeZipBean>();
        // 实例化一个xml解析工厂
        FileInputStream fis = null;
        InputStreamReader isr = null;
        UpgradeZipBean zipFile = null;
        // Never changed in this method, so every File bean that has a FilePath child gets sortId
        // 1, while the header bean gets 1000.
        int sortId = 0;// 升级包升序标志
        // Cleared after the first Release element, so any later Release elements are treated like
        // ordinary tags and produce no header bean.
        boolean isHead = true;
        XmlPullParserFactory factory;
        try
        {
            factory = XmlPullParserFactory.newInstance();

            // Element names are compared by local name below, so prefixed elements still match
            // when namespace awareness is on.
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            // 打开需解析的xml文件
            File file = new File(DeviceCapabilityService.getCanonicalPath(filePath));

            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");

            // 设置xml文件
            xmlPullParser.setInput(isr);
            // xml解析事件类型
            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // 获取结点元素名称
                String nodeName = xmlPullParser.getName();
                switch (eventType)
                {
                    // 文件开始
                    case XmlPullParser.START_DOCUMENT:
                        // START_DOCUMENT is the first event, so this only replaces the still-empty
                        // list created above.
                        zipList = new ArrayList<UpgradeZipBean>();
                        break;


                    // 开始元素
                    case XmlPullParser.START_TAG:
                        // The header bean is added immediately and zipFile is reset to null, so
                        // the Release element's own children are not read into it.
                        if ("Release".equals(nodeName) && isHead)
                        {
                            zipFile = parseReleaseAttributes(xmlPullParser);
                            zipList.add(zipFile);
                            LogUtils.logInfo("###########1111 zipList.add ZIPFile = " + zipFile);
                            zipFile = null;
                            isHead = false;
                        }
                        // A File start tag begins a new bean. Any other tag keeps the pending
                        // bean, or null outside a File element.
                        zipFile = pickFileEntry(zipFile, nodeName);

                        // For the File tag itself no field name matches, so nothing is read. For
                        // child tags the text is read into the pending bean.
                        parseFieldSafely(zipFile, xmlPullParser, nodeName, sortId);
                        break;

                    // 结束元素
                    case XmlPullParser.END_TAG:
                        // parseField's nextText leaves the parser on each child's end tag, and the
                        // next() call then steps past it, so these end tags never reach this case.
                        // With only known children, the first END_TAG seen here is the File
                        // element's own, which adds the finished bean.
                        zipFile = flushPendingEntry(zipList, zipFile);
                        break;

                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }

        }
        catch (XmlPullParserException xppe)
        {
            // Caught here so the method returns whatever was parsed instead of throwing. The same
            // applies to the two catches below.
            LogUtils.logInfo("method name --> parserXml :" + xppe.getMessage());

        }
        catch (UnsupportedEncodingException uee)
        {
            LogUtils.logInfo("method name --> parserXml :" + uee.getMessage());

        }
        catch (IOException ioe)
        {
            LogUtils.logInfo("method name --> parserXml :" + ioe.getMessage());

        }
        finally
        {
            try
            {
                if (isr != null)
                {
                    isr.close();
                }
            }
            catch (IOException ioe)
            {
                LogUtils.logInfo("method name --> parserXml :" + ioe.getMessage());
            }
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (IOException ioe)
            {
                LogUtils.logInfo("method name --> parserXml :" + ioe.getMessage());
            }
        }
        boolean b = true;
        LogUtils.logInfo("method name --> parserXml :" + b);
        reset();

        //排序实现
        DescendingOrderComparator dc = new DescendingOrderComparator();
        // Ordering is defined by DescendingOrderComparator, which compares the beans including the
        // header bean with sortId 1000.
        Collections.sort(zipList,dc);
        return zipList;
    }

    /**
     * Returns a fresh bean only for a "File" start tag, and otherwise passes the current one
     * through unchanged.
     */
    private static UpgradeZipBean pickFileEntry(UpgradeZipBean zipFile, String nodeName)
    {
        return "File".equals(nodeName) ? new UpgradeZipBean() : zipFile;
    }

    /**
     * Reads the five known attributes by name in any order. Missing attributes stay as empty
     * strings, and unknown ones are ignored.
     */
    private static UpgradeZipBean parseReleaseAttributes(XmlPullParser xmlPullParser)
    {
        UpgradeZipBean zipFile = new UpgradeZipBean();
        int count = xmlPullParser.getAttributeCount();
        String product = "",version="",patchVersion="",releaseType="",eqChrtCode="";
        for (int index = 0; index < count; index++)
        {
            String attrName = xmlPullParser.getAttributeName(index);
            String attrValue = xmlPullParser.getAttributeValue(index);
            if (null != attrName && attrName.equals("Product"))
            {
                product = attrValue;
            }
            if(null != attrName && attrName.equals("Version"))
            {
                version = attrValue;
            }
            if(null != attrName && attrName.equals("PatchVersion"))
            {
                patchVersion = attrValue;
            }
            if(null != attrName && attrName.equals("ReleaseType"))
            {
                releaseType = attrValue;
            }
            if(null != attrName && attrName.equals("EquipChrtCode"))
            {
                eqChrtCode = attrValue;
            }

        }

        // Fixed values mark this as the header bean: type code "0xFF" and sortId 1000 distinguish
        // it from the File beans.
        zipFile.setTypeCode("0xFF");
        zipFile.setProduct(product);
        zipFile.setSortId(1000);
        zipFile.setVersion(version);
        zipFile.setPatchVersion(patchVersion);
        zipFile.setReleaseType(releaseType);
        zipFile.setEquipChrtCode(eqChrtCode);

        return zipFile;
    }

    private static void reset()
    {
    }


    /**
     * Adds a non-null pending bean to the list and always returns null, which the caller assigns
     * back to clear its pending bean.
     */
    private static UpgradeZipBean flushPendingEntry(List<UpgradeZipBean> zipList, UpgradeZipBean zipFile)
    {
        if (null != zipFile)
        {
            LogUtils.logInfo("###########22222 zipList.add ZIPFile = " + zipFile);
            zipList.add(zipFile);
        }
        zipFile = null;
        return zipFile;
    }

    /**
     * Keeps one malformed field from aborting the whole parse. A non-numeric CRCValue or
     * FileLength is logged and that field is left unset.
     */
    private static void parseFieldSafely(UpgradeZipBean zipFile, XmlPullParser xmlPullParser, String nodeName,
            int sortId)
    {
        try
        {
            parseFieldIfPresent(zipFile, xmlPullParser, nodeName, sortId);
        }
        catch (XmlPullParserException xppe)
        {
            LogUtils.logInfo("method name --> method :" + xppe.getMessage());
        }
        catch (IOException ioe)
        {
            LogUtils.logInfo("method name --> method :" + ioe.getMessage());
        }
        catch (NumberFormatException nfe)
        {
            // nextText has already consumed the element's text by the time parseInt fails, so the
            // parser position stays consistent and parsing continues with the next event.
            LogUtils.logInfo("method name --> method :" + nfe.getMessage());
        }
    }

    private static void parseFieldIfPresent(UpgradeZipBean zipFile, XmlPullParser xmlPullParser,
            String nodeName, int sortId) throws IOException, XmlPullParserException
    {
        if (null != zipFile)
        {
            parseField(zipFile, xmlPullParser, nodeName, sortId);
        }
    }

    /**
     * Each branch that matches calls nextText, which returns the element's text and moves the
     * parser to that element's end tag.
     */
    private static void parseField(UpgradeZipBean zipFile, XmlPullParser xmlPullParser, String nodeName, int sortId)
            throws IOException, XmlPullParserException
    {
        if ("TypeName".equals(nodeName))
        {
            zipFile.setTypeName(xmlPullParser.nextText());
        }
        if ("TypeCode".equals(nodeName))
        {
            zipFile.setTypeCode(xmlPullParser.nextText());
        }
        if ("EquipmentType".equals(nodeName))
        {
            zipFile.setEquipmentTypeValue(xmlPullParser.nextText());
        }
        if ("Manufacturer".equals(nodeName))
        {
            zipFile.setManufacturer(xmlPullParser.nextText());
        }
        if ("FilePath".equals(nodeName))
        {
            zipFile.setFilePath(xmlPullParser.nextText());
            // The sort id is tied to FilePath, so a File element without a FilePath child keeps
            // whatever sort id UpgradeZipBean starts with.
            zipFile.setSortId(sortId + 1);
        }
        if ("SoftwareVersion".equals(nodeName))
        {
            String tempSoftwareVersion = xmlPullParser.nextText();
            zipFile.setSoftwareVersion(tempSoftwareVersion);
            // The same text is stored in both version fields.
            zipFile.setFileSoftwareVersion(tempSoftwareVersion);
        }
        if ("CRCValue".equals(nodeName))
        {
            // parseInt accepts only values in the signed 32-bit range. A CRC written as hex or as
            // an unsigned value above 2147483647 throws NumberFormatException, which
            // parseFieldSafely catches.
            zipFile.setCrcValue(Integer.parseInt(xmlPullParser.nextText()));
        }
        if ("FileLength".equals(nodeName))
        {
            zipFile.setFileLength(Long.parseLong(xmlPullParser.nextText()));
        }
        if ("TypeDescription".equals(nodeName))
        {
            zipFile.setTypeDescription(xmlPullParser.nextText());
        }
    }

    /**
     * 从"文件名#大小"格式的字符串中取出文件名，文件名后缀需包含指定字符串
     *
     * @param rightStr String, "文件名#大小"格式的数据
     * @param fileName String, 需匹配的后缀
     * @return String, 匹配时返回文件名，否则返回空串
     */
    public static String findMatchingFileName(String rightStr, String fileName)
    {
        // 分离出#后面的字符串
        String[] nameAndSize = rightStr.split("\\#");
        // 获取后缀字段
        int index = nameAndSize[0].lastIndexOf(".");
        // 获取后缀值
        String leftStr = nameAndSize[0].substring(index + 1, nameAndSize[0].length()).trim();
        // The match is a substring test on the extension. For "app.bin#1024" with fileName "bin",
        // the extension is "bin" and "app.bin" is returned; "bin" would also match an extension
        // like "bin2". A name without a dot gives index -1, so the whole name is tested.
        if (leftStr.contains(fileName))
        {
            // 返回等到数据
            return nameAndSize[0].trim();
        }
        return "";
    }

    /**
     * 计算块数
     *
     * @param divisor long, 除数
     * @param divided long, 被除数
     * @return long, 商
     */
    public static long countBlocks(long divisor, long divided)
    {
        // Ceiling division with a minimum of 1. For example, divisor 4096 and divided 10000 give a
        // remainder of 1808, so 2 + 1 = 3 blocks.
        long amount = 0;
        // Any divided value up to divisor, including 0 or negative values, counts as one block.
        if (divided <= divisor)
        {
            amount = 1;
        }
        else
        {
            // A divisor of 0 with a positive divided value reaches this modulo and throws
            // ArithmeticException.
            if (divided % divisor > 0)
            {
                amount = (divided / divisor) + 1;
            }
            else
            {
                amount = divided / divisor;
            }
        }
        return amount;
    }

    /**
     * 读取文件一定区间的字节
     *
     * @param fileRead File, 文件
     * @param byteTotal int, 文件总大小
     * @param start long, 起始下标
     * @param end long, 终止下标
     * @param sizeToRange boolean, 为true时缓冲区大小取区间长度
     * @return byte[], or null when the file cannot be opened or end - start bytes cannot be read
     */
    public static byte[] readFileRange(File fileRead, int byteTotal, long start, long end, boolean sizeToRange)
    {
        // With sizeToRange false the array is byteTotal long, but only end - start bytes are read into it
        // from index 0. Those must not exceed byteTotal, and the rest stays zero.
        byte[] fileBytes = new byte[byteTotal];

        if (sizeToRange)
        {
            // For example, start 4096 and end 8192 give a 4096-byte array that holds file bytes
            // 4096 to 8191.
            int byteNums = (int) (end - start);
            fileBytes = new byte[byteNums];
        }
        long tempLong;
        int tempInt = -1;
        FileInputStream fileInputStream = null;
        BufferedInputStream bis = null;
        try
        {
            fileInputStream = new FileInputStream(fileRead);
            bis = new BufferedInputStream(fileInputStream);
            // The count actually skipped is only checked for being negative; the read below starts
            // from wherever the skip ended.
            tempLong = bis.skip(start);
            if (tempLong < 0)
            {
                LogUtils.logInfo("tempLong < 0");
            }
            // A single read call; if it delivers fewer bytes, or opening fails, null is returned
            // rather than an array whose missing bytes are zero.
            tempInt = bis.read(fileBytes, 0, (int) (end - start));
            if (tempInt < 0)
            {
                LogUtils.logInfo("tempInt < 0");
            }
        }
        catch (FileNotFoundException e)
        {
            LogUtils.logNotice("upgrdeUtil fail!");

        }
        catch (IOException e)
        {
            LogUtils.logNotice("upgrdeUtil: " + e.getMessage());

        }
        finally
        {
            try
            {
                if (fileInputStream != null)
                {
                    fileInputStream.close();
                }
            }
            catch (IOException e)
            {
                LogUtils.logNotice("upgrdeUtil: " + e.getMessage());
            }
            if (bis != null)
            {
                try
                {
                    bis.close();
                }
                catch (IOException e)
                {
                    LogUtils.logNotice("upgrdeUtil: " + e.getMessage());
                }
            }
        }

        // Compares the int count against the long range length, so a range longer than an int can
        // hold never matches and returns null.
        return tempInt == end - start ? fileBytes : null;
    }

    /**
     * 获取文件头部字节
     *
     * @param fileRead File, 文件
     * @param byteTotal int, 文件总大小
     * @return byte[], or null when the file cannot be opened or byteTotal bytes cannot be read
     */
    public static byte[] readFileHead(File fileRead, int byteTotal)
    {
        // With byteTotal 0 the read returns 0, which equals byteTotal, so an empty array is
        // returned.
        byte[] fileBytes = new byte[byteTotal];

        long tempInt = -1;
        FileInputStream fileInputStream = null;
        BufferedInputStream bis = null;
        try
        {
            fileInputStream = new FileInputStream(fileRead);
            bis = new BufferedInputStream(fileInputStream);
            // On a short read or a failure null is returned rather than an array whose missing
            // bytes are zero.
            tempInt = bis.read(fileBytes, 0, byteTotal);
            if (tempInt < 0)
            {
                LogUtils.logInfo("tempInt < 0");
            }
        }
        catch (FileNotFoundException e)
        {
            LogUtils.logNotice("upgrdeUtil fail!");

        }
        catch (IOException e)
        {
            LogUtils.logNotice("upgrdeUtil: " + e.getMessage());

        }
        finally
        {
            try
            {
                if (fileInputStream != null)
                {
                    fileInputStream.close();
                }
            }
            catch (IOException e)
            {
                LogUtils.logNotice("upgrdeUtil: " + e.getMessage());
            }
            if (bis != null)
            {
                try
                {
                    bis.close();
                }
                catch (IOException e)
                {
                    LogUtils.logNotice("upgrdeUtil: " + e.getMessage());
                }
            }
        }

        // -1 from end of file or from a failed open never equals a non-negative byteTotal, so
        // those cases return null.
        return tempInt == byteTotal ? fileBytes : null;
    }

    /**
     * 将指定的文件转换成字节数组
     *
     * @param file File, 文件的绝对路径
     * @return byte
     */
    public static byte[] readFileBytes(File file)
    {
        byte[] buffer = null;
        InputStream inStream = null;
        try
        {
            inStream = new FileInputStream(file);
            // The length is taken once, after the stream is opened; the loop reads exactly that
            // many bytes, even if the file changes in the meantime.
            long length = file.length();
            // Thrown before buffer is assigned, so a file over 2 GB returns null.
            if (length > Integer.MAX_VALUE)
            {
                throw new IOException("File is to large " + file.getName());
            }
            buffer = new byte[(int) length];
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than requested, so the loop keeps asking for the
            // remainder until the buffer is full or the stream ends.
            while (offset < buffer.length && numRead >= 0)
            {
                numRead = inStream.read(buffer, offset, (buffer.length - offset));
                if (numRead < 0)
                {
                    break;
                }
                offset += numRead;
            }

            if (offset < buffer.length)
            {
                throw new IOException("Could not completely read file " + file.getName());
            }
        }
        catch (FileNotFoundException fe)
        {
            LogUtils.logInfo("getBytesFromFile fail!");

        }
        catch (IOException e)
        {
            LogUtils.logInfo("getBytesFromFile fail: " + e.getMessage());
        }
        finally
        {
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException e)
                {
                    LogUtils.logInfo("" + e.getMessage());
                }
            }
        }
        return buffer;
    }

    /**
     * 校验字节数组的CRC16码是否正确
     *
     * @param allBytes byte[], 字节数组
     * @return boolean
     */
    public static boolean verifyChecksum(byte[] allBytes)
    {
        int bytesCrc16;
        ByteStream inCode = new ByteStream();
        inCode.setData(allBytes);
        // 文件最后两个字节为CRC16校验值
        bytesCrc16 = inCode.readShortFromEnd();

        // 取出除最后两个校验字节之外的数据
        ByteStream crcCode = new ByteStream();
        crcCode.appendBytes(allBytes, allBytes.length - 2);

        int curCrc16;
        try
        {
            // Any exception thrown while computing the CRC is logged and turned into false instead
            // of propagating.
            curCrc16 = DataCodec.crc16(crcCode.copyData(), 0, crcCode.copyData().length - 1);
        }
        catch (Exception e1)
        {
            LogUtils.logNotice("upgrdeUtil: " + e1.getMessage());
            return false;
        }

        return (bytesCrc16 == curCrc16);
    }

    /**
     * 去除字节数组首字节和末尾两个校验字节
     *
     * @param allBytes byte[], 字节数组
     * @return byte[]
     */
    public static byte[] stripChecksumBytes(byte[] allBytes)
    {
        // Drops index 0 and the last two bytes: a 10-byte array gives copyOfRange(1, 8), which is
        // 7 bytes. Length 3 gives an empty array, and shorter input throws because from would
        // exceed to.
        return Arrays.copyOfRange(allBytes, 1, allBytes.length - 2);
    }

    /**
     * 显示提示信息
     *
     * @param context Context, 上下文
     * @param message String, 提示内容
     */
    public static void showTip(Context context, String message)
    {
        // Only passes message to ToastUtil.showToast.
        ToastUtil.showToast(message);
    }
}
