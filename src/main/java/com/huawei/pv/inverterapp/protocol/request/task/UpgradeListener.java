package com.huawei.pv.inverterapp.protocol.request.task;

/**
 * upgrade Listener
 *
 */
public interface UpgradeListener {

    void reportMessage(String ingetValue);

    void reportProgress(int i);

    void reportStage(int i);

    void reportRetry(int i);

    /**
     * Receives the three status bytes of an activation-progress reply, in order.
     */
    void reportActivation(int i, int i2, int i3);

    void reportDeactivation(int i, int i2, int i3);

}
