/*
 * Drives an upgrade-file transfer as a series of numbered commands, each one sent and resent by a
 * java.util.Timer. startTimer picks the frame size and send gap for the selected device, sets the
 * resend limit and period for the command, then schedules a CommandTimerTask. Each tick builds and
 * sends the command's frame (sendState 0) or resends the current frame (sendState 1); once
 * commandCount passes maxResend the timer stops, with a timeout broadcast for every command but
 * 15. Command 12 carries the file data, either as small pages or, in big-package mode, as runs of
 * up to 64 frames followed by a query frame. All state except the timer and its task is static and
 * is set through setters before the timer starts.
 */
package com.huawei.pv.inverterapp.protocol.request.task;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.bean.UpgradeZipBean;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;
import com.huawei.pv.inverterapp.ui.InverterUpdateActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.UpgradeFileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 升级控制器.
 * 
*/
public class UpgradeController
{
    /**
     * 每帧数据长度.
     */
    private static int frameLength = 458;
    
    
    /**
     * Passed together with fileInfo into the command 9 upgrade frame.
     */
    private static int fileType;
    
    /**
     * 分页大小.
     */    
    private static int pageSize;
    
    
    /**
     * Timer-driven sends go out through this sender; sendBlocks disconnects it when a transfer has
     * been stopped.
     */
    private static BluetoothSender bluetoothManager = BluetoothSender.getInstance();
    
    /**
     * 发送状态.
     * 0：执行指令；1：重发当前指令；2：停止发送
     */
    private static int sendState;
    
    /**
     * Created lazily by getInstance; the timer and its task are held by this single instance.
     */
    private static UpgradeController instance = null;
    
    /**
     * Counts the sends of the current command or frame, the first send included. It is reset to 0
     * whenever a new command or frame starts and is compared with maxResend on each tick.
     */
    private static int commandCount;
    
    /**
     * 发送间隔（毫秒）.
     */
    private static int sleepTime = 150;
    
    /**
     * 发送失败时，最大发送次数.
     */
    private static int maxResend;
    
    /**
     * 定时等待.
     * 默认10秒.
     */
    private static int timePeriod = 10000;
    
    /**
     * The most recently built frame; a tick in sendState 1 resends exactly this frame.
     */
    private static ByteStream currentRequest;
    
    private static String fileName;
    
    /**
     * The page and block senders read the file from this path. setFilePath and setFileDetails both
     * overwrite it and re-derive fileLength from it.
     */
    private static String filePath = "";
    
    
    /**
     * 文件签名值.
     */
    private static String fileSign = "";
    
    /**
     * 文件大小.
     */
    private static int fileSize;
    
    /**
     * 时间戳.
     */
    private static long timeStamp;
    
    /**
     * 校验码.
     */
    private static String checkSum;
    
    /**
     * 校验码类型.
     */
    private static int checkType;
    
    private static boolean sending = true;
    
    /**
     * 已发送的包序号.
     */
    private static int sentIndex;
    
    
    /**
     * An instance field, so stopTimer cancels only the singleton's timer. Both startTimer and
     * sendBlocks replace it with a new Timer.
     */
    private Timer timer = null;
    
    private CommandTimerTask timerTask = null;
    
    /**
     * 定时器指令标志.
     */
    private static int timerCommand = -1;
    
    /**
     * 总包数.
     */
    private static long totalBlocks;
    
    /**
     * completed the file transfer operation.
     */
    private static boolean lastBlock;
    
    /**
     * Whether to paused send commands.
     */
    private static boolean paused = false;
    
    /**
     * 本轮已发送的包数.
     */
    private static int blockIndex;
    
    /**
     * 文件长度.
     */
    private static long fileLength;
    
    /**
     * 文件数据.
     */
    private static byte[] fileData;
    
    /**
     * Passed to the frame builders for commands 8 and 9.
     */
    private static UpgradeZipBean fileInfo;
    
    
    /**
     * progressListener.
     */
    private static ProgressListener progressListener;
    
    /**
     * 获取单例.
     * 
     * @return instance
     */
    
    public static synchronized UpgradeController getInstance()
    {
        if (instance == null)
        {
            instance = new UpgradeController();
        }
        return instance;
    }
    
