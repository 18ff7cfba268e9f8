package com.huawei.pv.inverterapp.bean;

/**
 * idLabel 实体类
 * 
 *
 */
public class IdLabel
{
    /**
     * id is a boxed Long, so it is null until setId runs. Unboxing getId() into a long before that
     * throws NullPointerException.
     */
    private Long id;
    
    /**
     * labels
     */
    private String label;
    
    /**
     * description
     */
    private String description;
    
    /**
     * get Id
     * 
     * @return Id
     */
    public Long getId()
    {
        return id;
    }
    
    /**
     * set Id
     * 
     * @param idLong id
     */
    public void setId(Long idLong)
    {
        // Accepts null, which clears an id set earlier.
        this.id = idLong;
    }
    
    /**
     * get label
     * 
     * @return labels
     */
    public String getLabel()
    {
        return label;
    }
    
    /**
     * set Labels
     * 
     * @param labelStr labels
     */
    public void setLabel(String labelStr)
    {
        this.label = labelStr;
    }
    
    /**
     * get Description
     * 
     * @return description
     */
    public String getDescription()
    {
        return description;
    }
    
    /**
     * set description
     * 
     * @param descriptionStr description
     */
    public void setDescription(String descriptionStr)
    {
        this.description = descriptionStr;
    }
    
}
