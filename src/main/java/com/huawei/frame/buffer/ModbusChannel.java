/*
 * Queues Modbus requests and runs them one at a time on a private handler thread, matching each
 * reply to the command in flight. Callers on any thread post into the queue through the send
 * variants, and enqueue, onTick and the posted tasks then run on that thread. Subclasses supply
 * the framing through buildFrame and parseFrame. A 100 ms tick counts toward each command's
 * timeout and resends until its attempts run out. Replies go to the command's own callback, or,
 * for commands sent without exception checking, to a listener registered for the reply's function
 * code.
 */
package com.huawei.frame.buffer;

import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.app.sdk.base.log.Logger;
import com.huawei.pv.inverterapp.wifi.protocol.ByteUtils;
import com.huawei.link.core.DataLink;
import com.huawei.link.core.DataSender;
import com.huawei.modbus.callback.ModbusCallback;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * . 特性 1.外部独立线程的命令入列 2.外部传入的回调在对应的线程得到回调
 * <p>
 * <p>
 * 3.过滤无效命令: modbus命令响应分两种(有异常响应 / 无异常响应)，处理内容分两种 （响应用函数 / 监听器回调）
 */
public abstract class ModbusChannel {
    /**
     * This is static, so it is shared by every channel. It is set after each send and cleared by
     * logOnce, so only the first frame-mismatch message per send reaches the log.
     */
    private static boolean logPending;
    protected String logTag = "modbus protocol";
    protected Command currentCommand; // 当前指令
    private LinkedList<Command> pendingCommands = new LinkedList<Command>(); // 指令队列
    /**
     * Tick period. elapsedMs grows by this on each tick, so timeouts resolve only in 100 ms steps.
     */
    private int tickMs = 100;
    private int elapsedMs; // 已流逝的周期
    private int retryCount; // 尝试次数
    /**
     * Bytes received so far for the current command. Chunks are appended until a frame parses, and
     * the buffer is reset when a command starts, is resent or times out.
     */
    private byte[] receiveBuffer;
    /**
     * Set when discardPending drops the command in flight. Its replies are then ignored, and it
     * ends at its timeout or after 1 s, whichever comes first, with no callback.
     */
    private boolean discarding; // 标记要被终止的命令
    private boolean logRaw;
    protected Handler handler;
    private HandlerThread handlerThread;
    private DataSender transport;
    /**
     * Callbacks keyed by function code, with 0x41 combined with its sub-code (see
     * parseFunctionCode). They are used only for replies to commands sent without exception
     * checking.
     */
    private Map<Integer, ModbusCallback> listeners;

    /**
     * The thread starts here and the tick loop is scheduled at once. A transport must be set
     * before the first command starts, because sendCurrent writes to it.
     */
    public ModbusChannel(String name) {
        handlerThread = new HandlerThread(name);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(tickTask, tickMs);
        transport = null;
        listeners = new HashMap<Integer, ModbusCallback>();
    }

    /**
     * Replaces any callback already held for the same function code, and always returns 0.
     */
    public int registerListener(int function, ModbusCallback callback) {
        Logger.info("", "reg command:" + Integer.toHexString(function));
        listeners.put(function, callback);
        return 0;
    }

    /**
     * ChannelLink is bound to this channel's handler and routes received bytes back into
     * onReceive.
     */
    public void setTransport(DataSender sender) {
        transport = sender;
        transport.setDataListener(new ChannelLink());
    }

