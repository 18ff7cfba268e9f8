package com.huawei.pv.inverterapp.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.service.ValueFormatService;
import com.huawei.pv.inverterapp.util.AttrValueFormatter;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// List adapter for the setting items: builds the spinner and text rows and caches the protection levels.
public class SettingAdapter extends BaseAdapter {

    private String currentValue2 = null;

    private PagedResult itemBean = null; // paging data

    /**
     * Filled only from attr 12045 by storeLevelValue. -1.0 means it was never loaded.
     */
    double minValue = -1.0; // level 1 overvoltage protection time

    /**
     * Filled only from attr 12047.
     */
    double maxValue = -1.0; // level 2 overvoltage protection time

    /**
     * Filled only from attr 14017.
     */
    double stepValue = -1.0; // level 3 overvoltage protection time

    double level4OVProTime = -1.0;

    /**
     * Filled only from attr 12049.
     */
    double defaultValue = -1.0; // level 1 undervoltage protection time

    double level2UVProTime = -1.0;

    double level3UVProTime = -1.0;

    double level4UVProTime = -1.0;

    double level1OFProTime = -1.0;

    double level2OFProTime = -1.0;

    double level1UFProTime = -1.0;

    double level2UFProTime = -1.0;

    double level1OverVolt = -1.0;

    double level2OverVolt = -1.0;

    double level3OverVolt = -1.0;

    double level4OverVolt = -1.0;

    double level1UnderVolt = -1.0;

    double level2UnderVolt = -1.0;

    double level3UnderVolt = -1.0;

    double level4UnderVolt = -1.0;

    double level1OverFreq = -1.0;

    double level2OverFreq = -1.0;

    double level1UnderFreq = -1.0;

    double level2UnderFreq = -1.0;

    private double cachedLevelValue = -1.0;

    private String currentValue = "";

    /**
     * Compared against "257" and "258" when row 12533 is built. An empty string makes that row
     * show the "unsetting" toast on click.
     */
    private String moduleStatus = "";

    private boolean isDefValue = true;

    /**
     * Maps an attr id to the string resources shown for its raw values.
     */
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>() {
        {
            // Raw value 0 maps to avm_conn1 and 1 to avm_conn0. No other raw value has an entry.
            put(12298, new HashMap<Integer, Integer>() {
                {
                    put(0, R.string.avm_conn1);
                    put(1, R.string.avm_conn0);
                }
            });
        }
    };

    Context context;

    protected List<HashMap<String, String>> dataList; // list

    private LayoutInflater inflater; // view installer

    /**
     * Hides the soft keyboard for the given EditText when its dialog is dismissed. It uses the
     * window token of that field in the current activity.
     */
    private static class KeyboardDismissListener implements DialogInterface.OnDismissListener {
        private final EditText editText;

