/*
 * Builds the payload of the second challenge step. It holds a function code, a sub-function code
 * and a data-length byte, then the 16-byte random loaded from FirstChallengeResponse, the
 * username's length and bytes, and the length and bytes of an auth code decoded from hex text.
 * Every value is fixed at construction, and buildPayload only concatenates them in that order with
 * ByteBuffer2.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import com.huawei.pv.inverterapp.util.MyApplication;

import java.nio.charset.Charset;
import java.util.Arrays;

public class SecondChallengeRequestCommand extends BaseCommand {
    /**
     * Field initializers run before the constructor body, so the name is already read from the
     * application when the constructor encodes it.
     */
    String userName = MyApplication.getInstance().getWifiName();
    
    private byte[] sRand = new byte[16]; // 随机数
    
    private byte[] authCode = new byte[32];
    
    private int funCode = 65;
    
    private int childFunCode = 37;
    
    private int dataLen;
    
    private int userNameLen;
    
    private byte[] userNameBytes;
    
    private int authCodeLen;
    
    public SecondChallengeRequestCommand(int funCode1, String name, String password) {
        super(funCode1, name);
        // Taken from the constructor argument, not from the fields: an argument of 100 gives 97.
        dataLen = funCode1 - 3;
        sRand = FirstChallengeResponse.loadStoredRandom();
        
        // The bytes use the default charset, and userNameLen counts those encoded bytes,
        // so a non-ASCII name is measured by its encoded length.
        userNameBytes = userName.getBytes(Charset.defaultCharset());
        userNameLen = userNameBytes.length;
        
        authCodeLen = 32; // h_Auth_Code长度
        authCode = DigestUtil.hexToBytes(password);
    }
    
    @Override
    public String toString() {
        return "secondChallengeRequestCommand{" + "strUserName='" + userName + '\'' + ", funCode=" + funCode
            + ", childFunCode=" + childFunCode + ", S_RAND=" + Arrays.toString(sRand) + ", userNameLen=" + userNameLen
            + ", userName=" + Arrays.toString(userNameBytes) + ", authCodeLen=" + authCodeLen + ", authCode="
            + Arrays.toString(authCode) + ", dataLen=" + dataLen + '}';
    }
    
    @Override
    public byte[] buildPayload() {
        ByteBuffer2 payload = new ByteBuffer2();
        
        payload.appendByte((byte)funCode);
        payload.appendByte((byte)childFunCode);
        payload.appendByte((byte)dataLen);
        // If the loaded random is null, appendBytes(byte[]) adds nothing, and the bytes that
        // follow move forward.
        payload.appendBytes(sRand);
        // Each length is cast to one byte, so only 0..255 survive unchanged; a 300-byte name would
        // be sent as 44.
        payload.appendByte((byte)userNameLen);
        payload.appendBytes(userNameBytes);
        payload.appendByte((byte)authCodeLen);
        payload.appendBytes(authCode);
        return payload.getBuffer();
    }
}
