package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LocationHelper;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.PreferenceUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * list adapter for configurable parameters
 */
public class SettingAdapter extends BaseAdapter {
    AttrRangeService dataService;

    protected List<HashMap<String, String>> dataList;

    Context context;

    Handler handler;

    Activity activity;

    double defaultValue = -1;

    double cachedK = -1;

    RotateAnimation rotateAnimation = null;

    /**
     * Keyed by register code, then by raw register value, giving the string resource to display.
     * For 12298, value 0 maps to avm_conn1 and value 1 to avm_conn0.
     */
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>() {
        {
            put(12298, new HashMap<Integer, Integer>() {
                {
                    put(0, R.string.avm_conn1);
                    put(1, R.string.avm_conn0);
                }
            });
        }
    };

    /**
     * set's edit's click listener
     */
    private class EditClickListener implements View.OnClickListener {
        private int[] fieldIndexes;

        int position = 0;

        private LocationHelper converter = null;

        private DatePickerDialog dateDialog = null;

        private DatePickerDialog timeDialog = null;

        List<String> valueList = null;

        String attrName;

        private String attrValue;

        double currentValue = -1;

        /**
         * Builds and shows the time picker for the row at position. In quick setting mode the
         * device's values are replaced by the phone's current time.
         */
        private void showTimePicker(int hourOfDay, int minute, int second) {
            int timeZone = MyApplication.getTimeZone();
            if (activity != null && activity instanceof SettingActivity) {
                String from = ((SettingActivity) activity).getFrom();
                if (from != null && from.equalsIgnoreCase("quick_setting")) {
                    hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    minute = Calendar.getInstance().get(Calendar.MINUTE);
                    second = Calendar.getInstance().get(Calendar.SECOND);
                }
            }
            timeDialog = new DatePickerDialog(context, hourOfDay, minute, second,
                    22, timeZone);
            timeDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String tempTime = timeDialog.getDateString();
                    int register = Integer.parseInt(dataList.get(position).get("register"));
                    int address = Integer.parseInt(dataList.get(position)
                            .get("addr_length"));
                    int modbusLength = Integer.parseInt(dataList.get(position)
                            .get("mod_length"));
                    // The time row takes its date from the row directly above it, so a time row
                    // must never be at position 0. When that date is "N/A", a fixed fallback date
                    // is used instead.
                    String date = dataList.get(position - 1).get("attr_value");
                    if ((date + "").equals("N/A")) {
                        date = "1979-01-01";
                    } else {
                        date = dataList.get(position - 1).get("attr_value");
                    }
                    String dateTime = date + " " + tempTime;
                    LogUtils.logInfo("######### timeSet tempTime = " + tempTime + " , dateTime = " + dateTime);
                    if ("v3".equalsIgnoreCase(MyApplication.getDeviceVersion()) && MyApplication.getConnectType() == 0) {
                        String startTime = (String) PreferenceUtil.getValue(context, "startTime", "");
                        String endTime = (String) PreferenceUtil.getValue(context, "endTime", "");
                        LogUtils.logInfo("SPUtil-get:startTime=" + startTime + ",endTime=" + endTime);
                        try {
                            // 42904 and 42909 form a start/end pair. The new start must fall
                            // before the stored endTime, and the new end must fall after the
                            // stored startTime. A ParseException skips the check, so the write
                            // still goes ahead.
                            if (register == 42904) {
                                if (!HexConvertUtil.isTimeBefore(tempTime, endTime)) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.time_set_tip1));
                                    return;
                                }
                            } else if (register == 42909) {
                                if (!HexConvertUtil.isTimeBefore(startTime, tempTime)) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.time_set_tip2));
                                    return;
                                }
                            }
                        } catch (ParseException e) {
                            LogUtils.logInfo("time compare exception：" + e.toString());
                        }
                    }

                    // These four registers take the bare time text with an address length of 3 and
                    // ignore addr_length. The same list appears again in set() and must be kept in
                    // step with it.
                    if (42815 == register || 42820 == register
                            || 42904 == register
                            || 42909 == register) {
                        set(tempTime, register, 3, modbusLength, tempTime);
                    } else {
                        set(tempTime, register, address, modbusLength, dateTime);
                    }
                }

                // Runs the write on the app's work handler, off the UI thread. It shows progress
                // during the write and always hides it, even when the write returns no result.
                private void set(final String timeStr, final int regCode, final int addrLen, final int modLen,
                    final String dateTime) {
                    MyApplication.getInstance()
                            .getWorkHandler()
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    // show progress
                                    ProgressUtil.showProgress(
                                            context.getResources().getString(R.string.set_config_msg), false);
                                    String date;
                                    if (42815 == regCode
                                        || 42820 == regCode
                                        || 42904 == regCode
                                        || 42909 == regCode) {
                                        date = timeStr;
                                    } else {
                                        date = HexConvertUtil.timeRangeToEpochSeconds(dateTime, 0, 0);
                                    }
                                    final RegisterData registerData = dataService.fetchRegisterValue(
                                            regCode, addrLen, date, modLen);
                                    if (handler != null && registerData != null) {
                                        Message msg = handler.obtainMessage();
                                        // Message 3 carries the row index in arg1 and the
                                        // RegisterData in obj. Nothing is sent when the handler or
                                        // the result is null.
                                        msg.what = 3;
                                        msg.arg1 = position;
                                        // The result's data is replaced with the picked display
                                        // text before posting, so the row shows what the user
                                        // chose and not the encoded value.
                                        registerData.setData(timeStr);
                                        msg.obj = registerData;
                                        handler.sendMessage(msg);
                                        LogUtils.reportSuccess("Configuration Parameters: "
                                                + attrName + "->" + NumberFormatUtil.formatValue(date)
                                                + "  Result->" + registerData.isSuccess());
                                    }
                                    // hide progress
                                    ProgressUtil.hideProgress();
                                }
                            });
                }
            });
            timeDialog.setBackListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            timeDialog.show();
        }

        private void showDatePicker(int year, int month, int day) {
            int timeZone = MyApplication.getTimeZone();
            // Parsed on the UI thread. A missing or non-numeric "register" entry throws
            // NumberFormatException here.
            int registerCode = Integer.parseInt(dataList.get(position).get("register"));

            // These registers hold only a month and day. They get the longer dialog setup and the
            // leap year flag. The same four codes are special-cased again at 251 and 272.
            if (42813 == registerCode || 42818 == registerCode
                    || 42907 == registerCode
                    || 42902 == registerCode) {
                dateDialog = new DatePickerDialog(context, year, month, day, 11, 0, 0, 1, timeZone);
                dateDialog.setLeapYearFlag(true);
            } else {
                dateDialog = new DatePickerDialog(context, year, month, day, 11, timeZone);
            }

            dateDialog.setBackListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dateDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String temp_date = dateDialog.getDateString();
                    int register = Integer.parseInt(dataList.get(position).get("register"));
                    int address = Integer.parseInt(dataList.get(position).get("addr_length"));
                    int modbusLength = Integer.parseInt(dataList.get(position).get("mod_length"));
                    // The date row takes its time from the row directly below it, so a date row
                    // must never be the last row. The "N/A" fallback already starts with a space,
                    // so the joined string then has two spaces before the time.
                    String time = dataList.get(position + 1).get("attr_value");
                    if ((time + "").equals("N/A")) {
                        time = " 00:00:00";
                    } else {
                        time = dataList.get(position + 1).get("attr_value");
                    }
                    final String date = temp_date + " " + time;

                    if ("v3".equalsIgnoreCase(MyApplication.getDeviceVersion()) && MyApplication.getConnectType() == 0) {
                        String startDate = (String) PreferenceUtil.getValue(context, "startDate", "");
                        String endDate = (String) PreferenceUtil.getValue(context, "endDate", "");
                        LogUtils.logInfo("SPUtil-get:startDate=" + startDate + ",endDate=" + endDate);
                        // substring(5) drops the first five characters. For a yyyy-MM-dd string,
                        // which the split at 251 also expects, this leaves "MM-dd" for comparison
                        // with the stored startDate/endDate.
                        if (temp_date.length() > 5) {
                            String yearStr = temp_date.substring(5, temp_date.length());
                            try {
                                // 42902 and 42907 form a start/end pair, checked the same way as
                                // the time pair. A failed parse only logs, and the write
                                // continues.
                                if (register == 42902) {
                                    if (!HexConvertUtil.isMonthDayBefore(yearStr, endDate)) {
                                        ToastUtil.showToast(context.getResources().getString(R.string.date_set_tip1));
                                        return;
                                    }
                                } else if (register == 42907) {
                                    if (!HexConvertUtil.isMonthDayBefore(startDate, yearStr)) {
                                        ToastUtil.showToast(context.getResources().getString(R.string.date_set_tip2));
                                        return;
                                    }
                                }
                            } catch (ParseException e) {
                                LogUtils.logInfo("date compare exception：" + e.getMessage());
                            }
                        }
                    }

                    // Month-day registers are sent as "MM:dd", built from the second and third
                    // dash-separated parts, with an address length of 2. Every other date is sent
                    // as epoch seconds from the full date and time.
                    if (42813 == register || 42818 == register
                            || 42907 == register
                            || 42902 == register) {
                        set(temp_date.split("-")[1] + ":" + temp_date.split("-")[2], register, 2, modbusLength, date);
                    } else {
                        set(temp_date, register, address, modbusLength, date);
                    }
                }

                private void set(final String fixedValue, final int regCode, final int addrLen, final int modLen,
                    final String dateStr) {
                    MyApplication.getInstance()
                            .getWorkHandler()
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    // show progress
                                    ProgressUtil.showProgress(
                                            context.getResources().getString(R.string.set_config_msg), false);
                                    LogUtils.logInfo("date:" + dateStr);
                                    String date;
                                    if (42813 == regCode || 42818 == regCode
                                        || 42907 == regCode
                                        || 42902 == regCode) {
                                        date = fixedValue;
                                    } else {
                                        date = HexConvertUtil.timeRangeToEpochSeconds(dateStr, 0, 0);
                                    }
                                    try {
                                        // An empty result from the epoch conversion skips the
                                        // range check, and the empty string is still sent.
                                        if (!"".equals(date)) {
                                            // For month-day registers the value contains ':', so
                                            // parseLong throws. The catch below only logs, so the
                                            // range check applies only to epoch values and the
                                            // write always continues.
                                            long tempDate = Long.parseLong(date);
                                            // Connect type 0 with device type 4 uses a narrower
                                            // accepted window than all other combinations. Each
                                            // has its own error text. An out-of-range value stops
                                            // the write before anything is sent.
                                            if (MyApplication.getConnectType() == 0
                                                    && MyApplication.getDeviceType() == 4) {
                                                if (tempDate < 1325376000 || tempDate > 2682374399L) {
                                                    // Toasts must run on the UI thread because this
                                                    // block runs on the work handler.
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            ToastUtil.showToast(context
                                                                    .getString(R.string.setting_date_error));
                                                        }
                                                    });
                                                    // hide progress
                                                    ProgressUtil.hideProgress();
                                                    return;
                                                }
                                            } else {
                                                if (tempDate < 946684800L
                                                    || tempDate > 3155759999L) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            ToastUtil.showToast(context
                                                                    .getString(R.string.setting_date_error2));
                                                        }
                                                    });
                                                    // hide progress
                                                    ProgressUtil.hideProgress();
                                                    return;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        LogUtils.logInfo("Date set fail: timeLong= " + date + ","
                                                + e.getMessage());
                                    }

                                    final RegisterData registerData = dataService.fetchRegisterValue(regCode,
                                            addrLen, date, modLen);
                                    if (handler != null && registerData != null) {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 3;
                                        msg.arg1 = position;
                                        // As in the time setter, the posted result carries the
                                        // picked value text (for example "MM:dd" or the date
                                        // string), not the epoch seconds that were written.
                                        registerData.setData(fixedValue);
                                        msg.obj = registerData;
                                        handler.sendMessage(msg);
                                        LogUtils.reportSuccess("Configuration Parameters: "
                                                + attrName + "->" + NumberFormatUtil.formatValue(date)
                                                + "  Result->" + registerData.isSuccess());
                                    }

                                    // hide progress
                                    ProgressUtil.hideProgress();
                                }
                            });
                }
            });
            dateDialog.show();
        }

        /**
         * Plain holder for a year, month and day; month is 1 to 12, not Calendar's zero-based
         * month.
         */
        private class DateValue {
            private int year;
            private int month;
            private int day;

            public DateValue(int year, int month, int day) {
                this.year = year;
                this.month = month;
                this.day = day;
            }

            public int getYear() {
                return year;
            }

            public int getMonth() {
                return month;
            }

            public int getDay() {
                return day;
            }

            /**
             * Only when the screen was opened from "quick_setting" are the passed-in values
             * replaced by today's date. Otherwise they stay as given. Returns this so it can be
             * chained.
             */
            public DateValue useCurrentDate() {
                if (activity != null && activity instanceof SettingActivity) {
                    String from = ((SettingActivity) activity).getFrom();
                    if (from != null && from.equalsIgnoreCase("quick_setting")) {
                        year = Calendar.getInstance().get(Calendar.YEAR);
                        // Calendar.MONTH runs from 0, so 1 is added to keep the 1 to 12 range used
                        // by the other fields.
                        month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    }
                }
                return this;
            }
        }

    }

    /**
     * static class,use to dismiss keyboard when picker dialog dismiss
     */
    private static class KeyboardDismissListener implements DialogInterface.OnDismissListener {
        private final EditText editText;

        private KeyboardDismissListener(EditText editText) {
            this.editText = editText;
        }

        /**
         * Uses the app's current activity, not the EditText's context, to get the input method
         * service, then hides the keyboard for the EditText's window. A null current activity
         * would throw here.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            InputMethodManager inputMethodManager = (InputMethodManager) InverterConfig.getCurrentActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

}
