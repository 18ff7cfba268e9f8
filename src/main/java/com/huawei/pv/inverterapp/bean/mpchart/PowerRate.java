/*
 * Holds one chart point as a time string and a rate string that can be passed through a Parcel and
 * sorted by time. writeToParcel writes time and then rateValue, and CREATOR reads them back in
 * that order. compareTo casts its argument to PowerRate and hands it to compareTime.
 */
package com.huawei.pv.inverterapp.bean.mpchart;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 
 * PowerRate
 *
 */
public class PowerRate implements Parcelable, Comparable {
    /**
    * Parcelable creator
    */
    public static final Parcelable.Creator<PowerRate> CREATOR
            = new Parcelable.Creator<PowerRate>() {
        @Override
        public PowerRate createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public PowerRate[] newArray(int size) {
            return newPowerRateArray(size);
        }

        // The field order here must match writeToParcel; swapping the reads would exchange time
        // and rate.
        public PowerRate readFromParcel(Parcel source) {
            PowerRate rate = new PowerRate();

            rate.setTime(source.readString());

            rate.setRateValue(source.readString());

            return rate;
        }

        public PowerRate[] newPowerRateArray(int size) {
            return new PowerRate[size];
        }
    };
    private String time;

    @Override
    public int compareTo(Object obj) {

        // A non-PowerRate argument throws ClassCastException, because Comparable is used raw.
        PowerRate info = (PowerRate)obj;

        return this.compareTime(info);
    }

    /**
     * describeContents
     * @return describeContent
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(time);
        dest.writeString(rateValue);
    }

    private String rateValue;

    /**
     * 获取时间
     * 
     * @return time not empty
     */
    public String getTime() {
        return time;
    }

    /**
     * @param time
     *            time not empty
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * @return rate value
     */
    public String getRateValue() {
        return rateValue;
    }

    /**
     * @param rateValue rateValue
     */
    public void setRateValue(String rateValue) {
        this.rateValue = rateValue;
    }

    /**
     * compareTime for timeSort
     * @param other the rate compared with
     * @return result
     */
    public int compareTime(PowerRate other) {
        // Only emptiness is checked here, so a non-empty time that is not all digits reaches
        // Long.parseLong and throws NumberFormatException.
        if (TextUtils.isEmpty(time) || TextUtils.isEmpty(other.getTime())) {
            return 0;
        }
        // The times are parsed as longs, so "5" against "3" gives 2 and sorts this rate after the
        // other one.
        long diff = Long.parseLong(time) - Long.parseLong(other.getTime());

        // The narrowing cast keeps only the low 32 bits of the difference, so a gap beyond the int
        // range can change sign.
        return (int)diff;
    }

    @Override
    public String toString() {
        return "Power data = [time = " + time + ", rate value = " 
                                        + rateValue + "]";
    }
}
