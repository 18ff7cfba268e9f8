package com.huawei.pv.inverterapp.wifi.udp;

/**
 * Result of UdpDiscovery, run on the handler given to start.
 */
public interface DiscoverListener {
    /**
     * @param result 0 when the device answered discovery (Modbus TCP), 1 when it did not (Modbus
     *            RTU)
     */
    void onResult(int result);
}
