/*
 * Supplies the PV count for one device and builds a read-only grid of PV value blocks. getCount
 * derives the count from the device type at pvIndex and reads it from the device for one type
 * only. It caches the result in cachedCount, so later calls, including those from the voltage and
 * current list getters, reuse it. createView splits a slash-separated value string and lays the
 * parts out in rows of six blocks, or four when there are six or more values, titled PV1, PV2 and
 * so on.
 */
package com.huawei.pv.inverterapp.service;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.List;

public class PvChartLayoutHelper {

    private static String separator = "/";

    Activity activity;

    int pvIndex;

    int slotCount;

    /**
     * Null until the first getCount call; once set it is never recomputed, so picking up a changed
     * count needs a new helper.
     */
    Integer cachedCount;

    public PvChartLayoutHelper(Activity activity, int pvIndex, int slotCount) {
        this.activity = activity;
        this.pvIndex = pvIndex;
        this.slotCount = slotCount;
    }

    public int getCount() {
        if (null != cachedCount) {
            return cachedCount;
        }

        // Only this branch touches the device. The checks run in order, so a pvIndex that matches
        // several type tests takes the first match.
        if (MyApplication.isSpecialType2(pvIndex)) {
            cachedCount = queryPvCount(activity);
        } else if (MyApplication.isSpecialType1(pvIndex) || MyApplication.isDeviceType6(pvIndex)) {
            cachedCount = 8;
        } else if (MyApplication.isDeviceType7(pvIndex)) {
            cachedCount = 2;
        } else {
            cachedCount = 6;
        }

        return cachedCount;
    }

    /**
     * querying the quantity of PV.
     *
     * @return the PV count read from the device, or 6 when the read fails
     */
    private int queryPvCount(Activity activity) {

        // Each call issues a fresh read; the cache in getCount is what keeps this to once per
        // helper.
        RegisterReader2 reader = new RegisterReader2();

        RegisterData data = reader.readRegisterByAddress(activity, 30071, 1, 1, 1);
        if (null != data && data.isSuccess()) {
            return Integer.valueOf(data.getData());
        } else {
            return 6;
        }
    }

    public List<AttrDefine> getPvVoltages() {
        // subList needs the loaded attribute list to hold at least getCount() entries, or it
        // throws IndexOutOfBoundsException; the returned view is backed by the loaded list.
        return AttrDefine.loadAttributes(activity, pvIndex, PvDataType.PV_VOLTAGE).subList(0, getCount());
    }

    public List<AttrDefine> getPvCurrents() {
        return AttrDefine.loadAttributes(activity, pvIndex, PvDataType.PV_CURRENT).subList(0, getCount());
    }

    public enum PvDataType {
        PV_CURRENT(0), PV_VOLTAGE(1);

        private int code;

        PvDataType(int code) {
            this.code = code;
        }
    }

    public static View createView(Context context, String title, String pvData) {
        // Initialize the pv layout.
        int numViews = 6; // number of blocks per row.
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with a null parent, so the XML root's layout params are not
        // applied, and the caller must attach the returned view.
        View listView = inflater.inflate(R.layout.empty_linear_layout, null);
        // disable the container view
        listView.setEnabled(false);
        // add views
        LinearLayout linearLayout = (LinearLayout) listView.findViewById(R.id.content_linear_layout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // set the title
        ((TextView) listView.findViewById(R.id.setting_name_view)).setText(title);
        // get the parameter.

        String[] tmp = pvData.split(separator);
        // split drops trailing empty parts, so "1/2/" counts 2. Example: "1/2/3/4/5/6/7" gives
        // count 7, so each row holds 4 blocks and two rows are built, the second holding PV5 to
        // PV8.
        int count = tmp.length;
        // depends on the qurantity of PV
        if (count >= 6) {
            numViews = 4;
        }

        // Each row is filled to numViews blocks even past count, so the blocks in the last row
        // keep the same width as those above.
        for (int i = 0; i < count; i += numViews) {
            LinearLayout linearLayoutSmall = new LinearLayout(context);
            linearLayoutSmall
                    .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayoutSmall.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.addView(linearLayoutSmall);
            for (int j = 0; j < numViews; j++) {
                final int currentIndex = i + j;
                final View block = inflater.inflate(R.layout.energy_chart_threelines_textmodel, null);
                // Weight 1 on each block makes the blocks share the row width equally.
                block.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                linearLayoutSmall.addView(block);
                final View splitLine = inflater.inflate(R.layout.energy_chart_pv_line, null);
                linearLayoutSmall.addView(splitLine);
                // view assign
                int pvIndex = currentIndex + 1;
                // A split line stays after each block whose 1-based number is a multiple of
                // numViews or equals count; in the example, PV4, PV7 and PV8 keep theirs.
                if (pvIndex % numViews != 0 && pvIndex != count) {
                    splitLine.setVisibility(View.GONE);
                }
                if (currentIndex < count) {
                    block.setVisibility(View.VISIBLE);
                } else {
                    block.setVisibility(View.INVISIBLE);
                }
                ((TextView) block.findViewById(R.id.title)).setText("PV" + (pvIndex));
                TextView valueText = (TextView) block.findViewById(R.id.value);
                // Padding blocks past the last value keep their place in the row but are hidden.
                if (currentIndex < tmp.length) {
                    valueText.setText(tmp[currentIndex]);
                } else {
                    valueText.setText("null");
                }
            }
        }
        return listView;
    }
}
