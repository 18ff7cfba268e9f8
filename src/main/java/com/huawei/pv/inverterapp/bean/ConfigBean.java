/*
 * Serializable holder for nine string fields and an enabled flag, with no logic beyond getters and
 * setters.
 */
package com.huawei.pv.inverterapp.bean;

import java.io.Serializable;

public class ConfigBean implements Serializable
{
    private String field1;

    private String field2;

    private String field3;

    private String field4;
    private String field5;
    private String field6;
    private String field7;
    private String field8;
    private String field9;
    /**
     * Starts true, so a new instance counts as enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;


    /**
     * field7 to field9 use one-line accessors but behave like the other fields.
     */
    public String getField7() {return field7;}

    /**
     * field8 and field9 have setters only; no method here reads them back.
     */
    public void setField8(String field8) {this.field8 = field8;    }

    public void setField9(String field9) {this.field9 = field9;    }

    public void setField7(String field7) {this.field7 = field7;    }

    public String getField1()
    {
        return field1;
    }

    public void setField1(String field1)
    {
        this.field1 = field1;
    }

    public String getField2()
    {
        return field2;
    }

    public void setField2(String field2)
    {
        this.field2 = field2;
    }

    public String getField3()
    {
        return field3;
    }

    public void setField3(String field3)
    {
        this.field3 = field3;
    }

    public String getField4()
    {
        return field4;
    }

    public void setField4(String field4)
    {
        this.field4 = field4;
    }

    public String getField5()
    {
        return field5;
    }

    public void setField5(String field5)
    {
        this.field5 = field5;
    }

    public String getField6() {
        return field6;
    }

    public void setField6(String field6) {
        this.field6 = field6;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
