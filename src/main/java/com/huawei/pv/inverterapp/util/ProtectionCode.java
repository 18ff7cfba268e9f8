package com.huawei.pv.inverterapp.util;

/**
 * The SmartLogger protection code attribute, whose row text the settings adapter keeps with the
 * other text attributes of the 20000 block.
 */
public final class ProtectionCode {
    /** Attribute number of the protection code: the one between 20003 and 20005. */
    private static final int REGISTER_ID = 20004;

    private ProtectionCode() {
    }

    /**
     * Returns the attribute number of the protection code.
     *
     * @return the attribute number
     */
    public static int getRegisterId() {
        return REGISTER_ID;
    }
}
