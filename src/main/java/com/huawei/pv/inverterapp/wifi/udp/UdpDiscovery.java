package com.huawei.pv.inverterapp.wifi.udp;

import android.content.Context;
import android.os.Handler;

import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.wifi.ConnectService;
import com.huawei.pv.inverterapp.wifi.protocol.ByteUtils;
import com.huawei.udp.inverter.InverterInfo;
import com.huawei.udp.inverter.UdpFinder;

/**
 * Finds out over UDP which Modbus framing the WLAN device speaks. The request goes to the same
 * peer that ConnectService connects to, (phone IP & netmask) + 1, on the device's port
 * (DeviceUtil.getServerPort). A device that answers speaks Modbus TCP; one that stays silent for
 * the one attempt (3 s) is taken to speak Modbus RTU.
 */
public class UdpDiscovery {
    private static UdpDiscovery instance;

    private UdpFinder finder;

    public static synchronized UdpDiscovery getInstance() {
        if (instance == null) {
            instance = new UdpDiscovery();
        }
        return instance;
    }

    /**
     * Starts one discovery; a discovery still running is stopped first.
     *
     * @param context context
     * @param handler handler that runs the listener
     * @param listener gets the result once
     */
    public synchronized void start(Context context, Handler handler, final DiscoverListener listener) {
        if (finder != null) {
            finder.stop();
        }
        String localIp = ConnectService.getLocalIp(context);
        String mask = ConnectService.getSubnetMask();
        int peer = (ByteUtils.bytesToInt(ByteUtils.ipToBytes(localIp))
            & ByteUtils.bytesToInt(ByteUtils.ipToBytes(mask))) + 1;
        String peerIp = ByteUtils.intToIp(peer);
        // A "serverHost" setting names the device directly, as in ConnectService.scanSubnet.
        if (!DeviceUtil.getServerHost().isEmpty()) {
            peerIp = DeviceUtil.getServerHost();
        }
        LogUtils.logInfo("udp discovery to " + peerIp);
        finder = new UdpFinder(handler);
        if (!finder.start(peerIp, DeviceUtil.getServerPort(), 1, 1000, null)) {
            // A finder whose socket did not open has nothing to stop.
            finder = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(1);
                }
            });
            return;
        }
        finder.start(new UdpFinder.Listener() {
            private boolean reported;

            @Override
            public void onFound(InverterInfo inverterInfo) {
                // Several devices may answer; the first answer decides.
                if (!reported) {
                    reported = true;
                    listener.onResult(0);
                }
            }

            @Override
            public void onTimeout() {
                if (!reported) {
                    reported = true;
                    listener.onResult(1);
                }
            }
        });
    }
}
