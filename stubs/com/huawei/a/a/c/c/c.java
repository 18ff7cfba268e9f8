/*
 * Stand-in for an obfuscated class of the maker's SDK (com.huawei.a.a.c.c.c), written from its
 * one caller: ui/FunctionListActivity calls c.a().b() when the inverter screen is created and
 * uses no result. What the SDK does there can't be told from that call, so b() does nothing here.
 */
package com.huawei.a.a.c.c;

/**
 * The shared instance that the inverter screen calls on creation.
 */
public final class c {
    private static final c INSTANCE = new c();

    private c() {
    }

    /**
     * Returns the shared instance.
     *
     * @return the instance
     */
    public static c a() {
        return INSTANCE;
    }

    /**
     * Called when the inverter screen is created; does nothing in this stand-in.
     */
    public void b() {
    }
}
