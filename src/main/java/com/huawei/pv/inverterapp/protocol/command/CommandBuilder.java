/*
 * Assembles write commands as ordered lists of named register items, each with a value string, a
 * byte length and an option, for both a request and its expected response.
 * buildWriteSingleRegister uses fixed fields. buildWriteMultiRegister writes shared header fields,
 * then uses registerType to pick one private helper that splits the value string into items.
 * Helpers only append to the list they are given, so the order in which they add items is the
 * order of fields in the request.
 */
package com.huawei.pv.inverterapp.protocol.command;

import com.huawei.pv.inverterapp.protocol.CommandFrame;
import com.huawei.pv.inverterapp.protocol.model.RegisterItem;
import com.huawei.pv.inverterapp.protocol.model2.ProtocolException;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CommandBuilder {

    /**
     * <写单个寄存器命令><br>
     * 
     * @param beginAddr 起始地址
     * @param value 寄存器值
     * @return CommandFrame
     * @throws ProtocolException if the command cannot be built
     */
    public static CommandFrame buildWriteSingleRegister(final int beginAddr,
            final long value) throws ProtocolException {
        CommandFrame command = new CommandFrame();
        List<RegisterItem> request = new ArrayList<RegisterItem>();
        List<RegisterItem> response = new ArrayList<RegisterItem>();
        // request part
        request.add(new RegisterItem("cmdCode",  String.valueOf(0x6), 1, 0));
        // After the one-byte function code 6, stored as the text "6", the address and the value
        // take two bytes each.
        request.add(new RegisterItem("registerAddrs", String.valueOf(beginAddr),
                2, 0));
        request.add(new RegisterItem("registerValue", String.valueOf(value), 2,
                0));
        command.setRequestItems(request);
        // response part
        response.add(new RegisterItem("cmdCode", 1, 0));
        // Response items get no value, only a name, a byte length and option 0, and they mirror
        // the three request fields.
        response.add(new RegisterItem("registerAddrs", 2, 0));
        response.add(new RegisterItem("registerValue", 2, 0));
        command.setResponseItems(response);
        return command;
    }

    /**
     * <写多个寄存器命令><br>
     * 
     * @param beginAddr 起始地址
     * @param registerNum 寄存器数量
     * @param value 寄存器值
     * @param registerType 寄存器类型
     * @return CommandFrame
     */
    public static CommandFrame buildWriteMultiRegister(final int beginAddr, final int registerNum,
        String value, int registerType) {
        CommandFrame command = new CommandFrame();
        List<RegisterItem> request = new ArrayList<RegisterItem>();
        List<RegisterItem> response = new ArrayList<RegisterItem>();
        // request part
        request.add(new RegisterItem("cmdCode", String.valueOf(0x10), 1, 0));
        // The header is function code 16 as one byte, then a two-byte start address and a two-byte
        // register count.
        request.add(new RegisterItem("beginAddr", String.valueOf(beginAddr), 2,
            0));
        request.add(new RegisterItem("registerNum", String.valueOf(registerNum),
            2, 0));
        // Each register is two bytes, so the byte count is twice the register count; for example,
        // 3 registers give "6". This count is set from registerNum, not from the items the chosen
        // helper adds.
        String byteLen = String.valueOf(registerNum * 2);
        request.add(new RegisterItem("byteLen", byteLen, 1, 0));
        // registerType chooses how the value string is split. Types 1 and 15 use the same raw
        // handling, and any unlisted number adds no value items after the header.
        if (1 == registerType) {
            addRawValue(registerNum, value, request);
        } else if (2 == registerType) {
            addSplitLastChar(value, request);
        } else if (3 == registerType) {
            addNumberAndValues(value, request);
        } else if (4 == registerType) {
            addSizedColonValues(beginAddr, value, request);
        } else if (5 == registerType) {
            addStringValue(registerNum, value, request);
        } else if (6 == registerType) {
            addHexRegisters(value, request);
        } else if (7 == registerType) {
            addColonRegisters(value, request);
        } else if (8 == registerType) {
            addEsnRegisters(value, request);
        } else if (9 == registerType) {
            addTimeValue(value, request);
        } else if (10 == registerType) {
            addPlainValues(value, request);
        } else if (15 == registerType) {
            addRawValue(registerNum, value, request);
        }
        command.setRequestItems(request);
        // response part
        response.add(new RegisterItem("cmdCode", 1, 0));
        // The expected reply holds the function code, start address and register count, with no
        // value fields.
        response.add(new RegisterItem("registerAddre", 2, 0));
        response.add(new RegisterItem("registerNum", 2, 0));
        command.setResponseItems(response);
        return command;
    }

    /** 将字符串按每两个字符拆分为寄存器项 */
    private static void addEsnRegisters(String esn, List<RegisterItem> reg) {     
        List<String> esnValueList = new ArrayList<String>();
        int esnExitflag = 1;
        int start = 0;
        int end = 2;
        // Cuts the text into consecutive two-character pieces, with a one-character tail when the
        // length is odd. The exit flag is set before the last piece is added, so that piece is
        // still kept. For "ABCDE": "AB", "CD", then start 4 >= 3 stops the loop after "E".
        while (esnExitflag != 0) {
            if(start >= esn.length() - 2) {
                esnExitflag = 0;
            }
            esnValueList.add(esn.substring(start, end));
            start = end;
            if((end + 2) < esn.length()) {
                end += 2;
            } else {
                end = esn.length();
            }
        }
        for(int i = 0 ; i < esnValueList.size(); i++) {
            // Every piece, including a one-character tail, becomes its own two-byte item.
            reg.add(new RegisterItem("registerValueESN", esnValueList.get(i), 2, 0));
        }
    }

    /** 根据冒号分隔的值创建寄存器项 */
    private static void addColonRegisters(String registerVal, List<RegisterItem> registerItems) {
        // The layout depends on how many fields there are; split drops trailing empty fields, so
        // "1:2:" counts as two.
        String[] registerValList = registerVal.split(":");
        // With 14 fields, zero-based fields 4 to 7 are one byte each and all the others are two
        // bytes.
        if (registerValList.length == 14) {
            for (int i = 0; i < registerValList.length; i++) {
                if (i < 4 || i > 7) {
                    registerItems.add(new RegisterItem("registerValue", registerValList[i], 2,
                        0)); // name: registerValue
                    // 2字节
                } else {
                    registerItems.add(new RegisterItem("registerValue", registerValList[i], 1,
                        0)); // name: registerValue
                    // 1字节
                }
            }
        } else if (registerValList.length == 6) {
            // With 6 fields, field 4 is four bytes, field 5 is text, and the other fields are two
            // bytes.
            for (int i = 0; i < registerValList.length; i++) {
                switch (i) {
                    case 4:
                        registerItems.add(new RegisterItem("registerValue", registerValList[i], 4,
                            0));
                        break;
                    case 5:
                        // 按字节写入，不足12字节补0
                        byte[] value = registerValList[i].getBytes(Charset.defaultCharset());
                        int len = value.length;
                        for (int j = 0; j < len; j++) {
                            registerItems.add(new RegisterItem("registerValue", value[j] + "", 1,
                                0)); // name: registerValue
                            // 1字节
                        }
                        if (len < 12) {
                            for (int j = 0; j < 12 - len; j++) {
                                registerItems.add(new RegisterItem("registerValue", 0 + "", 1,
                                    0)); // name: registerValue
                                // 1字节
                            }
                        }
                        break;
                    default:
                        registerItems.add(new RegisterItem("registerValue", registerValList[i], 2,
                            0));
                        break;
                }
            }
        } else {
            // 其他情况
            for (int i = 0; i < registerValList.length; i++) {
                // Any other field count makes field 4 a four-byte item and every other field two
                // bytes.
                if (i == 4) {
                    registerItems.add(new RegisterItem("registerValue", registerValList[i], 4,
                        0));
                } else {
                    registerItems.add(new RegisterItem("registerValue", registerValList[i], 2,
                        0)); // name: registerValue
                    // 2字节
                }
            }
        }
    }

    /** 根据"-"分隔的十六进制值创建寄存器项 */
    private static void addHexRegisters(String registerVal,   List<RegisterItem> registerItems) {
        // The last character is split off and re-added as its own "0"-prefixed field after an
        // inserted "00" field. For example, "0A-1B3" becomes "0A-1B-00-03", which gives the
        // one-byte items 10, 27, 0 and 3.
        String registerValFinal = registerVal.substring(0, registerVal.length() - 1);
        char formart = registerVal.charAt(registerVal.length() - 1);
        String formart16 = "-00-0" + formart;
        registerValFinal += formart16;
        String[] val = registerValFinal.split("-");

        int intVal = 0;
        for (int i = 0; i < val.length; i++) {
            try {
                // A field that is not valid hex is logged and written as 0; the build goes on.
                intVal = Integer.parseInt(val[i], 16);
            } catch (NumberFormatException e) {
                intVal = 0;
                LogUtils.logInfo("16 to 10 NumberFormatException:" + e.getMessage());
            }
            registerItems.add(new RegisterItem("registerValue", String.valueOf(intVal), 1,
                0));

        }
    }


    /** 创建字符串寄存器项 */
    private static void addStringValue(int registerNum, String registerVal, List<RegisterItem> registerItems) {
        // The whole string becomes one item of 2 × registerNum bytes with option 5, the only
        // nonzero option used in this builder.
        registerItems.add(new RegisterItem("StringValue", registerVal, 2 * registerNum,
            5));
    }


    /**
     *  根据冒号分隔的值创建寄存器项，起始地址42004时第5项为2字节
     */
    private static void addSizedColonValues(final int beginAddr,
      final String registerVal, final List<RegisterItem> registerItems) {
        String[] val = null;
        int n = -1;
        int k = 1;
        // Only start address 42004 makes field 4 two bytes. Otherwise n stays -1, matches no
        // index, and every field is one byte.
        if (beginAddr == 42004) {
            n = 4;
            k = 2;
        }
        val = registerVal.split(":");
        for (int i = 0; i < val.length; i++) {
            if (n == i) {
                registerItems.add(new RegisterItem("registerValue",
                    val[i], k, 0));
            } else {
                registerItems.add(new RegisterItem("registerValue",
                    val[i], 1, 0));
            }
        }
    }

    /**
     * The first colon-separated field becomes a two-byte "number" item, and each later field
     * becomes a two-byte "registerValue" item.
     */
    private static void addNumberAndValues(String value, List<RegisterItem> registerItems) {
        String[] allV = value.split(":");
        for (int i = 0; i < allV.length; i++) {
            if (i == 0) { 
                registerItems.add(new RegisterItem("number", allV[0], 2,
                    0));
            } else {
                registerItems.add(new RegisterItem("registerValue", allV[i], 2,
                    0));
            }
        }
    }

    /**
     * 根据冒号分隔的参数设置报文
     */
    private static void addPlainValues(String value, List<RegisterItem> registerItems) {
        // Every colon-separated field becomes a two-byte value item, in input order.
        String[] allV = value.split(":");
        for (int i = 0; i < allV.length; i++) {
            registerItems.add(new RegisterItem("registerValue", allV[i], 2,
                0));
        }
    }

    /**
     * Splits off the last character into its own item: "1234" gives the two-byte items "123" and
     * "4".
     */
    private static void addSplitLastChar(String value, List<RegisterItem> registerItems) {
        registerItems.add(new RegisterItem("registerValue", String
            .valueOf(value.substring(0, value.length() - 1)), 2,
            0));
        registerItems.add(new RegisterItem("registerValue", String
            .valueOf(value.substring(value.length() - 1, value.length())), 2,
            0));
    }
    
    /**
     * Writes the value unchanged as one item spanning 2 × registerNum bytes; String.valueOf turns
     * a null value into the text "null".
     */
    private static void addRawValue(final int registerNum, String value, List<RegisterItem> registerItems) {
        value = String.valueOf(value);
        registerItems.add(new RegisterItem("registerValue", value, 2 * registerNum,
            0));
    }

    /**
     * Writes the value as a single four-byte "time" item.
     */
    private static void addTimeValue(String value, List<RegisterItem> registerItems) {
        registerItems.add(new RegisterItem("time", String.valueOf(value), 4, 0));
    }

}
