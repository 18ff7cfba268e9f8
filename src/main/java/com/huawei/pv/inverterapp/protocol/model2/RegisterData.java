/*
 * Holds the outcome of one register read. It carries a two-int status array that defaults to {-1,
 * 4}, the decoded text and its original text, a byte copy and raw bytes, compound-read maps, an
 * error message and fault code, and valid and success flags. The result array and byteData are
 * copied both when set and when read, so callers cannot change the stored arrays. rawBytes, the
 * map and the list are stored as passed in. The text getters replace null with "".
 */
package com.huawei.pv.inverterapp.protocol.model2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Register data object
 *
*/
public class RegisterData implements Serializable {
    /**
     * Stays {-1, 4} until setResult is given a non-null array, and it is restored to that default
     * when setResult receives null.
     */
    private int[] result = new int[]{
            -1, 4
    };
    /**
     * Null until set, but getData stores and returns "" in that case, so readers never see null.
     */
    private String data = null;
    private String originalData = null;
    /**
     * This is a private copy, while rawBytes below keeps the caller's array itself.
     */
    private byte[] byteData = null;
    private Map<String, String> compoundReadsData;
    private ArrayList<Map<String, String>> compoundReadsList;
    private String errMsg;
    private String excepCode;
    private boolean resentTime;
    private boolean valid;
    private boolean success = false;
    private byte[] rawBytes;

    public Map<String, String> getCompoundReadsData() {
        return compoundReadsData;
    }

    public void setCompoundReadsData(Map<String, String> compoundReadsCurrentData) {
        compoundReadsData = compoundReadsCurrentData;
    }

    public ArrayList<Map<String, String>> getCompoundReadsList() {
        return compoundReadsList;
    }

    public void setCompoundReadsList(ArrayList<Map<String, String>> mCompoundReadsList) {
        compoundReadsList = mCompoundReadsList;
    }

    public int[] getResult() {
        int[] resultArray = null;
        // A fresh copy is returned, so changing it does not affect this object.
        if (this.result != null) {
            resultArray = new int[this.result.length];
            System.arraycopy(this.result, 0, resultArray, 0, this.result.length);
        }
        return resultArray;
    }

    /**
     * Set results
     *
     * @param result The results
     */
    public void setResult(int[] result) {
        // The array is copied so that later changes by the caller do not reach the stored result.
        if (result != null) {
            this.result = new int[result.length];
            System.arraycopy(result, 0, this.result, 0, result.length);
        } else {
            this.result = new int[]{
                    -1, 4
            };
        }
    }

    /**
     * get ExcepCode
     *
     * @return the fault code
     */
    public String getExcepCode() {
        return excepCode;
    }

    /**
     * Set the fault code
     *
     * @param excepCode The fault code
     */
    public void setExcepCode(String excepCode) {
        this.excepCode = excepCode;
    }

    /**
     * getValid
     *
     * @return boolean value
     */
    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * This returns a copy, or null when no bytes have been set.
     */
    public byte[] getByteData() {
        byte[] byteArray = null;
        if (this.byteData != null) {
            byteArray = new byte[this.byteData.length];
            System.arraycopy(this.byteData, 0, byteArray, 0, this.byteData.length);
        }
        return byteArray;
    }

    /**
     * Set the byte
     *
     * @param byteData The data
     */
    public void setByteData(byte[] byteData) {
        // Null clears the field, and any other array is copied.
        if (byteData != null) {
            this.byteData = new byte[byteData.length];
            System.arraycopy(byteData, 0, this.byteData, 0, byteData.length);
        } else {
            this.byteData = null;
        }
    }

    /**
     * Get the data
     *
     * @return the The data
     */
    public String getData() {
        // The null value is replaced by "" and saved, so later calls return the same empty string.
        if (data == null) {
            data = "";
        }
        return data;
    }

    /**
     * Set the data
     *
     * @param data The data
     */
    public void setData(String data) {
        this.data = data;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Whether or not successful
     *
     * @return true if successful
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    /**
     * The array is stored as passed, with no copy, so later changes by the caller are visible
     * through getRawBytes.
     */
    public void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public String getOriginalData() {
        // Like getData, the empty string is stored once originalData is first read as null.
        if (originalData == null) {
            originalData = "";
        }
        return originalData;
    }

    public void setOriginalData(String originalData) {
        this.originalData = originalData;
    }

    @Override
    public String toString() {
        // The valid flag and rawBytes are not included in this text.
        return "RegisterData [result=" + Arrays.toString(result) + ", data=" + data + ", byteData="
                + Arrays.toString(byteData) + ", compantReadsDatas=" + compoundReadsData
                + ", errMsg=" + errMsg + ", excepCode=" + excepCode + ", resentTime=" + resentTime + ", success="
                + success + ",originalData=" + originalData + "]";
    }

}