    /**
     * @return lastBlock
     */
    public static boolean isLastBlock()
    {
        // Set true when the page or frame that ends at fileLength is framed; only commands 11 and
        // 110 reset it to false.
        return lastBlock;
    }
    
    /**
     * A transfer whose file CRC matches is reported to the listener, which decides on activation:
     * InverterUpdateActivity then activates, the import dialogs only finish.
     */
    private static boolean transferOnly = true;
    
    /**
     * @return transferOnly
     */
    public static boolean isTransferOnly()
    {
        return transferOnly;
    }
    
    /**
     * @param count count
     */
    public static void setCommandCount(int count)
    {
        commandCount = count;
    }
    
    /**
     * @param sendState sendState
     */
    public static void setSendState(int sendState)
    {
        // Setting 2 from another thread also makes the data-frame loops in sendBlocks and
        // sendRemaining stop at their next check.
        UpgradeController.sendState = sendState;
    }
    
    /**
     * @param fileInfo
     *            fileInfo
     * @param fileType
     *            fileType
     */
    public static void setFileInfo(UpgradeZipBean fileInfo, int fileType)
    {
        UpgradeController.fileInfo = fileInfo;
        UpgradeController.fileType = fileType;
    }
    
    /**
     * @param filePath
     *            filePath
     * @param fileName
     *            fileName
     */
    public static void setFilePath(String filePath, String fileName)
    {
        UpgradeController.filePath = filePath;
        UpgradeController.fileName = fileName;
        // The length comes from the file on disk; File.length() gives 0 when the file does not
        // exist.
        if (!TextUtils.isEmpty(UpgradeController.filePath))
        {
            File file = new File(UpgradeController.filePath);
            if (file != null)
            {
                fileLength = file.length();
            }
        }
    }
    
    /**
     * Command 12 counts as a big-frame command only while InverterUpdateActivity reports a big
     * package. So command 12 gets 10 resends in big-package mode and 3 in page mode, and command
     * 11 gets 4.
     */
    private static void setResendLimit(int command)
    {
        {
        	 if(command == 120
                     || command == 121
                     || (command == 12 && InverterUpdateActivity.isBigPackage()))
             {
        		maxResend = 10;
             }
        	 else if(command == 11)
        	 {
        		 maxResend = 4;
        		 
        	 }
        	 else
        	 {
        		 maxResend = 3;
        	 }    	
        }

    }
    
    /**
     * 设置定时器频率.
     * @param command 当前指令
     */
    private static void setTimerPeriod(int command)
    {
        {
        	 // Example: command 120, or command 12 in big-package mode, gets 5000 ms, while
        	 // command 12 in page mode gets 20000 ms. The period is both the gap between resends
        	 // and, in sendBlocks, the delay before the query frame is first resent.
        	 if (command == 110
	                 || command == 11
	                 || command == 13
	                 || command == 14
	                 || command == 15
	                 || (command == 12 && !InverterUpdateActivity.isBigPackage()))
	         {
        		 timePeriod = 20000;        		
	         }
        	 else
        	 {
        		 timePeriod =5000;
        	 }
        	      	
        }
    }
    
    /**
     * @param activity activity
     * @param command command
     */
    public void startTimer(Activity activity, int command)
    {
        // While paused, no new timer is started, and a timer that is already running is not
        // cancelled either.
        if (paused)
        {
            return;
            
        }
        // Command -1 only cancels the current timer and schedules nothing new.
        if (command == -1)
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
        else
        { 
            // Cancelling first means a new command never runs alongside the previous command's
            // timer on this instance.
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
            
            // With device id "1", frames are 988 bytes with 50 ms gaps; with "2", they are 458
            // bytes with 115 ms gaps; any other id gives 988 bytes with 150 ms gaps.
            if ("1".equals(DeviceUtil.getSelectedDeviceId()))
            {
                sleepTime = 50;
                frameLength = 1024 - 36;
            }
            else if ("2".equals(DeviceUtil.getSelectedDeviceId()))
            {
                sleepTime = 115;
                frameLength = 490 - 32;
            }
            else
            {
                // 默认
                sleepTime = 150;
                frameLength = 1024 - 36;
            }
            
            
            
            
            
            setResendLimit(command);
            setTimerPeriod(command);
            
            // A new command starts with no sends counted and in execute state, so the first tick
            // builds and sends its frame.
            setCommandCount(0);
            sendState=0;
            timer = new Timer();
            timerTask = new CommandTimerTask(command);
            // A delay of 0 runs the first tick at once on the timer's thread; later ticks repeat
            // every timePeriod ms until the state or the send count stops them.
            timer.schedule(timerTask, 0, timePeriod);
        }
    }
    
