package com.huawei.pv.inverterapp.protocol.model2;

/**
 * define the exception of Protocol
 */
public class ProtocolException extends Exception {
}
