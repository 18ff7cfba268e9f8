/*
 * Collects the settings for one new device and, on confirm, writes them to the connected
 * equipment, then reports how the add went. onClick routes four actions: the device-type picker,
 * the port picker, confirm and cancel. The type picker's callback chooses which rows are visible,
 * rebuilds portNames, sets protocolPos and, for types 3 and 4, attaches a second picker to the
 * protocol row. The fields deviceTypeIndex, subProtocolIndex, protocolPos, portNames and portIndex
 * are shared by these pickers and by buildAddDeviceParams, so the type must be picked before the
 * port or sub-protocol choices mean anything. addDevice runs on a worker thread: it checks the
 * meter number, builds the parameters, writes them, polls a status value until it is no longer
 * "1", and turns the result code into a handler message or an alert.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumberRangeWatcher;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

/**
 * AddDeviceDialog Page.
 * 添加设备对话框.
 *
 */
public class AddDeviceDialog extends Dialog implements View.OnClickListener {
    /**
     * At this index buildAddDeviceParams sends the literal code 33571 in place of the index, and
     * the type picker also puts MBUS first in the port list.
     */
    private final int typeCodeEight = 8; // 下发时类型码改为 33571 的设备类型序号
    private final int ipTypeCode = 33571;
    /**
     * The same value is the upper end of the 9..13 index range whose port lists get MBUS as their
     * first entry.
     */
    private final int serialTypeThreshold = 13; // 设备类型序号大于此值时使用 IEC103 协议
    /**
     * Together with subProtocolIndex 1, this index marks the DL/T645 path: addDevice then requires
     * a meter number, and buildAddDeviceParams sends the six-entry form with type code 8.
     */
    private final int typeCodeLimit = 4; // 可选 DL/T645 协议的设备类型序号
    private Button yesButton;
    private Button noButton;
    private Context context;

    private TextView deviceTypeTxt;
    private TextView devicePortTxt;
    private TextView protocolTxt;
    private EditText deviceAddressEdit;
    private EditText meterNumEdit;
    private EditText ipAddress1;
    private EditText ipAddress2;
    private EditText ipAddress3;
    private EditText ipAddress4;
    private RelativeLayout meterNumLayout; // 表号布局
    private TextView meterNumLine; // 表号上面线
    private ScreenAdapter layoutHelper = ScreenAdapter.getLandscape();
    /**
     * Login mode read in onCreate and used only inside the picker callbacks; the value 3 gives
     * shorter port lists with three serial ports.
     */
    private int deviceModel;

    private TextView deviceAddressScopeTxt;
    private TextView plcAddressTxt;
    private RelativeLayout deviceTypeLayout;
    private RelativeLayout ipAddressLayout;
    private RelativeLayout deviceAddressLayout;
    private RelativeLayout devicePortLayout;
    private ImageView devicePortSpinnImg;
    private SelectSpinnerDialog deviceTypeDialog;
    private SelectSpinnerDialog selectDialog;
    private NumberRangeWatcher addressWatcher;
    /**
     * False hides the cancel button and makes Back do nothing; true lets Back close the dialog
     * without sending the handler message that onCancel sends.
     */
    private boolean cancelable;
    private Handler handler;

    /**
     * Labels from R.array.device_type; every branch below is chosen by the picked index, not the
     * label, and most forms send that index as the type code.
     */
    private String[] deviceTypes;
    /**
     * Stays 0 until the user picks a type, and 0 is the IP-device branch in buildAddDeviceParams.
     */
    private int deviceTypeIndex;
    /**
     * Port labels offered by the port picker. It is null before any non-IP type is picked, which
     * SelectSpinnerDialog shows as an empty list.
     */
    private String[] portNames;
    private String[] protocols = {"Modbus-RTU", "Modbus-TCP", "IEC103", "DL/T645"};
    /**
     * Index into protocols, sent as the third parameter: 0 Modbus-RTU, 1 Modbus-TCP, 2 IEC103, 3
     * DL/T645. It starts at 1 to agree with the Modbus-TCP label that initViews shows.
     */
    private int protocolPos = 1;
    private Activity activity;
    private RelativeLayout dealLayout;
    private ImageView dealSelectImg;
    /**
     * Choices of the extra picker for type 3. Picking one changes only the label and the port
     * handling; protocolPos stays as the type pick set it.
     */
    private String[] protocolTypes = {"Modbus-RTU", "AI"};
    private LinearLayout mmLayout;

