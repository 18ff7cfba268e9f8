package com.huawei.pv.inverterapp.bean;

/**
 * Model info 实体类
 * 
 *
 */
public class ModelInfo
{
    /**
     * id
     */
    private String id;
    
    /**
     * Model
     */
    private String model;
    
    /**
     * PMax
     */
    private String pmax;
    
    /**
     * QMax
     */
    private String qmax;
    
    /**
     * RatedPower
     */
    private String ratedPower;
    
    /**
     * MaxPower
     */
    private String maxPower;
    
    /**
     * StringNumber
     */
    private int stringNumber;
    
    /**
     * MPPTNumber
     */
    private int mpptNumber;
    
    /**
     * get String number
     * 
     * @return StringNumber String number
     */
    public int getStringNumber()
    {
        // stringNumber and mpptNumber are ints starting at 0. The power values pmax, qmax,
        // ratedPower and maxPower are Strings, kept as given with no parsing or unit.
        return stringNumber;
    }
    
    /**
     * set String number
     * 
     * @param numberString String number
     */
    public void setStringNumber(int numberString)
    {
        // No range check is made; zero or negative counts are stored as given.
        this.stringNumber = numberString;
    }
    
    /**
     * get MPPT number
     * 
     * @return MPPTNumber   MPPT number
     */
    public int getMpptNumber()
    {
        return mpptNumber;
    }
    
    /**
     * set MPPT number
     * 
     * @param numberMPPT MPPT number
     */
    public void setMpptNumber(int numberMPPT)
    {
        this.mpptNumber = numberMPPT;
    }
    
    /**
     * Set id
     * 
     * @param idStr id
     */
    public void setId(String idStr)
    {
        this.id = idStr;
    }
    
    /**
     * get model
     * 
     * @return Model
     */
    public String getModel()
    {
        return model;
    }
    
    /** set model
     * 
     * @param modelStr model
     */
    public void setModel(String modelStr)
    {
        this.model = modelStr;
    }
    
    /**
     * get pmax
     * 
     * @return PMax
     */
    public String getPmax()
    {
        return pmax;
    }
    
    /**
     * set Pmax
     * 
     * @param pmaxStr PMax
     */
    public void setPmax(String pmaxStr)
    {
        // Stored as text with no numeric check, so an empty or non-numeric string is accepted.
        this.pmax = pmaxStr;
    }
    
    /**
     * set Qmax
     * 
     * @param qmaxStr Qmax
     */
    public void setQmax(String qmaxStr)
    {
        this.qmax = qmaxStr;
    }
    
    /**
     * get Rated Power
     * 
     * @return RatedPower
     */
    public String getRatedPower()
    {
        return ratedPower;
    }
    
    /**
     * set Rated Power
     * 
     * @param ratedPowerStr Rated Power
     */
    public void setRatedPower(String ratedPowerStr)
    {
        this.ratedPower = ratedPowerStr;
    }
    
    /**
     * set maxPower
     * 
     * @param maxPowerStr maxPower
     */
    public void setMaxPower(String maxPowerStr)
    {
        this.maxPower = maxPowerStr;
    }
    
    /**
     * ModelInfo tostring
     * 
     * @see Object#toString()
     * @return ModelInfo
     */
    @Override
    public String toString()
    {
        // The counts print under the keys mStringNumber and mMPPTNumber, and the limits as Pmax
        // and Qmax, so log text does not match the field names.
        return "ModelInfo [id=" + id + ", model=" + model + ", Pmax=" + pmax
                + ", Qmax=" + qmax + ", ratedPower=" + ratedPower
                + ", maxPower=" + maxPower + ", mStringNumber=" + stringNumber
                + ", mMPPTNumber=" + mpptNumber + "]";
    }
    
}
