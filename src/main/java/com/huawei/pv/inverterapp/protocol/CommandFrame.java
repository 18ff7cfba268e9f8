/*
 * Holds two register-item lists for one command: the request items to encode and the response
 * items to expect back. Both lists stay null until their setters are called.
 */
package com.huawei.pv.inverterapp.protocol;

import com.huawei.pv.inverterapp.protocol.model.RegisterItem;

import java.util.List;

public class CommandFrame {
    
    /**
     * 待发送的请求帧项
     */
    private List<RegisterItem> requestItems = null;
    
    /**
     * 待获取的响应帧项
     */
    private List<RegisterItem> responseItems = null;

    /**
     * <Get><br>
     * 
     * @return List<RegisterItem>
     */
    public List<RegisterItem> getRequestItems() {
        return requestItems;
    }

    /**
     * <Set><br>
     * 
     * @param requestItems 待发送的请求帧项
     */
    public void setRequestItems(final List<RegisterItem> requestItems) {
        // Stores the caller's list itself, so later changes to that list show up here.
        this.requestItems = requestItems;
    }

    /**
     * <Set><br>
     * 
     * @param responseItems 待获取的响应帧项
     */
    public void setResponseItems(final List<RegisterItem> responseItems) {
        this.responseItems = responseItems;
    }
}