    /**
     * @param pageSize
     *            pageSize
     */
    public static void setPageSize(int pageSize)
    {
        UpgradeController.pageSize = pageSize;
    }
    
    /**
     * Also called from inside a running task; there, Timer.cancel lets the current run finish but
     * stops any later run. The fields are nulled in every case, so a second call does nothing.
     */
    public void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timerTask.cancel();
            timerTask = null;
            timer = null;
        }
        timerTask = null;
        timer = null;
    }
    
    /**
     * @param paused
     *            paused
     */
    public static void setPaused(boolean paused)
    {
        UpgradeController.paused = paused;
    }
    
    /**
     * @param progressListener
     *            progressListener
     */
    public static void setProgressListener(ProgressListener progressListener)
    {
        // sendFilePage and sendRemaining pass the total and current block numbers as strings. Any
        // exception from the call, including one caused by an unset listener, is only logged.
        UpgradeController.progressListener = progressListener;
    }
    
    /**
     * Maps MyApplication.getDeviceType() values to the type code placed in the command 110 request
     * frame. A type with no entry, such as 7 or 9, gives a null code.
     */
    private void fillCodeMap(Map<Integer, String> map)
    {
        map.put(1, "0x1005");
        map.put(2, "0x1003");
        map.put(3, "0x1003");
        map.put(4, "0x1002");
        map.put(5, "0x1005");
        map.put(6, "0x1006");
        map.put(8, "0x1007");
        // 未设置类型码时使用固定值
        if (MyApplication.publicText != null)
        {
            // Key 10 follows MyApplication.publicText whenever that is not null.
            map.put(10, MyApplication.publicText);
        }
        else
        {
            map.put(10, "0X1009");
        }
    }
    
    /**
     * 设置单包升级文件参数.
     * @param filePath 文件路径
     * @param fileName 文件名称
     * @param fileSign 签名
     * @param fileSize 大小
     * @param timeStamp 时间戳
     * @param checkSum 校验和
     * @param checkType 校验类型
     */
    public static void setFileDetails(String filePath, String fileName,
            String fileSign, int fileSize, long timeStamp,
            String checkSum, int checkType)
    {
        UpgradeController.filePath = filePath;
        UpgradeController.fileName = fileName;
        UpgradeController.fileSign = fileSign;
        UpgradeController.fileSize = fileSize;
        UpgradeController.timeStamp = timeStamp;
        UpgradeController.checkSum = checkSum;
        UpgradeController.checkType = checkType;
        // As in setFilePath, the length is re-read from the file, so fileSize and fileLength can
        // differ.
        if (!TextUtils.isEmpty(UpgradeController.filePath))
        {
            File file = new File(UpgradeController.filePath);
            if (file != null)
            {
                fileLength = file.length();
            }
        }
    }
    
    /**
     * 分包发送.
     */
    public void sendFilePage()
    {
        // Examples: a configured pageSize of 300 in login mode 2 gives 240, 300 in any other mode
        // gives 112, and 100 in any other mode stays 100.
        int pageSize = 112;
        // 分包大小上限：登录模式 2 为 240，其余为 112
        if (2 == MyApplication.getLoginMode())
        {
            if (UpgradeController.pageSize <= 240)
            {
                if (UpgradeController.pageSize < 240)
                {
                    pageSize = UpgradeController.pageSize;
                }
                else if (UpgradeController.pageSize == 240)
                {
                    pageSize = 240;
                }
                else
                {
                    pageSize = 0;
                }
            }
            else
            {
                pageSize = 240;
            }
        }
        else
        {
            if (UpgradeController.pageSize <= 112)
            {
                if (UpgradeController.pageSize < 112)
                {
                    pageSize = UpgradeController.pageSize;
                }
                else if (UpgradeController.pageSize == 112)
                {
                    pageSize = 112;
                }
            }
            else
            {
                pageSize = 112;
            }
        }
        
        MyApplication.getInstance().setSmartLoggerVersion(12);
        // totalBlocks is recomputed on every page from the page size chosen above and fileLength.
        totalBlocks = UpgradeFileUtil.countBlocks(pageSize, fileLength);
        // sentIndex is 1-based here. With 112-byte pages, the third call makes sentIndex 3 and
        // reads bytes 224 up to 336, and the frame index passed on is 2.
        sentIndex++;
        int pageStart = pageSize * (sentIndex - 1);
        long pageEnd = sentIndex * (long) pageSize;
        // The final page ends at fileLength rather than a full page; for example, a 300-byte file
        // split into 3 pages of 112 sends bytes 224 to 300 last.
        if (sentIndex == totalBlocks)
        {
            pageEnd = fileLength;
            lastBlock = true;
        }
        try
        {
            progressListener.onProgress(totalBlocks + "", sentIndex + "");
        }
        catch (Exception e)
        {
            LogUtils.logInfo(e.getMessage() + "");
        }
        byte[] body = UpgradeFileUtil.readFileRange(new File(
                UpgradeController.filePath), pageSize, pageStart, pageEnd, lastBlock);
        // A failed read ends the whole transfer instead of sending an empty page.
        if (body == null)
        {
            stopOnUnreadableFile();
            return;
        }
        // The frame is only built here. executeCommand sends it after this method returns, and
        // later ticks resend it until sendState changes.
        currentRequest = FrameBuilder.buildFrameData(
                body, UpgradeController.fileName, sentIndex - 1);
       
        
    }
    
    /**
     * Ends a transfer whose file can no longer be read: nothing more is sent, and the upgrade
     * fails as it does when the resend limit is reached.
     */
    private void stopOnUnreadableFile()
    {
        // State 2 makes executeCommand skip the send that would follow, and stopping the timer
        // ends any later ticks.
        sendState = 2;
        stopTimer();
        Intent intent = new Intent();
        intent.setAction("com.huawei.upgrade.timeout");
        MyApplication.getLocalBroadcastManager().sendBroadcast(intent);
    }
    
    /**
     * 大包模式下按帧发送文件数据.
     */
    public void sendBlocks()
    {
        MyApplication.getInstance().setSmartLoggerVersion(120);
        
        // Frames use the frameLength chosen in startTimer. After a first run, if UpgradeHandler
        // lists missing frames, only those frames are resent; otherwise sendRemaining sends the
        // next run of up to 64 frames. A query frame is prepared afterwards.
        totalBlocks = UpgradeFileUtil.countBlocks(frameLength, fileLength);
        if (sentIndex > 0 && UpgradeHandler.missingFrames != null
                && UpgradeHandler.missingFrames.size() > 0)
        {
            for (int i = 0; i < UpgradeHandler.missingFrames.size(); i++)
            {
                if (sendState == 2)
                {
                    break;
                }
                // Missing-frame entries are offsets within the last run. For example, with
                // sentIndex 128 and blockIndex 64, entry 5 resends frame 128 - 64 + 5 = 69.
                int frameIndex = sentIndex - blockIndex
                        + UpgradeHandler.missingFrames.get(i).intValue();
                
                int frameStart = frameIndex * frameLength;
                int nextFrameIndex = frameIndex + 1;
                int frameEnd = nextFrameIndex * frameLength;
                // The file's final frame ends at fileLength instead of a full frameLength.
                if (nextFrameIndex == totalBlocks)
                {
                    frameEnd = (int) fileLength;
                    lastBlock = true;
                }
                // An index past the file's last frame ends the loop, so any later entries in the
                // list are not resent.
                if (frameIndex >= totalBlocks)
                {
                    break;
                }
                // The whole file is read into fileData on first use, or when the cached data is
                // shorter than this frame's end, and is then reused for the following frames.
                if (fileData == null || fileData.length < frameEnd)
                {
                    fileData = UpgradeFileUtil.readFileHead(new File(
                            UpgradeController.filePath), (int) fileLength);
                }
                byte[] packageData = Arrays.copyOfRange(fileData,
                        frameStart, frameEnd);
                
                setCommandCount(0);
                currentRequest = FrameBuilder.buildDataFrame(
                        packageData, UpgradeController.fileName, frameIndex,
                        packageData.length);

                try
                {
                    // 发送间隔休眠
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException e)
                {
                    
                }
                // State is checked again after the sleep, so a stop that arrives during the gap
                // sends nothing more.
                if (sendState == 2)
                {
                    break;
                }
                sendState=1;
                // The frame goes straight to the data client rather than through the timer's
                // resend path.
                sendCommandWithTimeout(currentRequest);
                // Cancelling the timer from inside its own task lets this run carry on to the end
                // while no later tick fires. The first frame does the cancelling; later frames
                // find no timer.
                UpgradeController.getInstance().stopTimer();
            }
        }
        else
        {
            // A fresh run starts its count at 0 so that sendRemaining stops after 64 frames.
            blockIndex = 0;
            sendRemaining(frameLength);
        }
        // On a stop, the link is disconnected and no query frame is built or scheduled.
        if (sendState == 2)
        {
            if (bluetoothManager != null)
            {
                bluetoothManager.disconnect();
            }
            
            LogUtils.logInfo("has stop update version");
            return;
        }
        {
            try
            {
                // 发送完毕之后，睡眠150MS再发送查询帧
                Thread.sleep(150);
            }
            catch (InterruptedException e)
            {
                
            }
        }
        // From here the query frame becomes the current request with a fresh send count.
        setCommandCount(0);
        MyApplication.getInstance().setSmartLoggerVersion(121);
        currentRequest = FrameBuilder.buildQueryFrame();
        timer = new Timer();
        timerTask = new CommandTimerTask(timerCommand);
        // The first tick comes after timePeriod rather than at once. timerCommand holds -1, and
        // sendState is 1 after executeCommand's own send, so each tick resends the query frame
        // until maxResend is passed.
        timer.schedule(timerTask, timePeriod, timePeriod);
    }
    
    /**
     * Sends frames from sentIndex onwards until 64 have gone in this run, the file ends, or
     * sendState becomes 2. Example: with sentIndex 64 and 200 frames in total, it sends frames 64
     * to 127 and leaves sentIndex at 128.
     */
    private void sendRemaining(int frameLength)
    {
        for (int s = sentIndex; s < totalBlocks && sendState != 2; s++)
        {
            blockIndex++;
            int frameStart = s * frameLength;
            int frameEnd = (s + 1) * frameLength;
            if ((s + 1) == totalBlocks)
            {
                frameEnd = (int) fileLength;
                lastBlock = true;
            }
            try
            {
                // Progress is reported with the 1-based frame number, so frame 0 shows as 1.
                progressListener.onProgress(totalBlocks + "", (s + 1) + "");
            }
            catch (Exception e)
            {
                LogUtils.logInfo(e.getMessage() + "");
            }
            if (fileData == null || fileData.length < frameEnd)
            {
                fileData = UpgradeFileUtil.readFileHead(new File(
                        UpgradeController.filePath), (int) fileLength);
            }
            byte[] packageData = Arrays.copyOfRange(fileData, frameStart,
                    frameEnd);
            setCommandCount(0);
            currentRequest = FrameBuilder.buildDataFrame(
                    packageData, UpgradeController.fileName, s,
                    packageData.length);
            
            try
            {
                // 发送间隔休眠
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException e)
            {
            }
            if (sendState == 2)
            {
                break;
            }
            sendState=1;
            sendCommandWithTimeout(currentRequest);
            UpgradeController.getInstance().stopTimer();
            // sentIndex moves forward only at the end of a run or of the file, so a stop part-way
            // through a run leaves it at the run's start.
            if (blockIndex == 64)
            {
                sentIndex = s + 1;
                return;
            }
            if (s == totalBlocks - 1)
            {
                sentIndex = s + 1;
            }
        }
    }
    
    /**
     * @param request
     *            request
     */
    public void sendCommand(ByteStream request)
    {
        // Each send counts towards the resend limit. If something else has changed the channel
        // marker, it is set back to "loadfile" before the bytes go out through the Bluetooth
        // sender.
        commandCount ++;
        byte[] buf = request.copyData();
        if (!MyApplication.getInstance().getIpAddress2().equalsIgnoreCase("loadfile"))
        {
            LogUtils.logInfo("#### sendCommand RWFunction is not LOAD_FILE");
            MyApplication.getInstance().setIpAddress("loadfile");
        } 
        bluetoothManager.sendBytes(buf);
    }
    
    /**
     * @param request
     *            request
     */
    public void sendCommandWithTimeout(ByteStream request)
    {
        // Counts the send and checks the channel as sendCommand does, but the bytes go out through
        // the app's data client with sleepTime as the second argument.
        commandCount ++;
        byte[] buf = request.copyData();
        if (!MyApplication.getInstance().getIpAddress2().equalsIgnoreCase("loadfile"))
        {
            LogUtils.logInfo("#### sendCommand RWFunction is not LOAD_FILE");
            MyApplication.getInstance().setIpAddress("loadfile");
        } 
        
        MyApplication.getInstance().getDataClient().sendWithoutCheck(buf, sleepTime, null);
    }
    
    /**
     * A non-static inner class so that it can call the singleton's sendCommand and stopTimer. It
     * keeps the command it was created for, while the frame, counters and state it uses are the
     * outer class's static fields.
     */
    private class CommandTimerTask extends TimerTask
    {
        /**
         * command.
         */
        private int command;
        
        /**
         * CommandTimerTask.
         * @param command command
         */
        public CommandTimerTask(int command)
        {
            this.command = command;
        }
        
        public void run()
        {
            // With maxResend 3, ticks that see counts 0 to 3 all send, and the fifth tick sees 4
            // and stops, so a command goes out at most four times.
            if (commandCount <= maxResend)
            {
                if (sendState == 0)
                {
                    executeCommand();
                }
                else if (sendState == 1)
                {
                    // 重发当前指令
                     UpgradeController.this.sendCommand(currentRequest);
                }
            }
            else
            {
                // 达到最大重发次数，取消计时器
                if (command != 15)
                {
                    LogUtils.logInfo("#### resend over 3 times!");
                    // 应该发送广播,通知界面通信异常,
                    Intent intent = new Intent();
                    intent.putExtra("count", commandCount);
                    intent.setAction("com.huawei.upgrade.timeout");
                    MyApplication.getLocalBroadcastManager().sendBroadcast(intent);

                }
                // The timer is cancelled for every command, 15 included; command 15 only skips the
                // broadcast.
                timer.cancel();
            }

        }
        
        /**
         * Builds this task's frame into currentRequest and then, unless a step set sendState to 2,
         * sends it and switches to resend state. Commands 11 and 110 also reset the transfer's
         * progress, and command 12 sends or builds the next data.
         */
        private void executeCommand()
        {
            switch (command)
            {
                case 8:
                	  MyApplication.getInstance().setSmartLoggerVersion(8);
                      currentRequest = FrameBuilder.buildSoftFrame(fileInfo);
                	
                    break;
                    
                case 9:
                  
                        MyApplication.getInstance().setSmartLoggerVersion(9);
                        currentRequest = FrameBuilder.buildUpgradeFrame(UpgradeController.fileInfo,UpgradeController.fileType);
                        
                  
                    break;
                    
                case 13:
                    MyApplication.getInstance().setSmartLoggerVersion(13);
                    
                    // Commands 13, 14 and 15 each build a different frame in big-package mode and
                    // in page mode.
                    if (InverterUpdateActivity.isBigPackage())
                    {
                        currentRequest = FrameBuilder.buildReadFrame(UpgradeController.fileName, UpgradeController.fileSize);
                    }
                    else
                    { 
                        currentRequest = FrameBuilder.buildFileOverFrame(
                                UpgradeController.filePath,
                                UpgradeController.fileName);
                       
                    }
                    break;
                case 14:
                	   
                	    MyApplication.getInstance().setSmartLoggerVersion(14);
                        if (InverterUpdateActivity.isBigPackage())
                        {
                            currentRequest = FrameBuilder.buildSignalFrame(UpgradeController.fileName);
                        }
                        else
                        { 
                            currentRequest = FrameBuilder.buildLoadActivateFrame(
                                    UpgradeController.fileName);
                           
                        }
                    
                    
                    break;
                    
                case 15:
                	
                	    MyApplication.getInstance().setSmartLoggerVersion(15);
                        if (InverterUpdateActivity.isBigPackage())
                        {
                            currentRequest = FrameBuilder.buildFixedFrame(
                                    UpgradeController.fileName);
                        }
                        else
                        { 
                            currentRequest = FrameBuilder.buildProActivateFrame(
                                    UpgradeController.fileName);
                           
                        }
                   
                    
                    
                    break;
                    
                case 110:
                    MyApplication.getInstance().setSmartLoggerVersion(110);
                    MyApplication.getInstance().setSessionId(
                            UpgradeController.filePath);
                    // Starting a transfer resets progress so that the data command counts from the
                    // first block again.
                    sentIndex = 0;
                    lastBlock = false;
                    // 获取当前设备的类型
                    String typeCode = null;
                    Map<Integer, String> codeMap = new HashMap<Integer, String>();
                    fillCodeMap(codeMap);
                    // A device type with no entry gives a null typeCode, which is passed on
                    // unchanged.
                    typeCode = codeMap.get(MyApplication.getDeviceType());
                    codeMap.clear();
                    
                    // The frame carries 64, the same number of frames that sendRemaining sends per
                    // run, and the frameLength chosen in startTimer.
                    currentRequest = FrameBuilder.buildRequestFrame(
                            UpgradeController.checkType, 64,
                            typeCode, UpgradeController.frameLength);
                    break;
                    
                case 16:
                    currentRequest = FrameBuilder.buildVersionFrame(
                            UpgradeController.fileName);
                    break;
                    
                
                case 11:
                	  MyApplication.getInstance().setSmartLoggerVersion(11);
                	  MyApplication.getInstance().setSessionId(
                	          UpgradeController.filePath);
                	  sentIndex = 0;
                	  lastBlock = false;
                      if (InverterUpdateActivity.isBigPackage())
                    {
                        // Big-package mode reads the whole file into fileData up front; a failed
                        // read stops the transfer before anything is sent.
                        fileData = UpgradeFileUtil.readFileHead(new File(
                                UpgradeController.filePath), (int) fileLength);
                        if (fileData == null)
                        {
                            stopOnUnreadableFile();
                            break;
                        }
                        if (UpgradeController.fileSign == null)
                        {
                            UpgradeController.fileSign = "";
                        }
                        // The frame carries the checksum, signature, timestamp and size stored by
                        // setFileDetails, together with the current frameLength.
                        currentRequest = FrameBuilder.buildFileFrame(
                                UpgradeController.fileName, UpgradeController.checkSum,
                                UpgradeController.fileSign, 
                                UpgradeController.timeStamp, 224L, 
                                UpgradeController.fileSize, UpgradeController.frameLength);
                    }
                      else if (2 == MyApplication.getLoginMode())
                    {
                        // Page mode announces the page-size cap that sendFilePage applies: 240 in
                        // login mode 2 and 112 otherwise.
                        currentRequest = FrameBuilder.buildLoadFrame(
                                UpgradeController.fileLength,
                                UpgradeController.fileName, 
                                240L);
                      }
                    else
                    {
                        currentRequest = FrameBuilder.buildLoadFrame(
                                UpgradeController.fileLength,
                                UpgradeController.fileName, 
                                112L);
                    }
                  
                	
                    break;
                    
                case 12:
                    // 重发下一个数据包
                    if (InverterUpdateActivity.isBigPackage())
                    {
                        // sendBlocks sends its data frames itself and leaves the query frame in
                        // currentRequest, whereas sendFilePage only builds the next page.
                        sendBlocks();
                    }
                    else
                    {
                        sendFilePage();
                    }
                    
                    break;
                
                default:
                    
                    LogUtils.logInfo("default case.");
                    break;
            }
            // A state of 2 set by any step above, such as an unreadable file, skips the send.
            if (sendState == 2)
            {
                return;
            }
            // State 1 means later ticks resend this frame. After command 12 in big-package mode
            // the frame sent here is the query frame, which the timer from sendBlocks then resends
            // after timePeriod.
            sendState = 1;
            UpgradeController.this.sendCommand(currentRequest);
        }
    }
    
    /**
     * 定义升级监听.
     */
    public interface ProgressListener
    {
        /**
         * @param max
         *            max
         * @param progress
         *            progress
         */
        void onProgress(String max, String progress);
    }
}
