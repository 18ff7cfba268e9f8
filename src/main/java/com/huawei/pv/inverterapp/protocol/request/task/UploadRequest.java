/*
 * Holds a command id, which FileUploadThread reads to choose the command its timer starts, and an
 * optional byte payload. The payload is copied when it is stored and again on every read, so
 * neither the caller's array nor a returned array shares storage with the request.
 */
package com.huawei.pv.inverterapp.protocol.request.task;

/**
 * Request.
 * 
*/
public class UploadRequest
{
    /**
     * Stays 0 for requests built without an id, including those built from a payload.
     */
    private int commandId = 0;
    
    private byte[] payload;
    
    public UploadRequest()
    {
        
    }
    
    /**
     * @return commandId
     */
    public int getCommandId()
    {
        return commandId;
    }
    
    /**
     * @param commandId
     *            commandId
     */
    public UploadRequest(int commandId)
    {
        this.commandId = commandId;
    }
    
    /**
     * @return payload
     */
    public byte[] getPayload()
    {
        // A null payload is returned as null, not as an empty array.
        byte[] payloadBak = null;
        if (payload != null)
        {
            payloadBak = new byte[payload.length];
            System.arraycopy(payload, 0, payloadBak, 0, payload.length);
        }
        
        return payloadBak;
    }
    
    /**
     * @param payload
     *            payload
     */
    public UploadRequest(byte[] payload)
    {
        if (payload != null)
        {
            this.payload = new byte[payload.length];
            System.arraycopy(payload, 0, this.payload, 0, payload.length);
        }
        else
        {
            this.payload = null;
        }
    }
}
