package com.huawei.pv.inverterapp.protocol.model;

/**
 * 报文字段的公共类
 **/
public class RegisterItem {
    
    /**寄存器项名称*/
    private String name;
    
    /**原始数据*/
    private Object value;
    
    /**寄存器字节长度*/
    private int byteLength;
    
    /**寄存器字段选项*/
    private int option;
    
    private int sendFlag = 1;
    
    private int valueFlag = 0;

    /**<无参构造函数>
     */
    public RegisterItem() {
        
    }
    
    /**<带参构造函数>
     * @param name 寄存器项名称
     * @param byteLength 寄存器字节长度
     * @param option 寄存器字段选项
     */
    public RegisterItem(final String name, final int byteLength, final int option) {
        // Leaves value null. CommandBuilder uses this form for response items, which carry only a
        // name and a width.
        this.name = name;
        this.byteLength = byteLength;
        this.option = option;
    }

    /**<带参构造函数>
     * @param name 寄存器项名称
     * @param value 原始数据
     * @param byteLength 寄存器字节长度
     * @param option 寄存器字段选项
     */
    public RegisterItem(final String name, final String value,
            final int byteLength, final int option) {
        // byteLength is set apart from value, so a value string of any length can still be
        // declared two bytes wide.
        this.name = name;
        this.value = value;
        this.byteLength = byteLength;
        this.option = option;
    }


    /**<Get>
     * @return 寄存器项名称
     */
    public String getName() {
        return name;
    }


    /**<Get>
     * @return 原始数据
     */
    public Object getValue() {
        return value;
    }

    /**<Get>
     * @return 寄存器字节长度
     */
    public int getByteLength() {
        return byteLength;
    }
    
}
