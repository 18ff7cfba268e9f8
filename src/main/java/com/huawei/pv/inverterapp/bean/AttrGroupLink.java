package com.huawei.pv.inverterapp.bean;

/**
 * A row of tbl_RealTimePara: an attribute shown in a real-time group.
 */
public class AttrGroupLink {
    private int attrNo;

    private int groupId;

    /**
     * Creates a link.
     *
     * @param attrNo attribute number
     * @param groupId group id
     */
    public AttrGroupLink(int attrNo, int groupId) {
        this.attrNo = attrNo;
        this.groupId = groupId;
    }

    public int getAttrNo() {
        return attrNo;
    }

    public int getGroupId() {
        return groupId;
    }
}
