/*
 * UpgradeHandler reports decoded upgrade replies through these callbacks: "a#b" messages,
 * progress, stage, retry, and activation status as stage, status and progress bytes.
 */
package com.huawei.pv.inverterapp.protocol.request.task;

/**
 * upgrade Listener
 *
 */
public interface UpgradeListener {

    void reportMessage(String message);

    void reportProgress(int progress);

    void reportStage(int stage);

    void reportRetry(int count);

    void reportActivation(int stage, int status, int progress);

    void reportDeactivation(int stage, int status, int progress);

}
