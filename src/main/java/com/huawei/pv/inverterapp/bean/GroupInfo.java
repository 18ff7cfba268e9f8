package com.huawei.pv.inverterapp.bean;

/**
 * A row of tbl_GroupInfo: a parameter group id with its name in each language.
 */
public class GroupInfo {
    private int groupId;

    private String groupEn;

    private String groupCh;

    private String groupFr;

    private String groupDe;

    private String groupJp;

    private String groupRu;

    private String groupKo;

    private String groupEs;

    /**
     * Creates a group.
     *
     * @param groupId group id
     * @param groupEn English name
     * @param groupCh Chinese name
     * @param groupFr French name
     * @param groupDe German name
     * @param groupJp Japanese name
     * @param groupRu Russian name
     * @param groupKo Korean name
     * @param groupEs Spanish name
     */
    public GroupInfo(int groupId, String groupEn, String groupCh, String groupFr, String groupDe, String groupJp,
        String groupRu, String groupKo, String groupEs) {
        this.groupId = groupId;
        this.groupEn = groupEn;
        this.groupCh = groupCh;
        this.groupFr = groupFr;
        this.groupDe = groupDe;
        this.groupJp = groupJp;
        this.groupRu = groupRu;
        this.groupKo = groupKo;
        this.groupEs = groupEs;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupEn() {
        return groupEn;
    }

    public String getGroupCh() {
        return groupCh;
    }

    public String getGroupFr() {
        return groupFr;
    }

    public String getGroupDe() {
        return groupDe;
    }

    public String getGroupJp() {
        return groupJp;
    }

    public String getGroupRu() {
        return groupRu;
    }

    public String getGroupKo() {
        return groupKo;
    }

    public String getGroupEs() {
        return groupEs;
    }
}
