/*
 * Holds one process-wide header byte that starts at 1; every caller shares this static value, and
 * each change through setHead is logged.
 */
package com.huawei.pv.inverterapp.comm.protocol.control;

import com.huawei.pv.inverterapp.util.LogUtils;

public class FrameHead {

  private static byte head = (byte) 0x1;

  public static byte getHead() {
    return head;
  }

  /**
   * <设置头><br>
   * 
   * @param head 用户传入的头
   */
  public static void setHead(byte head) {
    LogUtils.logInfo("set head change:" + head);
    FrameHead.head = head;
  }

}
