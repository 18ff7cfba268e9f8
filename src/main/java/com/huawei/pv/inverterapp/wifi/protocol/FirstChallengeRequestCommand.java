/*
 * Describes the first challenge request: function code 0x04, held in the base class, and a fixed
 * four-byte payload.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

/**
 * First ChallengeRequestCommand
 *
 */
public class FirstChallengeRequestCommand extends BaseCommand {

    /**
     * Function Code
     */
    private int funCode = 0x41;

    /**
     * Sub Function Code
     */
    private int childFunCode = 0x24;

    /**
     * First user data byte
     */
    private int userData1 = 0x01;

    /**
     * Second user data byte
     */
    private int userData2 = 0x00;

    /**
     * constructor
     */
    public FirstChallengeRequestCommand() {
        // Passes 0x04 as the code that getFunCode returns and the name that getName returns.
        super(0x04, "FirstChallengeRequestCommand");
    }

    @Override
    public byte[] buildPayload() {
        // The payload bytes are 0x41, 0x24, 0x01 and 0x00 in that order; 0x24 is the sub-function
        // code FirstChallengeResponse checks for in the reply.
        ByteBuffer2 buffer2 = new ByteBuffer2();
        buffer2.appendByte((byte) funCode);
        buffer2.appendByte((byte) childFunCode);
        buffer2.appendByte((byte) userData1);
        buffer2.appendByte((byte) userData2);
        return buffer2.getBuffer();
    }

    @Override
    public String toString() {
        return "FirstChallengeRequestCommand{" + "funCode=" + funCode + ", childFunCode=" + childFunCode
                + ", userData1=" + userData1 + ", userData2=" + userData2 + '}';
    }
}
