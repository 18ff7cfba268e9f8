/*
 * A label with enabled and visible switches; both booleans start false, so a new instance is
 * disabled and hidden until set.
 */
package com.huawei.pv.inverterapp.bean;

public class ToggleBean
{
    private String label;
    private boolean enabled;
    private boolean visible;

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
