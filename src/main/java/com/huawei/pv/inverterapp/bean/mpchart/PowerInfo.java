/*
 * Holds one chart point as a pair of strings, a time and a power value, that can be passed through
 * a Parcel and sorted by time. writeToParcel writes time and then powerValue, and CREATOR reads
 * them back in that same order, so the two must change together. Sorting goes through compareTo,
 * which casts its argument and hands it to compareTime.
 */
package com.huawei.pv.inverterapp.bean.mpchart;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * PowerInfo
 *
 */
public class PowerInfo implements Parcelable, Comparable {
    /**
     * Parcelable creator
     */
    public static final Parcelable.Creator<PowerInfo> CREATOR
            = new Parcelable.Creator<PowerInfo>() {
        @Override
        public PowerInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public PowerInfo[] newArray(int size) {
            return newPowerInfoArray(size);
        }

        // Reads the strings in the order writeToParcel wrote them; reading them in the other order
        // would swap time and value.
        public PowerInfo readFromParcel(Parcel source) {
            PowerInfo info = new PowerInfo();

            info.setTime(source.readString());

            info.setPowerValue(source.readString());

            return info;
        }

        public PowerInfo[] newPowerInfoArray(int size){
            return new PowerInfo[size];
        }
    };

    private String time;
    private String powerValue;

    @Override
    public int compareTo(Object obj){

        // Comparable is used raw, so a non-PowerInfo argument throws ClassCastException here
        // instead of failing to compile.
        PowerInfo info = (PowerInfo)obj;

        return this.compareTime(info);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(time);
        dest.writeString(powerValue);
    }

    /**
     * 获取PowerInfo类的time对象
     * @return time对象
     */
    public String getTime() {
        return time;
    }

    /**
     * 设置PowerInfo类的time对象
     * @param time 时间
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * 获取PowerInfo类的电能PowerValue对象
     * @return 电能PowerValue对象
     */
    public String getPowerValue() {
        return powerValue;
    }

    /**
     *设置PowerInfo类的电能PowerValue对象
     * @param powerValue 电能PowerValue对象
     */
    public void setPowerValue(String powerValue) {
        this.powerValue = powerValue;
    }

    @Override
    public String toString() {
        return "Power data = [time = " + time +
            ", power value = " + powerValue + "]";
    }

    /**
     * compare for sort
     * @param other power data
     * @return diff
     */
    public int compareTime(PowerInfo other) {
        // Returns 0, so the two sort as equal, when either time is empty or contains a non-digit
        // character.
        if (TextUtils.isEmpty(other.getTime()) || !TextUtils.isDigitsOnly(other.getTime())
                || TextUtils.isEmpty(time) || !TextUtils.isDigitsOnly(time)) {
            return 0;
        }
        // Both times are parsed as longs, so "1700" against "1000" gives 700. A digit string too
        // long for a long makes Long.parseLong throw NumberFormatException.
        long diff = Long.parseLong(time) - Long.parseLong(other.getTime());

        // The narrowing cast keeps only the low 32 bits of the difference, so a gap larger than
        // the int range can come out with the wrong sign.
        return (int)diff;
    }
}
