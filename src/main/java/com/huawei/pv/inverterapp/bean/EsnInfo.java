package com.huawei.pv.inverterapp.bean;

import java.io.Serializable;

/**
 * Esn
 *
 */
public class EsnInfo implements Serializable
{
    /**
     * Serializable: every field is a String or boolean, so default serialization covers the whole
     * object without custom code.
     */
    private String esnNo;
    
    private String esnVersion;
    
    private String deviceName;
    
    /**
     * The four flags below all start false, so a new instance is unselected, disabled, unchecked
     * and hidden until a setter changes it.
     */
    private boolean selected = false;
    
    private boolean enabled = false;
    
    private boolean checked = false;
    
    private boolean visible = false;
    
    private String esnModel;
    
    /**
     * get checked
     * 
     * @return checked
     */
    
    public boolean getChecked()
    {   
        return checked;
    }
    
    /**
     * set checked
     * 
     * @param checkedInt checked flag
     */
    public void setChecked(boolean checkedInt)
    {
        this.checked = checkedInt;
    }
    
    /**
     * get enable
     * 
     * @return Enable
     */
    public boolean getEnabled()
    {
        return enabled;
    }
    
    /**
     * set enable
     * 
     * @param enableInt enable flag
     */
    public void setEnabled(boolean enableInt)
    {
        this.enabled = enableInt;
    }
    
    /**
     * get visible
     * 
     * @return visible
     */
    public boolean getVisible()
    {   
        return visible;
    }
    
    /**
     * set visible
     * 
     * @param visibleInt visible flag
     */
    public void setVisible(boolean visibleInt)
    {
        this.visible = visibleInt;
    }
    
    /**
     * get selected
     * 
     * @return isSelected
     */
    public boolean getSelected()
    {
        return selected;
    }
    
    /**
     * set is or not selected
     * 
     * @param selectedInt selected flag
     */
    public void setSelected(boolean selectedInt)
    {
        this.selected = selectedInt;
    }
    
    /**
     * get esn num
     * 
     * @return esnNo
     */
    public String getEsnNo()
    {   
        return esnNo;
    }
    
    /**
     * set esn num
     * 
     * @param esnNoStr esn Num String
     */
    public void setEsnNo(String esnNoStr)
    {
        // No check is made here; null or an empty string is stored as given.
        this.esnNo = esnNoStr;
    }
    
    /**
     * get esn version
     * 
     * @return esnVersion
     */
    public String getEsnVersion()
    {   
        return esnVersion;
    }
    
    /**
     * set esn version
     * 
     * @param esnVersionStr esnVersionStr
     */
    public void setEsnVersion(String esnVersionStr)
    {
        this.esnVersion = esnVersionStr;
    }
    
    /**
     * get device name
     * 
     * @return deviceName
     */
    public String getDeviceName()
    {   
        return deviceName;
    }
    
    /**
     * set device name
     * 
     * @param deviceNameStr deviceNameStr
     */
    public void setDeviceName(String deviceNameStr)
    {
        this.deviceName = deviceNameStr;
    }
    
    /**
     * get esn model
     * 
     * @return esnModel esn model
     */
    public String getEsnModel()
    {
        return esnModel;
    }
    
    /**
     * set esn model
     * 
     * @param esnModelStr esnModelStr
     */
    public void setEsnModel(String esnModelStr)
    {
        this.esnModel = esnModelStr;
    }
    
    /**
     * ToString method
     * 
     * @return ESN info
     */
    @Override
    public String toString()
    {
        // Only esnNo and deviceName are printed. Version, model and the four flags are left out,
        // so two objects that differ only in those give the same text.
        return "ESN info : esnNo = " + esnNo + " deviceName = " + deviceName;
    }

}
