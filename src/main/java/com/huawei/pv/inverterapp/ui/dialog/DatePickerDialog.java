/*
 * Dialog with three number pickers that edit a year-month-day date in mode 11, or values in the
 * ranges 0–23, 0–59 and 0–59 in mode 22. onCreate sets each picker's range and seeds it from the
 * constructor values. It wires change listeners that copy values into static string fields and
 * redraw the summary text. Those strings are static, so every instance shares them, and the
 * constructors, listeners, updateDayRange and getDateString all write the same fields. The back
 * and confirm buttons are wired only in onCreate, so their listeners must be set before the first
 * show.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * 
 * DatePickerDialog.
 * 
 */
public class DatePickerDialog extends Dialog {
    /**
     * Static, so all instances share whichever year, month and day strings were written last.
     */
    private static String defaultYear = "2012";

    private static String defaultMonth = "1";

    private static String defaultDay = "1";

    private NumberPicker np1;

    private NumberPicker np2;

    private NumberPicker np3;

    private OnClickListener backListener;

    private OnClickListener confirmListener;

    private int mYear = 2012;

    private int mMonth = 1;

    private int mDay = 1;

    /**
     * -1 in either bound means no explicit range; only the nine-argument constructor sets these.
     */
    private int maxValue = -1;

    private int minValue = -1;

    private String timeText;

    /**
     * 11 gives date ranges and "-" joins, 22 gives the 0–23/0–59/0–59 ranges and ":" joins; any
     * other value sets none of these ranges.
     */
    private int mode = 11;

    private TextView dateText;

    private String stringDate;

    private boolean isLeapYear;

    private ScreenAdapter theme = ScreenAdapter.getLandscape();

    /**
     * Values 1 to 3 hide np1, np2 or np3 in onCreate, and the value 1 also drops the year from the
     * summary.
     */
    private int hiddenStatus = -1;

    /***
     * 
     * initDatePickDialog
     * 
     * @param context
     *            context
     */
    public DatePickerDialog(Context context) {
        // Keeps the field defaults: mode 11, initial values 2012, 1 and 1, and no explicit bounds.
        super(context, R.style.dialog_two);
    }

    /***
     * 
     * DatePickerDialog
     * 
     * @param context
     *            context
     * @param year
     *            param
     * @param monthOfYear
     *            param
     * @param dayOfMonth
     *            param
     * @param mode
     *            param
     * @param theme
     *            param
     */
    public DatePickerDialog(Context context, int year, int monthOfYear, int dayOfMonth, int mode,
        int theme) {
        super(context, theme);
        // These calls overwrite the shared static strings for every existing instance, not just
        // this one.
        setYear("" + year);
        setMonth("" + monthOfYear);
        setDay("" + dayOfMonth);
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        timeText = context.getResources().getString(R.string.set_time);
        this.mode = mode;

    }

    /***
     * 
     * DatePickerDialog
     * 
     * @param context
     *            param
     * @param year
     *            param
     * @param monthOfYear
     *            param
     * @param dayOfMonth
     *            param
     * @param mode
     *            param
     * @param minValue
     *            minValue
     * @param maxValue
     *            maxValue
     * @param hiddenStatus
     *            hiddenStatus
     * @param theme
     *            param
     */
    public DatePickerDialog(Context context, int year, int monthOfYear, int dayOfMonth, int mode,
        int minValue, int maxValue, int hiddenStatus, int theme) {
        super(context, theme);
        setYear("" + year);
        setMonth("" + monthOfYear);
        setDay("" + dayOfMonth);
        mYear = year;
        this.minValue = minValue;
        this.maxValue = maxValue;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        this.hiddenStatus = hiddenStatus;
        timeText = context.getResources().getString(R.string.set_time);
        this.mode = mode;
        setLeapYear(false);
    }

    /**
     * 
     * setLeapYear.
     * 
     * @param isLeapYear
     *            isLeapYear
     */
    public void setLeapYear(boolean isLeapYear) {
        this.isLeapYear = isLeapYear;
    }

