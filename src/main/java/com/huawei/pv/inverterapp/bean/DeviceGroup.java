/*
 * Names a device group and records whether all of it is selected and whether selection is blocked.
 */
package com.huawei.pv.inverterapp.bean;

public class DeviceGroup {
    private String groupName;
    private boolean selectAll;
    /**
     * Set only through the three-argument constructor; the no-argument constructor leaves it false
     * and groupName null.
     */
    private boolean cantSelect = false;

    public DeviceGroup() {

    }

    public DeviceGroup(String groupName, boolean selectAll, boolean cantSelect) {
        this.groupName = groupName;
        this.selectAll = selectAll;
        this.cantSelect = cantSelect;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public boolean isCantSelect() {
        return cantSelect;
    }

    @Override
    public String toString() {
        // The output is labelled DeviceGroupPo.
        return "DeviceGroupPo [groupName=" + groupName + ", isSelectAll=" + selectAll
                + ", cantSelect=" + cantSelect + "]";
    }


}
