/*
 * Sends discovery requests over UDP and reports inverters to a Listener. start with five arguments
 * builds the request, opens a UdpManager with a 3000 ms receive timeout and stores the attempt
 * count, interval and optional ESN; start(Listener), which needs it to have run first, resets
 * counters and posts the first attempt. Without an ESN every reply goes to onFound and attempts
 * repeat until maxAttempts have ended; with an ESN only the matching reply is reported, and it
 * stops the search. Listener calls are posted to the constructor's handler.
 */
package com.huawei.udp.inverter;

import android.os.Handler;

import com.huawei.app.sdk.base.log.Logger;

import java.net.InetSocketAddress;

public class UdpFinder
{
    private UdpManager udpManager;

    private byte[] packet;

    private String expectedEsn;

    private int maxAttempts;

    private int intervalMs;

    private int attempts;

    private boolean found;

    private boolean matched;

    /**
     * Find mode: each parsed reply sets found and is posted to onFound, so one inverter can be
     * reported once per attempt; an attempt ends only in onFailure, on a send error or receive
     * timeout.
     */
    Runnable findRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            udpManager.sendAndReceive(packet, new ReceiveCallback(handler)
            {
                @Override
                public void onReceive(byte[] data, InetSocketAddress remoteAddr)
                {
                    InverterInfo inverterInfo = InverterInfo.parse(data, remoteAddr);
                    if (inverterInfo != null)
                    {
                        Logger.debug("UdpFindInverter", "get udp" + inverterInfo);
                        found = true;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onFound(inverterInfo);
                            }
                        });
                    }
                }

                @Override
                public void onFailure()
                {
                    onAttemptDone(true);
                }
            });
        }
    };

    Runnable matchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            udpManager.sendAndReceive(packet, new ReceiveCallback(handler)
            {
                @Override
                public void onReceive(byte[] data, InetSocketAddress remoteAddr)
                {
                    // After a match, later datagrams and failures are ignored so no further
                    // attempt is scheduled.
                    if (matched)
                    {
                        return;
                    }
                    InverterInfo inverterInfo = InverterInfo.parse(data, remoteAddr);
                    if (inverterInfo == null)
                    {
                        return;
                    }

                    // A reply with a different ESN is dropped without ending the attempt.
                    if (inverterInfo.getEsn().equals(expectedEsn))
                    {
                        Logger.debug("UdpFindMatch", "get udp" + inverterInfo);
                        stop();
                        matched = true;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onFound(inverterInfo);                                
                            }
                        });
                    }
                }

                @Override
                public void onFailure()
                {
                    if (matched)
                    {
                        return;
                    }
                    onAttemptDone(false);
                }
            });
        }
    };

    private Handler handler;

    public UdpFinder(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Must run before start(Listener), which uses the packet, manager and limits set here. A null
     * esn leaves expectedEsn as it was. Returns false when the socket cannot be set up.
     */
    public boolean start(String ip, int port, int count, int interval, String esn)
    {
        packet = InverterInfo.buildRequestPacket();
        udpManager = new UdpManager(ip, port, 3000);
        maxAttempts = count;
        intervalMs = interval;
        if (esn != null)
        {
            expectedEsn = esn;
        }
        return udpManager.open();
    }

    public void start(Listener listener)
    {
        this.listener = listener;
        attempts = 0;
        found = false;
        matched = false;
        scheduleNext(true);
    }

    public void stop()
    {
        handler.removeCallbacks(findRunnable);
        handler.removeCallbacks(matchRunnable);
        udpManager.close();
    }

    private void scheduleNext(boolean immediate)
    {
        if (expectedEsn != null)
        {
            postRunnable(immediate, matchRunnable);
        }
        else
        {
            postRunnable(immediate, findRunnable);
        }
    }

    private Listener listener;

    private void postRunnable(boolean immediate, Runnable runnable)
    {
        // Removing any queued copy first keeps at most one pending attempt of that kind on the
        // handler.
        handler.removeCallbacks(runnable);
        if (immediate)
        {
            handler.post(runnable);
        }
        else
        {
            handler.postDelayed(runnable, intervalMs);
        }
    }

    /**
     * With maxAttempts 3, the first two ended attempts schedule the next one intervalMs later and
     * the third ends the search: find mode just stops if any reply was seen, otherwise both modes
     * report onTimeout.
     */
    private void onAttemptDone(boolean findMode)
    {
        attempts++;
        if (attempts < maxAttempts)
        {
            scheduleNext(false);
        }
        else if (findMode)
        {
            finishIfNotFound();
        }
        else
        {
            reportFailure();
        }
    }

    private void finishIfNotFound()
    {
        if (!found)
        {
            reportFailure();
        }
        else
        {
            stop();
        }
    }

    private void reportFailure()
    {
        // Stops first so no attempt stays queued, then posts onTimeout to the listener.
        stop();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTimeout();
            }
        });
    }

    public interface Listener
    {
        void onFound(InverterInfo inverterInfo);

        void onTimeout();
    }
}