    /**
     * Empty values leave the layout's own button labels, because initViews only overrides a label
     * that is non-empty.
     */
    private String yesButtonText = "";
    private String noButtonText = "";
    /**
     * Last Modbus-RTU/AI choice for type 3. Unlike subProtocolIndex, a new type pick does not
     * reset it.
     */
    private int protocolTypeIndex;
    /**
     * Choices of the extra picker for type 4. Index 1 (DL/T645) sets protocolPos to 3 and shows
     * the meter-number row.
     */
    private String[] subProtocols = {"Modbus-RTU", "DL/T645"};
    private int subProtocolIndex = 0;
    /**
     * Only decides which radio is checked when the port picker opens. The value that is sent is
     * read back from devicePortTxt.
     */
    private int portIndex;

    /**
     * Constructor.
     * AddDeviceDialog Constructor.
     *
     * @param context    context
     * @param activity   current activity
     * @param handler    handler notified of the result
     * @param cancelable whether the dialog can be closed by the back key
     */
    public AddDeviceDialog(Context context, Activity activity, Handler handler, boolean cancelable) {
        // Views do not exist yet, so the constructor only stores its arguments; onCreate builds
        // the UI.
        super(context, R.style.loaddialog);
        this.context = context;
        this.cancelable = cancelable;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed because the method returns true. When cancelable, it dismisses
        // without the message 14 that onCancel sends.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!cancelable) {
                return true;
            }
            dismiss();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_dialog);
        // Must run after setContentView, because initViews looks up every view from the inflated
        // layout.
        initViews(context);

        mmLayout = (LinearLayout) findViewById(R.id.mm_layout);
        mmLayout.setOnClickListener(this);
        layoutHelper.adjustView(mmLayout);
        // Read after the views are built; only the later picker callbacks use it.
        deviceModel = MyApplication.getLoginMode();
    }

    /**
     * This is an action method.
     * Initializes the buttons, selectors and input fields of the dialog.
     *
     * @param context context
     */
    private void initViews(Context context) {
        yesButton = (Button) findViewById(R.id.yes_button);
        noButton = (Button) findViewById(R.id.no_button);
        TextView graySplitTv = (TextView) findViewById(R.id.gray_split_tv);

        if (!TextUtils.isEmpty(yesButtonText)) {
            yesButton.setText(yesButtonText);
        }
        if (!TextUtils.isEmpty(noButtonText)) {
            noButton.setText(noButtonText);
        }
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        // A non-cancelable dialog shows only the confirm button, which matches onKeyDown ignoring
        // Back.
        if (!cancelable) {
            graySplitTv.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
        }
        Resources res = context.getResources();
        deviceTypes = res.getStringArray(R.array.device_type);
        deviceTypeLayout = (RelativeLayout) findViewById(R.id.device_type_layout);
        deviceTypeLayout.setOnClickListener(this);
        deviceTypeTxt = (TextView) findViewById(R.id.device_type_txt);
        devicePortLayout = (RelativeLayout) findViewById(R.id.device_port_layout);
        devicePortSpinnImg = (ImageView) devicePortLayout.findViewById(R.id.spinn_img);
        devicePortLayout.setOnClickListener(this);
        devicePortTxt = (TextView) findViewById(R.id.device_port_txt);
        protocolTxt = (TextView) findViewById(R.id.protocol_txt);
        // Starts on Modbus-TCP to agree with protocolPos 1 and the default type index 0.
        protocolTxt.setText(protocols[1]);
        ipAddressLayout = (RelativeLayout) findViewById(R.id.ip_address_layout);
        deviceAddressLayout = (RelativeLayout) findViewById(R.id.device_address_layout);
        ipAddress1 = (EditText) findViewById(R.id.ip_address1);
        ipAddress2 = (EditText) findViewById(R.id.ip_address2);
        ipAddress3 = (EditText) findViewById(R.id.ip_address3);
        ipAddress4 = (EditText) findViewById(R.id.ip_address4);
        // The first IP segment has its own out-of-range message and last argument 0; segments two
        // to four share another message with argument 1. The range checks live in
        // NumberRangeWatcher.
        NumberRangeWatcher watcher1 = new NumberRangeWatcher(context, ipAddress1,
                R.string.firstIp_out_of_scope, 0);
        ipAddress1.addTextChangedListener(watcher1);
        NumberRangeWatcher watcher2 = new NumberRangeWatcher(context, ipAddress2,
                R.string.ip_out_of_scope, 1);
        ipAddress2.addTextChangedListener(watcher2);
        NumberRangeWatcher watcher3 = new NumberRangeWatcher(context, ipAddress3,
                R.string.ip_out_of_scope, 1);
        ipAddress3.addTextChangedListener(watcher3);
        NumberRangeWatcher watcher4 = new NumberRangeWatcher(context, ipAddress4,
                R.string.ip_out_of_scope, 1);
        ipAddress4.addTextChangedListener(watcher4);
        deviceAddressEdit = (EditText) findViewById(R.id.device_address_edit);
        // Kept in a field, unlike the IP watchers; the address field uses its own message and
        // argument 2.
        addressWatcher = new NumberRangeWatcher(context, deviceAddressEdit,
                R.string.address_out_of_scope, 2);
        deviceAddressEdit.addTextChangedListener(addressWatcher);

        meterNumLine = (TextView) findViewById(R.id.meter_num_line);
        meterNumLayout = (RelativeLayout) findViewById(R.id.meter_num_layout);
        meterNumEdit = (EditText) findViewById(R.id.meter_num_edit);
        deviceAddressScopeTxt = (TextView) findViewById(R.id.device_address_scope_txt);
        plcAddressTxt = (TextView) findViewById(R.id.plc_address_txt);
        dealSelectImg = (ImageView) findViewById(R.id.deal_select_img);
        // The protocol row starts without a dropdown arrow. Only types 3 and 4 show the arrow and
        // attach a picker to the row.
        dealSelectImg.setVisibility(View.GONE);
        dealLayout = (RelativeLayout) findViewById(R.id.deal_layout);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. The protocol row is not handled here; it gets its own listener
        // from the type picker.
        int id = view.getId();
        if (id == R.id.device_type_layout) {
            // Each type pick first undoes what types 3 and 4, or an AI choice, may have set up: it
            // hides the protocol arrow, detaches the protocol picker and re-enables the port
            // picker.
            dealSelectImg.setVisibility(View.GONE);
            devicePortSpinnImg.setVisibility(View.VISIBLE);
            dealLayout.setOnClickListener(null);
            devicePortLayout.setOnClickListener(this);
            // The anonymous subclass overrides onItemSelected. Its super.dismiss() calls close the
            // picker, not this dialog.
            deviceTypeDialog = new SelectSpinnerDialog(context, deviceTypes, deviceTypeIndex) {
                @Override public void onItemSelected(int which) {
                    deviceTypeIndex = which;
                    deviceTypeTxt.setText(deviceTypes[which]);
                    // A new type starts from picker entry 0 and from Modbus-RTU as the type-4
                    // sub-protocol, so an earlier DL/T645 choice does not carry over.
                    portIndex = 0;
                    subProtocolIndex = 0;
                    // Protocol by index: 0 gives Modbus-TCP (pos 1), any index above
                    // serialTypeThreshold gives IEC103 (pos 2), and the rest give Modbus-RTU (pos
                    // 0). For example, index 14 gives IEC103 and index 13 gives Modbus-RTU.
                    if (which == 0) {
                        protocolTxt.setText(protocols[1]);
                        protocolPos = 1;
                    } else if (which > serialTypeThreshold) {
                        protocolTxt.setText(protocols[2]);
                        protocolPos = 2;
                    } else {
                        protocolTxt.setText(protocols[0]);
                        protocolPos = 0;
                    }

                    // Index 0 shows the IP fields and hides the port, address and meter rows. It
                    // then closes the picker and returns, so portNames and the port label are not
                    // touched.
                    if (which == 0) {
                        deviceAddressEdit.setVisibility(View.VISIBLE);
                        deviceAddressEdit.setText("1");
                        deviceAddressScopeTxt.setVisibility(View.VISIBLE);
                        plcAddressTxt.setVisibility(View.GONE);
                        ipAddressLayout.setVisibility(View.VISIBLE);
                        devicePortLayout.setVisibility(View.GONE);
                        devicePortLayout.setVisibility(View.GONE);
                        deviceAddressLayout.setVisibility(View.GONE);

                        meterNumLine.setVisibility(View.GONE);
                        meterNumLayout.setVisibility(View.GONE);
                        super.dismiss();
                        return;
                    } else if (which == 6) {
                        deviceAddressEdit.setVisibility(View.GONE);
                        deviceAddressScopeTxt.setVisibility(View.GONE);
                        plcAddressTxt.setVisibility(View.VISIBLE);
                        ipAddressLayout.setVisibility(View.GONE);
                        devicePortLayout.setVisibility(View.VISIBLE);
                        deviceAddressLayout.setVisibility(View.VISIBLE);

                        meterNumLine.setVisibility(View.GONE);
                        meterNumLayout.setVisibility(View.GONE);
                        portNames = new String[] {"0", "1", "2", "3", "4", "5", "6"};
                    } else if (which == 3) {
                        deviceAddressEdit.setVisibility(View.VISIBLE);
                        deviceAddressEdit.setText("1");
                        deviceAddressScopeTxt.setVisibility(View.VISIBLE);
                        plcAddressTxt.setVisibility(View.GONE);
                        meterNumLine.setVisibility(View.GONE);
                        meterNumLayout.setVisibility(View.GONE);
                        ipAddressLayout.setVisibility(View.GONE);
                        devicePortLayout.setVisibility(View.VISIBLE);
                        deviceAddressLayout.setVisibility(View.VISIBLE);
                        protocolTxt.setText(protocolTypes[protocolTypeIndex]);
                        dealSelectImg.setVisibility(View.VISIBLE);
                        portNames = new String[] {"1", "2", "3", "4", "5", "6"};
                        dealLayout.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                selectDialog =
                                        new SelectSpinnerDialog(context, protocolTypes,
                                                protocolTypeIndex) {
                                            @Override public void onItemSelected(int which) {
                                                protocolTypeIndex = which;
                                                protocolTxt.setText(protocolTypes[which]);
                                                // Modbus-RTU re-enables the port picker from entry
                                                // 0. AI shows port 0 and removes the port picker, so
                                                // "0" is the port that gets sent.
                                                if (protocolTypeIndex == 0) {
                                                    devicePortSpinnImg.setVisibility(View.VISIBLE);
                                                    devicePortTxt.setText(portNames[0]);
                                                    portIndex = 0;
                                                    devicePortLayout.setOnClickListener(
                                                            AddDeviceDialog.this);
                                                } else {
                                                    devicePortTxt.setText("0");
                                                    devicePortSpinnImg.setVisibility(View.GONE);
                                                    devicePortLayout.setOnClickListener(null);
                                                }

                                                super.dismiss();
                                            }
                                        };
                                selectDialog.show();
                            }
                        });
                    } else if (which == 4) {
                        deviceAddressEdit.setVisibility(View.VISIBLE);
                        deviceAddressEdit.setText("1");
                        deviceAddressScopeTxt.setVisibility(View.VISIBLE);
                        plcAddressTxt.setVisibility(View.GONE);
                        ipAddressLayout.setVisibility(View.GONE);
                        devicePortLayout.setVisibility(View.VISIBLE);
                        deviceAddressLayout.setVisibility(View.VISIBLE);

                        meterNumLine.setVisibility(View.GONE);
                        meterNumLayout.setVisibility(View.GONE);
                        portNames = new String[] {"0", "1", "2", "3", "4", "5", "6"};
                        dealSelectImg.setVisibility(View.VISIBLE);
                        dealLayout.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                selectDialog =
                                        new SelectSpinnerDialog(context, subProtocols,
                                                subProtocolIndex) {
                                            @Override public void onItemSelected(int which) {
                                                // DL/T645 需要填写表号
                                                if (which == 1) {
                                                    // DL/T645 ports start at 1 with no MBUS, and login
                                                    // mode 3 offers only three. The first entry is shown
                                                    // and protocolPos becomes 3.
                                                    if (deviceModel == 3) {
                                                        portNames =
                                                                new String[] {"1", "2", "3"};
                                                    } else {
                                                        portNames =
                                                                new String[] {"1", "2", "3", "4",
                                                                        "5", "6"};
                                                    }
                                                    protocolPos = 3;
                                                    devicePortTxt.setText(portNames[0]);
                                                    meterNumLine.setVisibility(View.VISIBLE);
                                                    meterNumLayout.setVisibility(View.VISIBLE);

                                                } else {
                                                    // Modbus-RTU puts MBUS first and shows entry 1, port
                                                    // "1". The address resets to 1 and the meter row is
                                                    // hidden.
                                                    if (deviceModel == 3) {
                                                        portNames = new String[] {"MBUS", "1", "2", "3"};
                                                    } else {
                                                        portNames = new String[] {
                                                                "MBUS", "1", "2", "3", "4", "5", "6"};
                                                    }
                                                    deviceAddressEdit.setText("1");
                                                    devicePortTxt.setText(portNames[1]);
                                                    protocolPos = 0;
                                                    meterNumLine.setVisibility(View.GONE);
                                                    meterNumLayout.setVisibility(View.GONE);
                                                }
                                                // Kept for the DL/T645 branches in addDevice and
                                                // buildAddDeviceParams; each type selection resets it.
                                                subProtocolIndex = which;
                                                protocolTxt.setText(subProtocols[which]);
                                                // Both choices re-enable the port picker and restart
                                                // it at entry 0.
                                                devicePortSpinnImg.setVisibility(View.VISIBLE);
                                                portIndex = 0;
                                                devicePortLayout.setOnClickListener(
                                                        AddDeviceDialog.this);
                                                super.dismiss();
                                            }
                                        };
                                selectDialog.show();
                            }
                        });
                    } else {
                        // All remaining indices show the address and port rows with ports 0-6;
                        // entry 0 may be renamed MBUS below.
                        deviceAddressEdit.setVisibility(View.VISIBLE);
                        deviceAddressEdit.setText("1");
                        deviceAddressScopeTxt.setVisibility(View.VISIBLE);
                        plcAddressTxt.setVisibility(View.GONE);
                        ipAddressLayout.setVisibility(View.GONE);
                        devicePortLayout.setVisibility(View.VISIBLE);
                        deviceAddressLayout.setVisibility(View.VISIBLE);

                        meterNumLine.setVisibility(View.GONE);
                        meterNumLayout.setVisibility(View.GONE);
                        portNames = new String[] {"0", "1", "2", "3", "4", "5", "6"};
                    }
                    // Login mode 3 replaces the lists built above. Index 1 gets COM-named ports,
                    // which mapPortName turns back into numbers. Indices 3, 6 and 14-18 get ports
                    // 1-3, and the rest get MBUS plus 1-3.
                    if (deviceModel == 3) {
                        if (which == 0) {
                            super.dismiss();
                            return;
                        } else if (which == 1) {
                            portNames = new String[] {"MBUS", "COM1", "COM2", "COM3"};
                        } else {
                            switch (which) {
                                case 3:
                                case 6:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                    portNames = new String[] {"1", "2", "3"};
                                    break;
                                default:
                                    portNames = new String[] {"MBUS", "1", "2", "3"};
                            }
                        }
                    }
                    // 这些设备类型的第一个端口为 MBUS
                    boolean isCompared = (which == 7 || (which >= 9 && which <= serialTypeThreshold)
                            || which == 1 || which == 2 || (which == 4 && subProtocolIndex == 0)
                            || which == 5 || which == typeCodeEight);
                    // Example: index 10 lies in 9..13, so {"0","1",...} becomes {"MBUS","1",...}.
                    // Index 6 is not listed and keeps "0" first.
                    if (isCompared) {
                        portNames[0] = "MBUS";
                    }
                    // Shows port "1": the second entry of {"MBUS", "1", ...}, or the first entry
                    // of a list that starts at "1".
                    devicePortTxt.setText(portNames["1".equals(portNames[0]) ? 0 : 1]);
                    super.dismiss();
                }
            };
            deviceTypeDialog.show();
        } else if (id == R.id.device_port_layout) {
            // Opens with portIndex checked. The chosen label goes to devicePortTxt, which
            // buildAddDeviceParams reads back.
            selectDialog = new SelectSpinnerDialog(context, portNames, portIndex) {
                @Override public void onItemSelected(int which) {
                    portIndex = which;
                    devicePortTxt.setText(portNames[which]);
                    super.dismiss();
                }
            };
            selectDialog.show();
        } else if (id == R.id.yes_button) {
            // addDevice does its work on a new thread, so the click returns at once.
            addDevice();
        } else if (id == R.id.no_button) {
            onCancel();
        }
    }

    /**
     * onCancel.
     * Closes the dialog and notifies the handler.
     */
    public void onCancel() {
        dismiss();
        // Message code 14 is sent only from here; closing with Back sends nothing.
        handler.sendEmptyMessage(14);
    }

    /**
     * method add mDevice in the system.
     * add mDevice in the system.
     */
    public void addDevice() {
        // The worker reads the views and shared fields when it runs, so the choices on screen at
        // confirm decide the request.
        new Thread() {
            @Override
            public void run() {
                // Gives this worker thread a Looper, so that Android objects which need one, such
                // as a Toast or Handler created on it, can be built.
                Looper.prepare();
                boolean isCancel = true;
                boolean isStop = false;
                // DL/T645 设备必须填写表号
                if (deviceTypeIndex == typeCodeLimit && subProtocolIndex == 1) {
                    String meterNum = meterNumEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(meterNum)) {
                        ToastUtil.showToast(activity.getResources()
                                .getString(R.string.table_num_empty));
                        return;
                    }
                }

                ProgressUtil.showProgress(context.getResources()
                        .getString(R.string.device_adding), false);
                // 根据配置生成添加参数
                String[] params = buildAddDeviceParams();
                // Passes the parameter array to RegisterWriter with the fixed arguments 41134, 12,
                // 1, 0 and 7. Only a successful write starts polling; any other outcome shows
                // add_device_fail.
                RegisterWriter rw = new RegisterWriter();
                FrameHead.setHead((byte) 0);
                if (rw.writeValues(activity, 41134, 12, params,
                        1,
                        0, 7).isSuccess()) {
                    RegisterData addResult = null;
                    // 轮询添加结果，直到不再是“添加中”
                    while (!isStop) {
                        try {
                            // Waits 3 s before every read, including the first. A value of "1"
                            // keeps looping; a failed read or any other value ends the loop.
                            sleep(3000);
                        } catch (InterruptedException e) {
                            LogUtils.logInfo("method name --> okClick :" + e.getMessage());
                        }
                        // The status is read at 41133 through the shared connection manager. Per
                        // the result codes below, "1" means the add is still in progress.
                        addResult = MyApplication.getInstance().getConnectionManager()
                                .readRegisterByAddress(activity, 41133, 1, 1, 1);// 读取
                        if (addResult.isSuccess()) {
                            String responseValue = addResult.getData().trim();
                            if (!responseValue.trim().equals("1")) {
                                isStop = true;
                            }
                        } else {
                            // A failed read is reported as add_device_fail below.
                            addResult = null;
                            isStop = true;
                        }

                    }
                    // After the loop, addResult holds the last successful read, or null after a
                    // failed one.
                    if (addResult != null) {
                        int responseNum;
                        String value = addResult.getData().trim();
                        // Example: data "6" gives the device_count_over alert. Text that does not
                        // parse counts as 2, the communication-exception alert. Values outside
                        // 0-10 show nothing.
                        try {
                            responseNum = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            responseNum = 2;
                            LogUtils.logInfo("responseNum:" + e.toString());
                        }
                        switch (responseNum) {
                            case 0: // 添加成功
                                // Success sends message 4, closes the dialog and clears isCancel,
                                // so this thread does not hide the progress bar.
                                handler.sendEmptyMessage(4);
                                AddDeviceDialog.this.dismiss();
                                isCancel = false;
                                break;
                            case 1: // 设备添加中
                                ToastUtil.showToast(activity.getResources()
                                        .getString(R.string.device_adding));
                                break;
                            case 2: // 通信异常
                                ToastUtil.showAlert(activity.getResources()
                                        .getString(R.string.comm_exception));
                                break;
                            case 3: // 端口被占用
                                ToastUtil.showAlert(activity.getResources()
                                        .getString(R.string.port_using));
                                break;
                            case 4: // 文件不存在
                                ToastUtil.showAlert(activity.getResources()
                                        .getString(R.string.file_not_exist));
                                break;
                            case 5: // 文件错误
                                ToastUtil.showAlert(activity.getResources()
                                        .getString(R.string.file_error));
                                break;
                            case 6: // 设备数量超标
                                ToastUtil.showAlert(activity.getResources()
                                        .getString(R.string.device_count_over));
                                break;
                            case 7: // 端口与设备类型不符
                                ToastUtil.showAlert(activity.getResources()
                                        .getString(R.string.port_type_error));
                                break;
                            case 8: // 设备地址错误
                                ToastUtil.showAlert(activity.getResources()
                                        .getString(R.string.address_error));
                                break;
                            case 9: // 系统忙
                                ToastUtil
                                        .showAlert(
                                                activity.getResources()
                                                        .getString(R.string.system_busy));
                                break;
                            case 10: // 禁止添加设备
                                ToastUtil.showAlert(activity.getResources()
                                        .getString(R.string.forbideen_add));
                                break;
                            default:
                                break;
                        }
                    } else {
                        ToastUtil.showAlert(activity.getResources()
                                .getString(R.string.add_device_fail));
                    }

                } else {
                    ToastUtil.showAlert(activity.getResources().getString(R.string.add_device_fail));
                }

                // Every outcome that reaches this point, other than success, hides the progress
                // bar here.
                if (isCancel) {
                    ProgressUtil.hideProgress();
                }
                // Runs this thread's message queue. The call does not return until the Looper is
                // quit, so the thread stays alive after the request finishes.
                Looper.loop();
            }
        }.start();
    }

    /**
     * Builds the string values that addDevice writes, from the shared fields and the shown port
     * label. Every form starts with "1" and carries protocolPos as its third entry. IP devices
     * send 14 entries: type 0, protocolPos, port "0", four IP segments and six zeros. DL/T645
     * sends six entries with type code 8, the raw port label, the address and the meter number.
     * Index 8 sends code 33571 and every other type sends its index; both add the mapped port, the
     * address and six zeros, for 11 entries.
     */
    private String[] buildAddDeviceParams() {
        String deviceAddress;
        // Type 6 hides the address input, so the fixed 249 is sent instead of the field's text.
        if (deviceTypeIndex != 6) {
            deviceAddress = deviceAddressEdit.getText().toString();
        } else {
            deviceAddress = "249";
        }
        // The port comes from the label, so whatever the pickers last displayed is what gets sent.
        String devicePort = devicePortTxt.getText().toString();
        LogUtils.logInfo("deviceAddress= " + deviceAddress + ",devicePort = "
                + devicePort + ",typeSelectedNum :" + deviceTypeIndex + ",protocolPos" + protocolPos);
        if (deviceTypeIndex == 0) {
            // IP 设备：下发 IP 地址
            String ipSegment1 = ipAddress1.getText().toString();
            String ipSegment2 = ipAddress2.getText().toString();
            String ipSegment3 = ipAddress3.getText().toString();
            String ipSegment4 = ipAddress4.getText().toString();
            return new String[] {"1", "" + deviceTypeIndex, "" + protocolPos, "0",
                                         ipSegment1, ipSegment2, ipSegment3, ipSegment4,
                                         "0", "0", "0", "0", "0", "0"};

        } else if (deviceTypeIndex == typeCodeLimit && subProtocolIndex == 1) {
            String meterNum = meterNumEdit.getText().toString().trim();
            // The port label is sent without mapPortName, since the DL/T645 lists hold only
            // numbers.
            return new String[] {
                    "1", "8", "" + protocolPos, devicePort, deviceAddress, meterNum};
        } else if (deviceTypeIndex == typeCodeEight) {
            return new String[] {"1", "33571", "" + protocolPos, "" + mapPortName(devicePort),
                    deviceAddress, "0", "0", "0", "0", "0", "0"};
        } else {
            return new String[] {"1", "" + deviceTypeIndex, "" + protocolPos,
                    "" + mapPortName(devicePort),
                    deviceAddress, "0", "0", "0", "0", "0", "0"};
        }
    }

    /**
     * 获取当前场景实际对应的端口号.
     *
     * @param portStr 端口号字符串
     * @return 转换后的端口号字符串
     */
    private String mapPortName(String portStr) {
        String port;
        // Turns picker labels into port numbers: MBUS becomes 0 and COM1-COM3 become 1-3. Any
        // other label passes through unchanged; for example "4" stays "4".
        switch (portStr) {
            case "MBUS":
                port = "0";
                break;
            case "COM1":
                port = "1";
                break;
            case "COM2":
                port = "2";
                break;
            case "COM3":
                port = "3";
                break;
            default:
                port = portStr;
        }
        return port;

    }
}
