package com.huawei.pv.inverterapp.wifi.protocol;

/**
 * Command base class
 *
 */
public abstract class BaseCommand {

    /**
     * Function code
     */
    private int name;

    /**
     * Command name
     */
    private String funCode;

    /**
     * base command
     *
     * @param name    function code
     * @param funCode command name
     */
    public BaseCommand(int name, String funCode) {
        this.name = name;
        this.funCode = funCode;
    }

    /**
     * Command name
     *
     * @return command name
     */
    public String getName() {
        return funCode;
    }

    /**
     * Get Function Code
     *
     * @return function code
     */
    public short getFunCode() {
        // The int field name holds the function code and funCode holds the command name, so the
        // getters return them swapped. Values above 0x7FFF wrap negative.
        return (short) name;
    }

    /**
     * Set the function code to the given value plus one
     *
     * @param funCode funCode
     */
    public void setFunCode(short funCode) {
        // Stores one more than the given code. buildFrame passes the command's code here, so a
        // command built with 0x04 makes the head carry 0x05.
        this.name = funCode + 1;
    }

    /**
     * build payload
     * @return data
     **/
    public abstract byte[] buildPayload();
}