        private KeyboardDismissListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            InputMethodManager imm = (InputMethodManager) InverterConfig
                .getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private View createSpinnerItem(int position, String name, String attrId, String value, String unit,
        String status, String enumOptions, String access) {
        // Builds one enum row. attrId must be a numeric string, since it is parsed with
        // Integer.parseInt further down and a non-numeric id throws NumberFormatException.
        View view = inflater.inflate(R.layout.item_spinner, null);
        TextView nameView = (TextView) view.findViewById(R.id.setting_name_view);
        ImageView refreshImg = (ImageView) view.findViewById(R.id.refresh_img);
        ImageView spinnerImg = (ImageView) view.findViewById(R.id.spinn_img);
        refreshImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAdapter.this.refreshItem(position);
            }
        });
        TextView valueView = (TextView) view.findViewById(R.id.setting_description_view);
        valueView.setText("");
        String unitText = "";
        if (!TextUtils.isEmpty(unit) && !unit.equals("NA")) {
            unitText = "(" + unit + ")";
        }
        if (!TextUtils.isEmpty(unitText)) {
            setNameWithUnit(name, name + unitText, nameView);
        } else {
            nameView.setText(name);
        }
        // Options are decoded only when status is exactly "true" and an option list exists. A
        // status of "false" takes the error branch below, and any other status leaves the value
        // text empty.
        if (status != null && enumOptions != null && status.equals("true")) {
            // options are "key:label" pairs separated by '|'
            String[] labels = enumOptions.split("\\|");
            // Split twice so that labels and keys start out as two separate arrays of equal
            // length. Each slot is then overwritten with its label or its key.
            String[] keys = enumOptions.split("\\|");
            int index = 0;
            int matched;
            // matched is set back to 1 on every pass and becomes 0 only when all options were
            // checked without a hit. A break on a match therefore leaves it at 1.
            while (true) {
                matched = 1;
                if (index >= labels.length) {
                    matched = 0;
                    break;
                }
                String[] pair = labels[index].split(":");
                // Options without exactly one ':' are skipped. For example "1:On" gives key "1"
                // and label "On", while "On" alone or "1:On:x" never match.
                if (pair.length == 2) {
                    labels[index] = pair[1];
                    keys[index] = InverterConfig.normalizeValue(pair[0]);
                    // The raw value may be either the key or the label, so both are compared after
                    // normalizing.
                    if (InverterConfig.normalizeValue(value).equals(InverterConfig.normalizeValue(labels[index]))
                            || InverterConfig.normalizeValue(value)
                            .equals(InverterConfig.normalizeValue(keys[index]))) {
                        if (InverterConfig.getFirstSpinnerAttrId() == Integer.parseInt(attrId)) {
                            // '#' in this item's labels is shown as spaces
                            valueView.setText(labels[index].replace("#", "  "));
                            break;
                        }
                        valueView.setText(labels[index]);
                        break;
                    }
                }
                index++;
            }
            if (matched == 0) {
                // The trim applies only to this check. When nothing matched, a raw "65535" greys
                // the row out as NA, and any other value leaves the text blank.
                if ("65535".equals(value.trim())) {
                    showUnavailable(valueView, nameView, view, spinnerImg);
                } else {
                    valueView.setText("");
                }
            }
            // This runs after the NA and blank handling, so each spinner slot caches exactly the
            // text the row shows ("NA", "" or the label). An id that matches none of the slots
            // goes to saveAttrText.
            int parseInt = Integer.parseInt(attrId);
            if (InverterConfig.getFirstSpinnerAttrId() == parseInt) {
                InverterConfig.setFirstSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getSecondSpinnerAttrId() == parseInt) {
                InverterConfig.setSecondSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirdSpinnerAttrId() == parseInt) {
                InverterConfig.setThirdSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getFourthSpinnerAttrId() == parseInt) {
                InverterConfig.setFourthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getFifthSpinnerAttrId() == parseInt) {
                InverterConfig.setFifthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getSixthSpinnerAttrId() == parseInt) {
                InverterConfig.setSixthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getSeventhSpinnerAttrId() == parseInt) {
                InverterConfig.setSeventhSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getEighthSpinnerAttrId() == parseInt) {
                InverterConfig.setEighthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getNinthSpinnerAttrId() == parseInt) {
                InverterConfig.setNinthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTenthSpinnerAttrId() == parseInt) {
                InverterConfig.setTenthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getEleventhSpinnerAttrId() == parseInt) {
                InverterConfig.setEleventhSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwelfthSpinnerAttrId() == parseInt) {
                InverterConfig.setTwelfthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirteenthSpinnerAttrId() == parseInt) {
                InverterConfig.setThirteenthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getFourteenthSpinnerAttrId() == parseInt) {
                InverterConfig.setFourteenthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getFifteenthSpinnerAttrId() == parseInt) {
                InverterConfig.setFifteenthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getSixteenthSpinnerAttrId() == parseInt) {
                InverterConfig.setSixteenthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getSeventeenthSpinnerAttrId() == parseInt) {
                InverterConfig.setSeventeenthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getEighteenthSpinnerAttrId() == parseInt) {
                InverterConfig.setEighteenthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getNineteenthSpinnerAttrId() == parseInt) {
                InverterConfig.setNineteenthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwentiethSpinnerAttrId() == parseInt) {
                InverterConfig.setTwentiethSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwentyFirstSpinnerAttrId() == parseInt) {
                InverterConfig.setTwentyFirstSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwentySecondSpinnerAttrId() == parseInt) {
                InverterConfig.setTwentySecondSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwentyThirdSpinnerAttrId() == parseInt) {
                InverterConfig.setTwentyThirdSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwentyFourthSpinnerAttrId() == parseInt) {
                InverterConfig.setTwentyFourthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwentyFifthSpinnerAttrId() == parseInt) {
                InverterConfig.setTwentyFifthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwentySixthSpinnerAttrId() == parseInt) {
                InverterConfig.setTwentySixthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwentySeventhSpinnerAttrId() == parseInt) {
                InverterConfig.setTwentySeventhSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwentyEighthSpinnerAttrId() == parseInt) {
                InverterConfig.setTwentyEighthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getTwentyNinthSpinnerAttrId() == parseInt) {
                InverterConfig.setTwentyNinthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirtiethSpinnerAttrId() == parseInt) {
                InverterConfig.setThirtiethSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirtyFirstSpinnerAttrId() == parseInt) {
                InverterConfig.setThirtyFirstSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirtySecondSpinnerAttrId() == parseInt) {
                InverterConfig.setThirtySecondSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirtyThirdSpinnerAttrId() == parseInt) {
                InverterConfig.setThirtyThirdSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirtyFourthSpinnerAttrId() == parseInt) {
                InverterConfig.setThirtyFourthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirtyFifthSpinnerAttrId() == parseInt) {
                InverterConfig.setThirtyFifthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirtySixthSpinnerAttrId() == parseInt) {
                InverterConfig.setThirtySixthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirtySeventhSpinnerAttrId() == parseInt) {
                InverterConfig.setThirtySeventhSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirtyEighthSpinnerAttrId() == parseInt) {
                InverterConfig.setThirtyEighthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getThirtyNinthSpinnerAttrId() == parseInt) {
                InverterConfig.setThirtyNinthSpinnerText(valueView.getText().toString());
            } else if (InverterConfig.getFortiethSpinnerAttrId() == parseInt) {
                InverterConfig.setFortiethSpinnerText(valueView.getText().toString());
            } else {
                InverterConfig.saveAttrText(parseInt, valueView.getText().toString());
            }
            // access must not be null whenever status is "true". A read-only row hides its
            // drop-down arrow, and 8 is View.GONE.
            if (access.equals(AttrDefine.AccessMode.READ_ONLY.toString())) {
                spinnerImg.setVisibility(8);
            }
        } else if (status != null && status.equals("false")) {
            spinnerImg.setVisibility(8);
            if (isUnsupportedValue(value)) {
                valueView.setText("NA");
                nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
                valueView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            } else {
                valueView.setText(value);
                valueView.setTextColor(-65536);
                refreshImg.setVisibility(0);
            }
        }
        // Runs after the branches above, so for attr 12291 the formatted text replaces whatever
        // they set.
        applySpecialValueText(attrId, value, name, nameView, valueView);
        // Attr 60117 always ends up greyed and without an arrow, whatever its status.
        if ("60117".equals(attrId)) {
            spinnerImg.setVisibility(8);
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            valueView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        }
        return view;
    }

    private void applySpecialValueText(String attrId, String value, String name, TextView nameView,
        TextView valueView) {
        // For 12291 the name is set again without a unit, and the cached text is the formatted one
        // rather than the raw value.
        if (attrId != null && 12291 == Integer.parseInt(attrId)) {
            AttrValueFormatter formatter = new AttrValueFormatter(value);
            nameView.setText(name);
            String text = formatter.format();
            valueView.setText(text);
            InverterConfig.saveAttrText(Integer.parseInt(attrId), text);
        }
    }

    private void showUnavailable(TextView valueView, TextView nameView, View itemView, ImageView spinnerImg) {
        valueView.setText("NA");
        nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        valueView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        spinnerImg.setVisibility(8);
    }

    /**
     * Returns true when the text view has already been filled, and the caller must then not
     * overwrite it. Ids 2014, 6125 and 12513 are always masked. Id 21003 shows the Wi-Fi password
     * error text when wifiPasswordState is 32766 and is masked otherwise. Every other id returns
     * false.
     */
    private boolean maskSecretValue(int attrId, TextView view) {
        if (attrId != 2014 && attrId != 6125 && attrId != 12513) {
            if (attrId != 21003) {
                return false;
            }
            if (InverterConfig.wifiPasswordState == 32766) {
                view.setText(context.getResources().getString(R.string.wifi_pwd_error));
                return true;
            }
        }
        // 129 = text password input type
        view.setInputType(129);
        view.setText("********");
        return true;
    }

    private View createTextItem(int position, String name, String attrId, String value, String unit,
        int register, String status) {
        // When the income ratio is customized, the ratio row is built from MyApplication's values
        // and returns early. It has no refresh or tip icon, and its click opens the ratio dialog
        // instead of the generic editor.
        if (name.equalsIgnoreCase(context.getString(R.string.income_ratio))
                && MyApplication.isIncomeRatioCustomized()) {
            View view = inflater.inflate(R.layout.item_textview, null);
            ((TextView) view.findViewById(R.id.setting_name_view)).setText(name);
            ((TextView) view.findViewById(R.id.setting_description_view))
                    .setText(NumberFormatUtil.format(MyApplication.getIncomeRatio(), 1000));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingAdapter.this.showIncomeRatioDialog();
                }
            });
            return view;
        }
        View view = inflater.inflate(R.layout.item_textview, null);
        TextView nameView = (TextView) view.findViewById(R.id.setting_name_view);
        String unitText = "";
        TextView valueView = (TextView) view.findViewById(R.id.setting_description_view);
        ImageView refreshImg = (ImageView) view.findViewById(R.id.refresh_img);
        refreshImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAdapter.this.refreshItem(position);
            }
        });
        ImageView tipImg = (ImageView) view.findViewById(R.id.tip_img);
        tipImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAdapter.this.showTip(attrId);
            }
        });
        String displayValue;
        // When the value is masked, displayValue keeps the raw value. bindItemValue and the later
        // checks therefore see the real value, not the asterisks.
        if (!maskSecretValue(Integer.parseInt(attrId), valueView)) {
            // For ids in connErrorMap the value must be an integer string, and it is shown through
            // its mapped string resource.
            if (connErrorMap.get(Integer.parseInt(attrId)) == null) {
                displayValue = value;
            } else {
                displayValue = context.getResources()
                        .getString(connErrorMap.get(Integer.valueOf(Integer.parseInt(attrId)))
                        .get(Integer.valueOf(Integer.parseInt(value))).intValue());
            }
            valueView.setText(displayValue);
        } else {
            displayValue = value;
        }
        if (!TextUtils.isEmpty(unit) && !unit.equals("NA")) {
            unitText = "(" + unit + ")";
        } else if ("v3".equals(MyApplication.getProtocolVersion()) && 12295 == Integer.parseInt(attrId)) {
            unitText = "(min)";
        }
        // Grouped as (42321 on a non-v3 protocol) or 40122, and only then checked against null.
        // For these registers the shown text is set back to displayValue, which also replaces a
        // mask set above.
        if ((register == 42321 && !"v3".equals(MyApplication.getProtocolVersion()) || register == 40122)
                && displayValue != null) {
            valueView.setText(displayValue);
        }
        // For 12500 the value must parse as a long; otherwise NumberFormatException is thrown
        // while the row is built.
        if (12500 == Integer.parseInt(attrId)) {
            valueView.setText(ValueFormatService.formatLong(Long.valueOf(Long.parseLong(displayValue)).longValue()));
        }
        bindItemValue(position, displayValue, attrId, view);
        if (!TextUtils.isEmpty(unitText)) {
            setNameWithUnit(name, name + unitText, nameView);
        } else {
            nameView.setText(name);
        }
        // These four ids get a grey name here, and further down their click only shows the
        // "unsetting" toast.
        if ("12503".equals(attrId) || "12505".equals(attrId) || "12525".equals(attrId) || "12514".equals(attrId)) {
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        }
        if (Boolean.valueOf("60118".equals(attrId) || "60119".equals(attrId) || "60120".equals(attrId)
                || "60121".equals(attrId))) {
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            valueView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            view.setEnabled(false);
        }
        if (60105 == Integer.parseInt(attrId)) {
            tipImg.setVisibility(0);
        }
        // A "false" status is applied last, so the NA/grey or red/refresh styling wins over the
        // earlier colouring. The tip icon is hidden even for 60105.
        if (status != null && status.equals("false")) {
            if (isUnsupportedValue(displayValue)) {
                valueView.setText("NA");
                nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
                valueView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
            } else {
                valueView.setTextColor(-65536);
                refreshImg.setVisibility(0);
                tipImg.setVisibility(8);
            }
        }
        if ("14077".equals(attrId)) {
            setupCustomItem(position, name, status, view, nameView);
        } else if (!"12503".equals(attrId) && !"12505".equals(attrId) && !"12525".equals(attrId)
                && !"12514".equals(attrId)) {
            // Attr 12530 cannot be edited when its value equals the fail_not_support text.
            if ("12530".equals(attrId) && displayValue.equals(context.getString(R.string.fail_not_support))) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showToast(SettingAdapter.this.context.getString(R.string.unsetting));
                    }
                });
            } else if ("12533".equals(attrId)) {
                LogUtils.logInfo("settingAdapter  moduleStatus == " + moduleStatus);
                // moduleStatus decides row 12533. "257" makes it editable, and "258" shows its
                // toast each time the row is built, not on click, and leaves no click handler. Any
                // other status shows the "unsetting" toast on click.
                if (moduleStatus.equals("257")) {
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                    view.setOnClickListener(new ItemClickListener(position, name, status));
                } else {
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
                    if (moduleStatus.equals("258")) {
                        ToastUtil.showToast(context.getString(R.string.pin_input_times_over));
                    } else {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ToastUtil.showToast(SettingAdapter.this.context.getString(R.string.unsetting));
                            }
                        });
                    }
                }
            } else {
                view.setOnClickListener(new ItemClickListener(position, name, status));
            }
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.showToast(SettingAdapter.this.context.getString(R.string.unsetting));
                }
            });
        }
        return view;
    }

    /**
     * Caches the protection levels and times found in the data list.
     */
    public void loadLevelValues() {
        // Fields keep their previous values, starting at -1.0, when the list is null, a row is
        // null, or an id is absent. Values from an earlier load are therefore never cleared here.
        if (dataList == null) {
            LogUtils.logInfo(">>>>>>>>>>>>list is null");
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            HashMap<String, String> dataListBean = dataList.get(i);
            if (dataListBean == null) {
                continue;
            }
            String attrIdStr = dataListBean.get("attr_id");
            String attrValue = dataListBean.get("attr_value");

            storeLevelValue(attrIdStr, attrValue);
        }
    }

    /**
     * Stores a numeric protection level or time for its attr id.
     *
     * @param attrIdStr attrIdStr
     * @param attrValue attrValue
     */
    private void storeLevelValue(String attrIdStr, String attrValue) {
        // The id is parsed before the value checks, so a non-numeric id is logged even when the
        // value is empty. An empty or non-numeric value returns quietly and keeps the cached
        // number.
        try {
            int attrColonId = Integer.parseInt(attrIdStr);
            if (TextUtils.isEmpty(attrValue)) {
                return;
            }
            if (!DeviceCapabilityService.isNumeric(attrValue)) {
                return;
            }
            // Double.parseDouble throws NumberFormatException on failure, which the catch below
            // logs.
            Double value = Double.parseDouble(attrValue);
            switch (attrColonId) {
                // The cache fields do not all follow their names. 12045 goes to minValue, 12047 to
                // maxValue, 12049 to defaultValue and 14017 to stepValue, and the log labels name
                // the protection time each one holds.
                case 12045:
                    minValue = value;
                    LogUtils.logInfo("level1OVProTime ==" + minValue);
                    break;
                case 12047:
                    maxValue = value;
                    LogUtils.logInfo("level2OVProTime ==" + maxValue);
                    break;
                case 12049:
                    defaultValue = value;
                    LogUtils.logInfo("level1UVProTime ==" + defaultValue);
                    break;
                case 12051:
                    level2UVProTime = value;
                    LogUtils.logInfo("level2UVProTime ==" + level2UVProTime);
                    break;
                case 12053:
                    level1OFProTime = value;
                    LogUtils.logInfo("level1OFProTime ==" + level1OFProTime);
                    break;
                case 12055:
                    level2OFProTime = value;
                    LogUtils.logInfo("level2OFProTime ==" + level2OFProTime);
                    break;
                case 12057:
                    level1UFProTime = value;
                    LogUtils.logInfo("level1UFProTime ==" + level1UFProTime);
                    break;
                case 12059:
                    level2UFProTime = value;
                    LogUtils.logInfo("level2UFProTime ==" + level2UFProTime);
                    break;
                case 14016:
                    level3OverVolt = value;
                    LogUtils.logInfo("level3OverVolt == " + level3OverVolt);
                    break;
                case 14017:
                    stepValue = value;
                    LogUtils.logInfo("level3OVProTime ==" + stepValue);
                    break;
                case 14018:
                    level4OverVolt = value;
                    LogUtils.logInfo("level4OverVolt ==" + level4OverVolt);
                    break;
                case 14019:
                    level4OVProTime = value;
                    LogUtils.logInfo("level4OVProTime ==" + level4OVProTime);
                    break;
                case 14020:
                    level3UnderVolt = value;
                    LogUtils.logInfo("level3UnderVolt ==" + level3UnderVolt);
                    break;
                case 14021:
                    level3UVProTime = value;
                    LogUtils.logInfo("level3UVProTime ==" + level3UVProTime);
                    break;
                case 14022:
                    level4UnderVolt = value;
                    LogUtils.logInfo("level4UnderVolt ==" + level4UnderVolt);
                    break;
                case 14023:
                    level4UVProTime = value;
                    LogUtils.logInfo("level4UVProTime ==" + level4UVProTime);
                    break;
                case 12063:
                    level1OverVolt = value;
                    LogUtils.logInfo("level1OverVolt == " + level1OverVolt);
                    break;
                case 12064:
                    level2OverVolt = value;
                    LogUtils.logInfo("level2OverVolt == " + level2OverVolt);
                    break;
                case 12065:
                    level1UnderVolt = value;
                    LogUtils.logInfo("level1UnderVolt ==" + level1UnderVolt);
                    break;
                case 12066:
                    level2UnderVolt = value;
                    LogUtils.logInfo("level2UnderVolt ==" + level2UnderVolt);
                    break;
                case 12067:
                    level1OverFreq = value;
                    LogUtils.logInfo("level1OverFreq ==" + level1OverFreq);
                    break;
                case 12068:
                    level2OverFreq = value;
                    LogUtils.logInfo("level2OverFreq ==" + level2OverFreq);
                    break;
                case 12069:
                    level1UnderFreq = value;
                    LogUtils.logInfo("level1UnderFreq ==" + level1UnderFreq);
                    break;
                case 12070:
                    level2UnderFreq = value;
                    LogUtils.logInfo("level2UnderFreq ==" + level2UnderFreq);
                    break;
                // Ids not listed here are ignored.
                default:
                    break;
            }
        } catch (NumberFormatException nfe) {
            LogUtils.logInfo("get level..." + nfe.getMessage());
            LogUtils.logInfo("get info attrId:" + attrIdStr + ",attrValue:" + attrValue);
        }
    }
}
