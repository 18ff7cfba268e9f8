/*
 * Models an inverter found over UDP and builds and reads the discovery packets. buildRequestPacket
 * makes the 12-byte request: four 'Z' bytes, a zero, 'A', ':', command 0x04 and the local IPv4
 * address from ConnectService. parse turns a reply of at least 29 bytes whose byte 7 is 0x16 into
 * an instance carrying the sender's IP and port, an access flag, the ESN and an optional access
 * type.
 */
package com.huawei.udp.inverter;

import android.util.Log;

import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.wifi.ConnectService;
import com.huawei.pv.inverterapp.wifi.protocol.ByteUtils;

import java.net.InetSocketAddress;
import java.util.Arrays;

public class InverterInfo
{
    // 逆变器名称
    public String name;

    // 逆变器编号
    public String inverterNo;

    private String ip;

    private String port;

    // UDP响应包中，寻找逆变器命令字
    private static final byte CMD_FIND_INVERTER = (byte) 0x16;

    // UDP请求包中，寻找逆变器命令字
    private static final byte CMD_REQ_FIND_INVERTER = (byte) 0x04;

    // 逆变器ESN号
    private String esn;

    private boolean allowAccess;

    // 接入方式标识
    private byte accessType;

    public void setAccessType(byte accessType)
    {
        this.accessType = accessType;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getEsn()
    {
        return esn;
    }

    public void setEsn(String esn)
    {
        this.esn = esn;
    }

    public boolean isAllowAccess()
    {
        return allowAccess;
    }

    public void setAllowAccess(boolean allowAccess)
    {
        this.allowAccess = allowAccess;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    @Override
    public String toString()
    {
        return "InverterInfo{" + "name='" + name + '\'' + ", no='" + inverterNo + '\'' + ", ip='" + ip + '\'' + ", esn='" + esn + '\'' + ", isAllowAccess=" + allowAccess
            + ", accessType=" + accessType + '}';
    }

    /**
     * Returns null for null or short data and for any command byte other than 0x16; being static
     * synchronized, concurrent parses run one at a time.
     */
    static synchronized InverterInfo parse(byte[] data, InetSocketAddress addr)
    {
        if (data == null || data.length < 29)
        {
            return null;
        }

        InverterInfo inverter = new InverterInfo();
        String addressIP = addr.getAddress().getHostAddress();

        // A packet with the request command 0x04 has the sender IP in bytes 8 to 11; it is only
        // compared with the source address and logged, after which the check below returns null
        // for it.
        if (ByteUtils.unsignedByte(data[7]) == CMD_REQ_FIND_INVERTER)
        {
            int ivalue = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 8, 12));
            String addressIp = ByteUtils.intToIp(ivalue); // 逆变器的IP地址

            Log.d("InverterInfo", "Relink receive packet addressIp:" + addressIp + ",addressIp:" + addressIP);

            if (!(addressIP.equals(addressIp)))
            {
                Log.e("InverterInfo", "Recv udp ip not equal");
            }
        }
        if (ByteUtils.unsignedByte(data[7]) != CMD_FIND_INVERTER)
        {
            return null;
        }
        inverter.setIp(addressIP);
        inverter.setPort(String.valueOf(addr.getPort())); // 设置端口

        // 该逆变器是否被访问
        if (data[8] == 0x00)
        {
            inverter.setAllowAccess(true);
        }
        else
        {
            Log.i("InverterInfo", "inverter has accessed");
            inverter.setAllowAccess(false);
        }

        // 逆变器的ESN
        try
        {
            // The ESN is byte 9 up to but not including the last byte, read as ASCII and trimmed;
            // a 29-byte reply gives 19 bytes, indexes 9 to 27.
            inverter.setEsn(new String(data, 9, data.length - 10, "ASCII").trim());
            Log.i("InverterInfo", "ESN:" + new String(data, 9, data.length - 10, "ASCII").trim());
        }
        catch (Exception e)
        {
            Log.e("InverterInfo", "MsgBroadcastReceiver udp", e);
        }
        // Byte 29 exists only in replies longer than 29 bytes; otherwise accessType keeps its
        // default 0.
        if (data.length > 29)
        {
            inverter.setAccessType(data[29]);
        }

        Log.i("InverterInfo", "recv udp: " + ByteUtils.toHexString(data));

        return inverter;
    }

    static byte[] buildRequestPacket()
    {
        byte[] packet = new byte[12];
        for (int i = 0; i < 4; i++)
        {
            packet[i] = (byte) 'Z';
        }
        packet[4] = 0x00;
        packet[5] = (byte) 'A';
        packet[6] = (byte) ':';
        packet[7] = CMD_REQ_FIND_INVERTER;
        // Bytes 8 to 11 take the first four bytes of the local IP, the same place parse reads the
        // sender IP from in a request.
        byte[] ipBytes = ByteUtils.ipToBytes(ConnectService.getLocalIp(MyApplication.getInstance()));
        packet[8] = ipBytes[0];
        packet[9] = ipBytes[1];
        packet[10] = ipBytes[2];
        packet[11] = ipBytes[3];

        return packet;
    }
}
