/*
 * Runs UDP send and receive on its own HandlerThread for one host and port. open resolves the
 * host, binds a reusable socket to the same port number locally with the given receive timeout and
 * starts the thread; sendAndReceive queues a send message, and a successful send queues a receive
 * loop on the same thread. The loop hands each datagram not sent from the local IP to the current
 * ReceiveCallback and ends on a timeout or I/O error, which it reports as onFailure. close quits
 * the thread and closes the socket.
 */
package com.huawei.udp.inverter;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.huawei.app.sdk.base.log.Logger;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.wifi.ConnectService;
import com.huawei.pv.inverterapp.wifi.protocol.ByteUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class UdpManager
{
    private HandlerThread thread;

    private Handler handler;

    private Message pendingMessage;

    private DatagramSocket socket;

    private InetAddress address;

    private String host;

    private int port;

    private int timeout;

    private ReceiveCallback callback;

    private boolean stopped;

    public UdpManager(String host, int port, int timeout)
    {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    // 初始化UDP
    public boolean open()
    {
        try
        {
            // Host resolution comes first, so an unknown host fails before any socket is made.
            address = InetAddress.getByName(host);
            if (socket == null || socket.isClosed())
            {
                socket = new DatagramSocket(null);
                socket.setSoTimeout(timeout);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port));
            }

            // Each open starts a new thread in place of the last; an open socket is reused.
            startThread();
            return true;
        }
        catch (Exception e)
        {
            // Only a socket that never got bound is discarded; a bound one is kept for the next
            // open.
            if (socket != null && !socket.isBound())
            {
                socket.close();
                socket = null;
            }
            Logger.error("UdpManager", "UDP INIT", e);
            return false;
        }
    }

    public void sendAndReceive(byte[] sendPacket, ReceiveCallback callback)
    {
        // handler exists only after open has started the thread. Only one callback is kept, so
        // datagrams from a loop still running go to the newest callback.
        this.callback = callback;
        pendingMessage = handler.obtainMessage(0, sendPacket);
        handler.sendMessage(pendingMessage);
    }

    public void close()
    {
        // Closing the socket makes a blocked receive throw, which ends the receive loop and is
        // reported through notifyFailure like any other I/O error.
        thread.quit();

        stopped = true;
        if (socket != null)
        {
            if (socket.isConnected())
            {
                socket.disconnect();
            }
            socket.close();
        }
    }

    private void startThread()
    {
        // The old looper is quit and a new handler replaces the old one, so messages still queued
        // on the old thread do not run.
        if (thread != null)
        {
            thread.quit();
        }
        thread = new HandlerThread("UdpManagerMainThread");
        thread.start();
        handler = new Handler(thread.getLooper(), new MessageHandler());
    }

    private static final int SEND_UPD_MSG = 0;

    private static final int RECV_UDP_MSG = 1;

    private class MessageHandler implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Matches the what value 0 that sendAndReceive passes to obtainMessage.
                case SEND_UPD_MSG:
                    byte[] buffer = (byte[]) msg.obj;

                    // 发送udp报文
                    try
                    {
                        sendPacket(buffer);
                        // Any queued receive request is dropped first, so one receive loop follows
                        // each send; it runs after this message returns, on the same thread.
                        handler.removeMessages(RECV_UDP_MSG);
                        handler.sendEmptyMessage(RECV_UDP_MSG);
                    }
                    catch (IOException e)
                    {
                        notifyFailure();
                        Logger.error("UdpManager", "SEND_UPD_MSG", e);
                    }
                    break;
                case RECV_UDP_MSG:
                    receiveLoop();
                    break;
            }
            // Returning false also lets the Handler's own handleMessage run.
            return false;
        }
    }

    private void sendPacket(byte[] buffer) throws IOException
    {
        DatagramPacket dp = new DatagramPacket(buffer, buffer.length, address, port);
        if (socket != null)
        {
            Logger.debug("UdpManager", "udp send -> " + ByteUtils.toHexString(buffer));
            socket.send(dp);
        }
        else
        {
            Logger.info("UdpManager", "UdpSocket is null");
        }
    }

    /**
     * Blocks this thread until receiveOne signals the end, so later send messages wait behind the
     * loop until a timeout or error.
     */
    private void receiveLoop()
    {
        stopped = false;
        while (!stopped)
        {
            stopped = receiveOne();
        }
    }

    /**
     * 接收置位后，同时返回true表示终止udp接收
     *
     * @return 终止信号
     */
    private boolean receiveOne()
    {
        // DatagramPacket cuts datagrams longer than 1024 bytes to the buffer size; the copy below
        // uses the received length, e.g. 30 bytes for a 30-byte reply.
        byte[] recvByte = new byte[1024];
        DatagramPacket pack = new DatagramPacket(recvByte, recvByte.length);

        try
        {
            socket.receive(pack);
            InetSocketAddress remoteAddr = (InetSocketAddress) pack.getSocketAddress();

            // 获取发送消息设备的IP地址
            String ip = remoteAddr.getAddress().getHostAddress();
            String port = String.valueOf(remoteAddr.getPort());

            // 过滤本机发送的消息，不处理
            String myIP = ConnectService.getLocalIp(MyApplication.getInstance());
            // Datagrams whose source IP equals the local IP are skipped without ending the loop.
            if (!ip.equals(myIP))
            {
                byte[] recMsgByte = new byte[pack.getLength()];
                System.arraycopy(recvByte, 0, recMsgByte, 0, pack.getLength());
                Logger.info("UdpManager", "udp recv <- " + ByteUtils.toHexString(recMsgByte) + " ip = " + ip + " port = " + port);
                dispatchReceived(recMsgByte, remoteAddr);
            }
            return false;
        }
        catch (SocketTimeoutException e)
        {
            // The timeout set in open ends the loop and counts as a failure for the caller.
            notifyFailure();
            return true;
        }
        catch (IOException e)
        {// 接收消息出错
            notifyFailure();
            Logger.error("UdpManager", "recvUdpMsg", e);
            return true;
        }
    }

    private void dispatchReceived(final byte[] data, final InetSocketAddress remoteAddr)
    {
        // Both notifications go to the callback's own post instead of being called on this receive
        // thread.
        callback.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onReceive(data, remoteAddr);                
            }
        });
    }

    private void notifyFailure()
    {
        callback.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onFailure();                
            }
        });
    }
}
