/*
 * Shows a dialog with four fields for editing one dotted IP attribute taken from a paged list of
 * attribute rows, then writes the edited value to the device on a worker thread. showIpEditDialog
 * reads the row at the page index for its current value, title and register layout, then fills the
 * fields. It builds a CustomViewDialog whose right button joins the octets and calls
 * sendIpRequest. After a successful write the supplied Handler receives a message with what 3,
 * arg1 set to the row index, and the RegisterData, carrying the new address, as obj. The soft
 * keyboard is shown when the dialog opens and hidden on cancel, set and dismiss.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 显示IP地址编辑框
 *
 */
public class IpEditor {
    Activity activity = null;
    Context context = null;
    AttrRangeService service = null;
    /**
     * May be null; then a successful write is simply not reported to anyone.
     */
    Handler handler = null;
    public IpEditor(Activity activity, Context context,Handler handler,AttrRangeService service) {
        super();
        this.activity = activity;
        this.context = context;
        this.handler=handler;
        this.service=service;
    }

    /**
     * The row at ipPara's page index must exist. It must carry attr_value and attr_name, plus
     * register, addr_length and mod_length as decimal integers, or a lookup or parse throws. A
     * null ipPara only logs and returns.
     */
    public void showIpEditDialog(final PagedResult ipPara) {
        if (ipPara == null) {
            LogUtils.logInfo("ip para is null");
            return;
        }
        final int pageIndex = ipPara.getPageIndex();
        final List<HashMap<String, String>> para = ipPara.getRows();

        // 根据布局生成View对象
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog_ip_edit, null);
        final EditText ip1Edit = (EditText) contentView.findViewById(R.id.et1);
        final EditText ip2Edit = (EditText) contentView.findViewById(R.id.et2);
        final EditText ip3Edit = (EditText) contentView.findViewById(R.id.et3);
        final EditText ip4Edit = (EditText) contentView.findViewById(R.id.et4);

        // 绑定IP校验
        MyApplication.bindIpValidator(context, ip1Edit);
        MyApplication.bindIpValidator(context, ip2Edit);
        MyApplication.bindIpValidator(context, ip3Edit);
        MyApplication.bindIpValidator(context, ip4Edit);

        LogUtils.logInfo("src ip: "
                + para.get(pageIndex).get("attr_value"));

        String[] ipParts = para.get(pageIndex).get("attr_value")
                .split("\\.");
        MyApplication.fillEditTexts(ipParts, ip1Edit, ip2Edit, ip3Edit, ip4Edit);

        // 初始化屏幕样式
        MyApplication.applyOrientationStyle(contentView, activity);

        String title=para.get(pageIndex).get("attr_name");
        CustomViewDialog ipDialog = new CustomViewDialog(
                this.context, title, contentView,
                context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true) {
            @Override
            public void onRightClick() {
                super.onRightClick();
                // The flag is raised before the request and cleared as soon as the worker thread
                // has started, so it does not span the write itself.
                MyApplication.setFlagA(true);
                final String item = para.get(pageIndex).get(
                        "attr_name");
                final int register = Integer.parseInt(para.get(pageIndex).get(
                        "register"));
                final int addrLength = Integer.parseInt(para.get(pageIndex).get(
                        "addr_length"));
                final int modLength = Integer.parseInt(para.get(pageIndex).get(
                        "mod_length"));
                // The four field texts are joined into one address string, which is both logged
                // and written.
                final StringBuffer buffer = new StringBuffer();
                MyApplication.appendIpParts(
                        buffer,
                        ip1Edit.getText().toString(),
                        ip2Edit.getText().toString(),
                        ip3Edit.getText().toString(),
                        ip4Edit.getText().toString());
                LogUtils.logInfo("set ip: "
                        + buffer);

                // The write is started before the keyboard is hidden and the dialog dismissed; the
                // worker thread holds its own final references, so dismissing does not stop it.
                sendIpRequest(item, register, addrLength, modLength,buffer);
                // 隐藏软键盘
                hideAllInputs();
                this.dismiss();
                MyApplication.setFlagA(false);
            }

            private void hideAllInputs() {
                InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ip1Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip2Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip3Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip4Edit.getWindowToken(), 0);
            }

            // Shows a progress indicator, then performs the register write on a new thread so the
            // device exchange does not block the UI thread.
            private void sendIpRequest(final String item, final int register,
                                       final int addrLength, final int modLength,final StringBuffer buffer) {
                ProgressUtil.showProgress(
                        context.getResources().getString(R.string.set_config_msg),
                        false);
                new Thread() {
                    @Override
                    public void run() {
                        // 设置
                        RegisterData data = service
                                .fetchRegisterValue(register, addrLength,
                                		buffer.toString(), modLength);
                        // 设置是否成功
                        if (data != null && data.isSuccess()) {
                            // Only a non-null, successful result is reported; a failed write sends
                            // no message at all.
                            if (handler != null) {
                                Message m = handler.obtainMessage();
                                m.what = 3;
                                // arg1 tells the receiver which row changed, and obj carries the
                                // written address through setData.
                                m.arg1 = pageIndex;
                                data.setData(buffer.toString());
                                m.obj = data;
                                // 发送消息
                                handler.sendMessage(m);
                            }
                        }
                        // Reached after both a successful and a failed write, so the indicator is
                        // cleared once the request returns.
                        ProgressUtil.hideProgress();

                    }
                }.start();
            }

            @Override
            public void onLeftClick() {
                // Hides the keyboard before the base class handles the cancel.
                hideAllInputs();
                super.onLeftClick();
            }
        };

        // 绑定Show事件
        ipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // 全选第一个输入框的内容
                ip1Edit.setSelectAllOnFocus(true);
                // Selects the whole first octet so typing replaces it, and forces the keyboard
                // open each time the dialog appears.
                ip1Edit.selectAll();
                InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                // 每次都显示软键盘
                imm.showSoftInput(ip1Edit, InputMethodManager.SHOW_FORCED);
            }
        });

        // 绑定Dismiss事件，隐藏软键盘
        ipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Runs however the dialog closes, hiding the keyboard through the first field's
                // window token.
                InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ip1Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip1Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip1Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip1Edit.getWindowToken(), 0);
            }
        });
        // 不能点击Dialog以外隐藏
        ipDialog.setCancelable(false);
        // 显示
        ipDialog.show();
    }
}