    /**
     * Does nothing when the command has no listener. Otherwise onResponse is handed to the
     * listener's post rather than called directly.
     */
    private static void postToCallback(final Command command, final int errorID, final byte[] data) {
        final ModbusCallback listener = command.getListener();
        if (listener == null) {
            return;
        }

        listener.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(errorID, data);
            }
        });
    }

    /**
     * Reschedules itself before calling onTick, so once the constructor starts the loop it keeps
     * running.
     */
    Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(tickTask, tickMs);
            onTick();
        }
    };

    /**
     * 发送数据包
     *
     * @param buffer     发送包
     * @param timeOut    超时时间
     * @param maxRetries 最大重复次数
     * @param listener   回调
     * @return 状态码
     */
    public int send(byte[] buffer, int timeOut, int maxRetries, ModbusCallback listener) {
        final byte[] data = buffer;
        final int timeOutMsg = timeOut;
        final int maxRetryTimes = maxRetries;
        final ModbusCallback cbListener = listener;
        // Posted so that enqueue runs on the channel thread. The returned 0 is fixed and says
        // nothing about the reply.
        handler.post(new Runnable() {
            @Override
            public void run() {
                enqueue(data, timeOutMsg, maxRetryTimes, true, cbListener, false);
            }
        });
        return 0;
    }

    public int send(byte[] buffer, int timeOut, ModbusCallback listener) {
        // maxRetries counts total sends. With 3, a command is sent, resent twice, and then fails.
        return send(buffer, timeOut, 3, listener);
    }

    /**
     * Sends with no retries and no exception checking. The reply goes to the listener registered
     * for its function code, not to this listener. A timeout of 200 ms or less makes the channel
     * sleep that long and then move on without waiting for a reply.
     */
    public int sendWithoutCheck(byte[] buffer, int timeOut, ModbusCallback listener) {
        final byte[] data = buffer;
        final int timeOutMsg = timeOut;
        final ModbusCallback cbListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                enqueue(data, timeOutMsg, 0, false, cbListener, false);
            }
        });
        return 0;
    }

    /**
     * Like send, but the bytes go out unchanged and the listener receives the whole matched frame,
     * header or CRC included.
     */
    public int sendRaw(byte[] buffer, int timeOut, int maxRetries, ModbusCallback listener) {
        final byte[] data = buffer;
        final int timeOutMsg = timeOut;
        final int maxRetryTimes = maxRetries;
        final ModbusCallback cbListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                enqueue(data, timeOutMsg, maxRetryTimes, true, cbListener, true);
            }
        });
        return 0;
    }

    /**
     * Starts the command at once only when the channel is idle. Otherwise it waits until the
     * current one finishes or times out.
     */
    private void enqueue(final byte[] data, int timeOutMs, int maxRetries, boolean isChcked, ModbusCallback listener, boolean useRaw) {
        // 新增命令
        Command command = new Command(data, timeOutMs, maxRetries, listener);
        command.setChecksException(isChcked);
        command.setRaw(useRaw);
        pendingCommands.add(command);
        //空闲才执行
        if (currentCommand == null) {
            startNextCommand();
        }
    }

    /**
     * Must return the frame found at start, or an empty array when none matches; processBuffer
     * reads its length, so null is not allowed. It is called once per offset.
     */
    protected abstract byte[] parseFrame(ByteBuffer data, int start);

    /**
     * Builds the bytes for currentCommand, and is called for the first send and for each resend.
     */
    protected abstract byte[] buildFrame();

    /**
     * Hook run each time a queued command becomes current, before its first send.
     */
    protected void onCommandStarted() {
    }

    /**
     * Checks that the reply at start echoes the command's address byte. For checked commands it
     * also checks the function code and, for 0x41, the sub-code. cmdStart skips a header at the
     * front of the stored request. On success frameLen[0] gets every byte from start to the
     * buffer's end, so trailing bytes count as part of the frame.
     */
    static boolean checkFrame(Command command, ByteBuffer data, int start, int cmdStart, Integer[] frameLen) {
        /*
         * validate address and func code
         */
        if (data.capacity() < start + 3) {
            logOnce(String.format("data len too short %d", data.capacity() - start));
            return false;
        }
        byte[] cmd = command.getData();
        if (cmd[cmdStart + 0] != data.get(start + 0)) {
            logOnce(String.format("address not match %d vs %d", cmd[cmdStart + 0], data.get(start + 0)));
            return false;
        }
        if (true == command.isChecksException()) {
            int func = data.get(start + 1);
            // An exception reply sets the top bit, e.g. 0x83 for a 0x03 request. Masking with 0x7F
            // gives 0x03, so normal and exception replies both match.
            if (cmd[cmdStart + 1] != (func & 0x7F)) {
                logOnce(String.format("cmd not match %d vs %d", cmd[cmdStart + 1], func));
                return false;
            }

            if (func == 0x41) {
                int subFunc = data.get(start + 2);
                if (cmd[cmdStart + 2] != subFunc) {
                    logOnce(String.format("sub cmd not match %d vs %d", cmd[cmdStart + 2], subFunc));
                    return false;
                }
            }
        }

        frameLen[0] = data.capacity() - start;

        return true;
    }

    /**
     * The function byte is signed, so 0x83 reads as -125, and masking it with 0x7f changes it.
     * That marks an error frame, and the third byte is then passed as the code with null data. A
     * byte with bit 7 clear passes the whole frame with code 0.
     */
    void dispatchResponse(byte[] frame) {
        // exception指令的处理方式
        int func = frame[1];
        if (func == (func & 0x7f)) {
            // normal frame ，回复正常指令信息
            postToCallback(currentCommand, 0, frame);
        } else {
            // error frame ， 异常回复的处理方式
            int errorCode = frame[2];
            postToCallback(currentCommand, errorCode, null);
            Logger.info("", "dispatch err:" + errorCode);
        }
    }

    /**
     * Bytes that arrive while idle are dropped, and startNextCommand is called in case the queue
     * holds work.
     */
    void onReceive(final byte[] data) {
        if (logRaw) {
            Logger.info("", "recv modbus raw <- " + ByteUtils.toHexString(data));
        }

        if (currentCommand == null) {
            Logger.info(logTag, "discard for not receiving:" + ByteUtils.toHexString(data));

            // reset first
            startNextCommand();
            return;
        }

        // Replies to a discarded command are ignored, so it ends only through onTick.
        if (discarding) {
            return;
        }
        //粘包处理--处理缓存数据
        if (receiveBuffer != null) {
            // Chunks are concatenated, so 3 bytes followed by 5 bytes give an 8-byte buffer that
            // is parsed again from offset 0.
            byte[] buffered = receiveBuffer;
            //增加数据长度
            receiveBuffer = new byte[buffered.length + data.length];
            //把原有信息写入
            System.arraycopy(buffered, 0, receiveBuffer, 0, buffered.length);
            //增加数据写入
            System.arraycopy(data, 0, receiveBuffer, buffered.length, data.length);
        } else {
            receiveBuffer = data;
        }
        processBuffer(receiveBuffer);
    }

    //粘包处理
    void processBuffer(byte[] data) {
        // Tries each offset in turn, takes the first that parses and logs any skipped leading
        // bytes. If no offset parses, the buffer is kept and extended by the next chunk.
        ByteBuffer byteData = ByteBuffer.wrap(receiveBuffer);
        // 找到一帧数据的开始位置
        for (int i = 0; i < data.length; i++) {
            byte[] frame = parseFrame(byteData, i);
            if (frame.length == 0) {
                continue;
            }
            if (i != 0) {
                Logger.info("", "not match discard: " + ByteUtils.toHexString(receiveBuffer, 0, i));
            }
            // Raw and checked commands finish on the first matched frame. Unchecked ones clear the
            // buffer but stay current, so later frames keep going to listeners until the timeout
            // ends the command.
            if (true == currentCommand.isRaw()) {
                postToCallback(currentCommand, 0, frame);
                startNextCommand();
            } else if (true == currentCommand.isChecksException()) {
                dispatchResponse(frame);
                //收到正确帧则执行下一条指令
                startNextCommand();
            } else {
                receiveBuffer = null;
                //上报
                dispatchToListener(frame);
            }
            //一帧只有一个指令反馈,结束搜索
            break;
        }

    }

    /**
     * For 0x41 the key is (0x41 << 8) | sub-code, so sub-code 0x05 gives 0x4105. Other codes use
     * the function byte alone.
     */
    private int parseFunctionCode(byte[] frame) {
        int func = 0xFF & frame[1];
        //功能码 0x41 需带上子功能码
        if (func == 0x41)
            func = (func << 8 | (0xFF & frame[2]));

        return func;
    }

    /**
     * 派分到监控器
     */
    private void dispatchToListener(final byte[] frame) {
        int functionCode = parseFunctionCode(frame);
        final ModbusCallback callback = listeners.get(functionCode);
        if (callback != null) {
            callback.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(0, frame);
                }
            });
        }
    }

    /**
     * State is cleared before the queue is read, so an empty queue leaves the channel idle.
     * onCommandStarted runs before the first send, so a subclass can set the frame serial number.
     */
    private void startNextCommand() {
        elapsedMs = 0;
        currentCommand = null;
        receiveBuffer = null;

        if (pendingCommands.size() != 0) {
            currentCommand = pendingCommands.removeFirst();
            discarding = false;

            onCommandStarted();
        }

        if (currentCommand == null) {
            return;
        }

        retryCount = 0;

        sendCurrent();

        // Unchecked commands with a timeout of 200 ms or less never wait on the tick. The handler
        // thread sleeps for the timeout and then starts the next command, so a run of such
        // commands holds the thread for the sum of their timeouts.
        if (true != currentCommand.isChecksException() && 200 >= currentCommand.getTimeoutMs()) {
            try {
                Thread.sleep(currentCommand.timeoutMs);
            } catch (InterruptedException e) {
            }

            startNextCommand();
        }
    }

    private void sendCurrent() {
        byte[] frame = buildFrame();
        transport.write(frame);
        if (logRaw) {
            Logger.info("", "send modbus raw -> " + ByteUtils.toHexString(frame));
        }

        // Re-arms logOnce so that one mismatch message can be logged for this send.
        logPending = true;
    }

    private void onTick() {
        // 空闲命令
        if (currentCommand == null) {
            return;
        }

        elapsedMs += tickMs;
        // With a timeout of 500, the tick at 500 is not enough and the tick at 600 triggers. A
        // discarded command also ends at 1100 even when its own timeout is longer.
        if (elapsedMs > currentCommand.getTimeoutMs() || (true == discarding && elapsedMs > 1000)) {
            if (true == discarding && elapsedMs > 1000) {
                Logger.info("", "read timeout for discard");
            }

            // time out handling
            retryCount++;
            if (receiveBuffer != null) {
                Logger.info("", "time out discard: " + ByteUtils.toHexString(receiveBuffer));
            }

            // A discarded command is never resent, and reaching maxRetries also ends the command.
            if (!discarding && elapsedMs > currentCommand.getTimeoutMs() && retryCount < currentCommand.getMaxRetries()) {
                // retry now
                elapsedMs = 0;
                receiveBuffer = null;
                sendCurrent();
            } else {
                // finish with timeout
                retryCount = 0;
                elapsedMs = 0;

                // Only checked commands report the timeout, as error 131073. Unchecked ones end
                // without a callback.
                if (currentCommand.isChecksException()) {
                    onReadTimeout();
                }

                startNextCommand();
            }
        }
    }

    void onReadTimeout() {
        Logger.info("", String.format("didReadTimeout"));
        if (!discarding) {
            postToCallback(currentCommand, 131073, null);
        }
    }

    /**
     * 排空队列里面的命令 ，目前用于切换模式
     */
    public void discardPendingAsync() {
        // Posted, so the discard runs after tasks already queued on the handler, including sends
        // made before this call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                discardPending();
            }
        });
    }

    /**
     * Drops queued commands. The command in flight is only flagged, so it still runs until its
     * reply or timeout. Runs on the handler thread.
     */
    void discardPending() {
        for (Command command : pendingCommands) {
            String log = String.format("discard %s timeout %d", ByteUtils.toHexString(command.getData()), command.getTimeoutMs());
            Logger.info("", log);
        }

        pendingCommands.clear();

        if (currentCommand != null) {
            discarding = true;
        }
    }

    /**
     * Null data logs nothing. With shouldTrunc set, the data's full length is appended after the
     * hex.
     */
    private void logBytes(byte[] data, boolean shouldTrunc, String desc) {

        if (data == null) {
            return;
        }

        if (shouldTrunc == false) {
            Logger.info("", desc + ByteUtils.toHexString(data));
        } else {
            // 4 byte log
            byte[] logBuf = new byte[data.length];
            System.arraycopy(data, 0, logBuf, 0, data.length < 4 ? data.length : 4);

            Logger.info("", desc + ByteUtils.toHexString(logBuf) + "*** len:" + data.length);
        }
    }

    public void logSent(byte[] buffer, boolean shouldTrunc) {
        logBytes(buffer, shouldTrunc, "modbus send -> ");
    }

    public void logReceived(byte[] buffer, boolean shouldTrunc) {
        logBytes(buffer, shouldTrunc, "modbus recv <- ");
    }

    /**
     * Logs only when a send has happened since the last logged message, so repeated parse attempts
     * on one reply log at most one line.
     */
    static void logOnce(String msg) {
        if (ModbusChannel.logPending) {
            Logger.info("", msg);
            ModbusChannel.logPending = false;
        }
    }

    /**
     * Adapter that forwards transport data to onReceive; it is built with the channel's handler.
     */
    private class ChannelLink extends DataLink {
        public ChannelLink() {
            super(handler);
        }

        @Override
        public void onReceive(byte[] data) {
            ModbusChannel.this.onReceive(data);
        }
    }

    /**
     * One queued request: the caller's bytes, its timeout, the total number of sends, the callback
     * and the mode flags.
     */
    protected static class Command {
        private byte[] data; // 命令定义
        private ModbusCallback listener; // serial数据回调
        private int timeoutMs; // 超时时间（毫秒）
        private int maxRetries; // 最大尝试
        private boolean checksException; // 检查异常响应
        private boolean raw = false;

        Command(byte[] data, int timeoutMs, int maxRetries, ModbusCallback listner) {
            this.data = data;
            this.listener = listner;
            this.timeoutMs = timeoutMs;
            this.checksException = false;
            this.maxRetries = maxRetries;
        }

        /**
         * Returns a copy, so frame builders cannot change the stored request between resends.
         */
        public final byte[] getData() {
            return data.clone();
        }

        public int getMaxRetries() {
            // setting retry times 0, means timeout
            return maxRetries;
        }

        public int getTimeoutMs() {
            return timeoutMs;
        }

        public ModbusCallback getListener() {
            return listener;
        }

        public boolean isChecksException() {
            return checksException;
        }

        public void setChecksException(boolean checksException) {
            this.checksException = checksException;
        }

        public boolean isRaw() {
            return raw;
        }

        public void setRaw(boolean raw) {
            this.raw = raw;
        }

    }
}
