/*
 * Plain pair of an integer id and a name, with no validation.
 */
package com.huawei.pv.inverterapp.bean;

public class IdNameBean
{

    private int id;

    private String name;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

}
