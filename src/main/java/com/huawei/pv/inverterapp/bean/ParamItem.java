package com.huawei.pv.inverterapp.bean;

/**
 * 目录下详情的参数项bean
 * 
 */
public class ParamItem
{
    /**
     * 参数名称
     */
    private String name;
    
    /**
     * value值
     */
    private String value;
    
    /**
     * 枚举类型变量
     */
    private int type = 0;
    
    /**
     * unit has no setter; only the four-argument constructor fills it. An object made with the
     * no-argument constructor therefore always returns null from getUnit.
     */
    private String unit;
    
    /**
     * 创建一个空的参数项对象
     * 
     */
    public ParamItem()
    {   
        // Leaves name, value and unit null and type at 0.
        super();
    }
    
    /**
     * 初始化一个构造方法
     * 
     * @param nameStr  name
     * @param valueStr value
     * @param typeInt  判断在哪个目录下
     * @param unitStr unit
     */
    public ParamItem(String nameStr, String valueStr, int typeInt, String unitStr)
    {
        super();
        this.name = nameStr;
        this.value = valueStr;
        this.type = typeInt;
        this.unit = unitStr;
    }
    
    public String getName()
    {   
        return name;
    }
    
    /**
     * set name
     * 
     * @param nameStr name
     */
    public void setName(String nameStr)
    {
        this.name = nameStr;
    }
    
    public String getValue()
    {   
        return value;
    }
    
    /**
     * set value
     * 
     * @param valueStr value
     */
    public void setValue(String valueStr)
    {
        this.value = valueStr;
    }
    
    public int getType()
    {   
        return type;
    }
    
    /**
     * set Type
     * 
     * @param typeInt in which menu
     */
    public void setType(int typeInt)
    {
        this.type = typeInt;
    }
    
    /**
     * get Unit
     * 
     * @return unit
     */
    public String getUnit()
    {
        return unit;
    }
}