    /**
     * 
     * hidePicker.
     * 
     * @param hidden
     *            hidden
     */
    public void hidePicker(int hidden) {
        // Callable only after onCreate, since the pickers are looked up there; values outside 1–3
        // hide nothing but still redraw.
        switch (hidden) {
            case 1:
                np1.setVisibility(View.GONE);
                break;
            case 2:
                np2.setVisibility(View.GONE);
                break;
            case 3:
                np3.setVisibility(View.GONE);
                break;
            default:
                LogUtils.logInfo("default case.");
        }
        updateDisplay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.datepick_dialog);

        np1 = (NumberPicker) findViewById(R.id.np1);
        np2 = (NumberPicker) findViewById(R.id.np2);
        np3 = (NumberPicker) findViewById(R.id.np3);
        // dateText has to be found before hidePicker, which calls updateDisplay and writes to it.
        dateText = (TextView) findViewById(R.id.date_text);
        if (hiddenStatus > 0 && hiddenStatus < 4) {
            hidePicker(hiddenStatus);
        }
        if (mode == 11) {
            // Explicit bounds win over setYearRange, but the protocol checks that follow run
            // afterwards and can replace either range.
            if (minValue != -1 && maxValue != -1) {
                np1.setMaxValue(maxValue);
                np1.setMinValue(minValue);
            }
            else {
                setYearRange(np1);
            }

            // Under "v3", with either type check true, the range becomes 2000–2068 regardless of
            // minValue and maxValue.
            if ("v3".equals(MyApplication.getProtocolVersion())
                && (MyApplication.isTypeOneOrFive() || MyApplication.isType8())) {
                np1.setMaxValue(2068);
                np1.setMinValue(2000);
            }
            else if ("v3".equals(MyApplication.getProtocolVersion())) {
                // The SunSpec value is the upper bound with 24 below it, so 30 gives 6–30; below
                // 24 the earlier range stays.
                final int deviceType = MyApplication.getSunSpecType();
                if (deviceType >= 24) {
                    np1.setMaxValue(deviceType);
                    np1.setMinValue(deviceType - 24);
                }
            }
            else if ((MyApplication.getDeviceType() == 5 || MyApplication
                .getDeviceType() == 12) && MyApplication.isTypeOneOrFive()) {
                np1.setMaxValue(2068);
                np1.setMinValue(2000);
            }
            else {
                np1.setMaxValue(2068);
                np1.setMinValue(2000);
            }
        }
        else if (mode == 22) {
            if (minValue != -1 && maxValue != -1) {
                np1.setMaxValue(maxValue);
                np1.setMinValue(minValue);
            }
            else {
                np1.setMaxValue(23);
                np1.setMinValue(0);
            }
        }
        // Blocking descendant focus keeps the pickers' text fields from taking focus, so values
        // change only by scrolling.
        np1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 不可设置
        np2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 不可设置
        np3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 不可设置
        // Only date mode floors the start year at 1970 before seeding np1.
        if (mode == 11 && mYear < 1970) {
            mYear = 1970;
        }
        np1.setValue(mYear);
        // Each change copies the year into the shared string, and in date mode recomputes the day
        // range so February follows the year.
        np1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                DatePickerDialog.setYear("" + np1.getValue());
                if (mode == 11) {
                    updateDayRange();
                }
                updateDisplay();
            }
        });
        if (mode == 11) {
            np2.setMaxValue(12);
            np2.setMinValue(1);
        }
        else if (mode == 22) {
            np2.setMaxValue(59);
            np2.setMinValue(0);
        }
        np2.setValue(mMonth);
        np2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                DatePickerDialog.setMonth("" + np2.getValue());
                if (mode == 11) {
                    updateDayRange();
                }
                updateDisplay();
            }
        });
        // In date mode np3's range depends on np2, which updateDayRange reads, so np2 must already
        // hold mMonth here.
        if (mode == 11) {
            updateDayRange();
        }
        else if (mode == 22) {
            np3.setMaxValue(59);
            np3.setMinValue(0);
        }
        np3.setValue(mDay);
        np3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                DatePickerDialog.setDay("" + np3.getValue());
                updateDisplay();
            }
        });
        // Wired only if a listener exists now; the dialog is dismissed after the listener returns.
        if (backListener != null) {
            ((Button) findViewById(R.id.dialog_back)).setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    // The listener receives this dialog, so getDateString on it reads the current
                    // picker values in this dialog's mode.
                    backListener.onClick(DatePickerDialog.this,
                        DialogInterface.BUTTON_NEGATIVE);
                    dismiss();
                }
            });
        }
        // The positive listener also runs before dismissal, so it can still read the pickers.
        if (confirmListener != null) {
            ((Button) findViewById(R.id.dialog_confirm)).setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    confirmListener.onClick(DatePickerDialog.this,
                        DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                }
            });
        }
        // All three wheels show single digits zero-padded, through formatNumber.
        np1.setFormatter(new NumberPicker.Formatter() {

            public String format(int value) {
                return formatNumber(value);
            }
        });
        np2.setFormatter(new NumberPicker.Formatter() {
            public String format(int value) {
                return formatNumber(value);
            }
        });
        np3.setFormatter(new NumberPicker.Formatter() {
            public String format(int value) {
                return formatNumber(value);
            }
        });
        // Draws the first summary only after every range and value is in place.
        updateDisplay();
        LinearLayout layout = (LinearLayout) findViewById(R.id.mm_layout);

        theme.adjustView(layout);
    }

    private String formatNumber(int value) {
        // 0 + "" + value puts a "0" before one digit, so 7 becomes "07", while 10 and above stay
        // unchanged.
        return value < 10 ? 0 + "" + value : String.valueOf(value);
    }

    /***
     * 
     * 设置所需要的年月范围
     * 
     * @param np
     *            np
     */
    private void setYearRange(final NumberPicker np) {
        // The first matching branch wins: login mode 0 splits by device type and type checks,
        // modes 1–3 get 2012–2054, and any other combination leaves the picker's range untouched.
        if (MyApplication.getLoginMode() == 0 && MyApplication.getDeviceType() != 4
            && (MyApplication.isTypeOneOrFive() || MyApplication.isType8())) {
            np.setMaxValue(2069);
            np.setMinValue(2000);
        }
        else if (MyApplication.getLoginMode() == 0 && MyApplication.getDeviceType() == 4
            && (MyApplication.isTypeOneOrFive() || MyApplication.isType8())) {
            np.setMaxValue(2054);
            np.setMinValue(2012);
        }
        else if (MyApplication.getLoginMode() == 0
            && !MyApplication.isTypeOneOrFive() && !MyApplication.isType8()) {
            final int deviceType = MyApplication.getSunSpecType();
            // The maximum is always set, but the minimum only when the value is at least 24.
            np.setMaxValue(deviceType);
            if (deviceType >= 24) {
                np.setMinValue(deviceType - 24);
            }
        }
        else if (MyApplication.getLoginMode() == 1 || MyApplication.getLoginMode() == 2
            || MyApplication.getLoginMode() == 3) {
            np.setMaxValue(2054);
            np.setMinValue(2012);
        }
    }

    /***
     * 
     * 更新日期1-31取值范围
     * 
     */
    private void updateDayRange() {
        // Refreshes the shared month string from np2 before the day count is chosen.
        setMonth("" + np2.getValue());
        // Months with 31 days, then those with 30; the remaining month falls to the year test.
        if (defaultMonth.equals("1") || defaultMonth.equals("3") || defaultMonth.equals("5")
            || defaultMonth.equals("7") || defaultMonth.equals("8") || defaultMonth.equals("10")
            || defaultMonth.equals("12")) {
            np3.setMaxValue(31);
            np3.setMinValue(1);
        }
        else if (defaultMonth.equals("4") || defaultMonth.equals("6") || defaultMonth.equals("9")
            || defaultMonth.equals("11")) {
            np3.setMaxValue(30);
            np3.setMinValue(1);
        }
        else if ((Integer.parseInt(defaultYear) % 4 == 0
            && Integer.parseInt(defaultYear) % 100 != 0 || Integer.parseInt(defaultYear) % 400 == 0)) {
            if (isLeapYear) {
                np3.setMaxValue(28);
                np3.setMinValue(1);
            }
            else {
                np3.setMaxValue(29);
                np3.setMinValue(1);
            }
        }
        else {// 平 2月28
            np3.setMaxValue(28);
            np3.setMinValue(1);
        }
    }

    /***
     * 
     * 设置后退监听
     * 
     * @param mlistener
     *            mlistener
     */
    public void setBackListener(OnClickListener mlistener) {
        // Read only in onCreate, so a listener set after the first show is never attached.
        this.backListener = mlistener;
    }

    /***
     * 
     * 设置确认按钮的监听
     * 
     * @param mlistener
     *            mlistener
     */
    public void setConfirmListener(OnClickListener mlistener) {
        this.confirmListener = mlistener;
    }

    /***
     * 
     * 设置年
     * 
     * @param year
     *            year
     */
    public static void setYear(String year) {
        // The static setters change only the shared strings; no picker is updated.
        DatePickerDialog.defaultYear = year;
    }

    /***
     * 
     * 设置月
     * 
     * @param month
     *            month
     */
    public static void setMonth(String month) {
        DatePickerDialog.defaultMonth = month;
    }

    /***
     * 
     * 设置日
     * 
     * @param day
     *            day
     */
    public static void setDay(String day) {
        DatePickerDialog.defaultDay = day;
    }

    /***
     * 
     * 获取日期字符串
     * 
     * @return String
     */
    public String getDateString() {
        // Values below 10 get a leading zero, and a picker that is still null leaves the earlier
        // shared string in place. For example, pickers at 8, 5 and 30 in mode 22 return
        // "08:05:30".
        if (np1 != null) {
            if (np1.getValue() > 9) {
                setYear("" + np1.getValue());
            }
            else {
                setYear("0" + np1.getValue());
            }
        }
        if (np2 != null) {
            if (np2.getValue() > 9) {
                setMonth("" + np2.getValue());
            }
            else {
                setMonth("0" + np2.getValue());
            }
        }
        if (np3 != null) {
            if (np3.getValue() > 9) {
                setDay("" + np3.getValue());
            }
            else {
                setDay("0" + np3.getValue());
            }
        }
        return mode == 11 ? (defaultYear + "-" + defaultMonth + "-" + defaultDay) : (defaultYear
            + ":" + defaultMonth + ":" + defaultDay);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Rebuilds the summary from the current picker values, using their visibility and
     * hiddenStatus.
     */
    private void updateDisplay() {
        if (mode == 11) {
            if (hiddenStatus == 1) {
                stringDate = formatNumber(np2.getValue()) + " - "
                    + formatNumber(np3.getValue());
            }
            else {
                stringDate = np1.getValue() + " - " + formatNumber(np2.getValue()) + " - "
                    + formatNumber(np3.getValue());
            }
            // Hidden pickers override the earlier text: with np2 and np3 both hidden only np1
            // shows, and with only np3 hidden np1 and np2 show.
            if ((np2.getVisibility() == View.INVISIBLE || np2.getVisibility() == View.GONE)
                && (np3.getVisibility() == View.INVISIBLE || np3.getVisibility() == View.GONE)) {
                stringDate = formatNumber(np1.getValue());
            }
            else if (np3.getVisibility() == View.INVISIBLE || np3.getVisibility() == View.GONE) {
                stringDate = formatNumber(np1.getValue()) + " - " + formatNumber(np2.getValue());
            }
        }
        else if (mode == 22) {
            // Mode 22 shows the fixed set_time string in place of the values.
            stringDate = timeText;
        }
        // For modes other than 11 and 22, stringDate keeps its last value, which is null at first.
        dateText.setText(stringDate);
    }
}
