/*
 * Builds a settings list from AttrDefine items, giving each item one of five row layouts by its
 * data type: section heading, text value, switch, spinner value, or an embedded sub-device list.
 * getView asks getItemViewType for the type and hands off to a builder for that type, which
 * inflates once, caches the views in a holder set as the tag, and binds the item again when a row
 * is reused. Switch taps, sub-list taps and the confirm and cancel buttons reach an
 * ItemActionListener that is held weakly. One SubDeviceListAdapter and the most recently bound
 * sub-list holder are shared across all sub-list rows, and binding text rows fills startTime and
 * endTime.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.ui.widget.NestedListView;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements SubDeviceListAdapter.SelectionListener so the shared sub-list adapter reports taps
 * and selection changes back here to be passed on.
 */
public class ConfigItemAdapter extends BaseAdapter implements SubDeviceListAdapter.SelectionListener {
    private List<AttrDefine> configItems;
    private List<String> subDevices;
    /**
     * State shown by the 60262 switch row; only setFirstSwitchOn changes it, and a tap on that
     * switch reports it unchanged.
     */
    private boolean firstSwitchOn = true;
    /**
     * Recomputed from the item's value each time the 60265 switch row is bound, then reported when
     * that switch is tapped.
     */
    private boolean secondSwitchOn = true;
    /**
     * Read on each sub-list bind, so a change shows only after the list redraws that row.
     */
    private boolean showButtons = false;
    private WeakReference<ItemActionListener> listener;
    /**
     * Created by the first sub-list row and shared by all later ones; it stays null until then,
     * which is why the methods that use it check for null first.
     */
    private SubDeviceListAdapter subListAdapter;
    /**
     * Holder of the most recently bound sub-list row; selection changes update only this one.
     */
    private SubListHolder subHolder;
    /**
     * Filled as a side effect of binding the 60264 and 60263 text rows; it stays null until such a
     * row is bound with a numeric value.
     */
    private String startTime;
    private String endTime;

    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
    }

    public void setConfigItems(List<AttrDefine> configItems) {
        this.configItems = configItems;
    }

    public void setSubDevices(List<String> subDevices) {
        this.subDevices = subDevices;
        // A sub-list row already shown takes the list too, so refreshSubList shows it; the SN list
        // read from the device may arrive after that row was built.
        if (subListAdapter != null) {
            subListAdapter.setItems(subDevices);
        }
    }

    @Override
    public int getCount() {
        // A null item list counts as empty.
        return (configItems == null) ? 0 : configItems.size();
    }

    @Override
    public Object getItem(int position) {
        return (configItems != null) ? configItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return, 0 through 4, so the list reuses each
        // layout only for rows of the same type.
        return 5;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each type has its own layout and holder class; casting a reused view's tag relies on the
        // list passing back only views of the matching type.
        if (getItemViewType(position) == 0) {
            convertView = getSpinnerView(position, convertView, parent);
        } else if (getItemViewType(position) == 1) {
            convertView = getEditView(position, convertView, parent);
        } else if (getItemViewType(position) == 3) {
            convertView = getSectionView(position, convertView, parent);
        } else if (getItemViewType(position) == 2) {
            convertView = getSwitchView(position, convertView, parent);
        } else if (getItemViewType(position) == 4) {
            convertView = getSubListView(position, convertView, parent);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        if (configItems != null) {
            AttrDefine attr = configItems.get(position);
            if (attr.getDataType() == ItemTypes.ItemType.head) {
                return 3;
            } else if (attr.getDataType() == ItemTypes.ItemType.editType) {
                return 1;
            } else if (attr.getDataType() == ItemTypes.ItemType.slipSwitchType) {
                return 2;
            } else if (attr.getDataType() == ItemTypes.ItemType.spinnerType) {
                return 0;
            } else if (attr.getDataType() == ItemTypes.ItemType.subList) {
                return 4;
            }
        }

        // Types not listed fall through to BaseAdapter, which returns 0, so such items are drawn
        // as spinner rows.
        return super.getItemViewType(position);
    }

    private View getSpinnerView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            SpinnerHolder holder = new SpinnerHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_type_item_layout, parent,
                    false);
            holder.titleView = convertView.findViewById(R.id.item_title);
            // Keeps the layout's default title colors so that a reused row that was grayed can be
            // restored below.
            holder.titleColors = holder.titleView.getTextColors();
            holder.valueView = convertView.findViewById(R.id.item_value);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        }

        SpinnerHolder holder = (SpinnerHolder) convertView.getTag();
        final AttrDefine item = configItems.get(position);
        holder.bind(item);

        // An item with id 60266 whose value is exactly "N/A" is drawn grayed and shows the
        // unsetting message as a toast when tapped.
        if (item.getAttrValue().equals("N/A") && item.getAttrId() == 60266) {
            holder.titleView.setTextColor(Color.GRAY);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToastUtil.showToast(parent.getContext().getString(R.string.unsetting));
                }
            });
        } else {
            holder.titleView.setTextColor(holder.titleColors);
            // setOnClickListener makes a view clickable, so clearing the listener alone would
            // leave a reused row clickable; the flag is reset as well.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }

        return convertView;
    }

    private View getSectionView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            SectionHolder holder = new SectionHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_head_layout, parent,
                    false);
            holder.titleView = (TextView) convertView.findViewById(R.id.section_head);
            convertView.setTag(holder);
        }

        SectionHolder holder = (SectionHolder) convertView.getTag();
        AttrDefine item = configItems.get(position);
        holder.bind(item);
        return convertView;
    }

    private View getEditView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            TextHolder holder = new TextHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_item_type_layout, parent,
                    false);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_title);
            holder.valueView = (TextView) convertView.findViewById(R.id.item_value);
            holder.divider = (View) convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        }

        TextHolder holder = (TextHolder) convertView.getTag();
        AttrDefine item = configItems.get(position);
        holder.bind(item);
        return convertView;
    }

    private View getSwitchView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            SwitchHolder holder = new SwitchHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.switch_item_layout, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_title);
            holder.switchButton = (Button) convertView.findViewById(R.id.switch_button);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        }

        SwitchHolder holder = (SwitchHolder) convertView.getTag();
        AttrDefine item = configItems.get(position);
        holder.bind(item);
        return convertView;
    }

    private View getSubListView(int position, View convertView, ViewGroup parent) {
        // True only when a new row is inflated, which tells bind to attach the shared adapter to
        // that row's list view.
        boolean renew = false;
        if (convertView == null) {
            subHolder = new SubListHolder();
            // Kept across rows, so items already set on it remain.
            if (subListAdapter == null) {
                subListAdapter = new SubDeviceListAdapter();
            }
            // Sends the sub-list's tap and selection callbacks back to this adapter.
            subListAdapter.setListener(this);

            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_list_item_layout, parent,
                    false);
            subHolder.titleView = (TextView) convertView.findViewById(R.id.sub_list_title);
            subHolder.subDeviceList = (NestedListView) convertView.findViewById(R.id.sub_device_list);
            subHolder.confirmButton = (Button) convertView.findViewById(R.id.btnConfirm);
            subHolder.cancelButton = (Button) convertView.findViewById(R.id.btnCancel);
            convertView.setTag(subHolder);
            renew = true;
        } else {
            // A reused row becomes the current holder, so selection updates go to the row just
            // bound.
            subHolder = (SubListHolder) convertView.getTag();
        }

        AttrDefine item = configItems.get(position);
        subHolder.bind(item, renew);

        return convertView;
    }

    public void setListener(ItemActionListener listener) {
        // Only the first listener is kept; later calls are ignored, even after the first one has
        // been collected.
        if (this.listener == null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    public void refreshSubList() {
        // Does nothing until a sub-list row has created the shared adapter.
        if (subListAdapter != null) {
            subListAdapter.notifyDataSetChanged();
        }
    }

    public void setFirstSwitchOn(boolean firstSwitchOn) {
        this.firstSwitchOn = firstSwitchOn;
    }

    public void setSubListShowButtons(boolean showButton) {
        // Turns selection on or off in the sub-list and redraws it; this has no effect before a
        // sub-list row exists.
        if (subListAdapter != null) {
            subListAdapter.setSelectable(showButton);
            subListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(int position) {
        // The listener is held weakly, so if it has been collected the tap is dropped.
        if (listener != null && listener.get() != null) {
            listener.get().onSubItemClick(position);
        }
    }

    @Override
    public void onSelectionChanged(boolean hasSelected) {
        // Only the confirm button of the most recently bound sub-list row shows the new state.
        if (subHolder != null) {
            subHolder.setConfirmState(hasSelected);
        }
    }

    public SubDeviceListAdapter getSubListAdapter() {
        return subListAdapter;
    }

    /**
     * Time text from the last bound 60264 row, or null if no such row has been bound.
     */
    public String getStartTime(){
        return startTime;
    }

    /**
     * Date text from the last bound 60263 row, or null if no such row has been bound.
     */
    public String getEndTime(){
        return endTime;
    }

    private class SpinnerHolder {
        private TextView titleView;
        private ColorStateList titleColors;
        private TextView valueView;
        private View divider;

        private void bind(AttrDefine item) {
            titleView.setText(item.getAttrName());
            valueView.setText(item.getAttrValue());
            // Visibility is set in both cases because holders are reused between items.
            if (item.isHideDivider()) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    private class SectionHolder {
        private TextView titleView;

        private void bind(AttrDefine item) {
            titleView.setText(item.getAttrName());
        }
    }

    private class TextHolder {
        private TextView titleView;
        private TextView valueView;
        private View divider;

        private void bind(AttrDefine item) {
            titleView.setText(item.getAttrName());
            // The value is a timestamp in seconds; 60264 shows its time part, 60263 its date part
            if(item.getAttrId() == 60264 || item.getAttrId() == 60263) {
                if(!TextUtils.isEmpty(item.getAttrValue()) && TextUtils.isDigitsOnly(item.getAttrValue())) {
                    // Seconds become milliseconds, so "90" becomes 90000. An empty value or one
                    // with any non-digit, such as a minus sign, skips this block and leaves the
                    // value text as it was.
                    Long stampNum = Long.parseLong(item.getAttrValue()) * 1000;
                    Calendar timeStamp = Calendar.getInstance();
                    timeStamp.setTimeInMillis(stampNum);
                    SimpleDateFormat dateCon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dateCon.setTimeZone(TimeZone.getTimeZone("GTM-0"));
                    String timeCon = dateCon.format(timeStamp.getTime());
                    if (item.getAttrId() == 60264) {
                        // The pattern has a single space, so the split gives two parts: index 0 is
                        // the date and index 1 is the time.
                        valueView.setText(timeCon.split(" ")[1]);
                        startTime = valueView.getText().toString();
                    } else {
                        valueView.setText(timeCon.split(" ")[0]);
                        endTime = valueView.getText().toString();
                    }
                }
            } else {
                valueView.setText(item.getAttrValue());
            }
            if (item.isHideDivider()) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    private class SwitchHolder {
        private TextView titleView;
        private Button switchButton;
        private View divider;

        private void bind(final AttrDefine item) {
            titleView.setText(item.getAttrName());
            switchButton.setTag(item.getAttrId());
            MyApplication.getInstance().getResources();

            if (item.isHideDivider()) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            if (item.getAttrId() == 60262) {
                // The switch shows the field as it stands; binding never changes it.
                switchButton.setSelected(firstSwitchOn);
            } else if (item.getAttrId() == 60265) {
                // A value of "1" selects the switch; any other value, including null, leaves it
                // off.
                secondSwitchOn = TextUtils.equals("1", item.getAttrValue());
                switchButton.setSelected(secondSwitchOn);
            }

            // A new listener on each bind captures the current item, so a reused button reports
            // the item it now shows.
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && listener.get() != null) {
                        int attrId = item.getAttrId();
                        ItemActionListener itemListener = listener.get();
                        if (attrId == 60262) {
                            // Reports the state as held now, not a flipped one; the adapter does
                            // not toggle it on a tap.
                            itemListener.onSwitchChanged(attrId, firstSwitchOn);
                        } else if (attrId == 60265) {
                            itemListener.onSwitchChanged(attrId, secondSwitchOn);
                        }
                    }
                }
            });
        }
    }

    public class SubListHolder {
        private TextView titleView;
        private NestedListView subDeviceList;
        private Button confirmButton;
        private Button cancelButton;

        private void bind(AttrDefine item, boolean rebind) {
            titleView.setText(item.getAttrName());
            // A new row's list view gets the shared adapter once; a reused row already has it, so
            // only the items are set again and redrawn.
            if (rebind) {
                if (subDevices != null) {
                    subListAdapter.setItems(subDevices);
                }
                subDeviceList.setAdapter(subListAdapter);
            } else {
                subListAdapter.setItems(subDevices);
                subListAdapter.notifyDataSetChanged();
            }
            if (showButtons) {
                cancelButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                // Each bind resets confirm to unselected and cancel to selected until a selection
                // change calls setConfirmState.
                confirmButton.setSelected(false);
                cancelButton.setSelected(true);
            } else {
                cancelButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
            }

            // The callbacks read the weak listener at tap time, so they fire only while it is
            // still alive.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && listener.get() != null) {
                        listener.get().onConfirm();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && listener.get() != null) {
                        listener.get().onCancel();
                    }
                }
            });
        }

        /**
         * Confirm turns red and selected once any sub-item is chosen, and gray and unselected when
         * none is.
         */
        private void setConfirmState(boolean isSelected) {
            if (confirmButton != null) {
                if (isSelected) {
                    confirmButton.setTextColor(MyApplication.getInstance().getResources().getColor(R.color.color_red));
                    confirmButton.setSelected(true);
                } else {
                    confirmButton.setTextColor(Color.GRAY);
                    confirmButton.setSelected(false);
                }
            }
            LogUtils.logInfo("Btn status = " + confirmButton.isSelected());
        }
    }

    /**
     * Callbacks for the host: switch taps with the state as held, sub-list taps by position, and
     * the sub-list's confirm and cancel buttons.
     */
    public interface ItemActionListener {
        void onSwitchChanged(int attrId, boolean on);

        void onSubItemClick(int position);

        void onConfirm();

        void onCancel();
    }
}
