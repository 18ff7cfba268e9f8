/*
 * Contract for a connectable transport: connect and disconnect return int codes, getType names the
 * transport kind, and state changes go to a StateLink.
 */
package com.huawei.link.core;

public abstract interface Link {
  public abstract void setStateListener(StateLink listener);

  public abstract LinkType getType();

  public abstract int connect();

  public abstract int disconnect();

  public static enum LinkType {
    LINK_WIFI, LINK_CLASSIC_BULETOOTH, LINK_LE_BULETOOTH, LINK_USB;
    private LinkType() {
    }

	}
}
