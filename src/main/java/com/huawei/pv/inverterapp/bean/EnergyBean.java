package com.huawei.pv.inverterapp.bean;

/**
 * Energy Bean
 * 
 *
 */
public class EnergyBean
{
    /**
     * groupId is filled by the five-argument constructor. realGroupId and groupRank are separate
     * ints that stay 0 until their own setters run.
     */
    private int groupId;

    private String groupChEn;

    private String groupName;

    private String groupValue;

    private int realGroupId;

    private boolean groupEnabled = false;
    
    private int groupRank;
    
    /**
     * constructor
     */
    public EnergyBean()
    {
        // Repeats the field initializer; the field already starts false, so this line changes
        // nothing on its own.
        groupEnabled = false;
    }
    /**
     * constructor
     * 
     * @param groupIdInt goup Id 
     * @param groupChEnStr goup ChEn
     * @param groupNameStr Group Name
     * @param groupValueSt group Value
     * @param groupEnabledBool group Enabled
     */
    public EnergyBean(int groupIdInt, String groupChEnStr, String groupNameStr , String groupValueSt , boolean groupEnabledBool )
    {
        // This constructor does not touch realGroupId or groupRank, so both stay 0. Callers that
        // need them must call setRealGroupId and setGroupRank afterwards.
        this.groupId = groupIdInt;
        this.groupChEn = groupChEnStr;
        this.groupName = groupNameStr;
        this.groupValue = groupValueSt;
        this.groupEnabled = groupEnabledBool;
    }
    
    /**
     * get group Rank
     * 
     * @return groupRank
     */
    public int getGroupRank()
    {
        return groupRank;
    }

    /**
     * set Group Rank
     * 
     * @param groupRankInt groupRankInt 
     */
    public void setGroupRank(int groupRankInt)
    {
        this.groupRank = groupRankInt;
    }

    /**
     * get Real Group Id
     * 
     * @return realGoupId 
    */
    public int getRealGroupId()
    {
        return realGroupId;
    }

    /**
     * set Real Group Id
     * 
     * @param realGroupIdInt realGoupId
     */
    public void setRealGroupId(int realGroupIdInt)
    {
        this.realGroupId = realGroupIdInt;
    }

    /**
     * get group enabled
     * 
     * @return groupEnabled
     */
    public boolean getGroupEnabled()
    {
        return groupEnabled;
    }
    
    /**
     * set group enabled
     * 
     * @param groupEnable group Enabled
     */
    public void setGroupEnabled(boolean groupEnable)
    {
        this.groupEnabled = groupEnable;
    }

    /**
     * get group name
     * 
     * @return  group Name
     */
    public String getGroupName()
    {
        return groupName;
    }
    
    /**
     * set group Name
     * 
     * @param groupNameStr  group Name
     */
    public void setGroupName(String groupNameStr)
    {
        this.groupName = groupNameStr;
    }
    
    /**
     * get group Value
     * 
     * @return  groupValue
     */
    public String getGroupValue()
    {
        return groupValue;
    }
    
    /**
     * set group Value
     * 
     * @param groupValueStr groupValueStr
     */
    public void setGroupValue(String groupValueStr)
    {
        this.groupValue = groupValueStr;
    }

    /**
     * get group ChEn
     * 
     * @return  group ChEn
     */
    public String getGroupChEn()
    {
        return groupChEn;
    }

    /**
     * set group ChEn
     * 
     * @param groupChEnStr group ChEn
     */
    public void setGroupChEn(String groupChEnStr)
    {
        this.groupChEn = groupChEnStr;
    }
    
    /**
     * get group Id
     * 
     * @return groupId
     */
    public int getGroupId()
    {
        return groupId;
    }
    
    /**
     * set group Id
     * 
     * @param groupIdInt groupId
     */
    public void setGroupId(int groupIdInt)
    {
        this.groupId = groupIdInt;
    }
    
    /**
     * To string method
     * 
     * @return energy bean description
     */
    @Override
    public String toString()
    {
        // groupEnabled and groupRank are not printed. Both groupId and realGroupId appear, since
        // they are separate values that need not match.
        return "EnergyBean [goupId=" + groupId + ", groupChEn=" + groupChEn + ", groupName=" 
            + groupName + ", groupValue=" + groupValue
            + ", realgoupId=" + realGroupId + "]";
    }

}
