/*
 * Renders SupportPo records as rows showing a name, an inclination angle, a direction angle and a
 * status image. Which angle rows appear depends on the static control-system code read from
 * SupportParametersActivity. Codes "0" and "1" hide the inclination row, "2" hides the direction
 * row, and any other code shows both. An angle gets the degrees suffix unless it is null or equals
 * the timeout message string. Each bound row then passes through a ScreenAdapter chosen from the
 * activity's requested orientation.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.SupportPo;
import com.huawei.pv.inverterapp.ui.SupportParametersActivity;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.List;

public class SupportParamAdapter extends BaseAdapter {
    private Activity activity = null;

    private LayoutInflater inflater = null;

    private List<SupportPo> items = null;

    /**
     * The activity supplies string resources and the requested orientation used in getView; the
     * list is kept by reference.
     */
    public SupportParamAdapter(Activity activity, List<SupportPo> items) {
        super();
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        if (null != items) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Fetched before the recycle check because both paths fill the row from it.
        SupportPo supportPo = items.get(position);
        if (convertView == null) {
            // Inflated with no parent; the list view adds the row itself.
            convertView = inflater.inflate(R.layout.support_son_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.support_name);
            holder.slopeAngleView = (TextView) convertView.findViewById(R.id.slope_angle_tv);
            holder.cornerView = (TextView) convertView.findViewById(R.id.corner_tv);

            holder.slopeAngleLayout = (LinearLayout) convertView.findViewById(R.id.slope_angle_ly);
            holder.cornerLayout = (LinearLayout) convertView.findViewById(R.id.corner_ly);

            holder.statusImage = (ImageView) convertView.findViewById(R.id.status_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The support label and the name are joined directly; no separator is added here.
        holder.nameView.setText(activity.getResources().getString(R.string.support) + supportPo.getName());
        // Each branch sets visibility explicitly, because a recycled row keeps whatever visibility
        // the previous position left.
        if (SupportParametersActivity.getControlSys().equals("0") ||
            SupportParametersActivity.getControlSys().equals("1")) {
            holder.slopeAngleLayout.setVisibility(View.GONE);
        } else {
            holder.slopeAngleLayout.setVisibility(View.VISIBLE);
            // A value equal to the timeout message is shown without the suffix. For example, "35"
            // is shown as "35" followed by the degrees string, and null is passed through
            // unchanged.
            if (supportPo.getInclinationAngle() != null &&
                !supportPo.getInclinationAngle().equals(activity.getResources().getString(R.string.response_timeout_msg))) {
                holder.slopeAngleView.setText(supportPo.getInclinationAngle() +
                    activity.getResources().getString(R.string.degrees));
            } else {
                holder.slopeAngleView.setText(supportPo.getInclinationAngle());
            }
        }
        // Independent of the inclination test above: code "0" shows only the direction row, "2"
        // shows only the inclination row, and "3" shows both.
        if (SupportParametersActivity.getControlSys().equals("2")) {
            holder.cornerLayout.setVisibility(View.GONE);
        } else {
            holder.cornerLayout.setVisibility(View.VISIBLE);
            if (supportPo.getDirectionAngle() != null &&
                !supportPo.getDirectionAngle().equals(activity.getResources().getString(R.string.response_timeout_msg))) {
                holder.cornerView.setText(supportPo.getDirectionAngle()+
                    activity.getResources().getString(R.string.degrees));
            } else {
                holder.cornerView.setText(supportPo.getDirectionAngle());
            }
        }

        // Only status "0" gets support_on; every other status gets support_off.
        if (supportPo.getStatus().equals("0")) {
            holder.statusImage.setBackgroundResource(R.drawable.support_on);
        } else {
            holder.statusImage.setBackgroundResource(R.drawable.support_off);
        }

        ScreenAdapter screenAdapter;
        // Only the exact SCREEN_ORIENTATION_LANDSCAPE value selects the landscape adapter; every
        // other requested orientation uses portrait.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            screenAdapter = ScreenAdapter.getLandscape();
        } else {
            screenAdapter = ScreenAdapter.getPortrait();
        }
        // Runs on every bind, recycled rows included.
        screenAdapter.adjustView(convertView);
        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; one instance is stored in each inflated
     * row's tag.
     */
    private static class ViewHolder {
        private TextView nameView = null;
        private TextView slopeAngleView = null;
        private TextView cornerView = null;
        private ImageView statusImage = null;
        private LinearLayout slopeAngleLayout = null;
        private LinearLayout cornerLayout = null;
    }
}
