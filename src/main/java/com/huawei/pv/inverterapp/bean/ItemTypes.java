package com.huawei.pv.inverterapp.bean;

public class ItemTypes
{

    /**
     * toMap stores these constants by name under "attr_datatype", so renaming a constant changes
     * the strings that map carries. attrTypeMap decides which constants the valType codes produce.
     */
    public enum ItemType
    {
        /**
         * group type
         */
        group,
        /**
         * edit type
         */
        editType,
        /**
         * selection type
         */
        spinnerType,
        /**
         * button type
         */
        buttonType,
        /**
         * slipswitch type
         */
        slipSwitchType,
        /**
         * setting type
         */
        settingType,
        /**
         * text type
         */
        textType,
        /**
         * command type
         */
        commandType,
        /**
         * Enum type
         */
        enumType,
        /**
         * Time zone type
         */
        timeZoneType,
        /**
         * IP type
         */
        ipType,
        /**
         * Next page type
         */
        nextPage,
        /**
         * PV info type
         */
        pvInfo,
        /**
         * Head type
         */
        head,
        /**
         * Sublist type
         */
        subList,

    }

}
