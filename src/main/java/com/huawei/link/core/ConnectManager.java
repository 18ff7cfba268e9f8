package com.huawei.link.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.app.sdk.base.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects the link of the current channel (Wi-Fi, Bluetooth or USB) with a retry policy, reports
 * the outcome to one ConnectCallback, and reconnects when a connected link breaks. State changes
 * and retries run on one HandlerThread, in order.
 */
public class ConnectManager {
    /**
     * Reported to onFailure when the link gives no status of its own.
     */
    public static final int ERR_CONNECT_FAIL = 65793;

    private static final String TAG = "ConnectManager";

    private static ConnectManager instance;

    private final Handler handler;

    private final List<StateLink> stateListeners = new ArrayList<StateLink>();

    private Channel channel;

    private ConnectCallback callback;

    /**
     * Total attempts per connect, the first one included.
     */
    private int retryTimes = 1;

    private int retryIntervalMs;

    private int attempts;

    private boolean connecting;

    private volatile boolean connected;

    private boolean disconnected;

    private final StateLink linkState;

    private final Runnable attemptTask = new Runnable() {
        @Override
        public void run() {
            attempt();
        }
    };

    private ConnectManager() {
        HandlerThread thread = new HandlerThread("LinkConnectManager");
        thread.start();
        handler = new Handler(thread.getLooper());
        linkState = new StateLink(handler) {
            @Override
            public void onStateChanged(ConnectState state) {
                onLinkState(state);
            }
        };
    }

    public static synchronized ConnectManager getInstance() {
        if (instance == null) {
            instance = new ConnectManager();
        }
        return instance;
    }

    /**
     * Makes the channel current. The link of a previous, different channel is disconnected.
     *
     * @param newChannel channel to drive
     */
    public void setChannel(final Channel newChannel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (channel != null && newChannel != null && channel.getLink() != newChannel.getLink()) {
                    stopRetries();
                    channel.getLink().setStateListener(null);
                    channel.getLink().disconnect();
                    connected = false;
                }
                channel = newChannel;
                if (channel != null) {
                    channel.getLink().setStateListener(linkState);
                }
            }
        });
    }

    public void setConnectCallback(ConnectCallback connectCallback) {
        this.callback = connectCallback;
    }

    /**
     * @param times total attempts per connect; below 1 counts as 1
     * @param intervalMs wait between two attempts
     */
    public void setRetryPolicy(int times, int intervalMs) {
        this.retryTimes = Math.max(1, times);
        this.retryIntervalMs = intervalMs;
    }

    /**
     * Connects the current channel's link; the outcome goes to the connect callback.
     */
    public void startConnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                beginConnect();
            }
        });
    }

    /**
     * Sets the callback, then connects as startConnect does.
     *
     * @param connectCallback callback for this connect and later state changes
     */
    public void connect(ConnectCallback connectCallback) {
        setConnectCallback(connectCallback);
        startConnect();
    }

    /**
     * Drops the retries still waiting; an attempt already under way still reports its outcome.
     */
    public void cancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stopRetries()) {
                    final ConnectCallback cb = callback;
                    if (cb != null) {
                        cb.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onCancel();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Stops retrying and disconnects the current link. A link closed this way reports no break.
     */
    public void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopRetries();
                connected = false;
                disconnected = true;
                if (channel != null) {
                    channel.getLink().disconnect();
                }
            }
        });
    }

    /**
     * Marks the link as connected or not, for a link whose client confirms the connection itself.
     *
     * @param isConnected connection state
     */
    public void setConnected(boolean isConnected) {
        this.connected = isConnected;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Adds a listener that gets every state of the current link, on its own handler.
     *
     * @param listener state listener
     */
    public void addStateListener(StateLink listener) {
        synchronized (stateListeners) {
            stateListeners.add(listener);
        }
    }

    /**
     * Removes a listener that addStateListener added.
     *
     * @param listener state listener
     */
    public void removeStateListener(StateLink listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    private void beginConnect() {
        stopRetries();
        attempts = 0;
        connecting = true;
        disconnected = false;
        final ConnectCallback cb = callback;
        if (cb != null) {
            cb.post(new Runnable() {
                @Override
                public void run() {
                    cb.onStart();
                }
            });
        }
        attempt();
    }

    private void attempt() {
        if (channel == null) {
            Logger.info(TAG, "no channel to connect");
            connecting = false;
            notifyFailure(ERR_CONNECT_FAIL);
            return;
        }
        attempts++;
        int status = channel.getLink().connect();
        if (status != 0) {
            onAttemptFailed(status);
        }
    }

    private void onAttemptFailed(int status) {
        if (connecting && attempts < retryTimes) {
            Logger.info(TAG, "connect attempt " + attempts + " failed, retry in " + retryIntervalMs);
            handler.postDelayed(attemptTask, retryIntervalMs);
            return;
        }
        connecting = false;
        notifyFailure(status);
    }

    /**
     * @return true when a connect was still in progress
     */
    private boolean stopRetries() {
        boolean wasConnecting = connecting;
        handler.removeCallbacks(attemptTask);
        connecting = false;
        return wasConnecting;
    }

    private void onLinkState(final StateLink.ConnectState state) {
        Logger.info(TAG, "link state: " + state);
        notifyStateListeners(state);
        final ConnectCallback cb = callback;
        switch (state) {
            case CONNECT_SUCCESS:
                connected = true;
                connecting = false;
                if (cb != null) {
                    cb.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onSuccess();
                        }
                    });
                }
                break;
            case CONNECT_FAIL:
                connected = false;
                onAttemptFailed(ERR_CONNECT_FAIL);
                break;
            case CONNECT_BREAK:
                connected = false;
                if (disconnected) {
                    break;
                }
                if (cb != null) {
                    cb.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onBreak();
                        }
                    });
                }
                beginConnect();
                break;
            default:
                break;
        }
    }

    private void notifyFailure(final int reason) {
        final ConnectCallback cb = callback;
        if (cb != null) {
            cb.post(new Runnable() {
                @Override
                public void run() {
                    cb.onFailure(reason);
                }
            });
        }
    }

    private void notifyStateListeners(final StateLink.ConnectState state) {
        List<StateLink> listeners;
        synchronized (stateListeners) {
            listeners = new ArrayList<StateLink>(stateListeners);
        }
        for (final StateLink listener : listeners) {
            listener.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(state);
                }
            });
        }
    }
}
